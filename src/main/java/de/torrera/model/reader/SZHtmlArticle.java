/*
 * Models one article of an issue as an html item that owns its videos, its headline fields and
 * html snippets keyed by placeholder id. Headline fields come from the constructor and can be
 * filled later by parseIndex, which only sets fields that are still empty. The article text is
 * read from a plain text file, with fallbacks beside the html file. getJSONObject and the
 * JSONObject constructor save and restore most fields, and url lookup checks the article first and
 * then each of its videos in order.
 */
package de.torrera.model.reader;

import com.obnomex.p4p.model.PdfDocument;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SZHtmlArticle extends SZHtmlBaseItem {

    private long uniqueId;
    protected String mTitle;
    protected String mSubtitle;
    protected String mTeaser;
    protected String mOverline;
    protected String mArticleId;

    protected File mPreviewImageFile;
    protected File mTextPath;
    private List<SZHtmlVideo> videos;
    /**
     * Holds html fragments by placeholder id; setBodySnippet ignores an empty id or empty html,
     * and a repeated id replaces the earlier fragment.
     */
    private HashMap<String,String> bodySnippets = new HashMap<>();

    public SZHtmlArticle(PdfDocument pdfDoc, SZHtmlItem parent, File htmlRootDir, String contentPage, long id, String title, String subtitle, String teaser, String overline, String previewImage, String text, boolean titlePage) {
        super(pdfDoc, parent, htmlRootDir, contentPage, titlePage);
        uniqueId = id;
        mTitle = title;
        mSubtitle = subtitle;
        mTeaser = teaser;
        mOverline = overline;

        // An empty preview image or text name leaves the field null, so the later fallbacks in
        // parseIndex and getArticleText apply.
        if (previewImage!=null && previewImage.length()>0) {
            mPreviewImageFile = new File(htmlRootDir,previewImage);
        }

        if (text!=null && text.length()>0) {
            mTextPath = new File(htmlRootDir,text);
        }

        // Created empty so addVideo and the url lookup work before any video is added.
        videos = new ArrayList<>();

        // try parse articleId from path
        String tokens = mHtmlFile.getParentFile().getName();
        if (tokens != null) {
            if (tokens.startsWith("article_")) {
                tokens = tokens.substring("article_".length());
            }
            // Only ids starting with "1." are kept: folder "article_1.234" gives "1.234", folder
            // "1.234" gives the same, and "article_foo" leaves the id null so getArticleId falls
            // back to scanning the path.
            if (tokens.startsWith("1.")) {
                mArticleId = tokens;
            }
        }
    }

    public String getBodySnippet(String placeholderId) {
        // A null or empty placeholder id gives null without a map lookup.
        if (placeholderId!=null && placeholderId.length()>0) {
            return bodySnippets.get(placeholderId);
        }
        else {
            return null;
        }
    }

    public void addVideo(SZHtmlVideo vid) {

        videos.add(vid);
    }

    @Override
    public boolean equals(Object obj) {
        // Same rule as the other items: equal content path and issue id, otherwise identity.
        if ((obj instanceof SZHtmlArticle) && (((SZHtmlArticle) obj).mContentPath.equals(this.mContentPath)) && (((SZHtmlArticle) obj).getDocument().getIssueId().equals(this.getDocument().getIssueId()))) {
            return true;
        }
        return super.equals(obj);
    }

    @Override
    public SZHtmlItem findItemWithUrl(final String url) {
        final String contentPage = getContentPath();
        String cmp = null;
        if (contentPage!=null) {
            cmp = contentPage.startsWith("/") ? contentPage : "/" + contentPage;
        }
        // Slash-prefixed suffix match against this article's own path; on a miss, each video is
        // asked in insertion order and the first match wins.
        if (cmp!=null && !isCustomView() && url.endsWith(cmp)) {
            return this;
        }
        else {
            for (SZHtmlVideo video : this.videos) {
                final SZHtmlItem path = video.findItemWithUrl(url);
                if (path!=null) {
                    return path;
                }
            }
            return null;
        }
    }

    public String getArticleId() {
        if (mArticleId!=null) {
            return mArticleId;
        }
        if (mContentPath!=null) {
            // try parse article id from path
            final String[] tokens = mContentPath.split("/");
            for (final String token : tokens) {
                if (token.startsWith("article_")) {
                    return token.substring("article_".length());
                }
            }
        }
        return null;
    }

    public String getArticleText() {

        String ret = null;

        File fInput = null;
        try {
            // Lookup order: the explicit text path if it exists, else "artikel.txt" next to the
            // html file, else "article.txt" there.
            if (mTextPath!=null && mTextPath.exists()) {
                fInput = mTextPath;
            }
            else {
                fInput = new File(mHtmlFile.getParentFile(),"artikel.txt");
                if (!fInput.exists()) {
                    fInput = new File(mHtmlFile.getParentFile(),"article.txt");
                }
            }
        }
        catch (Throwable ex) {
            return ret;
        }

        // Null is returned only when no text file is found; once a file is opened, the result is a
        // string, possibly empty.
        if (fInput==null || !fInput.exists()) {
            return ret;
        }

        try {
            final StringBuilder content = new StringBuilder();
            final String NEWLINE = "\n";
            FileInputStream fis = null;
            BufferedReader buf = null;
            String line = "";
            try {
                fis = new FileInputStream(fInput);
                // The file is decoded with the platform default charset, and every line, the last
                // included, gets a trailing "\n", so lines "a" and "b" give "a\nb\n".
                buf = new BufferedReader(new InputStreamReader(fis));
                while ( (line = buf.readLine()) != null ) {
                    content.append(line);
                    content.append(NEWLINE);
                }
            }
            catch (Throwable ex) {
                // nothing
            }
            finally {
                if (buf != null) {
                    try {
                        buf.close();
                    }
                    catch (Throwable ex2){
                        // nothing
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    }
                    catch (Throwable ex2){
                        // nothing
                    }
                }
                // Set in finally, so a read error midway still returns the lines read so far.
                ret = content.toString();
            }
        }
        catch (Throwable ex) {
            // nothing here
        }

        return ret;
    }

    @Override
    public JSONObject getJSONObject() throws JSONException {
        final JSONObject obj = super.getJSONObject();

        // Stored as "mId" to match the key read back by the JSONObject constructor.
        obj.put("mId",uniqueId);

        if (mArticleId!=null) {
            obj.put("articleId",mArticleId);    // string
        }
        if (mTitle!=null) {
            obj.put("title",mTitle);    // string
        }
        if (mSubtitle!=null) {
            obj.put("subtitle",mSubtitle);    // string
        }
        if (mTeaser!=null) {
            obj.put("teaser",mTeaser);    // string
        }
        if (mOverline!=null) {
            obj.put("overline",mOverline);    // string
        }
        if (mTextPath!=null) {
            obj.put("textPath",mTextPath.getAbsolutePath());    // string
        }
        if (mPreviewImageFile!=null) {
            obj.put("previewImage",mPreviewImageFile.getAbsolutePath());    // string
        }
        // videos is set in both constructors, so the "videos" array is always written, empty when
        // the article has none.
        if (videos!=null) {
            JSONArray vids = new JSONArray();
            for (SZHtmlVideo vid : videos) {
                vids.put(vid.getJSONObject());
            }
            obj.put("videos", vids);
        }

        return obj;
    }

    public String getOverline() {
        return this.mOverline;
    }

    public File getPreviewImageFile() {
        return mPreviewImageFile;
    }

    @Override
    public String getStructure() {
        if (getDocument() != null && getDocument().getStructure()!=null) {
            return getDocument().getStructure();
        }
        else {
            return "SZ";
        }
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getTeaser() {
        return mTeaser;
    }

    public String getTeaserUrl() {
        // Returns the preview path as a string only when the file is present on disk, otherwise
        // null.
        if (mPreviewImageFile!=null && mPreviewImageFile.exists()) {
            return mPreviewImageFile.toString();
        }
        else {
            return null;
        }
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public long getUniqueId() {
        return uniqueId;
    }

    @Override
    public List<SZHtmlItem> getChildItems() {
        return null;
    }

    /**
     * Fills title, subtitle and teaser from the index only when they are null or empty, and the
     * preview image only when none was given, so constructor values win.
     */
    public void parseIndex(JSONObject jsonIndex) {
        if (jsonIndex==null) {
            return;
        }

        if (jsonIndex.has("title") && (mTitle == null || mTitle.length() == 0)) {
            mTitle = jsonIndex.optString("title");
        }

        if (jsonIndex.has("subtitle") && (mSubtitle==null||mSubtitle.length()==0)) {
            mSubtitle = jsonIndex.optString("subtitle");
        }

        if (jsonIndex.has("teaser") && (mTeaser==null||mTeaser.length()==0)) {
            mTeaser = jsonIndex.optString("teaser");
        }

        if (jsonIndex.has("image") && mPreviewImageFile==null) {
            // The image name is resolved against the html root dir, as in the constructor.
            mPreviewImageFile = new File(mHtmlRootDir, jsonIndex.optString("image"));
        }
    }

    public void setBodySnippet(String placeholderId, String html) {
        if (html!=null&&html.length()>0 && placeholderId!=null&&placeholderId.length()>0) {
            bodySnippets.put(placeholderId,html);
        }
    }

    /**
     * optString gives "" for a missing key. So a missing field other than the article id becomes ""
     * rather than null, and a
     * missing text path or preview image becomes File(""), not null. Body snippets are not
     * restored.
     */
    public SZHtmlArticle(final PdfDocument pdfDoc, final JSONObject obj) {
        super(pdfDoc, obj);

        this.uniqueId = obj.optLong("mId");
        mArticleId = obj.optString("articleId", null);
        mTitle = obj.optString("title");
        mSubtitle = obj.optString("subtitle");
        mTeaser = obj.optString("teaser");
        mOverline = obj.optString("overline");
        mTextPath = new File(obj.optString("textPath"));
        mPreviewImageFile = new File(obj.optString("previewImage"));

        videos = new ArrayList<>();
        // Entries that are not JSON objects are skipped, and each video is rebuilt without a
        // parent reference.
        final JSONArray arrVideos = obj.optJSONArray("videos");
        if (arrVideos!=null && arrVideos.length()>0) {
            for (int i=0; i<arrVideos.length(); i++) {
                final JSONObject vid = arrVideos.optJSONObject(i);
                if (vid!=null) {
                    videos.add(new SZHtmlVideo(pdfDoc,vid));
                }
            }
        }
    }
}
