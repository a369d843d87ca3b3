/*
 * Presents the user's bookmarks as a page list for the HTML reader in place of an issue manifest.
 * performLoadingHtmlIssue waits for the app-wide bookmark collection. It copies the SZBookmarkItem
 * entries into mPages, sorted by DATE_COMPARATOR, and wraps them in an SZHtmlPagerAdapter. Both
 * lookup methods search that mPages list, so they return null until a load has succeeded.
 */
package de.torrera.reader;

import com.obnomex.html.HtmlReaderActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.BookmarkItem;

import de.torrera.model.bookmarks.SZBookmarkItem;
import de.torrera.model.reader.SZHtmlItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SZBookmarkHtmlInterface extends BaseHtmlInterface {

    /**
     * A bookmark list has no document, HTML root directory or issue id, so these are passed as
     * null and the update flag as false.
     */
    public SZBookmarkHtmlInterface(HtmlReaderActivity reader) {
        super(null, reader, null, null, false);
    }

    /**
     * Walks mPages in order and returns the first bookmark that matches either rule. The first
     * rule needs equal article, page and issue ids. The second needs a stored content path ending
     * with contentPath and an equal issue id. An empty articleId or contentPath turns its rule
     * off. Example: contentPath "a/b.html" in the same issue matches a bookmark whose path is
     * "/x/a/b.html".
     */
    @Override
    public SZHtmlItem findItemByPath(String contentPath, String articleId, String pageId, String issueId) {
        if (mPages == null || mPages.isEmpty()) {
            return null;
        }

        for (int i = 0; i < mPages.size(); i++) {
            SZHtmlItem item = mPages.get(i);
            if (item instanceof SZBookmarkItem) {
                SZBookmarkItem bookmark = (SZBookmarkItem) item;

                if ((bookmark.getArticleId() != null)
                        && (articleId != null) && (articleId.length() > 0)
                        && (bookmark.getArticleId().equals(articleId))
                        && (bookmark.getPageId() != null)
                        && (pageId != null) && (bookmark.getPageId().equals(pageId))
                        && (bookmark.getIssueId() != null)
                        && (issueId != null) && (bookmark.getIssueId().equals(issueId))) {
                    return bookmark;
                }
                else if ((bookmark.getContentPath() != null)
                        && (contentPath != null) && (contentPath.length() > 0)
                        && (bookmark.getContentPath().endsWith(contentPath))
                        && (bookmark.getIssueId() != null)
                        && (issueId != null) && (bookmark.getIssueId().equals(issueId))) {
                    return bookmark;
                }
            }
        }
        return null;
    }

    /**
     * Compares ids exactly, and only against bookmark entries; a null or empty id returns null
     * without scanning.
     */
    @Override
    public SZHtmlItem findItemWithId(String bookmarkId) {
        if ((bookmarkId == null) || (bookmarkId.length() == 0)) {
            return null;
        }
        if (mPages == null || mPages.isEmpty()) {
            return null;
        }

        SZBookmarkItem bookmark;
        for (int i = 0; i < mPages.size(); i++) {
            SZHtmlItem item = mPages.get(i);
            if (item instanceof SZBookmarkItem) {
                bookmark = (SZBookmarkItem) item;

                if (bookmark.getId().equals(bookmarkId)) {
                    return bookmark;
                }
            }
        }
        return null;
    }

    @Override
    protected boolean isPreparedToLoad() {
        return App.get().bookmarks() != null;
    }

    @Override
    public boolean performLoadingHtmlIssue() {
        // Counts one-second polls: at most 120 sleeps, about two minutes, before giving up with
        // false. No sleep happens when the bookmarks are ready at once.
        int waitTime = 120;

        while (!isPreparedToLoad()) {
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException ie) {
                // An interrupt ends the wait; the flag is restored and the load reports failure.
                ie.printStackTrace();
                Thread.currentThread().interrupt();
                return false;
            }

            waitTime--;
            if (waitTime <= 0) {
                return false;
            }
        }


        try {

            List<SZBookmarkItem> bookmarks = new ArrayList<>();

            // Checked again because the collection is fetched anew here and may be null despite
            // the earlier wait.
            if (App.get().bookmarks() != null) {
                for (BookmarkItem bookmark: App.get().bookmarks().getItems()) {
                    if (bookmark instanceof SZBookmarkItem) {
                        bookmarks.add((SZBookmarkItem)bookmark);
                    }
                }
            }

            Collections.sort(bookmarks, SZBookmarkItem.DATE_COMPARATOR);

            // mPages is replaced rather than appended to, so a reload drops earlier entries.
            mPages = new ArrayList<>();
            mPages.addAll(bookmarks);

            mMainAdapter = new SZHtmlPagerAdapter(this, null, mPages);
            return true;
        }
        catch (Throwable t) {
            return false;
        }
    }
}
