package com.obnomex.p4p;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.core.os.EnvironmentCompat;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.FileOp;
import com.obnomex.util.TextUtils;
import com.obnomex.util.download.zip.DownloadManager;
import com.obnomex.util.download.zip.InactiveDownloadManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * This class provides helper methods for calculating and detecting free space
 * on different mount points.
 * <p>
 * The class also helps to identify storage state changes and helps to create mechanisms to
 * migrate stored data from a primary to a secondary storage.
 * <p>
 * The storage manager can help to identify the primary storage and can react accordingly to the
 * state of the primary storage.
 *
 * @see #PREF_PRIMARY_STORAGE_PATH
 * @see #EV_MAIN_STORAGE_UNMOUNTED
 * @see #EV_PRIMARY_STORAGE_UNMOUNTED
 * @see #EV_PRIMARY_STORAGE_CHANGED
 */
public class P4PStorageManager {

    /**
     * Preference key for the root dir path of the user-chosen primary storage.
     */
    public static final String PREF_PRIMARY_STORAGE_PATH = "prefP4PStoragePrimaryStoragePath";

    /**
     * Propagated to the event bus if the main shared storage can not be accessed within the app.
     */
    public static final String EV_MAIN_STORAGE_UNMOUNTED = "evP4PStorageMainStorageUnmounted";
    /**
     * Propagated to the event bus if a primary storage location is set but can not be accessed
     * within the app.
     */
    public static final String EV_PRIMARY_STORAGE_UNMOUNTED = "evP4PStoragePrimaryStorageUnmounted";

    /**
     * Posted after a successful migration, with the new Storage as data.
     */
    public static final String EV_PRIMARY_STORAGE_CHANGED = "evP4PStoragePrimaryStorageChanged";

    protected static P4PStorageManager mSingleton = null;
    protected Storage mDefaultStorage = null;
    protected Storage mPrimaryStorage = null;
    protected static PrimaryStorageMigrationLogic mMigrationLogic;
    private static AlertDialog storageDialog;

    /**
     * Building the main storage here caches mDefaultStorage without posting events.
     */
    protected P4PStorageManager() {
        // set up the main storage upfront.
        getMainStorage(false);
    }

    private Context getAppContext() {
        return App.get();
    }

    public static ActivityStorageMonitor createMonitor(Activity activity) {
        return new ActivityStorageMonitor(activity);
    }

