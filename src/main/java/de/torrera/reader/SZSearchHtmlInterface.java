/*
 * Feeds the HTML reader from the latest search results instead of an issue.
 * performLoadingHtmlIssue snapshots those results into mPages and builds the pager adapter over
 * them. The two lookups answer from that snapshot, so they return null until it has been loaded.
 */
package de.torrera.reader;

import com.obnomex.html.HtmlReaderActivity;

import de.torrera.SZApp;
import de.torrera.model.reader.SZHtmlArticle;
import de.torrera.model.reader.SZHtmlItem;
import de.torrera.search.SearchHtmlArticle;

import java.util.ArrayList;
import java.util.List;

/**
 * Reader source built from the last search results instead of an issue manifest.
 */
public class SZSearchHtmlInterface extends BaseHtmlInterface {

    public SZSearchHtmlInterface(HtmlReaderActivity reader) {
        super(null, reader, null, null, false);
    }

    public SZHtmlItem findItemWithPosition(int position) {
        // Positions outside 0..size-1 return null instead of throwing; with two pages, -1 and 2
        // both give null.
        if (mPages == null || position < 0 || position >= mPages.size()) {
            return null;
        }
        return mPages.get(position);
    }

    @Override
    public SZHtmlItem findItemWithId(String articleId) {
        if (articleId == null || articleId.length() == 0 || mPages == null) {
            return null;
        }
        // A linear scan that returns the first article with a matching id; items that are not
        // SZHtmlArticle are skipped.
        for (SZHtmlItem item : mPages) {
            if (item instanceof SZHtmlArticle && articleId.equals(((SZHtmlArticle) item).getArticleId())) {
                return item;
            }
        }
        return null;
    }

    @Override
    public boolean performLoadingHtmlIssue() {
        List<SearchHtmlArticle> results = SZApp.get().getSearchManager().getLastSearchResults();
        // The copy is taken while holding the results list's own monitor. Later changes to the
        // search results then leave the pages the reader is showing untouched.
        synchronized (results) {
            mPages = new ArrayList<>(results);
        }
        mMainAdapter = new SZHtmlPagerAdapter(this, null, mPages);
        return true;
    }
}
