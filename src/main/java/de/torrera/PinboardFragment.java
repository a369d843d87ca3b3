/*
 * Shows the saved SZBookmarkItem articles as a month filter list above an article list, and lets
 * the user delete them in batches or one at a time. loadContent reads the bookmarks from
 * App.get().bookmarks(), sorts them with DATE_COMPARATOR and passes them to DateAdapter, which
 * builds the month groups and pushes the selected month's subset into PinboardContentAdapter. Edit
 * mode is the mEditing flag plus the shared mEditingItems selection; the done button hands that
 * list to PinboardDeleteTask, whose started and finished callbacks show the progress dialog and
 * then a confirmation popup before finishDelete resets the state and reloads. Swiping a row left
 * removes it from the list at once, but the store removal waits for the Snackbar to close without
 * undo. UsedSpaceTask sums the downloaded package sizes in the background for the memory label.
 */
package de.torrera;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.ProgressDialog;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.snackbar.Snackbar;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.BookmarkItem;
import com.obnomex.p4p.model.BookmarkableItem;
import com.obnomex.util.TextUtils;
import com.obnomex.util.download.zip.packages.DownloadPackage;
import com.obnomex.util.thumbs.ThumbsManager;

import de.torrera.gui.recyclerview.SimpleDividerItemDecoration;
import de.torrera.messages.archive.PinboardDeleteConfirmationMessagePopupFragment;
import de.torrera.model.bookmarks.PinboardDeleteTask;
import de.torrera.model.bookmarks.SZBookmarkItem;
import de.torrera.model.tracking.c1sdk.C1;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PinboardFragment extends SZFragment implements EvReceiver, View.OnClickListener, PinboardDeleteTask.PinboardDeleteTaskListener {
    private static final String EXTRA_EDIT_MODE_SELECTED = "edit_mode";
    private static final String EXTRA_SELECTED_DATE = "selected_date";
    public static final boolean DBG = false;
    public static final String TAG = PinboardFragment.class.getSimpleName();
    /**
     * Static and created lazily in DateGroup.toString, so every group label shares one German "MMM
     * yy" formatter; it is only touched from UI-thread binding.
     */
    private static SimpleDateFormat sdf;
    protected RecyclerView mArticlesRecyclerView;
    protected PinboardContentAdapter mContentAdapter;
    protected DateAdapter mDateAdapter;
    protected RecyclerView mDateRecyclerView;
    protected TextView mEmptyTitleView;
    protected View mEmptyView;
    protected SwipeRefreshLayout mSwipeRefresh;
    /**
     * Last screen name sent to trackScreen, used so a name is reported only when it changes;
     * onPause and onHiddenChanged(true) reset it to null so the next appearance reports again.
     */
    private String lastGAscreenName = null;
    private View mEditBtn;
    private View mEditCancelBtn;
    private View mEditDoneBtn;
    private TextView mEditDoneTxt;
    private TextView mMemoryUsedTxt;
    private View mEditSelectAllBtn;
    private View mHeaderNormal;
    private View mMemoryUsedCalculationProgress;
    private TextView mEditEmptyView;
    private boolean mEditing = false;
    private ProgressDialog mDeleteProgressDialog;
    private UsedSpaceTask mMemoryUsedCalculationTask;

    /**
     * Last byte total from UsedSpaceTask, where 0 means nothing is cached; the storage-change and
     * zip-dir events in uiEvent reset it to 0 before recomputing.
     */
    private long mUsedSpaceCache = 0;
    /**
     * Items ticked in edit mode; the list object is also the lock in finishDelete and
     * updateEditButtons. The same instance is handed to PinboardDeleteTask and read again in
     * deleteTaskFinished, so it must keep its contents until that callback has used its size.
     */
    private final List<BookmarkableItem> mEditingItems = new ArrayList();

    /**
     * Leaves edit mode: the selection is cleared first so updateEditButtons sees an empty list and
     * restores the normal header, then loadContent re-reads the store so deleted bookmarks drop
     * out of both adapters.
     */
    private void finishDelete() {
        mEditing = false;
        synchronized (mEditingItems) {
            mEditingItems.clear();
        }

        updateEditButtons();
        loadContent();
    }

    private boolean isEditing() {
        return mEditing;
    }

    /**
     * With nothing selected the done button only leaves edit mode; otherwise the task gets the
     * live selection list and its deleteTaskStarted and deleteTaskFinished callbacks drive the
     * dialog, the popup and finishDelete.
     */
    private void performDelete() {
        if (mEditingItems.size() > 0) {
            new PinboardDeleteTask(mEditingItems, this).execute((Void) null);
        } else {
            finishDelete();
        }
    }

    /**
     * Puts the header in one of three states: not editing shows the normal header and hides the
     * empty hint and the done button; editing with nothing ticked shows the hint and hides the
     * done button; editing with at least one item shows the done button with count and size. Each
     * view is null-checked, so layouts without some of them still work.
     */
    private void updateEditButtons() {
        synchronized (mEditingItems) {
            if (isEditing()) {
                if (mHeaderNormal != null) {
                    mHeaderNormal.setVisibility(View.GONE);
                }

                if (mEditingItems.size() > 0) {
                    if (mEditEmptyView != null) {
                        mEditEmptyView.setVisibility(View.GONE);
                    }

                    if (mEditDoneBtn != null) {
                        mEditDoneBtn.setVisibility(View.VISIBLE);
                    }

                    if (mEditDoneTxt != null) {
                        // The size is PinboardDeleteTask.calculateSize over the current selection,
                        // formatted by TextUtils.formatSizeSmart; with three items ticked the
                        // plural string pinboardEditDoneBtnMultiple gets 3 and that size, while
                        // one item uses the single-item string.
                        String txtSize = TextUtils.formatSizeSmart(PinboardDeleteTask.calculateSize(mEditingItems), 1048576000L);
                        if (mEditingItems.size() > 1) {
                            mEditDoneTxt.setText(getString(R.string.pinboardEditDoneBtnMultiple, mEditingItems.size(), txtSize));
                        } else {
                            mEditDoneTxt.setText(getString(R.string.pinboardeEditDoneBtnSingle, mEditingItems.size(), txtSize));
                        }
                    }
                } else {
                    if (mEditEmptyView != null) {
                        mEditEmptyView.setVisibility(View.VISIBLE);
                    }

                    if (mEditDoneBtn != null) {
                        mEditDoneBtn.setVisibility(View.GONE);
                    }
                }
            } else {
                if (mHeaderNormal != null) {
                    mHeaderNormal.setVisibility(View.VISIBLE);
                }
                if (mEditEmptyView != null) {
                    mEditEmptyView.setVisibility(View.GONE);
                }

                if (mEditDoneBtn != null) {
                    mEditDoneBtn.setVisibility(View.GONE);
                }
            }
        }
    }


    /**
     * Runs only when the layout has a memory label. Any running task is cancelled first; a
     * cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older total can never
     * overwrite a newer one. The new task runs on the app's P4P executor, not the default
     * AsyncTask executor.
     */
    private void updateUsedSpace() {
        if (mMemoryUsedTxt != null) {
            if (mMemoryUsedCalculationTask != null) {
                mMemoryUsedCalculationTask.cancel(true);
                mMemoryUsedCalculationTask = null;
            }
            mMemoryUsedCalculationTask = new UsedSpaceTask(true);
            mMemoryUsedCalculationTask.executeOnExecutor(App.get().getP4PTaskExecutor(), new Void[0]);
        }

    }

    /**
     * True only above API level 23 (M); gates both the header LayoutTransition and the per-row
     * edit-mode slide.
     */
    protected boolean canAnimate() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
    }

    @Override
    public void deleteTaskFinished(PinboardDeleteTask action, long deletedBytes) {

        // The isShowing check skips a dismiss when the dialog never appeared, for example when the
        // task finished before deleteTaskStarted showed it.
        if (mDeleteProgressDialog != null && mDeleteProgressDialog.isShowing()) {
            // dismiss() removes the window; the dialog can still be shown again for the next delete.
            mDeleteProgressDialog.dismiss();
        }

        // The popup gets the freed bytes, formatted like the done-button label, and the selection
        // count; both the count and the tracking event read mEditingItems before finishDelete
        // clears it, so finishDelete must stay last.
        PinboardDeleteConfirmationMessagePopupFragment msg = new PinboardDeleteConfirmationMessagePopupFragment();
        Bundle fragBundle = new Bundle();
        fragBundle.putString("argSpaceSaved", TextUtils.formatSizeSmart(deletedBytes, 1048576000L));
        fragBundle.putInt("argIssuesCount", mEditingItems.size());
        msg.setArguments(fragBundle);
        msg.show(getMainActivity().getSupportFragmentManager(), "bigPopup");

        SZApp.get().getGA().trackEvent("meineartikel_bearbeiten_loeschen", ""+mEditingItems.size());
        finishDelete();

    }

    @Override
    public void deleteTaskStarted(PinboardDeleteTask action) {

        // Reuses the single dialog built in onViewCreated; the isShowing guard keeps a second
        // start callback from showing it twice.
        if (mDeleteProgressDialog != null && !mDeleteProgressDialog.isShowing()) {
            mDeleteProgressDialog.show();
        }
    }

    /**
     * Keeps only SZBookmarkItem entries from the store; when bookmarks() is null the list stays
     * empty and the empty view is shown. setItems rebuilds the month groups and refills the
     * article list. The screen name is reported only when it changes, so two loads in a row with
     * bookmarks send "meine_artikel" once.
     */
    void loadContent() {
        List<SZBookmarkItem> list = new ArrayList<>();
        if (App.get().bookmarks() != null) {
            List<BookmarkItem> items = App.get().bookmarks().getItems();
            for (BookmarkItem item : items) {
                if (item instanceof SZBookmarkItem) {
                    list.add(((SZBookmarkItem) item));
                }
            }
        }

        // Sorting happens before grouping, so the content adapter receives the items in
        // DATE_COMPARATOR order for any month filter.
        Collections.sort(list, SZBookmarkItem.DATE_COMPARATOR);
        mDateAdapter.setItems(list);

        if (list.size() > 0) {
            mEmptyView.setVisibility(View.GONE);
            if (lastGAscreenName == null || !lastGAscreenName.equals("meine_artikel")) {
                lastGAscreenName = "meine_artikel";
                SZApp.get().getGA().trackScreen(getActivity(), lastGAscreenName, getClass().getName());
            }
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
            if (lastGAscreenName == null || !lastGAscreenName.equals("meine_artikel_hinweis")) {
                lastGAscreenName = "meine_artikel_hinweis";
                SZApp.get().getGA().trackScreen(getActivity(), lastGAscreenName, getClass().getName());
            }
        }

        // Used space is recomputed on each load because the set of bookmarks, and so of packages,
        // may have changed.
        if (mMemoryUsedTxt != null) {
            updateUsedSpace();
        }

    }

    /**
     * In edit mode a click toggles membership in mEditingItems, which relies on
     * SZBookmarkItem.equals for contains and remove; the whole list is then rebound so every row's
     * checkbox matches the selection. Outside edit mode the click is passed to the main activity.
     */
    protected void onBookmarkClicked(SZBookmarkItem item) {
        if (isEditing()) {
            if (!mEditingItems.contains(item)) {
                mEditingItems.add(item);
            } else {
                mEditingItems.remove(item);
            }

            updateEditButtons();
            mContentAdapter.notifyDataSetChanged();
        } else {
            getMainActivity().onBookmarkClicked(item);
        }
    }

    @Override
    public void onClick(View v) {
        // The buttons are matched by identity against the views stored in onViewCreated; a view
        // that was never found stays null and never matches.
        if (v == mEditBtn) {
            mEditing = true;
            // Entering edit mode always starts with an empty selection, even if items were left
            // over from before.
            mEditingItems.clear();
            updateEditButtons();
            mContentAdapter.notifyDataSetChanged();
            SZApp.get().getGA().trackEvent("meineartikel_bearbeiten", null);

        } else if (v == mEditCancelBtn) {
            finishDelete();
            SZApp.get().getGA().trackEvent("meineartikel_bearbeiten_abbrechen", null);

        } else if (v == mEditDoneBtn) {
            performDelete();
            SZApp.get().getGA().trackEvent("meine_artikel_loeschen", null);

        } else if (v == mEditSelectAllBtn) {
            // Select-all adds only the rows currently in the content adapter, which is the
            // filtered month, and skips items already ticked; with 2 ticked and 5 shown that
            // include them, the selection ends at 5, not 7.
            List<? extends BookmarkableItem> items = mContentAdapter.getItems();
            for (BookmarkableItem item : items) {
                if (!mEditingItems.contains(item)) {
                    mEditingItems.add(item);
                }
            }
            updateEditButtons();
            mContentAdapter.notifyDataSetChanged();
            SZApp.get().getGA().trackEvent("meineartikel_bearbeiten_auswahl", ""+mEditingItems.size());

        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pinboard_fragment, container, false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // On hide the screen name is cleared so showing again reports it; on show the name is
        // chosen from the content adapter's current rows, which is the filtered month, whereas
        // loadContent decides from the full bookmark list.
        super.onHiddenChanged(hidden);

        if (hidden) {
            lastGAscreenName = null;
        } else {
            if (mContentAdapter.items != null && mContentAdapter.items.size() > 0) {
                if (lastGAscreenName == null || !lastGAscreenName.equals("meine_artikel")) {
                    lastGAscreenName = "meine_artikel";
                    SZApp.get().getGA().trackScreen(getActivity(), lastGAscreenName, getClass().getName());
                }
            } else {
                if (lastGAscreenName == null || !lastGAscreenName.equals("meine_artikel_hinweis")) {
                    lastGAscreenName = "meine_artikel_hinweis";
                    SZApp.get().getGA().trackScreen(getActivity(), lastGAscreenName, getClass().getName());
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        lastGAscreenName = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Asks the store to refresh with false, while pull-to-refresh passes true; the update
        // event then reaches uiEvent, which reloads the lists.
        if (App.get().bookmarks() != null) {
            App.get().bookmarks().updateBookmarks(false);
        }
        EV.register("EV_BOOKMARK_UPDATED", this);
        EV.register("evSSOStateChanged", this);
        EV.register("evP4PStoragePrimaryStorageChanged", this);

        // The zip-dir event only changes the memory label, so it is only subscribed to when that
        // label exists.
        if (mMemoryUsedTxt != null) {
            EV.register("evZipDirReady", this);
        }

        // The lists are loaded before updateEditButtons so the header matches the mEditing value
        // restored in onViewCreated.
        loadContent();
        updateEmptyText();
        updateEditButtons();
        C1.get().trackEvent("kiosk");
        SZApp.get().getFirebase().trackScreen(getActivity(), "Meine_Artikel", getClass().getName());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the edit flag and the selected month's start in milliseconds; the all group has a
        // null start, so the key is removed and onViewCreated reads the -1 default and keeps the
        // all filter.
        outState.putBoolean(EXTRA_EDIT_MODE_SELECTED, mEditing);

        if (mDateAdapter != null && mDateAdapter.selectedGroup != null && mDateAdapter.selectedGroup.startDate != null) {
            outState.putLong(EXTRA_SELECTED_DATE, mDateAdapter.selectedGroup.startDate.getTime());
        } else {
            outState.remove(EXTRA_SELECTED_DATE);
        }

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.pinboardSwipeRefresh);
        if (mSwipeRefresh != null) {
            // A pull asks the store for a forced update; the spinner is stopped in uiEvent when
            // EV_BOOKMARK_UPDATED arrives, not here.
            mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (App.get().bookmarks() != null) {
                        App.get().bookmarks().updateBookmarks(true);
                    }
                    SZApp.get().getGA().trackEvent("meineartikel_aktualisieren", null);
                }
            });
            mSwipeRefresh.setColorSchemeResources(R.color.colorAccent);

        }

        mEmptyView = view.findViewById(R.id.pinboardEmptyView);
        mEmptyTitleView = (TextView) view.findViewById(R.id.pinboardEmptyTitle);
        TextView emptyMsgView = (TextView) view.findViewById(R.id.pinboardEmptyMessage);


        String s = getString(R.string.pinnwandEmptyMessage);
        SpannableString stringBuilder = new SpannableString(s);


        // replace the placeholder text with an inline icon
        String pl = getString(R.string.imagePlaceholder);
        // The placeholder text inside the empty message is covered by an ImageSpan sized to the
        // drawable's intrinsic bounds; the TextView's transformation method is cleared because a
        // transformation such as all caps would render plain text and drop the span.
        int idx = s.indexOf(pl);
        if (idx != -1) {
            Drawable d = getResources().getDrawable(R.drawable.pinnwand_page_small);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            stringBuilder.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), idx, (idx + pl.length()), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            emptyMsgView.setTransformationMethod(null);
        }

        emptyMsgView.setText(stringBuilder);


        mDateRecyclerView = (RecyclerView) view.findViewById(R.id.pinboardDateRecyclerView);
        // Both adapters are created here, before onResume calls loadContent, which relies on
        // mDateAdapter and mContentAdapter being set.
        DateAdapter dateAdapter = mDateAdapter = new DateAdapter();
        mDateRecyclerView.setAdapter(dateAdapter);


        mArticlesRecyclerView = (RecyclerView) view.findViewById(R.id.pinboardContentRecyclerView);
        // The divider spacing comes from getItemPadding, so a subclass can change it without
        // overriding this method.
        mArticlesRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext(), getResources().getDimensionPixelSize(getItemPadding())));
        PinboardContentAdapter adapter = mContentAdapter = new PinboardContentAdapter();
        mArticlesRecyclerView.setAdapter(adapter);

        mHeaderNormal = view.findViewById(R.id.pinboardHeaderNormal);
        mEditBtn = view.findViewById(R.id.pinboardEditBtn);
        if (mEditBtn != null) {
            mEditBtn.setOnClickListener(this);
        }

        mEditCancelBtn = view.findViewById(R.id.pinboardEditCancelBtn);
        if (mEditCancelBtn != null) {
            mEditCancelBtn.setOnClickListener(this);
        }

        mEditDoneBtn = view.findViewById(R.id.pinboardEditDoneBtn);
        if (mEditDoneBtn != null) {
            mEditDoneBtn.setOnClickListener(this);
        }

        mEditSelectAllBtn = view.findViewById(R.id.pinboardEditSelectAllBtn);
        if (mEditSelectAllBtn != null) {
            mEditSelectAllBtn.setOnClickListener(this);
        }

        mMemoryUsedTxt = (TextView) view.findViewById(R.id.pinboardMemoryTxt);
        mMemoryUsedCalculationProgress = view.findViewById(R.id.pinboardMemoryProgress);
        mEditDoneTxt = (TextView) view.findViewById(R.id.pinboardEditDoneTxt);
        mEditEmptyView = (TextView) view.findViewById(R.id.pinboardEditEmptyTxt);

        // One indeterminate dialog is reused for every delete; it cannot be cancelled, so the user
        // waits until deleteTaskFinished dismisses it.
        mDeleteProgressDialog = new ProgressDialog(getContext());
        mDeleteProgressDialog.setIndeterminate(true);
        mDeleteProgressDialog.setCancelable(false);
        mDeleteProgressDialog.setMessage(getString(R.string.pinboardDeleteProgressMsg));

        if (isSwipeToDeleteEnabled()) {
            // SWIPE
            SwipeToDeleteCallback simpleItemTouchCallback = new SwipeToDeleteCallback(0, ItemTouchHelper.LEFT);
            // Swiping works only to the left, and a drag direction of 0 means rows cannot be
            // moved.
            new ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(mArticlesRecyclerView);
        }


        if (savedInstanceState != null) {
            // Restores edit mode; the selected month is rebuilt from the saved start time, so
            // DateGroup equality matches the group setItems creates later. filterByGroup only sets
            // selectedGroup here because the date adapter holds no items yet, and loadContent
            // keeps that month if it still exists.
            mEditing = savedInstanceState.getBoolean(EXTRA_EDIT_MODE_SELECTED, false);
            long selectedDateMs = savedInstanceState.getLong(EXTRA_SELECTED_DATE, -1);
            if (selectedDateMs != -1) {
                DateGroup dg = new DateGroup(new Date(selectedDateMs));
                mDateAdapter.filterByGroup(dg);
            }
        }


        ViewGroup header = (ViewGroup) view.findViewById(R.id.pinboardHeader);
        if (header != null) {
            // When the header adds or removes a child, disappearing views fade out while sliding
            // up by the editing toolbar height and appearing views fade back in to their place,
            // each over twenty times the platform medium animation time. The animators have a null
            // target because LayoutTransition assigns each changing view itself.
            if (canAnimate()) {
                PropertyValuesHolder pvh1 = PropertyValuesHolder.ofFloat("alpha", 0f);
                PropertyValuesHolder pvh2 = PropertyValuesHolder.ofFloat("translationY", -getResources().getDimensionPixelSize(R.dimen.editingToolbarHeight));
                Animator disappearingAnim = ObjectAnimator.ofPropertyValuesHolder((Object) null, pvh1, pvh2);
                disappearingAnim.setDuration(20 * getResources().getInteger(android.R.integer.config_mediumAnimTime));

                pvh1 = PropertyValuesHolder.ofFloat("alpha", 1);
                pvh2 = PropertyValuesHolder.ofFloat("translationY", 0f);
                Animator appearingAnim = ObjectAnimator.ofPropertyValuesHolder((Object) null, pvh1, pvh2);
                appearingAnim.setDuration(20 * getResources().getInteger(android.R.integer.config_mediumAnimTime));

                LayoutTransition lt = new LayoutTransition();
                lt.setAnimator(LayoutTransition.APPEARING, appearingAnim);
                lt.setAnimator(LayoutTransition.DISAPPEARING, disappearingAnim);

                header.setLayoutTransition(lt);
            }

        }

    }

    /**
     * Hook for subclasses; when it returns false no ItemTouchHelper is attached and rows cannot be
     * swiped.
     */
    protected boolean isSwipeToDeleteEnabled() {
        return true;
    }

    @Override
    public boolean uiEvent(String type, Object data) {
        // Events that arrive while the fragment is detached, or with a null type, are ignored and
        // reported as unhandled.
        if (!isAdded()) return false;
        if (type == null) return false;


        // A finished store update reloads both lists and stops the pull-to-refresh spinner started
        // in onRefresh.
        if (type.equals("EV_BOOKMARK_UPDATED")) {
            loadContent();
            if (mSwipeRefresh != null) {
                mSwipeRefresh.setRefreshing(false);
            }
            return true;
        }

        if (type.equals("evSSOStateChanged")) {
            updateEmptyText();
            return true;
        }

        // A storage change or a ready zip directory can change the downloaded sizes, so the cached
        // total is zeroed and recomputed. These events, like unknown ones, fall through to the
        // final return.
        if (type.equals("evP4PStoragePrimaryStorageChanged") || type.equals("evZipDirReady")) {
            mUsedSpaceCache = 0;
            updateUsedSpace();
        }

        return isResumed() && isVisible();
    }

    /**
     * Chooses the empty-state title by whether App.get().sso() exists and reports a login; a null
     * sso() counts as not logged in.
     */
    void updateEmptyText() {
        if (App.get().sso() != null && App.get().sso().isLoggedIn()) {
            mEmptyTitleView.setText(R.string.pinnwandEmptyTitle);
        } else {
            mEmptyTitleView.setText(R.string.pinnwandEmptyTitleNotLoggedIn);
        }

    }

    /**
     * Subclass hook for the dimension resource used as the divider spacing in onViewCreated.
     */
    protected int getItemPadding() {
        return R.dimen.pinboardItemSeparatorMargin;
    }

    /**
     * Subclass hook for the row layout; the value doubles as the view type that onCreateViewHolder
     * inflates.
     */
    protected int getItemResourceId() {
        return R.layout.pinboard_article_item;
    }

    /**
     * Subclass hook; the base class returns false, so the checked state of a row's texts is never
     * set here.
     */
    protected boolean isSelected(SZBookmarkItem item) {
        return false;
    }

    /**
     * Adapter for the month filter row; stable ids come from DateGroup.getTimeMillis, which gives
     * -1 for the all group and the month start in milliseconds otherwise.
     */
    class DateAdapter extends RecyclerView.Adapter<DateViewHolder> {
        {
            setHasStableIds(true);
        }

        /**
         * groups holds one DateGroup per distinct release month plus the leading all group, items
         * holds the full unfiltered bookmark list, and selectedGroup is the active filter or null
         * before the first selection.
         */
        private List<DateGroup> groups;
        private List<SZBookmarkItem> items;
        private DateGroup selectedGroup;
        {
            groups = new ArrayList<>();
            items = new ArrayList<>();
            selectedGroup = null;

        }

        /**
         * Rebinds every date row so the highlight moves, then copies into the content adapter each
         * item whose release date the group includes; the all group includes every item, even one
         * without a date, while a month group takes only items from its first day up to the first
         * day of the next month.
         */
        private void filterByGroup(DateGroup group) {
            selectedGroup = group;
            notifyDataSetChanged();


            List<SZBookmarkItem> filteredItems = new ArrayList<>();


            for (SZBookmarkItem item : items) {
                Date itemDate = item.getReleaseDate();
                if (selectedGroup.includes(itemDate)) {
                    filteredItems.add(item);
                }
            }

            mContentAdapter.replaceItems(filteredItems);
        }

        @Override
        public int getItemViewType(int position) {
            // Every date row uses the same layout, and its resource id is passed straight to
            // inflate in onCreateViewHolder.
            return R.layout.pinboard_date_item;
        }

        /**
         * Out-of-range positions return null instead of throwing.
         */
        DateGroup getGroup(int position) {
            if (position >= 0 && position < groups.size()) {
                return groups.get(position);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(DateViewHolder holder, int position) {
            DateGroup dg = getGroup(position);
            holder.bind(dg, dg.equals(selectedGroup));
        }

        @Override
        public DateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());


            View view = inflater.inflate(viewType, parent, false);
            return new DateViewHolder(view);
        }

        /**
         * Rebuilds the groups from the new list; items without a release date add no group. The
         * previous selection is kept if its month still exists after the rebuild; otherwise the
         * first group, the all group, is chosen. When no item has a date there are no groups, and
         * the content adapter shows the full list unfiltered.
         */
        void setItems(List<SZBookmarkItem> list) {
            groups.clear();
            items.clear();

            if (list != null && list.size() > 0) {
                items.addAll(list);
            }

            // The selection is saved before the groups are rebuilt because filterByGroup
            // overwrites selectedGroup.
            DateGroup preferredGroup = selectedGroup;
            for (SZBookmarkItem item : items) {
                Date itemDate = item.getReleaseDate();
                if (itemDate != null) {
                    DateGroup dg = new DateGroup(itemDate);
                    // contains uses DateGroup.equals, which compares month starts, so two items
                    // released in the same month yield one group.
                    if (!groups.contains(dg)) {
                        groups.add(dg);
                    }
                }
            }
            // the "all" group comes first
            if (groups.size() > 0) {
                groups.add(0, new DateGroup(null));
            }
            // compareTo puts the all group first and then the months newest first, so index 0 is
            // always the all group whenever any group exists.
            Collections.sort(groups);
            if (preferredGroup != null && groups.contains(preferredGroup)) {
                int idx = groups.indexOf(preferredGroup);
                filterByGroup(groups.get(idx));
            } else if (groups.size() > 0) {
                filterByGroup(groups.get(0));
            } else {
                notifyDataSetChanged();
                mContentAdapter.replaceItems(items);
            }

        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        @Override
        public long getItemId(int position) {
            DateGroup dg = getGroup(position);
            return dg.getTimeMillis();

        }
    }

    /**
     * Adapter for the article rows of the current month filter; stable ids come from
     * SZBookmarkItem.getUniqueId, and the view type is the layout id from getItemResourceId.
     */
    protected class PinboardContentAdapter extends RecyclerView.Adapter<BookmarkViewHolder> {
        {
            setHasStableIds(true);
        }

        private List<SZBookmarkItem> items;
        {
            items = new ArrayList<>();
        }

        /**
         * Used by the Snackbar undo to put a swiped row back; an item already present is skipped,
         * and an index past the end appends, so with 3 rows an index of 5 puts the item at
         * position 3.
         */
        private void insertItem(SZBookmarkItem item, int idx) {
            if (items != null && !items.contains(item)) {
                if (idx <= items.size()) {
                    items.add(idx, item);
                } else {
                    items.add(item);
                }
               notifyDataSetChanged();
            }
        }

        /**
         * Returns the index the item had, or -1 when the list is empty or lacks it; the swipe
         * handler keeps this index for the undo.
         */
        private int removeItem(SZBookmarkItem item) {
            if (items != null && items.size() > 0) {
                if (items.contains(item)) {
                    int idx = items.indexOf(item);
                    if (idx != -1) {
                        items.remove(item);
                    }
                    notifyDataSetChanged();
                    return idx;
                }
            }
            return -1;
        }

        /**
         * Copies the given list into the adapter's own list rather than keeping the caller's list.
         */
        private void replaceItems(List<SZBookmarkItem> list) {
            items.clear();

            if (list != null && list.size() > 0) {
                items.addAll(list);
            }
            notifyDataSetChanged();
        }

        SZBookmarkItem getItem(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            SZBookmarkItem item = getItem(position);
            return item.getUniqueId();
        }

        @Override
        public int getItemViewType(int position) {
            return getItemResourceId();
        }

        /**
         * Returns the adapter's backing list itself; select-all iterates it to add every shown
         * row.
         */
        public List<? extends BookmarkableItem> getItems() {
            return items;
        }

        @Override
        public void onBindViewHolder(BookmarkViewHolder holder, int position) {

            // Binds content first, then the checked state from the isSelected hook.
            SZBookmarkItem item = getItem(position);
            holder.bindItem(item);
            holder.setItemSelected(isSelected(item));
        }

        @Override
        public BookmarkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());


            View view = inflater.inflate(viewType, parent, false);
            return new BookmarkViewHolder(view);
        }

        /**
         * Re-applies the edit-mode layout without animation whenever a row is attached, so a row
         * bound while the mode was different catches up.
         */
        @Override
        public void onViewAttachedToWindow(BookmarkViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            holder.updateEditingState(false);
        }
    }

    /**
     * Swipe handling that moves only each row's foreground view through the ItemTouchHelper
     * default UI util, so whatever lies beneath it in the row layout stays still and shows as the
     * row slides.
     */
    class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

        SwipeToDeleteCallback(int dragDirs, int swipeDirs) {
            super(dragDirs, swipeDirs);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof BookmarkViewHolder) {
                View foregroundView = ((BookmarkViewHolder) viewHolder).foregroundView;
                getDefaultUIUtil().clearView(foregroundView);
            }
        }

        @Override
        public int convertToAbsoluteDirection(int flags, int layoutDirection) {
            return super.convertToAbsoluteDirection(flags, layoutDirection);
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (viewHolder instanceof BookmarkViewHolder) {
                View foregroundView = ((BookmarkViewHolder) viewHolder).foregroundView;
                getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState,
                        isCurrentlyActive);
            }
        }

        @Override
        public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
            if (viewHolder instanceof BookmarkViewHolder) {
                View foregroundView = ((BookmarkViewHolder) viewHolder).foregroundView;
                getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState,
                        isCurrentlyActive);
            }
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // Pull-to-refresh is turned off while a row is being swiped and turned back on for any
            // other action state, including idle.
            if (viewHolder instanceof BookmarkViewHolder) {
                View foregroundView = ((BookmarkViewHolder) viewHolder).foregroundView;
                getDefaultUIUtil().onSelected(foregroundView);
            }


            // disable pull-to-refresh while an item is being swiped
            boolean swiping = actionState == ItemTouchHelper.ACTION_STATE_SWIPE;
            mSwipeRefresh.setEnabled(!swiping);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
            if (viewHolder instanceof BookmarkViewHolder) {
                final SZBookmarkItem item = ((BookmarkViewHolder) viewHolder).item;
                if (App.get().bookmarks().containsItem(item)) {
                    final int position = mContentAdapter.removeItem(item);
                    if (position != -1) {
                        final Snackbar snackbar = Snackbar.make(getView(), "", 4000);

                        // Tracking label joins product, tracking date, section, title and article
                        // id with slashes, then swaps spaces for underscores and lowercases it, so
                        // a title "New Story" appears as "new_story" in the label.
                        String newLabel = item.getProduct()+"/"+item.getTrackingDateString()+"/"+item.getSection()+"/"+item.getTitle()+"/"+item.getArticleId();
                        newLabel = newLabel.replace(" ", "_");
                        newLabel = newLabel.toLowerCase(Locale.getDefault());
                        newLabel = newLabel.trim();
                        final String trackingLabel = newLabel;

                        // The Snackbar's default text is hidden and a custom layout is inserted at
                        // index 0 to fill it; its layout is stretched to full width and the main
                        // nav bar height, and the padding is removed.
                        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
                        View txt = snackbarLayout.findViewById(R.id.snackbar_text);
                        txt.setVisibility(View.INVISIBLE);
                        View customView = getLayoutInflater().inflate(R.layout.custom_snackbar, snackbarLayout, false);

                        // The revert action only dismisses the Snackbar; the reinsert happens in
                        // onDismissed, which recognises this manual dismissal.
                        customView.findViewById(R.id.snackbar_action).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                snackbar.dismiss();
                                SZApp.get().getGA().trackEvent("meineartikel_swipe_rueckgaengig", trackingLabel);
                            }
                        });

                        ((TextView) customView.findViewById(R.id.snackbar_action_button)).setText(R.string.pinboardSwipeDeletedRevert);
                        ((TextView) customView.findViewById(R.id.snackbar_text)).setText(getString(R.string.pinboardSwipeDeletedInfo));


                        snackbarLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                        snackbarLayout.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.mainNavBarHeight);
                        snackbarLayout.setPadding(0,0,0,0);

                        snackbarLayout.addView(customView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                        snackbar.addCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar snackbar, int event) {
                                // a manual dismiss comes from the revert action
                                if (event != Snackbar.Callback.DISMISS_EVENT_MANUAL) {
                                    // Any close other than the revert action, such as the timeout,
                                    // a swipe or a newer Snackbar, makes the removal permanent in
                                    // the store.
                                    App.get().bookmarks().removeItem(item);
                                    SZApp.get().getGA().trackEvent("meineartikel_swipe_loeschen", trackingLabel);

                                } else {
                                    // Undo puts the item back at the index removeItem returned; an
                                    // index beyond the current size appends it.
                                    mContentAdapter.insertItem(item, position);
                                }

                                // Used space is recomputed after either outcome, which also clears
                                // the spinner that onShown turned on.
                                updateUsedSpace();
                            }

                            @Override
                            public void onShown(Snackbar snackbar) {
                                // The memory label shows the spinner while the removal is pending
                                // and a recalculation follows.
                                mMemoryUsedCalculationProgress.setVisibility(View.VISIBLE);
                                mMemoryUsedTxt.setVisibility(View.INVISIBLE);
                            }
                        });
                        snackbar.show();

                    }

                }

            }
        }

    }

    /**
     * A calendar month in the default time zone, or, when built from null, the all group with null
     * bounds; equality and order use only startDate.
     */
    private class DateGroup implements Comparable<DateGroup> {

        private Date startDate;
        private Date endDate;

        /**
         * Truncates the date to the first day of its month at midnight; the end is the same
         * instant one month later, and since Calendar is lenient by default a month value one past
         * December rolls into January of the next year.
         */
        DateGroup(Date date) {
            if (date != null) {

                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                startDate = cal.getTime();

                cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
                endDate = cal.getTime();

            } else {
                startDate = null;
                endDate = null;
            }

        }


        /**
         * Month groups use a half-open range, including the start and excluding the end, and
         * reject a null date; the all group accepts every date, null included.
         */
        private boolean includes(Date date) {
            if (startDate != null && endDate != null) {
                if (date == null) return false;

                return (!date.before(startDate)) && date.before(endDate);
            }
            return true;
        }

        /**
         * Comparing the argument's start to this one sorts months newest first, with the all group
         * ahead of every month.
         */
        @Override
        public int compareTo(@NonNull DateGroup group) {
            if (startDate == null && group.startDate == null) {
                return 0;
            }

            if (startDate == null) {
                return -1;
            }
            if (group.startDate == null) {
                return 1;
            }
            return group.startDate.compareTo(startDate);
        }

        /**
         * Serves as the stable id in DateAdapter; -1 marks the all group.
         */
        long getTimeMillis() {
            if (startDate != null) return startDate.getTime();
            return -1;
        }

        @Override
        public boolean equals(Object obj) {
            // For objects that are not DateGroups this falls back to identity, so it returns
            // false.
            if (!(obj instanceof DateGroup)) {
                return super.equals(obj);
            }
            Date other = ((DateGroup) obj).startDate;

            if (other == null && startDate == null) {
                return true;
            }

            return other != null && startDate != null && startDate.equals(other);
        }

        @Override
        public String toString() {
            // The all group shows the pinnwandAllSections string; a month is formatted as a German
            // short month and two-digit year, and any dots are removed from the result.
            return startDate == null ? getString(R.string.pinnwandAllSections) : (sdf == null ? (sdf = new SimpleDateFormat("MMM yy", Locale.GERMAN)) : sdf).format(startDate).replace(".", "");
        }
    }

    /**
     * Background sum of the downloaded size of every bookmark's package; -1 means cancelled or
     * failed, and onPostExecute then keeps the old text.
     */
    private class UsedSpaceTask extends AsyncTask<Void, Void, Long> {

        /**
         * The cached total is returned only when this is false and the cache is non-zero;
         * updateUsedSpace always passes true, so its runs recompute.
         */
        private boolean useCache;

        public UsedSpaceTask(boolean useCache) {
            this.useCache = useCache;
        }

        @Override
        protected Long doInBackground(final Void... params) {
            try {
                if (!useCache && mUsedSpaceCache != 0) {
                    return mUsedSpaceCache;
                }

                long usedSpace = 0;
                if (App.get().bookmarks() != null) {
                    List<BookmarkItem> items = App.get().bookmarks().getItems();

                    // Bookmarks without a package add nothing; cancellation is checked once, after
                    // the loop, so a cancelled run still walks the whole list.
                    for (BookmarkItem item : items) {
                        DownloadPackage pkg = App.get().getBookmarkPackage(item);
                        if (pkg != null) {
                            usedSpace += pkg.getDownloadedSize();
                        }
                    }


                    if (isCancelled()) {
                        return -1l;
                    }
                }

                // The fresh total is stored in mUsedSpaceCache from the background thread and also
                // returned for the label.
                return mUsedSpaceCache = usedSpace;

            } catch (final Throwable t) {
                return -1l;
            }
        }

        @Override
        protected void onPostExecute(final Long result) {
            super.onPostExecute(result);

            // A result arriving after the fragment is detached is dropped; on -1 the spinner is
            // still hidden and the previous text shown again.
            if (isAdded()) {
                if (mMemoryUsedTxt != null) {
                    if (result != -1 && !isCancelled()) {
                        String usedTxt = TextUtils.formatSizeSmart(result, 1048576000L);

                        mMemoryUsedTxt.setText(getString(R.string.archiveMemoryUsed, usedTxt));
                        mMemoryUsedCalculationProgress.setVisibility(View.INVISIBLE);
                        mMemoryUsedTxt.setVisibility(View.VISIBLE);
                    } else {
                        mMemoryUsedCalculationProgress.setVisibility(View.INVISIBLE);
                        mMemoryUsedTxt.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background work; it hides the label behind the
            // spinner until onPostExecute restores it.
            mMemoryUsedCalculationProgress.setVisibility(View.VISIBLE);
            mMemoryUsedTxt.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Holder for one month chip; the instance initializer runs after the super constructor, so
     * itemView is already set when the click listener is attached.
     */
    private class DateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        {
            itemView.setOnClickListener(this);
        }

        private TextView dateText;

        DateViewHolder(View itemView) {
            super(itemView);
            dateText = ((TextView) itemView.findViewById(R.id.pinboardDateItemTextView));
        }

        private DateGroup group;

        /**
         * The active month is marked activated and uses the larger selected text size; a null
         * group clears the row to the unselected look.
         */
        void bind(DateGroup group, boolean active) {
            this.group = group;
            if (group != null) {
                dateText.setText(group.toString());
                dateText.setActivated(active);
                dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(active ? R.dimen.filterDateSelectedTextSize : R.dimen.filterDateTextSize));

            } else {
                dateText.setText(null);
                dateText.setActivated(false);
                dateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.filterDateTextSize));

            }

        }

        @Override
        public void onClick(View v) {
            // Filters the article list to this group, then sends the group label lowercased with
            // underscores as the tracking value.
            mDateAdapter.filterByGroup(group);
            SZApp.get().getGA().trackEvent("filtern", group.toString().replace(" ", "_").toLowerCase(Locale.getDefault()));
        }
    }

    /**
     * Holder for one article row, which also listens to the Glide request for its remote thumbnail
     * and moves its content sideways when edit mode changes.
     */
    protected class BookmarkViewHolder extends RecyclerView.ViewHolder implements RequestListener<String, GlideDrawable>, View.OnClickListener {

        {
            itemView.setOnClickListener(this);
        }

        private View editingOverlay;
        private View editingView;
        private View contentLayout;
        CheckedTextView titleTextView;

        CheckedTextView infoTextView;
        CheckedTextView overlineTextView;
        ImageView imageView;
        private View foregroundView;
        private View imageProgressView;

        BookmarkViewHolder(View view) {
            super(view);
            editingOverlay = view.findViewById(R.id.pinboardArticleEditingOverlay);
            editingView = view.findViewById(R.id.pinboardArticleEditingView);
            contentLayout = view.findViewById(R.id.pinboardArticleContentLayout);
            imageView = ((ImageView) view.findViewById(R.id.pinboardArticleImageView));
            imageProgressView = view.findViewById(R.id.pinboardArticleImageProgressView);
            infoTextView = (CheckedTextView) view.findViewById(R.id.pinboardArticleInfoTextView);
            overlineTextView = (CheckedTextView) view.findViewById(R.id.pinboardArticleOverlineTextView);
            titleTextView = (CheckedTextView) view.findViewById(R.id.pinboardArticleTitleTextView);
            foregroundView = view.findViewById(R.id.pinboardArticleForeground);
        }

        /**
         * Counts the row as visible when the fragment is visible and the row's window rectangle
         * overlaps the screen rectangle from the display metrics; only such rows animate.
         */
        private boolean isItemVisible() {
            if (itemView == null) return false;
            if (!PinboardFragment.this.isVisible()) return false;

            int[] loc = new int[2];
            itemView.getLocationInWindow(loc);
            Rect rectIt = new Rect(loc[0], loc[1], loc[0] + itemView.getWidth(), loc[1] + itemView.getHeight());

            if (!rectIt.intersect(0, 0, getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels))
                return false;
            return true;
        }

        /**
         * Shows the checkbox view in edit mode with selection as its activated state, then moves
         * the content layout. Any running animation is cancelled first, so toggling quickly never
         * stacks slides. Leaving edit mode waits one short animation time before sliding back.
         */
        private synchronized void animateEditing(boolean editing, boolean selected, boolean animate) {

            if (editingView != null) {
                if (editing) {
                    editingView.setVisibility(View.VISIBLE);
                    editingView.setActivated(selected);
                } else {
                    editingView.setVisibility(View.GONE);
                    editingView.setActivated(false);
                }
            }

            if (contentLayout != null) {
                contentLayout.clearAnimation();
                contentLayout.animate().cancel();

                // A width of 0 means the view has not been measured yet, so dimension and screen
                // fallbacks are used instead.
                int layoutWidth = contentLayout.getWidth() == 0 ? getResources().getDimensionPixelSize(R.dimen.pinboardItemWidth) : contentLayout.getWidth();
                int recyclerViewWidth = mArticlesRecyclerView.getWidth() == 0 ? getResources().getDisplayMetrics().widthPixels : mArticlesRecyclerView.getWidth();


                // The integer difference is halved before being stored as a float: a 1080 px list
                // and a 600 px layout give 240; an editing padding of 300 then gives a shift of
                // 60, while a padding of 200 gives -40, which is clamped to 0.
                float centerTranslationX = (recyclerViewWidth - layoutWidth) / 2;
                if (centerTranslationX < getResources().getDimensionPixelOffset(R.dimen.pinboardContentPadding)) {
                    centerTranslationX = getResources().getDimensionPixelOffset(R.dimen.pinboardContentPadding);
                }

                float leftTranslationX = editing ? getResources().getDimensionPixelOffset(R.dimen.pinboardContentPaddingLeftWhenEditing) - centerTranslationX : 0;
                leftTranslationX = leftTranslationX < 0 ? 0 : leftTranslationX;

                long animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
                if (animate) {
                    contentLayout.animate().translationX(leftTranslationX).setDuration(animTime).setStartDelay(editing ? 0 : animTime).start();
                } else {
                    contentLayout.setTranslationX(leftTranslationX);
                }
            }


            if (editingOverlay != null) {
                // The overlay only covers rows that are both in edit mode and ticked.
                if (editing && selected) {
                    editingOverlay.setVisibility(View.VISIBLE);

                } else {
                    editingOverlay.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Selection is looked up in the shared mEditingItems; the change is animated only when the
         * row keeps the same item, is on screen and canAnimate allows it.
         */
        private void updateEditingState(boolean currentlyBound) {
            boolean editing = isEditing();
            if (editing) {
                if (mEditingItems.contains(item)) {
                    animateEditing(true, true, currentlyBound && isItemVisible() && canAnimate());
                } else {
                    animateEditing(true, false, currentlyBound && isItemVisible() && canAnimate());
                }
            } else {
                animateEditing(false, false, currentlyBound && isItemVisible() && canAnimate());
            }
        }

        private SZBookmarkItem item;

        /**
         * When the holder is bound again to an equal item, the image and texts are not reloaded
         * and the edit-state change may animate; a different item is drawn from scratch and its
         * edit state is set without animation.
         */
        void bindItem(SZBookmarkItem it) {
            boolean equals = this.item != null && it != null && this.item.equals(it);
            this.item = it;

            if (!equals) {
                if (it != null) {

                    if (imageView != null) {
                        String url = it.getImageUrl();
                        if (url != null) {
                            // A URL starting with "http" is fetched remotely with the spinner
                            // shown until one of this holder's listener callbacks runs, and with a
                            // token header when sso() has a token; any other non-null value is
                            // loaded as a local file path without a spinner.
                            if (url.startsWith("http")) {
                                if (imageProgressView != null) {
                                    imageProgressView.setVisibility(View.VISIBLE);
                                }

                                Map<String, String> additionalHeaders = new HashMap<>();
                                if (App.get().sso().getToken() != null) {
                                    additionalHeaders.put("token", App.get().sso().getToken());
                                }
                                ThumbsManager.get().loadImage(PinboardFragment.this, url, item.getArticleId(), imageView, BookmarkViewHolder.this, additionalHeaders, -1);

                            } else {
                                // Local item
                                if (imageProgressView != null) {
                                    imageProgressView.setVisibility(View.GONE);
                                }
                                ThumbsManager.get().loadImage(PinboardFragment.this, new File(url), item.getArticleId(), imageView);
                            }

                        } else {
                            if (imageProgressView != null) {
                                imageProgressView.setVisibility(View.GONE);
                            }
                            imageView.setImageDrawable(null);
                        }
                    }


                    String overline = it.getOverline();
                    String title = it.getTitle();
                    String section = it.getSection();
                    String date = it.getDateString();

                    // With both section and date the info line reads "section, date"; with only
                    // one that one is shown, and with neither the line is hidden.
                    if(section != null && section.length() > 0 && date != null && date.length() > 0) {
                        infoTextView.setText(section+", "+date);
                        infoTextView.setVisibility(View.VISIBLE);

                    } else {
                        if (section != null && section.length() > 0) {
                            infoTextView.setText(section);
                            infoTextView.setVisibility(View.VISIBLE);

                        } else if (date != null && date.length() > 0) {
                            infoTextView.setText(date);
                            infoTextView.setVisibility(View.VISIBLE);

                        } else {
                            infoTextView.setText(null);
                            infoTextView.setVisibility(View.GONE);
                        }
                    }

                    overlineTextView.setText(overline);
                    // Overline and title are hidden only when null; an empty string keeps the view
                    // visible.
                    if (overline != null) {
                        overlineTextView.setVisibility(View.VISIBLE);
                    } else {
                        overlineTextView.setVisibility(View.GONE);
                    }


                    titleTextView.setText(title);
                    if (title != null) {
                        titleTextView.setVisibility(View.VISIBLE);
                    } else {
                        titleTextView.setVisibility(View.GONE);
                    }

                } else {

                    if (imageProgressView != null) {
                        imageProgressView.setVisibility(View.GONE);
                    }

                    if (imageView != null) {
                        imageView.setImageDrawable(null);
                    }

                    overlineTextView.setText(null);
                    overlineTextView.setVisibility(View.GONE);

                    titleTextView.setText(null);
                    titleTextView.setVisibility(View.GONE);

                    infoTextView.setText(null);
                    overlineTextView.setVisibility(View.GONE);
                }


            }

            updateEditingState(equals);

        }

        @Override
        public void onClick(View v) {

            // After the fragment updates the selection, this row redraws its own edit state with
            // animation; the adapter-wide rebind fires as well.
            PinboardFragment.this.onBookmarkClicked(item);
            updateEditingState(true);
        }

        /**
         * Sets the checked state on all three texts so their selectors can style the row as
         * chosen.
         */
        public void setItemSelected(boolean selected) {
            infoTextView.setChecked(selected);
            overlineTextView.setChecked(selected);
            titleTextView.setChecked(selected);
        }


        @Override
        public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
            if (imageProgressView != null) {
                imageProgressView.setVisibility(View.GONE);
            }

            if (imageView != null) {
                imageView.setImageDrawable(null);
            }
            return false;
        }

        @Override
        public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
            if (imageProgressView != null) {
                imageProgressView.setVisibility(View.INVISIBLE);
            }
            return false;
        }
    }

}
