/*
 * An HtmlActivity variant for reading bookmarked items. Issue structure and product come from the
 * pager's current item when it is a SZBookmarkItem, and fall back to "SZ" otherwise. It uses a
 * SZBookmarkHtmlInterface, accepts every document, turns off the tutorial and opens on an item
 * picked from intent extras. After the superclass sets up the overlay, setupOverlay seeds the font
 * level for each structure once, clamped to 1..3.
 */
package de.torrera;

import com.obnomex.html.HtmlInterface;
import com.obnomex.html.HtmlPagerAdapter;
import com.obnomex.p4p.model.PdfDocument;

import de.torrera.model.bookmarks.SZBookmarkItem;
import de.torrera.model.reader.SZHtmlItem;
import de.torrera.reader.SZBookmarkHtmlInterface;

public class HtmlPinboardActivity extends HtmlActivity {

    public static final String EXTRA_HTML_PINBOARD_ITEM_ID = "HTML_PINBOARD_ITEM_ID";
    public static final String EXTRA_HTML_PINBOARD_ITEM_PAGE_ID = "HTML_PINBOARD_ITEM_PAGE_ID";
    public static final String EXTRA_HTML_PINBOARD_ITEM_MY_ID = "HTML_PINBOARD_ITEM_MY_ID";

    @Override
    public String getIssueStructure() {
        // Each null check guards the next getter call; any item that is not a SZBookmarkItem gives
        // null and the "SZ" default below.
        SZBookmarkItem item = getCurrentHtmlPagerAdapter() != null && getCurrentHtmlPagerAdapter().getCurrentItem() != null && getCurrentHtmlPagerAdapter().getCurrentItem() instanceof SZBookmarkItem ? ((SZBookmarkItem) getCurrentHtmlPagerAdapter().getCurrentItem()) : null;
        if (item != null) {
            return item.getStructure();
        }
        return "SZ";
    }

    @Override
    public String getProduct() {
        // Same lookup as getIssueStructure, so structure and product always come from the same
        // current item.
        SZBookmarkItem item = getCurrentHtmlPagerAdapter() != null && getCurrentHtmlPagerAdapter().getCurrentItem() != null && getCurrentHtmlPagerAdapter().getCurrentItem() instanceof SZBookmarkItem ? ((SZBookmarkItem) getCurrentHtmlPagerAdapter().getCurrentItem()) : null;
        if (item != null) {
            return item.getProduct();
        }
        return "SZ";
    }

    @Override
    protected int getLayoutId() {
        return R.layout.html_pinboard_reader_activity;
    }

    @Override
    protected HtmlInterface initHtmlInterface(PdfDocument aDoc, String aBasePath) {
        // The document and base path are not passed on; the interface is built from the activity
        // alone.
        return new SZBookmarkHtmlInterface(this);
    }

    @Override
    protected boolean validateDocument() {
        // Always true, so no document is rejected at this step.
        return true;
    }

    @Override
    protected boolean supportsTutorial() {
        return false;
    }

    @Override
    public boolean navigateToArticleUrl() {
        // check if ids are valid, if yes goto item
        String myId = getIntent().getStringExtra(EXTRA_HTML_PINBOARD_ITEM_MY_ID);
        // A direct lookup by the MY_ID extra comes first; only when it finds nothing is the path
        // lookup from start page, page, article and issue extras tried.
        SZHtmlItem current = getHtmlInterface().findItemWithId(myId);
        if (current != null) {
            gotoItem(current);
            return true;
        } else {
            String startPage = getIntent().getStringExtra("HTML_START_PAGE_PATH");
            String pageId = getIntent().getStringExtra(EXTRA_HTML_PINBOARD_ITEM_ID);
            String articleId = getIntent().getStringExtra(EXTRA_HTML_PINBOARD_ITEM_PAGE_ID);
            String issueId = getIntent().getStringExtra("HTML_ISSUE_ID");
            SZHtmlItem item = getHtmlInterface().findItemByPath(startPage, pageId, articleId, issueId);
            if (item != null) {
                gotoItem(item);
                return true;
            }
        }

        // False when neither lookup matched, so the caller keeps its own default navigation.
        return false;
    }

    @Override
    protected void setupOverlay(HtmlPagerAdapter adapter, int currentIndex, boolean initializing) {
        super.setupOverlay(adapter, currentIndex, initializing);

        String structure = getIssueStructure();
        // An existing entry for the structure is kept. Only a missing one is seeded from the
        // stored setting, clamped to 1..3, so 0 becomes 1 and 5 becomes 3.
        if (!mFontSizeLvl.containsKey(structure)) {
            int fontSize = SZApp.get().getSettingTextSize(structure);

            if (fontSize < 1) {
                fontSize = 1;
            }
            if (fontSize > 3) {
                fontSize = 3;
            }

            mFontSizeLvl.put(structure, fontSize);
        }

        // Runs whether or not an entry was added, so the buttons always show the current
        // structure's level.
        updateFontSizeButtons();
    }

}
