/*
 * Keeps a user's bookmarks as three lists stored through the CryptedStorage base: items confirmed
 * by the server, items queued for adding and items queued for removal, each saved as a JSON array
 * string under its own set id. Public calls such as addItem and removeItem edit the queues, save,
 * and start AsyncTasks on one shared single-thread executor that call Platform. The tasks'
 * UI-thread callbacks move items between lists under the model's lock, save again and post events.
 * LoadBookmarksTask replaces the confirmed list with the server copy, prunes both queues against
 * it, resends what is still pending and starts package downloads. Nothing changes while isActive
 * is false, and SSO events drive reset or refresh.
 */
package com.obnomex.p4p.model;

import android.os.AsyncTask;
import android.util.Pair;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Platform;
import com.obnomex.util.CryptedStorage;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.download.zip.packages.BookmarkPackage;
import com.obnomex.util.download.zip.packages.DownloadPackage;
import com.obnomex.util.download.zip.tasks.DownloadTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply the two factories that turn stored or server JSON into items; the load and
 * server paths here skip a null result. BookmarkItem values are also BookmarkableItem values, and
 * every lookup across the lists relies on equals between the two kinds.
 */
public abstract class BookmarkModel extends CryptedStorage implements EvReceiver {
    /**
     * Posted when bookmarks are downloaded from server
     */
    public static final String EV_BOOKMARKS_UPDATED = "EV_BOOKMARK_UPDATED";
    /**
     * Posted when bookmarks are reloaded from local storage
     */
    public static final String EV_BOOKMARKS_RELOADED = "EV_BOOKMARKS_RELOADED";
    /**
     * Posted when new bookmark was added to the model
     */
    public static final String EV_BOOKMARK_ADDED = "EV_BOOKMARK_ADDED";
    /**
     * Posted when bookmark was removed from the model
     */
    public static final String EV_BOOKMARK_REMOVED = "EV_BOOKMARK_REMOVED";
    /**
     * Keys under which save and load keep each list's JSON array; they must stay distinct and
     * unchanged, or data saved earlier is not found or is read into the wrong list.
     */
    private static final int ITEMS_SET_ID = 1;
    private static final int ITEMS_TO_ADD_SET_ID = 2;
    private static final int ITEMS_TO_REMOVE_SET_ID = 3;
    /**
     * How often load bookmarks from server
     */
    private static final long UPDATE_INTERVAL = 300000;
    /**
     * Static, so every model instance shares one worker thread, and add, remove and load tasks run
     * strictly one after another in submission order. A load that is sleeping between retries
     * therefore delays any add or remove task queued behind it.
     */
    private static ScheduledExecutorService BOOKMARK_TASK_EXECUTOR = Executors.newSingleThreadScheduledExecutor();
    /**
     * Zero makes the next updateBookmarks(false) load, since 0 + UPDATE_INTERVAL is earlier than
     * any current time; uiEvent resets it to zero on logout.
     */
    private long mLastUpdateTimestamp = 0L;
    /**
     * Set in onPreExecute on the calling thread and cleared at the end of onPostExecute, so
     * updateBookmarks starts no second load while one is running.
     */
    private AtomicBoolean mUpdateInProgress = new AtomicBoolean(false);
    /**
     * Server-confirmed bookmarks; only these carry the server id that RemoveBookmarksTask needs to
     * delete an entry.
     */
    private List<BookmarkItem> mItems = new ArrayList<>();
    /**
     * Pending adds: kept until the server returns a created item or a server load already lists
     * them.
     */
    private List<BookmarkableItem> mItemsToAdd = new ArrayList<>();
    /**
     * Pending removals: kept until the server confirms deletion or a server load no longer lists
     * them.
     */
    private List<BookmarkableItem> mItemsToRemove = new ArrayList<>();

