/*
 * Declares what a ViewPager-backed HTML page adapter must offer. It listens to page changes and
 * PdfPPDService.PPDListener callbacks, binds to a pager through attach and dettach, and answers
 * per-page questions about sharing, printing, bookmarks, speech and font size. The paired Enabled
 * checks let callers test each feature before invoking it.
 */
package com.obnomex.html;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.pdf.PdfPPDService;

public interface HtmlPagerAdapter extends ViewPager.OnPageChangeListener,PdfPPDService.PPDListener {
    boolean setBookmark(int pageIdx,boolean bookmarked);
    HtmlInterface getHtmlInterface();
    void attach(ViewPager viewPager,int currPageIdx);
    void dettach(ViewPager viewPager);
    void requestReloadVisiblePages();
    boolean sharePageEnabled(int pageIdx);
    boolean sharePage(int pageIdx);
    boolean printPageEnabled(int pageIdx);
    boolean printPage(int pageIdx);
    boolean bookmarksEnabled(int pageIdx);
    boolean isBookmarked(int pageIdx);
    boolean speechEnabled(int pageIdx);
    String getSpeechTextData(int pageIdx);
    boolean fontSizeAdjustEnabled(int pageIdx);
    boolean incFontSize();
    boolean decFontSize();
    int getFontSizeAdjustLvlCount();
    int getFontSizeAdjustCurrLvl();
    int getPageCount();
    int getCurrPageIdx();
    void destroyCache();
}