    public static boolean fireMainStorageNotMounted() {
        // Fire a event on the event bus that the main storage is not mounted
        // the app has to shut down in this case.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            EV.post(EV_MAIN_STORAGE_UNMOUNTED, null);
            return true;
        } else {
            return false;
        }
    }

    public static boolean firePrimaryStorageNotMounted(File primaryStorageRoot) {
        // Fire a event on the event bus that the secondary storage is not mounted
        // the app has to shut down in this case (and offer a alt. storage to chose from).
        if (!EnvironmentCompat.getStorageState(primaryStorageRoot).equals(Environment.MEDIA_MOUNTED)) {
            EV.post(EV_PRIMARY_STORAGE_UNMOUNTED, null);
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return the singleton instance to the storage manager.
     */
    public static P4PStorageManager get() {
        // The instance is created lazily on first use.
        if (mSingleton == null) {
            mSingleton = new P4PStorageManager();
        }
        return mSingleton;
    }

    /**
     * @param location the path to a fs on a mount point.
     * @return the available space on the mount point.
     */
    public static long getAvailFsSize(File location) {
        try {
            StatFs stat = new StatFs(location.getAbsolutePath());
            // Before API 18 only the int getters exist. Assigning to long widens them before
            // multiplying. Example: 1,000,000 blocks of 4096 bytes is 4,096,000,000, which is
            // beyond int range. Any failure, including a null or missing path, returns -1.
            long blockSize = Build.VERSION.SDK_INT < 18 ? stat.getBlockSize() : stat.getBlockSizeLong();
            long availBlocks = Build.VERSION.SDK_INT < 18 ? stat.getAvailableBlocks() : stat.getAvailableBlocksLong();
            return availBlocks * blockSize;
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * @param location the path to a fs on a mount point.
     * @return the total space on the mount point.
     */
    public static long getTotalFsSize(File location) {
        try {
            StatFs stat = new StatFs(location.getAbsolutePath());
            long blockSize = Build.VERSION.SDK_INT < 18 ? stat.getBlockSize() : stat.getBlockSizeLong();
            long blockCount = Build.VERSION.SDK_INT < 18 ? stat.getBlockCount() : stat.getBlockCountLong();
            return blockCount * blockSize;
        } catch (Throwable e) {
            return -1;
        }
    }

    public static void hideStorageUnavailableFailoverDialog() {
        // dismiss the alert currently on display, if any.
        if (storageDialog != null) {
            storageDialog.dismiss();
            storageDialog = null;
        }
    }

    /**
     * @return true if both the main and the primary storage are mounted and accessible.
     */
    public static boolean runStorageCheck() {
        // If the storage manager tells us that the main is not available -> return false.
        Storage mainStorage = P4PStorageManager.get().getMainStorage(true);
        if ((mainStorage == null) || !mainStorage.isMounted() || !mainStorage.isAccessible()) {
            return false;
        }
        // If the storage manager tells us that the primary storage is not available -> return false.
        Storage primaryStorage = P4PStorageManager.get().getPrimaryStorage(true);
        if ((primaryStorage == null) || !primaryStorage.isMounted() || !primaryStorage.isAccessible()) {
            return false;
        }
        return true;
    }

    public static void showStorageUnavailableFailoverDialog(final Activity activity, final String msg,
                                                     final String closeBtnText, final String migrateBtnText) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // First - check if there is already a dialog running (if the context still exist).
                try {
                    // Any failure while inspecting the old dialog falls through to building a new
                    // one.
                    if ((storageDialog != null) && storageDialog.isShowing()) {
                        // the existing dialog we have is bound to the same activity - we can do nothing.
                        if (storageDialog.getContext().equals(activity)) {
                            return;
                        }
                        // the existing dialog we have is bound to another activity instance - do fail back.
                        storageDialog.dismiss();
                    }
                } catch (Throwable e) {
                    // fail back to the normal way to create a new dialog.
                }

                // show a dialog that offers to close the app or to change the primary storage
                AlertDialog.Builder b = new AlertDialog.Builder(activity);
                // The dialog cannot be cancelled by back or by an outside touch. The user must
                // close the app or change the storage.
                b.setCancelable(false);
                b.setMessage(msg);
                b.setPositiveButton(closeBtnText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                });
                // The change-storage button needs a text, a P4PActivity and the app process. The
                // main-storage case passes null, so only close is offered there.
                if ((migrateBtnText != null) && (activity instanceof P4PActivity) &&
                        GlobalAppMonitor.isInAppProcess(activity)) {
                    b.setNeutralButton(migrateBtnText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            get().showStandardStorageOptionsDialog(activity);
                        }
                    });
                }
                b.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The field is cleared only if it still refers to this dialog, so
                        // dismissing a replaced dialog keeps the newer reference.
                        if (dialog == storageDialog) {
                            storageDialog = null;
                        }
                    }
                });
                AlertDialog dialog = b.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                // The field is static, so one failover dialog is tracked across all activities.
                storageDialog = dialog;
            }
        });
    }

    /**
     * This class represents a single storage for the manager.
     * A storage is represented by a root directory where data can be stored on and an
     * associated app specific cache root dir. The displayed name helps to identify this
     * storage later on within the UI.
     */
    public class Storage {

        File rootDir = null;
        File cacheRootDir = null;
        String displayedName = null;

        protected Storage(File rootDir, String displayedName) {
            this.rootDir = rootDir;
            this.displayedName = displayedName;
        }

        /**
         * This picks the cache dir whose parent equals the root dir's parent. Example:
         * .../Android/data/<pkg>/files pairs with .../Android/data/<pkg>/cache. Null entries are
         * skipped. With no match, cacheRootDir stays null.
         */
        public void setupMatchingCacheDir(File sugs[]) {
            File parent = ((rootDir == null) ? null : rootDir.getParentFile());
            if (parent == null) {
                // fall back to the cache dir of the main storage.
                cacheRootDir = getMainStorage(false).getCacheRootDir();
            } else {
                for (int i = 0; i < sugs.length; i++) {
                    if ((sugs[i] != null) && (sugs[i].getParentFile() != null) && // paranoic early API!
                            sugs[i].getParentFile().equals(parent)) {
                        cacheRootDir = sugs[i];
                        break;
                    }
                }
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if ((o == null) || (getClass() != o.getClass())) return false;
            Storage storage = (Storage) o;
            // Two storages with null roots are equal only when they are the same instance.
            // hashCode uses 0 for a null root to stay consistent.
            return ((rootDir != null) && (storage.rootDir != null) && rootDir.equals(storage.rootDir));
        }

        @Override
        public int hashCode() {
            return ((rootDir == null) ? 0 : rootDir.hashCode());
        }

        /**
         * @return the currently available space (in bytes) on this storage.
         * The value of this will dynamically change during the lifetime of this object.
         */
        public long getAvailSize() {
            return P4PStorageManager.getAvailFsSize(rootDir);
        }

        /**
         * @return the root cache dir in to store temporary files.
         */
        public File getCacheRootDir() {
            return cacheRootDir;
        }

        /**
         * @return a human readable name that identifies this storage object in the UI.
         */
        public String getDisplayedName() {
            return displayedName;
        }

        /**
         * @return the root storage dir root dir to store persistent data in.
         */
        public File getRootDir() {
            return rootDir;
        }

        /**
         * @return the total size (in bytes) of this storage.
         */
        public long getTotalSize() {
            return P4PStorageManager.getTotalFsSize(rootDir);
        }

        /**
         * @return true, if the android system reports the storage to be accessible from the app.
         */
        public boolean isAccessible() {
            // Both read and write access are needed.
            return (rootDir == null) ? false : (rootDir.canRead() && rootDir.canWrite());
        }

        /**
         * @return true, if the android system reports the storage to be actually mounted and ready to be used.
         */
        public boolean isMounted() {
            return (rootDir == null) ? false :
                    EnvironmentCompat.getStorageState(rootDir).equals(Environment.MEDIA_MOUNTED);
        }

        /**
         * @return true if this storage is currently the primary storage space.
         */
        public boolean isPrimary() {
            // The comparison uses the cached primary without posting events.
            return this.equals(getPrimaryStorage(false));
        }
    }

    /**
     * This class represents a storage manager that is bounded to a stack/ui component that
     * listens to storage events.
     */
    public static class ActivityStorageMonitor implements EvReceiver {

        protected boolean mStarted = false;
        protected WeakReference<Activity> mActivity = null;
        protected String mCustomMainMsgText = null;
        protected String mCustomPrimaryMsgText = null;
        protected String mCustomCloseBtnText = null;
        protected String mCustomChangeStorageText = null;

        protected ActivityStorageMonitor(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        public void onStart() {
            mStarted = true;
            EV.register(P4PStorageManager.EV_MAIN_STORAGE_UNMOUNTED, this);
            EV.register(P4PStorageManager.EV_PRIMARY_STORAGE_UNMOUNTED, this);

            // The listeners are registered before the check. The unmounted events that
            // runStorageCheck posts therefore reach this started monitor and bring up the failover
            // dialog.
            if (P4PStorageManager.runStorageCheck()) {
                // The download manager is set up only once, while it is still the inactive
                // placeholder. A failover dialog left over from an earlier failure is dismissed
                // once storage is back.
                if (DownloadManager.get() instanceof InactiveDownloadManager) {
                    // use the primary storage to init the download manager.
                    Storage primaryStorage = P4PStorageManager.get().getPrimaryStorage(true);
                    DownloadManager.initWithPrimaryStorage(App.get().getApplicationContext(), primaryStorage);
                    AppState appState = App.get().getState();
                    if (appState != null) {
                        EV.post("evAppInitDone", appState);
                    }
                }
                if (storageDialog != null) {
                    storageDialog.dismiss();
                    storageDialog = null;
                }
            } else {
                // On a failed check the download manager is still set up, with no storage, so app
                // init can complete.
                DownloadManager.initWithPrimaryStorage(App.get().getApplicationContext(), null);
                AppState appState = App.get().getState();
                if (appState != null) {
                    EV.post("evAppInitDone", appState);
                }
            }
        }

        public void onStop() {
            mStarted = false;
        }

        /**
         * Sets a alternative text to display into the dialog in case that the primary
         * storage will be not available anymore to the app.
         */
        public void setmCustomChangeStorageText(String mCustomChangeStorageText) {
            this.mCustomChangeStorageText = mCustomChangeStorageText;
        }

        /**
         * Sets a alternative text to display into the dialog in case that the app can not be
         * used anymore.
         */
        public void setmCustomCloseBtnText(String mCustomCloseBtnText) {
            this.mCustomCloseBtnText = mCustomCloseBtnText;
        }

        /**
         * Sets a alternative message text to display into the dialog in case that the main storage
         * is not available anymore.
         */
        public void setmCustomMainMsgText(String mCustomMainMsgText) {
            this.mCustomMainMsgText = mCustomMainMsgText;
        }

        /**
         * Sets a alternative message text to display into the dialog in case that the primary
         * storage is not available anymore.
         */
        public void setmCustomPrimaryMsgText(String mCustomPrimaryMsgText) {
            this.mCustomPrimaryMsgText = mCustomPrimaryMsgText;
        }

        @Override
        public boolean uiEvent(String eventName, final Object data) {
            // check if this instance is closed or not.
            if (!mStarted) {
                return false;
            }

            if (eventName.equals(P4PStorageManager.EV_MAIN_STORAGE_UNMOUNTED)) {
                // the activity must still exist to show the dialog.
                Activity activity = mActivity.get();
                if (activity == null) {
                    return false;
                }

                String msg = (mCustomMainMsgText != null) ? mCustomMainMsgText :
                        activity.getString(R.string.p4pstorageMainStorageUnmountedCannotUseTheApp);
                String closeBtnText = (mCustomCloseBtnText != null) ? mCustomCloseBtnText :
                        activity.getString(R.string.p4pstorageUnmountedCloseTheApp);
                P4PStorageManager.showStorageUnavailableFailoverDialog(activity, msg, closeBtnText, null);
            } else if (eventName.equals(P4PStorageManager.EV_PRIMARY_STORAGE_UNMOUNTED)) {
                // the activity must still exist to show the dialog.
                Activity activity = mActivity.get();
                if (activity == null) {
                    return false;
                }

                String msg = (mCustomPrimaryMsgText != null) ? mCustomPrimaryMsgText :
                        activity.getString(R.string.p4pstoragePrimaryStorageUnmountedCannotUseTheApp);
                String closeBtnText = (mCustomCloseBtnText != null) ? mCustomCloseBtnText :
                        activity.getString(R.string.p4pstorageUnmountedCloseTheApp);
                String migrateBtnText = (mCustomChangeStorageText != null) ? mCustomChangeStorageText :
                        activity.getString(R.string.p4pstorageUnmountedChangeStorage);
                P4PStorageManager.showStorageUnavailableFailoverDialog(activity, msg, closeBtnText, migrateBtnText);
            }

            // mStarted is true at this point, so any event reaching here is reported as handled.
            return mStarted;
        }
    }

    public Storage[] getAvailableFileStorages(boolean fireEvents) {
        // Entries of the returned arrays may be null on some devices.
        File externalCacheDirs[] = ContextCompat.getExternalCacheDirs(getAppContext());
        File externalFilesDirs[] = ContextCompat.getExternalFilesDirs(getAppContext(), null);
        // The result stays empty when the main storage or its root dir is null.
        Storage[] result = {}; // empty result is fine

        Storage mainStorage = getMainStorage(fireEvents);
        if (mainStorage != null) {
            File mainDir = mainStorage.getRootDir();
            if (mainDir != null) {
                // There is one entry per external files dir, null entries included. A null dir
                // becomes a Storage with a null root, which is later listed as inactive. Index i
                // goes into the name, so the second volume uses 1.
                result = new Storage[externalFilesDirs.length];
                for (int i = 0; i < externalFilesDirs.length; i++) {
                    // A null dir never equals mainDir, so it gets the numbered sdcard name.
                    String name = mainDir.equals(externalFilesDirs[i]) ? mainStorage.getDisplayedName() :
                            getAppContext().getString(R.string.p4pstorageExternalSdcardName,
                                    Integer.valueOf(i)).trim();
                    result[i] = new Storage(externalFilesDirs[i], name);
                    result[i].setupMatchingCacheDir(externalCacheDirs);
                }
            }
        }
        return result;
    }

    /**
     * This will either get you the primary shared storage dir (default behaviour) or the external
     * sdcard storage - based on the fact if the device is using internal or external sdcard.
     * <p>
     * The function will fire a app storage unavailable dialog if the storage can not be accessed
     * at the moment.
     */
    public Storage getMainStorage(boolean fireEvents) {
        if (fireEvents) {
            if (fireMainStorageNotMounted()) {
                return null;
            }
        }

        // The mount check runs before the cache lookup. An unmounted storage therefore yields null
        // even when a Storage is cached.
        if (mDefaultStorage != null) {
            return mDefaultStorage;
        }

        // getExternalFilesDir can return null when shared storage is unavailable. A null root
        // makes isMounted and isAccessible report false.
        File rootDir = getAppContext().getExternalFilesDir(null);
        File cacheDir = getAppContext().getExternalCacheDir();
        // ----------------------------------------------------------------
        // return user visible storage
        // /mnt/sdcard/Android/data/<package_name>/files
        // ----------------------------------------------------------------

        // Create storage object and display name!
        String displayName;
        // If the device really has a removeable sdcard - give the storage
        // object a good name; otherwise the name behaves as it
        // is the internal sdcard.
        if (Environment.isExternalStorageRemovable()) {
            // The name displayed for the external sdcard (root storage).
            displayName = getAppContext().getString(R.string.p4pstorageExternalSdcardName, Integer.valueOf(0)).trim();
        } else {
            // The name displayed for the internal sdcard.
            displayName = getAppContext().getString(R.string.p4pstorageInternalSdcardName);
        }
        Storage mainStorage = new Storage(rootDir, displayName);
        mainStorage.cacheRootDir = cacheDir;
        mDefaultStorage = mainStorage;

        return mainStorage;
    }

    /**
     * This will an internal reference to the primary shared storage dir (default behaviour) or
     * the external sdcard (if selected for the primary storage) - based on the user choice.
     * <p>
     * The function will fire a app storage unavailable dialog if the storage can not be accessed
     * at the moment.
     */
    public Storage getPrimaryStorage(boolean fireEvents) {
        // The preference holds the root dir path of the chosen primary storage. With no entry, the
        // main storage serves as primary.
        String oldPrimaryPath = App.getPreferences().getString(PREF_PRIMARY_STORAGE_PATH, null);
        if (oldPrimaryPath == null) {
            // no primary storage was chosen -> return the default storage.
            return getMainStorage(fireEvents);
        }

        File primaryRootDir = new File(oldPrimaryPath);
        if (fireEvents) {
            if (firePrimaryStorageNotMounted(primaryRootDir)) {
                return null;
            }
        }

        // try to get the cached object or iterate through available storage directories
        // to find a matching cache object.
        if (mPrimaryStorage == null) {
            Storage availableStorages[] = getAvailableFileStorages(fireEvents);
            for (int i = 0; i < availableStorages.length; i++) {
                Storage storage = availableStorages[i];
                // isMounted is false for a null root, so getRootDir() is non-null when equals is
                // reached.
                if ((storage != null) && storage.isMounted() &&
                        storage.getRootDir().equals(primaryRootDir)) {
                    mPrimaryStorage = storage;
                    break;
                }
            }
        }
        return mPrimaryStorage;
    }

    /**
     * @param minExtraByteCount the byte count required on the target free space.
     * @return true if the accessible primary storage has less than 2.5 times the passed
     * byte count of free space.
     */
    public boolean insufficientDiskSpace(long minExtraByteCount) {
        Storage primaryStorage = getPrimaryStorage(true);
        if ((primaryStorage != null) && primaryStorage.isAccessible()) {
            // The threshold is 2.5 times the count, built as (n << 1) + (n >> 1). Example: n = 100
            // MB gives 200 + 50 = 250 MB. For odd n the half rounds down: n = 3 gives 6 + 1 = 7.
            // If StatFs fails, getAvailSize is -1, so any non-negative count reports insufficient
            // space. A null or inaccessible primary storage reports false.
            return (primaryStorage.getAvailSize() < ((minExtraByteCount << 1) + (minExtraByteCount >> 1)));
        }
        return false;
    }

    /**
     * @return true if multiple storage options are available to the primary storage.
     */
    public boolean multipleFileStorageOptionsAvailable() {
        // Before API 19, ContextCompat reports only the primary external dir, so no choice is
        // offered.
        if (Build.VERSION.SDK_INT < 19) {
            return false;
        }

        Storage availableStorages[] = getAvailableFileStorages(false);
        return ((availableStorages != null) && (availableStorages.length > 1));
    }

    /**
     * Sets a storage (that needs to be previously discovered/searched) as primary
     * storage space.
     *
     * @param storage a storage object.
     * @return true if the primary storage could be set.
     */
    public boolean setPrimaryStorage(Storage storage) {
        if ((storage == null) || !storage.isMounted() || !storage.isAccessible()) {
            return false;
        }

        mPrimaryStorage = storage;
        String oldPrimaryPath = storage.getRootDir().getPath();

        // commit() writes synchronously. During migration this runs on the background thread.
        App.editPreferences().putString(PREF_PRIMARY_STORAGE_PATH, oldPrimaryPath).commit();
        return true;
    }

    /**
     * Shows a dialog that allows to change the primary storage to another discovered
     * storage space.
     */
    public void showStandardStorageOptionsDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final StdSorageOptionsDialogView dialogView = new StdSorageOptionsDialogView(activity);
        builder.setView(dialogView.getView());

        // Closing without applying re-runs the storage check. That may post the unmounted events
        // and bring the failover dialog back.
        builder.setNegativeButton(R.string.p4pstorageChooseOptionScreenCancel, new Dialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Check storage again if the dialog is closed - do the failback in this case.
                runStorageCheck();
            }
        });
        builder.setPositiveButton(R.string.p4pstorageChooseOptionScreenApply, new Dialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Each apply starts a new migration object. The static field holds the latest one.
                mMigrationLogic = new PrimaryStorageMigrationLogic();
                mMigrationLogic.initMigration(activity, dialogView.mCurrPrimaryStorage,
                        dialogView.mSelectedStorage);
            }
        });
        builder.setTitle(R.string.p4pstorageChooseOptionScreenTitle);
        AlertDialog dialog = builder.create();
        // The view must know the dialog before show(), because onShow fetches the apply button and
        // disables it.
        dialogView.setDialog(dialog);
        dialogView.setStorageOptions(getAvailableFileStorages(false));
        dialog.show();
    }

    /**
     * This class represents the dialog view that allows to change the primary storage path.
     * This is considered to be a standard dialog.
     */
    public class StdSorageOptionsDialogView implements DialogInterface.OnShowListener, RadioGroup.OnCheckedChangeListener {

        protected View mView = null;
        protected RadioGroup mRadioGroup = null;
        protected Context mCtx = null;
        protected Storage mCurrPrimaryStorage = null;
        protected Storage mSelectedStorage = null;
        protected Button mApplyButton = null;
        protected AlertDialog mDialog = null;

        public StdSorageOptionsDialogView(Context mCtx) {
            this.mCtx = mCtx;
            mView = LayoutInflater.from(mCtx).inflate(
                    R.layout.p4pstorage_manager_options_dialog, new FrameLayout(mCtx), false);
            mView.setTag(this);
            mRadioGroup = (RadioGroup) mView.findViewById(R.id.p4pstorageDialogRadioGroup);
            // Current and selected storage both start as the primary, looked up without posting
            // events.
            mCurrPrimaryStorage = mSelectedStorage = getPrimaryStorage(false);
        }

        protected void setDialog(AlertDialog dialog) {
            mDialog = dialog;
            dialog.setOnShowListener(this);
        }

        public View getView() {
            return mView;
        }

        public void setStorageOptions(Storage[] availableStorages) {
            for (int i = 0; i < availableStorages.length; i++) {
                Storage storage = availableStorages[i];

                RadioButton radioBtn = new AppCompatRadioButton(mCtx);
                radioBtn.setTag(storage);

                String text;
                // Null, unmounted or inaccessible storages are listed, but disabled.
                if ((storage == null) || !storage.isMounted() || !storage.isAccessible()) {
                    text = String.format(Locale.getDefault(),
                            mCtx.getString(R.string.p4pstorageNameInActiveFormat), (storage == null) ? "" : storage.getDisplayedName());
                    text = text.trim();
                    radioBtn.setEnabled(false);
                } else {
                    text = String.format(Locale.getDefault(),
                            mCtx.getString(R.string.p4pstorageNameFormat), storage.getDisplayedName(),
                            TextUtils.formatSizeSmart(storage.getTotalSize()), mCtx.getString(R.string.p4pstorageTotalSpace),
                            TextUtils.formatSizeSmart(storage.getAvailSize()),
                            mCtx.getString(R.string.p4pstorageFreeSpace),
                            storage.equals(mCurrPrimaryStorage) ? mCtx.getString(R.string.p4pstorageActive) : "");
                    text = text.trim();
                    radioBtn.setEnabled(true);
                }
                radioBtn.setText(text);
                mRadioGroup.addView(radioBtn);
                // The initial check is set before the listener is installed below, so
                // pre-selecting the primary does not touch the apply button.
                if (storage.isPrimary()) {
                    radioBtn.setChecked(true);
                }
            }
            mRadioGroup.setOnCheckedChangeListener(this);
        }

        @Override
        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
            // The checked button's tag holds the Storage, so the children are scanned rather than
            // mapping checkedId.
            for (int i = 0; i < group.getChildCount(); i++) {
                RadioButton view = (RadioButton) group.getChildAt(i);
                if (view.isChecked()) {
                    mSelectedStorage = (Storage) view.getTag();
                }
            }
            // Apply is enabled only when the selection differs from the current primary. With no
            // current primary it is always enabled.
            if ((mCurrPrimaryStorage != null) && mCurrPrimaryStorage.equals(mSelectedStorage)) {
                mApplyButton.setEnabled(false);
            } else {
                mApplyButton.setEnabled(true);
            }
        }

        @Override
        public void onShow(DialogInterface dialog) {
            mApplyButton = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            mApplyButton.setEnabled(false);
        }
    }


    public static class PrimaryStorageMigrationLogic extends P4PAsyncTask<MigrationMode, Integer, MigrationResult>
            implements EvReceiver, Application.ActivityLifecycleCallbacks {

        public static final int MAX_PROGRESS = 10000;
        /**
         * A progress value of 0 or -1 is a sentinel, so a real progress of 0 is never drawn as 0.
         */
        public static final int INDETERMINATE_PROGRESS = 0;
        public static final int HIDE_PROGRESS = -1;
        private static final long TARGET_STORAGE_SIZE_MARGIN = 10 * 1024 * 1024;

        private WeakReference<Activity> mActivity = null;
        protected Storage mOld = null;
        protected Storage mNew = null;
        protected MigrationProgressDialog mProgressDialog = null;

        protected long mMigrationDataSize = 0;
        protected int mMigrationFilesCount = 0;
        protected volatile MigrationResult mMigrationStatus = null;
        private long mLastProgressUpdate = 0;

        protected FileOp mFileOp = null;
        protected FileOp.EventData mFOP = null;

        /**
         * Helps to keep the UI performance up by throttling event updates of the migration process.
         */
        private void updateProgress(int progress, int max) {
            // Sentinel values are always published. Real progress is sent at most once per 50 ms,
            // and skipped values are not sent later.
            if ((progress == INDETERMINATE_PROGRESS) || (progress == HIDE_PROGRESS)) {
                publishProgress(progress);
            } else {
                long now = System.currentTimeMillis();
                if ((now - mLastProgressUpdate) > 50) {
                    publishProgress(progress, max);
                    mLastProgressUpdate = now;
                }
            }
        }

        private void updateProgressMessage(final String msg) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.setDescription(msg);
                }
            });
        }

        /**
         * Before a migration starts mFileOp is null. The exception this throws is ignored.
         */
        public synchronized void cancelAllChanges() {
            // cancel the file operation if the async file operation is still running.
            try {
                mFileOp.cancel(true);
            } catch (Throwable e) {
                // ignore
            }
        }

        protected Activity getActivity() {
            return mActivity.get();
        }

        protected String getFormattedMsg(int msg) {
            return getFormattedMsg(App.get().getString(msg));
        }

        /**
         * Lifecycle callbacks are registered before migration starts. They are unregistered in
         * onPostExecute.
         */
        protected void initMigration(final Activity activity, Storage oldStorage, Storage newStorage) {

            mOld = oldStorage;
            mNew = newStorage;
            mActivity = new WeakReference<>(activity);

            App.get().registerActivityLifecycleCallbacks(this);

            // run the old to new storage logic
            p4pStorageOnInitPrimaryStorageMigration(mOld, mNew);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        /**
         * Callbacks are registered on the Application, so progress follows whichever activity
         * comes to the foreground.
         */
        @Override
        public void onActivityResumed(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);

            // if we have a status message trigger the ui messaging again
            if (mFOP != null) {
                // Clearing mFOP before the replay makes uiEvent build a fresh EventData from the
                // saved array, as it does on the first event.
                Object[] data = mFOP.data;
                mFOP = null;
                uiEvent("eventFileCopyStatuUpdate", data);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        /**
         * Only the activity the migration is bound to is handled here. Once the reference is
         * cleared, getActivity() returns null. Message updates, new progress dialogs and the final
         * result dialog are then skipped until another activity resumes.
         */
        @Override
        public void onActivityStopped(Activity activity) {
            // hide the progress dialog of the stopped activity and drop the reference to it.
            if ((mActivity != null) && (activity == mActivity.get())) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                mActivity.clear(); // cancel the link to prevent a leak
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }


        /**
         * Resource strings rely on this argument order: old name, new name, formatted data size,
         * file count.
         */
        protected String getFormattedMsg(String msg) {
            return String.format(msg,
                    (mOld != null) ? mOld.getDisplayedName() : "",
                    (mNew != null) ? mNew.getDisplayedName() : "",
                    TextUtils.formatSizeSmart(mMigrationDataSize),
                    (Integer) mMigrationFilesCount);
        }

        public void p4pStorageOnInitPrimaryStorageMigration(final Storage oldStorage, final Storage newStorage) {
            // Without a mounted old storage there is nothing to migrate. The choice dialog is
            // skipped and the old location is left alone.
            if ((oldStorage == null) || !oldStorage.isMounted()) {
                // if the old storage is not existing a migration is not possible.
                // -> forward to finish step.
                proceedWithMigration(MigrationMode.LEAVE_OLD_UNTOUCHED);
                return;
            }

            App.get().postOnUIThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(App.get().getString(R.string.p4pstorageChooseMigrationMode));
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            App.get().unregisterActivityLifecycleCallbacks(PrimaryStorageMigrationLogic.this);
                        }
                    });
                    builder.setMessage(Html.fromHtml(String.format(App.get().getString(R.string.p4pstorageChooseMigrationModeDescription),
                            oldStorage.getDisplayedName(), newStorage.getDisplayedName())));
                    builder.setPositiveButton(getActivity().getString(R.string.p4pstorageMigrationMoveDataOpt), new Dialog.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            proceedWithMigration(MigrationMode.MOVE_OLD_TO_NEW);
                            dialog.dismiss();
                        }
                    });

                    builder.setNegativeButton(getActivity().getString(R.string.p4pstorageMigrationDeleteDataOpt), new Dialog.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            proceedWithMigration(MigrationMode.DELETE_OLD);
                            dialog.dismiss();
                        }
                    });

                    String neutralText = getActivity().getString(R.string.p4pstorageMigrationLeaveDataOpt);
                    // An empty string resource hides the leave-data option.
                    if ((neutralText != null) && (neutralText.length() > 0)) {
                        builder.setNeutralButton(getActivity().getString(R.string.p4pstorageMigrationLeaveDataOpt),
                                new Dialog.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        proceedWithMigration(MigrationMode.LEAVE_OLD_UNTOUCHED);
                                        dialog.dismiss();
                                    }
                                });
                    }
                    builder.create().show();
                }
            });
        }

        public void p4pStorageOnPrimaryStorageMigrationDone(Storage oldStorage, Storage newStorage, final MigrationResult result) {
            final Activity activity = getActivity();
            // Without an activity, neither the result dialog nor evAppInitDone is posted.
            if (activity == null) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                    b.setCancelable(false);

                    switch (result) {
                        case NEW_STORAGE_COULD_NOT_BE_SELECTED:
                            b.setTitle(R.string.p4pstorageMigrationFailedDialogTitle);
                            b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationNEW_STORAGE_COULD_NOT_BE_SELECTED));
                            break;
                        case MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET:
                            b.setTitle(R.string.p4pstorageMigrationFailedDialogTitle);
                            b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationMOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET));
                            break;
                        case MOVE_OK:
                            b.setTitle(R.string.p4pstorageSuccessDialogTitle);
                            b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationMOVE_OK));
                            break;
                        case DELETE_OK:
                            b.setTitle(R.string.p4pstorageSuccessDialogTitle);
                            b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationDELETE_OK));
                            break;
                        case LEAVE_OK:
                            b.setTitle(R.string.p4pstorageSuccessDialogTitle);
                            b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationLEAVE_OK));
                            break;
                        case MOVE_FAILED:
                            b.setTitle(R.string.p4pstorageMigrationFailedDialogTitle);
                            b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationMOVE_FAILED));
                            break;
                        case CANCELED_CLEAN:
                            b.setTitle(R.string.p4pstorageCanceledDialogTitle);
                            b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationCANCELED_CLEAN));
                            break;
                        case CANCELED_DIRTY:
                            b.setTitle(R.string.p4pstorageCanceledDialogTitle);
                            b.setMessage(getFormattedMsg(R.string.p4pstorageMigrationCANCELED_DIRTY));
                            break;
                    }

                    b.setPositiveButton("Ok", null);
                    AlertDialog dialog = b.create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            });
            EV.post("evAppInitDone", App.get().getState());
        }


        /**
         * Only the .zips directory is moved or deleted. LEAVE returns at once without touching
         * progress.
         */
        public MigrationResult p4pStorageRunPrimaryStorageDataMigration(Storage oldStorage, Storage newStorage, MigrationMode migrationMode) {
            // ------------------------------------------------------------------------------------------
            //
            // STEP 1 - Do the selected data migration option.
            //
            // ------------------------------------------------------------------------------------------
            if (migrationMode == MigrationMode.LEAVE_OLD_UNTOUCHED) {
                return MigrationResult.LEAVE_OK;
            }

            // Step 1
            updateProgress(INDETERMINATE_PROGRESS, 0);
            updateProgressMessage(getFormattedMsg(R.string.p4pstorageMigrationStepPrepare));

            if (migrationMode == MigrationMode.MOVE_OLD_TO_NEW) {
                // Step 1.1 - data migration to new storage location.
                File mOldAppCacheRoot = new File(oldStorage.getRootDir(), ".zips");
                File mNewAppCacheRoot = new File(newStorage.getRootDir(), ".zips");

                // The target directory is created before the move.
                mNewAppCacheRoot.mkdirs();
                mFileOp = FileOp.createMove(mOldAppCacheRoot, mNewAppCacheRoot);
                // The registration happens before runStat, so status events from the stat reach
                // uiEvent.
                EV.register("eventFileCopyStatuUpdate", this);

                // A margin of 10 MiB (10,485,760 bytes) is kept free on the target. Example: 500
                // MB free and 495 MB to move gives 490 < 495, so the move is refused. A failed
                // StatFs (-1) makes this negative and also refuses the move.
                long spaceAvailable = mNew.getAvailSize() - TARGET_STORAGE_SIZE_MARGIN;

                boolean statSuccess = mFileOp.runStat();
                mMigrationDataSize = mFileOp.getTotalSrcSize();
                mMigrationFilesCount = mFileOp.getTotalCount();
                // A failed stat only counts as a cancel when the FileOp says so. Any other stat
                // failure falls through to the low-space result below, because statSuccess is
                // false.
                if (!statSuccess && mFileOp.isCanceled()) {
                    if (mFileOp.getState() == FileOp.STATE.CANCELED) {
                        return MigrationResult.CANCELED_CLEAN;
                    } else if (mFileOp.getState() == FileOp.STATE.CANCELED_DIRTY) {
                        return MigrationResult.CANCELED_DIRTY;
                    }
                }

                if (!statSuccess || (spaceAvailable < mFileOp.getTotalSrcSize())) {
                    return MigrationResult.MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET;
                } else {
                    mFileOp.setCancelTopLevelOnly(false);
                    if (!mFileOp.runOp()) {
                        if (mFileOp.getState() == FileOp.STATE.CANCELED) {
                            return MigrationResult.CANCELED_CLEAN;
                        } else if (mFileOp.getState() == FileOp.STATE.CANCELED_DIRTY) {
                            return MigrationResult.CANCELED_DIRTY;
                        }
                        return MigrationResult.MOVE_FAILED;
                    } else {
                        return MigrationResult.MOVE_OK;
                    }
                }
            } else if (migrationMode == MigrationMode.DELETE_OLD) {
                // Step 1.2 - run a delete on the old storage dir.
                File mOldAppCacheRoot = new File(oldStorage.getRootDir(), ".zips");
                mFileOp = FileOp.createDelete(mOldAppCacheRoot);
                EV.register("eventFileCopyStatuUpdate", this);
                if (!mFileOp.runStat() && mFileOp.isCanceled()) {
                    if (mFileOp.getState() == FileOp.STATE.CANCELED) {
                        return MigrationResult.CANCELED_CLEAN;
                    } else if (mFileOp.getState() == FileOp.STATE.CANCELED_DIRTY) {
                        return MigrationResult.CANCELED_DIRTY;
                    }
                }

                mMigrationDataSize = mFileOp.getTotalSrcSize();
                mMigrationFilesCount = mFileOp.getTotalCount();
                // Move runs with this flag false, delete with it true.
                mFileOp.setCancelTopLevelOnly(true);

                if (mFileOp.runOp()) {
                    return MigrationResult.DELETE_OK;
                } else if (mFileOp.getState() == FileOp.STATE.CANCELED) {
                    return MigrationResult.CANCELED_CLEAN;
                } else if (mFileOp.getState() == FileOp.STATE.CANCELED_DIRTY) {
                    return MigrationResult.CANCELED_DIRTY;
                }
            }

            // This result is also reached when a delete fails with a state other than the two
            // cancel states.
            return MigrationResult.LEAVE_OK;
        }


        protected void proceedWithMigration(final MigrationMode mode) {

            boolean dialogShown = false;
            switch (mode) {
                case MOVE_OLD_TO_NEW:
                    dialogShown = setupProgressDialog(getFormattedMsg(R.string.p4pstorageMigrationStepPrepare), true, mode);
                    break;
                case DELETE_OLD:
                    dialogShown = setupProgressDialog(getFormattedMsg(R.string.p4pstorageMigrationStepPrepare), true, mode);
                    break;
            }

            // For MOVE and DELETE with an activity present, the task is started from the progress
            // dialog's show listener instead. It runs here only when no dialog went up. The
            // PENDING check keeps the task from being executed twice, since an AsyncTask can only
            // run once.
            if (!dialogShown && (getStatus() == AsyncTask.Status.PENDING)) {
                PdfPPDService.requestCancelAllTasks(App.get());
                DownloadManager.get().stopAllTasks();
                executeOnZipDownloadExecutor(new MigrationMode[]{mode});
            }
        }


        /**
         * Will create a dialog that shows the migration progress to the user.
         * In case the dialog is shown, the method returns true - if there is no activity to show
         * it in, the method will return false.
         */
        protected boolean setupProgressDialog(String note, final boolean cancelable, final MigrationMode mode) {
            Activity activity = getActivity();
            if (activity == null) {
                return false;
            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                mProgressDialog = new MigrationProgressDialog(this, note, cancelable, new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // stop running pdf/zip tasks, then start the migration once the dialog is shown.
                        if ((mode != null) && (getStatus() == AsyncTask.Status.PENDING)) {
                            PdfPPDService.requestCancelAllTasks(App.get());
                            DownloadManager.get().stopAllTasks();
                            executeOnZipDownloadExecutor(new MigrationMode[]{mode});
                        }
                    }
                });
                mProgressDialog.show();
            } else {
                mProgressDialog = new MigrationProgressDialog(this, note, cancelable, new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // stop running pdf/zip tasks, then start the migration once the dialog is shown.
                        if ((mode != null) && (getStatus() == AsyncTask.Status.PENDING)) {
                            PdfPPDService.requestCancelAllTasks(App.get());
                            DownloadManager.get().stopAllTasks();
                            executeOnZipDownloadExecutor(new MigrationMode[]{mode});
                        }
                    }
                });
                mProgressDialog.show();
            }

            return true;
        }

        @Override
        public boolean uiEvent(String event, Object eventData) {
            if (event.equals("eventFileCopyStatuUpdate")) {
                // Once onPostExecute has stored a result, late status events are dropped. The
                // field is volatile so the stored value is seen across threads.
                if (mMigrationStatus != null) {
                    // ignore the silently queued events.
                    return false;
                }

                // no activity to show the progress in -> consume the event.
                if (mActivity.get() == null) {
                    return true;
                }

                if (mFOP == null) {
                    mFOP = new FileOp.EventData((Object[])eventData);
                }

                if (mFOP.decode((Object[])eventData)) {
                    // keep the dialog alive!
                    switch (mFOP.state) {
                        case COPY:
                            // Pressing the cancel button of an AlertDialog also dismisses it.
                            // Showing it again on each status event keeps the progress visible
                            // while the cancel runs.
                            mProgressDialog.show();
                            if (mFOP.stateChanged) {
                                updateProgressMessage(getFormattedMsg(R.string.p4pstorageMigrationStepCopyingFiles));
                            }
                            mProgressDialog.setFilesText(mFOP.filesCopied, mFOP.totalFiles);
                            // Byte counts are shifted right by 10 to get KiB, so they fit the int
                            // ProgressBar range. Example: 3 GiB is 3,221,225,472 bytes, which is
                            // above Integer.MAX_VALUE (2,147,483,647). Shifted, it is 3,145,728.
                            mProgressDialog.setProgress((int) (mFOP.sizeProcessed >> 10), (int) (mFOP.totalSize >> 10));
                            return true;
                        case CALCULATING:
                            mProgressDialog.show();
                            if (mFOP.stateChanged) {
                                mProgressDialog.setIndeterminate();
                            }
                            mProgressDialog.setFilesText(mFOP.filesCopied, mFOP.totalFiles);
                            return true;
                        case DELETE:
                            mProgressDialog.show();
                            if (mFOP.stateChanged) {
                                updateProgressMessage(getFormattedMsg(R.string.p4pstorageMigrationStepDelete));
                                mProgressDialog.setCancelButtonEnabled(mFOP.fileOp.getType() == FileOp.TYPE.DELETE);
                            }
                            mProgressDialog.setFilesText(mFOP.filesCopied, mFOP.totalFiles);
                            mProgressDialog.setProgress((int) (mFOP.sizeProcessed >> 10), (int) (mFOP.totalSize >> 10));
                            return true;
                        case REVERT:
                            if (mFOP.stateChanged) {
                                // Passing a null mode keeps the show listener from starting the
                                // task again. Passing cancelable=false leaves the revert without a
                                // cancel button.
                                setupProgressDialog(getFormattedMsg(R.string.p4pstorageMigrationStepCopyingFiles), false, null);
                            }
                            // While reverting, both the text and the bar count the files still
                            // left, not bytes.
                            mProgressDialog.setFilesText(mFOP.totalFiles - mFOP.filesCopied, mFOP.totalFiles);
                            mProgressDialog.setProgress(mFOP.totalFiles - mFOP.filesCopied, mFOP.totalFiles);
                            return true;
                        default:
                            break;
                    }
                }
            }
            return false;
        }

        @Override
        protected final MigrationResult doInBackground(MigrationMode... params) {
            // Only the first mode is used.
            MigrationMode migrationMode = params[0];

            // The new storage becomes the primary one before any data is touched. Only low space
            // and the two cancel results switch back to mOld. Every other result, MOVE_FAILED
            // included, leaves mNew as the primary storage.
            if (!P4PStorageManager.get().setPrimaryStorage(mNew)) {
                return MigrationResult.NEW_STORAGE_COULD_NOT_BE_SELECTED;
            } else {
                MigrationResult result = p4pStorageRunPrimaryStorageDataMigration(mOld, mNew, migrationMode);
                switch (result) {
                    case MOVE_OK:
                    case DELETE_OK:
                    case LEAVE_OK:
                        // Only successful results re-init the download manager and announce the
                        // new primary.
                        DownloadManager.init(App.get().getApplicationContext(), mNew.getRootDir());
                        App.get().storageChanged(mNew);
                        EV.post(EV_PRIMARY_STORAGE_CHANGED, mNew);
                        break;
                    case MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET:
                        P4PStorageManager.get().setPrimaryStorage(mOld);
                        break;
                    case CANCELED_CLEAN:
                        P4PStorageManager.get().setPrimaryStorage(mOld);
                        break;
                    case CANCELED_DIRTY:
                        P4PStorageManager.get().setPrimaryStorage(mOld);
                        break;
                }
                return result;
            }
        }

        @Override
        protected void onPostExecute(MigrationResult result) {
            // Callbacks are unregistered and the status is set before the done handler runs, so
            // later status events are ignored.
            App.get().unregisterActivityLifecycleCallbacks(this);
            mMigrationStatus = result;
            p4pStorageOnPrimaryStorageMigrationDone(mOld, mNew, mMigrationStatus);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            int progress = values[0];
            try {
                // Failures while updating the dialog, such as one not yet created, are ignored.
                if (progress == HIDE_PROGRESS) {
                    mProgressDialog.hideProgressBar();
                }
                else if (progress == INDETERMINATE_PROGRESS) {
                    mProgressDialog.setIndeterminate();
                } else {
                    // A second value is present only for real progress. Sentinels are published
                    // alone.
                    int max = values[1];
                    mProgressDialog.setProgress(progress, max);
                }
            } catch (Throwable e) {
                // ignored
            }
        }
    }


    static class MigrationProgressDialog implements DialogInterface.OnClickListener,
            DialogInterface.OnShowListener, DialogInterface.OnDismissListener {

        protected String title = null;
        protected TextView descriptionView = null;
        protected TextView filesView = null;
        protected ProgressBar progressBar = null;
        protected DialogInterface.OnShowListener showListener = null;
        protected PrimaryStorageMigrationLogic migrationLogic = null;
        protected AlertDialog dialog = null;
        protected Button positiveButton = null;
        protected boolean cancelable = false;

        protected MigrationProgressDialog(final PrimaryStorageMigrationLogic migrationLogic,
                                          String title, boolean cancelable, DialogInterface.OnShowListener showListener) {

            this.migrationLogic = migrationLogic;
            this.title = title;
            this.cancelable = cancelable;
            this.showListener = showListener;

            createDialog();
        }

        public void dismiss() {
            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }

        public void hideProgressBar() {
            progressBar.setVisibility(View.GONE);
        }

        protected void createDialog() {
            View view = LayoutInflater.from(migrationLogic.getActivity()).inflate(
                    R.layout.p4pstorage_migration_progress_dialog, new FrameLayout(migrationLogic.getActivity()), false);
            descriptionView = (TextView) view.findViewById(R.id.p4pstorageMigrationDialogDescription);
            descriptionView.setText(title);
            progressBar = (ProgressBar) view.findViewById(R.id.p4pstorageMigrationDialogProgress);
            filesView = (TextView) view.findViewById(R.id.p4pstorageMigrationDialogFiles);

            AlertDialog.Builder builder = new AlertDialog.Builder(migrationLogic.getActivity());
            builder.setView(view);
            builder.setTitle(R.string.p4pstorageMigrationScreenTitle);
            // The dialog can only be left through the cancel button or by code.
            builder.setCancelable(false);
            if (cancelable) {
                builder.setPositiveButton(R.string.p4pstorageMigrationCancelOpt, this);
            }
            builder.setOnDismissListener(this);
            dialog = builder.create();
            dialog.setOnShowListener(this);
            dialog.setCanceledOnTouchOutside(false);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // The cancel button only requests a cancel. The result still arrives through
                // doInBackground and onPostExecute.
                migrationLogic.cancelAllChanges();
            }
        }

        public void setCancelButtonEnabled(boolean enabled) {
            positiveButton.setEnabled(enabled);
        }

        public void setFilesText(int filesCopied, int totalFiles) {
            filesView.setText(filesView.getContext().getString(R.string.p4pstorageMigrationProgressFile,
                    Integer.valueOf(filesCopied), Integer.valueOf(totalFiles)));
        }

        public void setDescription(String msg) {
            descriptionView.setText(msg);
        }

        public void setProgress(int progress, int maxProgress) {
            // The max is set first so the new progress is not clamped to the old max.
            progressBar.setMax(maxProgress);
            progressBar.setProgress(progress);
            progressBar.setIndeterminate(false);
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Shows the dialog, creating it first if needed.
         */
        public void show() {
            if (dialog != null) {
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            } else {
                createDialog();
                dialog.show();
            }
        }

        public void setIndeterminate() {
            progressBar.setIndeterminate(true);
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {

        }

        @Override
        public void onShow(DialogInterface dialog) {
            // AlertDialog buttons exist only once the dialog is shown. The button is null when the
            // dialog is not cancelable.
            positiveButton = MigrationProgressDialog.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (showListener != null) {
                showListener.onShow(dialog);
            }
        }
    }

    /**
     * Each result maps to one title and message in p4pStorageOnPrimaryStorageMigrationDone.
     */
    enum MigrationResult {
        MOVE_OK,
        DELETE_OK,
        LEAVE_OK,
        NEW_STORAGE_COULD_NOT_BE_SELECTED,
        MOVE_NOT_POSSIBLE_LOW_SPACE_ON_TARGET,
        CANCELED_CLEAN,
        CANCELED_DIRTY,
        MOVE_FAILED,
    }

    enum MigrationMode {
        LEAVE_OLD_UNTOUCHED,
        MOVE_OLD_TO_NEW,
        DELETE_OLD
    }
}