    /**
     * Bookmark model for storing bookmarks on server and locally
     *
     * @param bmStoreName.   Tag for store bookmark items
     * @param secretArgument (encryption key)
     */
    public BookmarkModel(String bmStoreName, byte[] secretArgument) {
        super(bmStoreName, secretArgument);

        // These three event names are the ones uiEvent reacts to.
        EV.register("evSSOLogin", this);
        EV.register("evSSOLogout", this);
        EV.register("evSSOStateChanged", this);
    }

    /**
     * Resends both queues in full, for example after loadData restores queues saved in an earlier
     * session or after a server load; it does nothing while no user is logged in.
     */
    private void syncItems() {
        if (!isActive()) {
            return;
        }
        if (mItemsToAdd.size() > 0) {
            BookmarkableItem[] addItems = new BookmarkableItem[mItemsToAdd.size()];
            // Copying into an array hands the task a snapshot, so later edits to the queue on the
            // UI thread do not change what the background loop iterates.
            addItems = mItemsToAdd.toArray(addItems);

            AddBookmarksTask addTask = new AddBookmarksTask();
            addTask.executeOnExecutor(BOOKMARK_TASK_EXECUTOR, addItems);
        }
        if (mItemsToRemove.size() > 0) {
            BookmarkableItem[] removeItems = new BookmarkableItem[mItemsToRemove.size()];
            removeItems = mItemsToRemove.toArray(removeItems);

            RemoveBookmarksTask removeTask = new RemoveBookmarksTask();
            removeTask.executeOnExecutor(BOOKMARK_TASK_EXECUTOR, removeItems);
        }
    }

    /**
     * Add bookmark item to current user
     *
     * @param bookmarkItem - (article or video bookmark)
     * @return false if user not logged in or has cached version in model.
     */
    public synchronized boolean addItem(BookmarkableItem bookmarkItem) {
        if (!isActive()) {
            return false;
        }
        // Duplicates are judged by equals against the confirmed list, so re-adding an item the
        // server already holds returns false and sends nothing.
        if (mItems.contains(bookmarkItem)) {
            return false;
        }
        mItemsToAdd.add(bookmarkItem);
        // Cancels any pending removal of the same item, so containsItem reports it as bookmarked
        // again.
        mItemsToRemove.remove(bookmarkItem);
        // Saving before the task starts keeps the pending add across a restart; loadData then
        // resends it through syncItems.
        save();
        AddBookmarksTask addTask = new AddBookmarksTask();
        addTask.executeOnExecutor(BOOKMARK_TASK_EXECUTOR, bookmarkItem);
        return true;
    }

    /**
     * A pending removal outranks both other lists: an item in mItems and in mItemsToRemove returns
     * false, so the UI shows a removal before the server confirms it.
     */
    public boolean containsItem(BookmarkableItem item) {
        if (mItemsToRemove.contains(item)) {
            return false;
        } else if (mItems.contains(item)) {
            return true;
        } else if (mItemsToAdd.contains(item)) {
            return true;
        }
        return false;
    }

    /**
     * Builds a fresh view from confirmed items, then appends pending adds not yet confirmed and
     * drops pending removals. Pending adds are rebuilt through createBookmarkItem from
     * toJSONObject, which works because BookmarkableItem promises the same JSON shape as a stored
     * BookmarkItem.
     */
    public List<BookmarkItem> getItems() {
        List<BookmarkItem> items = new ArrayList<>();
        items.addAll(mItems);
        for (BookmarkableItem addItem : mItemsToAdd) {
            if (!items.contains(addItem)) {
                items.add(createBookmarkItem(addItem.toJSONObject()));
            }
        }
        for (BookmarkableItem removeItem : mItemsToRemove) {
            if (items.contains(removeItem)) {
                items.remove(removeItem);
            }
        }

        return items;
    }

