/*
 * Turns the parsed manifest XML of an HTML issue into a tree of reader items and answers lookups
 * on it. parsePages walks sections, pages-lists and page elements, inserting ad items where
 * attributes ask for them. It hands each page's article lists to parseArticles, which hands nested
 * video elements to parseVideos. Each level packs its parent id and its position into a long id.
 * The constructor resolves the root directory and manifest file; the lookups search mPages, which
 * this class reads but never assigns.
 */
package de.torrera.reader;

import com.obnomex.html.HtmlInterface;
import com.obnomex.html.HtmlPagerAdapter;
import com.obnomex.html.HtmlReaderActivity;
import com.obnomex.html.search.HtmlSearchProvider;
import com.obnomex.p4p.model.PdfDocument;

import de.torrera.model.bookmarks.SZBookmarkItem;
import de.torrera.model.reader.SZHtmlAd;
import de.torrera.model.reader.SZHtmlArticle;
import de.torrera.model.reader.SZHtmlItem;
import de.torrera.model.reader.SZHtmlPage;
import de.torrera.model.reader.SZHtmlVideo;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class BaseHtmlInterface extends HtmlInterface {

    private static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMAN);
    /**
     * "yyyy-ww" reads a year-week string; germanWeekFormat prints the week number followed by a
     * dot.
     */
    private static SimpleDateFormat isoWeekFormat = new SimpleDateFormat("yyyy-ww", Locale.GERMAN);

    private static SimpleDateFormat germanDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
    private static SimpleDateFormat germanWeekFormat = new SimpleDateFormat("ww.", Locale.GERMAN);

    protected int mVersion;

    protected PdfDocument mDoc;
    protected String mDateString;
    protected String mDateText;
    protected boolean updateIssue;

    protected File mManifestXmlFile;
    protected File mHtmlRootDirFile;

    protected List<SZHtmlItem> mPages;
    protected HtmlPagerAdapter mMainAdapter;

    /**
     * The manifest file is set only when both the root dir and the manifest name are given,
     * otherwise isPreparedToLoad stays false. A missing root directory is created up front.
     */
    public BaseHtmlInterface(PdfDocument doc, HtmlReaderActivity readerActivity, String htmlRootDir, String manifestXml, boolean updateIssue) {
        super(readerActivity);
        mDoc = doc;
        this.updateIssue = updateIssue;

        if (htmlRootDir != null) mHtmlRootDirFile = new File(htmlRootDir);
        if (manifestXml != null && mHtmlRootDirFile != null) mManifestXmlFile = new File(mHtmlRootDirFile, manifestXml);
        if (mHtmlRootDirFile != null && !mHtmlRootDirFile.isDirectory()) mHtmlRootDirFile.mkdirs();
    }

    /**
     * Tries three readings in order and returns the first that works. A yyyy-MM-dd day becomes
     * dd.MM.yyyy, then PdfDocument.formatSZMDateString gets a chance, then a yyyy-ww week becomes
     * the week number, a dot and the text before the hyphen. Returns null when none applies.
     */
    public static String formatReleaseDate(String text) {
        try {
            Date date = isoDateFormat.parse(text);
            if (date != null) return germanDateFormat.format(date);
        } catch (Throwable ignore) {

        }


        String ret = PdfDocument.formatSZMDateString(text);
        if (ret != null) return ret;


        try {
            Date dateWeek = isoWeekFormat.parse(text);
            // The year is the one given with the week; a week 1 may start in the year before.
            if (dateWeek != null) return germanWeekFormat.format(dateWeek) + text.substring(0, text.indexOf('-'));
        } catch (Throwable ignore) {

        }

        return null;
    }

    /**
     * Tries the day format, then the week format, and returns null when neither parses.
     */
    public static Date getReleaseDate(String text) {
        try {
            Date date = isoDateFormat.parse(text);
            return date;
        } catch (Throwable ignore) {

        }

        try {
            Date dateWeek = isoWeekFormat.parse(text);
            return dateWeek;
        } catch (Throwable ignore) {

        }

        return null;
    }

    /**
     * Returns null, not an empty list, for an empty node list. Items come out in document order:
     * each article is preceded by its before-article ad and then its before-page ad when those
     * attributes are set. Only the first item added can carry the teaser-image flag, because the
     * flag is cleared after every insertion.
     */
    protected static List<SZHtmlItem> parseArticles(PdfDocument doc, SZHtmlItem parent, File rootDir, NodeList list, long parentId, boolean isTeaserImage) {
        List<SZHtmlItem> articles = null;

        if (list.getLength() <= 0) return articles;
        articles = new ArrayList<SZHtmlItem>();

        int addedAds = 0;
        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);

            String title = ((Element) node).getAttribute("title");
            String teaser = ((Element) node).getAttribute("teaser");
            String subtitle = ((Element) node).getAttribute("subtitle");
            String path = ((Element) node).getAttribute("path");
            String smallImage = ((Element) node).getAttribute("previewImage");
            String bigImage = ((Element) node).getAttribute("image");

            String previewImage = smallImage;
            // getAttribute gives an empty string for an absent attribute, so the full image is
            // used when no preview image is given.
            if (previewImage.isEmpty()) previewImage = bigImage;

            String overline = ((Element) node).getAttribute("overline");
            String articleText = ((Element) node).getAttribute("text");


            String adBeforeArticle = ((Element) node).getAttribute("adBeforeArticlePath");
            if (adBeforeArticle != null && adBeforeArticle.length() > 0) {
                // Ids are (parentId << 16) + i + addedAds, where addedAds counts the ads inserted
                // so far. With parentId 3 and an ad before the first article, the ad gets 196608
                // and the article 196609; the next article gets 196610.
                articles.add(new SZHtmlAd(doc, parent, rootDir, adBeforeArticle, (parentId << 16) + i + addedAds, isTeaserImage));
                isTeaserImage = false;
                addedAds++;
            }

            String adBeforePage = ((Element) node).getAttribute("adBeforePagePath");
            if (adBeforePage != null && adBeforePage.length() > 0) {
                articles.add(new SZHtmlAd(doc, parent, rootDir, adBeforePage, (parentId << 16) + i + addedAds, isTeaserImage));
                isTeaserImage = false;
                addedAds++;
            }

            SZHtmlArticle article = new SZHtmlArticle(doc, parent, rootDir, path, (parentId << 16) + i + addedAds, title, subtitle, teaser, overline, previewImage, articleText, isTeaserImage);
            isTeaserImage = false;
            articles.add(article);

            // getElementsByTagName matches all descendants, so any nested "video" element
            // becomes a video. Those videos are keyed by this article's id.
            List<SZHtmlVideo> articleVideos = parseVideos(doc, article, rootDir, ((Element) node).getElementsByTagName("video"), article.getUniqueId());
            if (articleVideos != null) {
                // parseVideos returns null when the article has no video elements, hence the
                // check.
                for (SZHtmlVideo video : articleVideos) {
                    article.addVideo(video);
                }
            }
        }

        return articles;
    }

    /**
     * Deletes each file whose path attribute names it relative to rootDir, only when its canonical
     * path lies inside rootDir and it exists. Failed deletes are ignored.
     */
    protected static void parseDeleteItems(PdfDocument doc, File rootDir, NodeList list) {

        if (list.getLength() <= 0) return;


        for (int i = 0; i < list.getLength(); i++) {
            Node node = list.item(i);

            String deleteUrlPart = ((Element) node).getAttribute("path");
            File deleteFile = new File(rootDir, deleteUrlPart);
            if (isInsideDir(rootDir, deleteFile) && deleteFile.exists()) deleteFile.delete();


        }

    }

    /**
     * Comparing canonical paths resolves "..", "." and symbolic links before the check. The added
     * trailing separator stops a sibling such as "/data/root2" from matching "/data/root". A null
     * dir falls back to the working directory, and an IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = (dir != null ? dir : new File("")).getCanonicalPath();
            if (!base.endsWith(File.separator)) base += File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns null when there are no sections. getElementsByTagName matches all descendants, so
     * "pages" and "page" elements are found at any depth below their section.
     */
    protected static List<SZHtmlItem> parsePages(PdfDocument doc, SZHtmlItem parent, File rootDir, NodeList sections, boolean isTeaserImage) {
        List<SZHtmlItem> pages = null;
        if (sections.getLength() <= 0) return pages;
        pages = new ArrayList<SZHtmlItem>();

        int addedAds = 0;
        for (int i = 0; i < sections.getLength(); i++) {
            Node node = sections.item(i);
            NodeList nodeList = ((Element) node).getElementsByTagName("pages");
            if (nodeList == null || nodeList.getLength() <= 0) continue;

            for (int t = 0; t < nodeList.getLength(); t++) {
                node = nodeList.item(t);

                NodeList pageList = ((Element) node).getElementsByTagName("page");
                if (pageList == null || pageList.getLength() <= 0) continue;

                for (int j = 0; j < pageList.getLength(); j++) {
                    node = pageList.item(j);

                    String title = ((Element) node).getAttribute("title");
                    String path = ((Element) node).getAttribute("path");
                    String adBeforeArticle = ((Element) node).getAttribute("adBeforeArticlePath");

                    if (adBeforeArticle != null && adBeforeArticle.length() > 0) {
                        // Packs section index i into bits 16 and up, pages-list index t into bits
                        // 8 to 15, and j plus addedAds below that. addedAds is never reset during
                        // the call. Example: i 1, t 0, j 2 with one earlier ad gives 65536 + 2 + 1
                        // = 65539. The parts stay in separate bits only while t and j + addedAds
                        // remain below 256.
                        pages.add(new SZHtmlAd(doc, parent, rootDir, adBeforeArticle, (i << 16) + (t << 8) + j + addedAds, isTeaserImage));
                        isTeaserImage = false;
                        addedAds++;
                    }

                    String adBeforePage = ((Element) node).getAttribute("adBeforePagePath");
                    if (adBeforePage != null && adBeforePage.length() > 0) {
                        pages.add(new SZHtmlAd(doc, parent, rootDir, adBeforePage, (i << 16) + (t << 8) + j + addedAds, isTeaserImage));
                        isTeaserImage = false;
                        addedAds++;
                    }

                    SZHtmlPage sPage = new SZHtmlPage(doc, parent, rootDir, path, (i << 16) + (t << 8) + j + addedAds, title, isTeaserImage);
                    isTeaserImage = false;

                    pages.add(sPage);

                    NodeList articleList = ((Element) node).getElementsByTagName("articles");
                    // A page without article lists is still kept, since it was added above.
                    if (articleList == null || articleList.getLength() <= 0) continue;

                    for (int z = 0; z < articleList.getLength(); z++) {

                        node = articleList.item(z);

                        // Articles are parented to the page, take their ids from the page's id,
                        // and never carry the teaser-image flag.
                        List<SZHtmlItem> subArticles = parseArticles(doc, sPage, rootDir, ((Element) node).getElementsByTagName("article"), sPage.getUniqueId(), false);
                        if (subArticles == null || subArticles.size() <= 0) continue;
                        for (SZHtmlItem article : subArticles) {
                            sPage.addArticle(article);
                        }

                    }
                }
            }
        }
        return pages;
    }

    protected static List<SZHtmlVideo> parseVideos(PdfDocument doc, SZHtmlItem parent, File rootDir, NodeList videoNodes, long parentId) {
        List<SZHtmlVideo> videos = null;
        if (videoNodes.getLength() <= 0) return videos;
        videos = new ArrayList<SZHtmlVideo>();
        for (int i = 0; i < videoNodes.getLength(); i++) {
            String videoUrl = ((Element) videoNodes.item(i)).getAttribute("url");
            // Video ids are (parentId << 16) + i: parentId 5 gives 5 << 16 = 327680
            // for the first video and 327681 for the second.
            SZHtmlVideo video = new SZHtmlVideo(doc, parent, rootDir, videoUrl, (parentId << 16) + i);
            videos.add(video);
        }
        return videos;
    }

    /**
     * Prefixes a slash when missing, then returns the first match in page order from each
     * top-level item's subtree search.
     */
    public SZHtmlItem findItemByPath(String path, String id, String releaseNotes, String mailTitle) {
        if (path == null || path.length() == 0) return null;
        if (!path.startsWith("/")) path = "/" + path;

        for (SZHtmlItem sHtmlItem : mPages) {
            SZHtmlItem item = sHtmlItem.findItemWithUrl(path);
            if (item != null) return item;
        }
        return null;
    }

    /**
     * Returns null when no pages are loaded; otherwise it returns the first item in page order
     * whose subtree matches the url, passed on unchanged.
     */
    public SZHtmlItem findItemWithUrl(String url) {
        if (mPages == null || mPages.isEmpty()) return null;
        for (int i = 0; i < mPages.size(); i++) {
            SZHtmlItem item = mPages.get(i).findItemWithUrl(url);
            if (item != null) return item;
        }
        return null;
    }

    @Override
    public HtmlSearchProvider getSearchProvider() {
        return null;
    }

    public SZHtmlItem findItemWithId(final String id) {
        return null;
    }


    /**
     * Both overloads return null for a null argument and otherwise return the object's own article
     * id.
     */
    public String getArticleId(SZHtmlArticle article) {
        if (article == null) return null;
        return article.getArticleId();
    }

    public String getArticleId(SZBookmarkItem bookmark) {
        if (bookmark == null) return null;
        return bookmark.getArticleId();
    }

    @Override
    public HtmlPagerAdapter getMainAdapter() {
        return mMainAdapter;
    }

    public String getIssueTitle() {
        return getHtmlReaderActivity().getHtmlTitle();
    }

    public String getIssueId() {
        return getHtmlReaderActivity().getIssueId();
    }


    public String getIssueDate() {
        return mDateText;
    }

    public List<SZHtmlItem> getPages() {
        return mPages;
    }

    /**
     * True only when the constructor resolved a manifest path and that file now exists on disk.
     */
    protected boolean isPreparedToLoad() {
        return mManifestXmlFile != null && mManifestXmlFile.exists();
    }

    @Override
    public void release() {
        // Frees the adapter's cache when an adapter was set. Errors are swallowed, so release
        // never throws.
        try {
            if (mMainAdapter != null) mMainAdapter.destroyCache();
        } catch (Throwable ignore) {

        }
    }
}