    /**
     * Matches by the item's document using equals over the merged view from getItems, so pending
     * adds count and pending removals do not; a null document gives false.
     */
    public boolean hasBookmarks(PdfDocument pdfDocument) {
        if (pdfDocument == null) {
            return false;
        }
        for (BookmarkableItem item : getItems()) {
            if (pdfDocument.equals(item.getDocument())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bookmark model can store and load data only if user logged in
     *
     * @return true if token is not null and user logged in
     */
    public boolean isActive() {
        // Read fresh from the SSO service on every call, so a logout takes effect at once for all
        // guarded methods.
        String token = App.get().sso().getToken();
        return App.get().sso().isLoggedIn() && token != null && token.length() > 0;
    }

    /**
     * Runs only after the base storage loads, and clears all three lists first so nothing from
     * memory survives. A set id with no saved string leaves its list empty; if any array fails to
     * parse, load returns false without posting EV_BOOKMARKS_RELOADED, and the lists keep whatever
     * was read before the failure.
     */
    @Override
    public synchronized boolean load() {
        //sync with CryptedStorage
        if (super.load()) {
            //clear existing items
            mItems.clear();
            mItemsToAdd.clear();
            mItemsToRemove.clear();
            //Load sent bookmarks
            String itemsString = getString(ITEMS_SET_ID);
            if (itemsString != null) {//JSON Array string
                try {
                    JSONArray array = new JSONArray(itemsString);
                    for (int i = 0; i < array.length(); i++) {
                        BookmarkItem item = createBookmarkItem(array.optJSONObject(i));
                        if (item != null) {
                            mItems.add(item);
                        }
                    }
                } catch (Throwable e) {
                    return false;
                }
            }
            //Load bookmarks to add
            itemsString = getString(ITEMS_TO_ADD_SET_ID);
            if (itemsString != null) {//JSON Array string
                try {
                    JSONArray array = new JSONArray(itemsString);
                    for (int i = 0; i < array.length(); i++) {
                        BookmarkableItem item = createBookmarkableItem(array.optJSONObject(i));
                        if (item != null) {
                            mItemsToAdd.add(item);
                        }
                    }
                } catch (Throwable e) {
                    return false;
                }
            }
            //Load bookmarks to remove
            itemsString = getString(ITEMS_TO_REMOVE_SET_ID);
            if (itemsString != null) {//JSON Array string
                try {
                    JSONArray array = new JSONArray(itemsString);
                    for (int i = 0; i < array.length(); i++) {
                        BookmarkableItem item = createBookmarkableItem(array.optJSONObject(i));
                        if (item != null) {
                            mItemsToRemove.add(item);
                        }
                    }
                } catch (Throwable e) {
                    return false;
                }
            }
            EV.post(EV_BOOKMARKS_RELOADED, null);
            return true;
        }
        return false;
    }

    /**
     * Restores the saved lists and then resends both queues, so work left pending in an earlier
     * session reaches the server.
     */
    public synchronized void loadData() {
        load();
        if (isActive()) {
            syncItems();
        }
    }

    /**
     * Remove bookmark item from current user
     *
     * @param bookmarkItem - (article or video bookmark)
     * @return false if user oot logged in or has no cached version in model.
     */
    public synchronized boolean removeItem(BookmarkableItem bookmarkItem) {
        // Three cases: an item neither confirmed nor pending gives false; an item only pending an
        // add is dropped from the queue with no server call, since the server never had it; a
        // confirmed item is queued for removal, saved and sent.
        if (!isActive()) {
            return false;
        }
        if (!mItems.contains(bookmarkItem)) {
            if (mItemsToAdd.contains(bookmarkItem)) {
                mItemsToAdd.remove(bookmarkItem);
                mItemsToRemove.remove(bookmarkItem);
                save();
                return true;
            }
            return false;
        }

        mItemsToAdd.remove(bookmarkItem);
        mItemsToRemove.add(bookmarkItem);
        save();
        RemoveBookmarksTask removeBookmarksTask = new RemoveBookmarksTask();
        removeBookmarksTask.executeOnExecutor(BOOKMARK_TASK_EXECUTOR, bookmarkItem);
        return true;
    }

    /**
     * Batch form of removeItem. Confirmed items are queued and sent together in one task, while
     * items only pending an add are just dropped from that queue. The return value reports whether
     * a server removal started: a list that only cancelled pending adds is saved yet returns
     * false.
     */
    public boolean removeItems(List<BookmarkableItem> bookmarkableItems) {
        if (!isActive()) {
            return false;
        }
        boolean wasChanges = false;
        List<BookmarkableItem> itemsToRemove = new ArrayList<>();
        for (BookmarkableItem bi : bookmarkableItems) {
            if (mItems.contains(bi)) {
                //items exists on server
                mItemsToAdd.remove(bi);
                mItemsToRemove.add(bi);
                itemsToRemove.add(bi);
                wasChanges = true;
                continue;
            }
            if (mItemsToAdd.contains(bi)) {
                mItemsToAdd.remove(bi);
                mItemsToRemove.remove(bi);
                wasChanges = true;
            }
            // goes on to the next item even if this one is not yet stored on server
            continue;
        }
        if (wasChanges) {
            save();
        }
        if (itemsToRemove.size() > 0) {
            RemoveBookmarksTask removeBookmarksTask = new RemoveBookmarksTask();
            BookmarkableItem bi[] = new BookmarkableItem[itemsToRemove.size()];
            itemsToRemove.toArray(bi);
            removeBookmarksTask.executeOnExecutor(BOOKMARK_TASK_EXECUTOR, bi);
            return true;
        }
        return false;
    }

    /**
     * Clear all bookmarks from model
     */
    public synchronized void reset() {
        // Clears only local state and storage; nothing is sent to the server, so a later load
        // brings the server's bookmarks back.
        mItems.clear();
        mItemsToAdd.clear();
        mItemsToRemove.clear();
        save();
    }

    @Override
    public synchronized boolean save() {

        try {//Sent bookmarks
            JSONArray array = new JSONArray();
            for (BookmarkItem item : mItems) {
                array.put(item.toJSONObject());
            }
            setString(ITEMS_SET_ID, array.toString());
        } catch (Throwable t) {
            return false;
        }
        try {//Bookmarks to add
            JSONArray array = new JSONArray();
            for (BookmarkableItem item : mItemsToAdd) {
                array.put(item.toJSONObject());
            }
            setString(ITEMS_TO_ADD_SET_ID, array.toString());
        } catch (Throwable t) {
            return false;
        }
        try {//Bookmarks to remove
            JSONArray array = new JSONArray();
            for (BookmarkableItem item : mItemsToRemove) {
                array.put(item.toJSONObject());
            }
            setString(ITEMS_TO_REMOVE_SET_ID, array.toString());
        } catch (Throwable t) {
            return false;
        }

        return super.save();//SUPER method
    }

    @Override
    public boolean uiEvent(String name, Object val) {
        if (name.equals("evSSOLogin") || name.equals("evSSOLogout")) {
            if (!isActive()) {
                mLastUpdateTimestamp = 0L;
                reset();
            }
        } else if (name.equals("evSSOStateChanged")) {
            if (val instanceof Boolean && (Boolean) val && isActive()) {
                updateBookmarks(true);
                syncItems();
            }

        }
        return true;
    }

    /**
     * With UPDATE_INTERVAL at 300000 ms and a last update at 1,000,000 ms, a call at 1,200,000
     * does nothing because 1,300,000 is not below it, while a call at 1,300,001 loads. Force skips
     * the time check but not the active or in-progress checks.
     */
    public void updateBookmarks(boolean force) {
        if (isActive() && !mUpdateInProgress.get()) {
            boolean needToLoad = force || mLastUpdateTimestamp + UPDATE_INTERVAL < System.currentTimeMillis();
            if (needToLoad) {
                LoadBookmarksTask loadBookmarksTask = new LoadBookmarksTask();
                loadBookmarksTask.executeOnExecutor(BOOKMARK_TASK_EXECUTOR);
            }
        }
    }

    public abstract BookmarkItem createBookmarkItem(JSONObject jsonObject);

    public abstract BookmarkableItem createBookmarkableItem(JSONObject jsonObject);

    /**
     * Adding bookmarks to server account
     */
    private class AddBookmarksTask extends AsyncTask<BookmarkableItem, Pair<BookmarkableItem, BookmarkItem>, Boolean> {

        /**
         * Sends each item on its own, so one failure does not stop the rest; a failed item stays
         * in mItemsToAdd for a later syncItems. The result is true if at least one add produced an
         * item.
         */
        @Override
        protected Boolean doInBackground(BookmarkableItem... addItems) {
            if (addItems == null || addItems.length == 0) {
                return false;
            }
            boolean result = false;
            for (BookmarkableItem addItem : addItems) {
                try {
                    JSONObject resultObject = Platform.addBookmark(addItem.toServerJSONObject());
                    BookmarkItem bookmarkItem = createBookmarkItem(resultObject);
                    if (bookmarkItem != null) {
                        //post progress
                        publishProgress(new Pair<BookmarkableItem, BookmarkItem>(addItem, bookmarkItem));
                        result = true;
                    }
                } catch (Throwable ignore) {
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // A forced reload after any success brings in the server's full list and prunes the
            // queues.
            if (aBoolean) {
                //Update bookmarks after successful add
                updateBookmarks(true);
            }
        }

        @Override
        protected void onProgressUpdate(Pair<BookmarkableItem, BookmarkItem>... values) {
            super.onProgressUpdate(values);
            // The lock is needed because these UI-thread callbacks and the synchronized public
            // methods change the same lists.
            synchronized (BookmarkModel.this) {
                for (Pair<BookmarkableItem, BookmarkItem> item : values) {
                    mItemsToAdd.remove(item.first);
                    // Skips the add and its event when a server load already stored the same
                    // bookmark.
                    if (!mItems.contains(item.second)) {
                        mItems.add(item.second);
                        EV.post(EV_BOOKMARK_ADDED, item.second);
                    }
                }
                save();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Removing bookmarks from server account
     */
    private class RemoveBookmarksTask extends AsyncTask<BookmarkableItem, BookmarkableItem, Boolean> {

        @Override
        protected Boolean doInBackground(BookmarkableItem... removeItems) {
            if (removeItems == null || removeItems.length == 0) {
                return false;
            }
            boolean result = false;
            for (BookmarkableItem removeItem : removeItems) {
                BookmarkItem bookmarkItem = null;
                // The lock guards the lookup against UI-thread edits; the server call below runs
                // outside it so other model calls are not blocked during network access.
                synchronized (BookmarkModel.this) {
                    int index = mItems.indexOf(removeItem);
                    if (index != -1) {
                        bookmarkItem = mItems.get(index);
                    }
                }
                // Without a confirmed copy there is no server id, so the item is just dropped from
                // the queue; this path leaves the result false.
                if (bookmarkItem != null) {
                    try {
                        boolean isRemoved = Platform.removeBookmark(bookmarkItem.getId());
                        if (isRemoved) {
                            publishProgress(removeItem);
                            result = true;
                        }
                    } catch (Throwable ignore) {
                    }
                } else {
                    //cached version not found, remove item
                    publishProgress(removeItem);
                }
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(BookmarkableItem... values) {
            super.onProgressUpdate(values);
            synchronized (BookmarkModel.this) {
                for (BookmarkableItem item : values) {
                    mItems.remove(item);
                    mItemsToRemove.remove(item);
                    EV.post(EV_BOOKMARK_REMOVED, item);
                }
                save();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Downloading bookmarks from server account
     */
    private class LoadBookmarksTask extends AsyncTask<Void, Void, List<BookmarkItem>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mUpdateInProgress.set(true);
        }

        @Override
        protected List<BookmarkItem> doInBackground(Void... params) {
            List<BookmarkItem> result = null;
            // Up to three attempts, and only a response containing a myArticles array counts as
            // success. A pause of (i*2+1)*5000 ms runs between attempts, not after the last one.
            for (int i = 0; i < 3; i++) {
                try {
                    JSONObject bookmarkObject = Platform.getBookmarks(null, null, null);
                    JSONArray values = null;
                    if (bookmarkObject != null) {
                        // A response without a myArticles array leaves result null and counts as a
                        // failed attempt. An empty array gives an empty list, which counts as
                        // success and clears mItems in onPostExecute.
                        values = bookmarkObject.optJSONArray("myArticles");
                    }
                    if (values != null) {
                        if (result == null) {
                            result = new ArrayList<>();
                        }
                        for (int j = 0; j < values.length(); j++) {
                            final JSONObject object = values.optJSONObject(j);
                            if (object != null) {
                                BookmarkItem item = createBookmarkItem(object);
                                if (item != null) {
                                    result.add(item);
                                }
                            }
                        }
                    }
                } catch (HttpHelper.NotModifiedException e) {
                    /* returning cached data */
                    return new ArrayList<>(mItems);
                } catch (Throwable ignore) {
                }
                // Stops at the first attempt that produced a list, even an empty one.
                if (result != null) {
                    break;
                }
                try {
                    if (i < 2) {
                        // Waits 5000 ms after the first failure and 15000 ms after the second.
                        Thread.sleep((i * 2 + 1) * 5000);
                    }
                } catch (InterruptedException ignore) {
                }
            }
            // Null after three failures; onPostExecute then leaves the lists and timestamp
            // unchanged.
            return result;
        }

        @Override
        protected void onPostExecute(List<BookmarkItem> bookmarkItems) {
            super.onPostExecute(bookmarkItems);
            if (bookmarkItems != null) {
                synchronized (BookmarkModel.this) {
                    // The confirmed list is replaced only when it differs, so an unchanged server
                    // list keeps the same item objects.
                    if (!mItems.equals(bookmarkItems)) {
                        mItems.clear();
                        mItems.addAll(bookmarkItems);
                    }
                    List<BookmarkableItem> itemsToRemove = new ArrayList<>();
                    // Pending adds the server already lists are finished and leave the queue.
                    for (BookmarkableItem item : mItemsToAdd) {
                        if (mItems.contains(item)) {
                            itemsToRemove.add(item);
                        }
                    }
                    mItemsToAdd.removeAll(itemsToRemove);
                    itemsToRemove.clear();
                    // Pending removals the server no longer lists are already gone there and leave
                    // the queue.
                    for (BookmarkableItem item : mItemsToRemove) {
                        if (!mItems.contains(item)) {
                            itemsToRemove.add(item);
                        }
                    }
                    mItemsToRemove.removeAll(itemsToRemove);
                    // Set only on a successful load, so a failed load makes the next unforced
                    // update try again at once.
                    mLastUpdateTimestamp = System.currentTimeMillis();
                }
                save();
                EV.post(EV_BOOKMARKS_UPDATED, null);
                // Resends whatever is still queued after pruning.
                syncItems();
            }
            // Cleared on success and on failure alike, so a failed load does not block later
            // updates.
            mUpdateInProgress.set(false);
            //start download bookmark packages
            for (BookmarkItem item : mItems) {
                // Runs even when the load failed, over the current confirmed list, and starts a
                // download for each valid item whose package is NOT_PRESENT.
                if (item.isValid()) {
                    BookmarkPackage bookmarkPackage = App.get().getBookmarkPackage(item);
                    if (bookmarkPackage != null && bookmarkPackage.getStatus() == DownloadPackage.PackageStatus.NOT_PRESENT) {
                        DownloadTask task = bookmarkPackage.download(true);
                        if (task != null) {
                            task.startDownload();
                        }
                    }
                }
            }
        }
    }
}
