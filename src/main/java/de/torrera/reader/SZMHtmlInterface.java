/*
 * Loads an issue's HTML articles from its XML manifest and enriches them from an optional
 * index.json. performLoadingHtmlIssue waits for isPreparedToLoad and reads the version and dates
 * from the manifest root. It turns each "article" inside "articles" blocks into items through
 * parseArticles and passes the "todelete" file lists to parseDeleteItems. It then merges matching
 * index.json entries into SZHtmlArticle items before building the pager adapter. Manifest failures
 * make the load return false; index failures do not.
 */
package de.torrera.reader;

import com.obnomex.html.HtmlReaderActivity;
import com.obnomex.p4p.model.PdfDocument;

import de.torrera.model.reader.SZHtmlArticle;
import de.torrera.model.reader.SZHtmlItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SZMHtmlInterface extends BaseHtmlInterface {

    public SZMHtmlInterface(PdfDocument doc, HtmlReaderActivity reader, String htmlRootDir, String issueId, boolean updateIssue) {
        super(doc, reader, htmlRootDir, issueId, updateIssue);
    }

    @Override
    public boolean performLoadingHtmlIssue() {
        // With an update pending, loading starts one second later.
        if (updateIssue) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
                Thread.currentThread().interrupt();
                return false;
            }
        }

        // Polls once a second; after 120 failed checks the load gives up with false.
        int waitTime = 120;

        while (!isPreparedToLoad()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
                Thread.currentThread().interrupt();
                return false;
            }

            waitTime--;
            if (waitTime <= 0) {
                return false;
            }
        }

        FileInputStream fis = null;

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // Disabling external entities stops the parser from loading outside resources
                // referenced by the manifest. If a parser does not support these features, parsing
                // goes ahead with its defaults.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException pce) {
                // features not supported by this parser
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            fis = new FileInputStream(mManifestXmlFile);
            Document doc = db.parse(fis);
            Element rootElement = doc.getDocumentElement();
            // Integer.parseInt throws on a missing or non-numeric version, which ends in the outer
            // catch and a false result.
            mVersion = Integer.parseInt(rootElement.getAttribute("version"));
            mDateText = rootElement.getAttribute("date");
            mDateString = rootElement.getAttribute("dateText");

            mPages = new ArrayList<>();

            // Both tag lookups match descendants at any depth.
            NodeList sectionsList = rootElement.getElementsByTagName("articles");
            if ((sectionsList != null) && (sectionsList.getLength() > 0)) {
                // True is passed only until a block first produces items; later blocks get false.
                boolean backgroundExists = true;

                for (int i = 0; i < sectionsList.getLength(); i++) {

                    Element sectionsElem = (Element) sectionsList.item(i);
                    NodeList pagesList = sectionsElem.getElementsByTagName("article");

                    // The block index i is passed along, so each "articles" block is parsed with
                    // its position in manifest order, empty blocks included.
                    List<SZHtmlItem> ret = parseArticles(mDoc, null, mHtmlRootDirFile, pagesList, i, backgroundExists);
                    if ((ret != null) && (ret.size() > 0)) {
                        for (SZHtmlItem item : ret) {
                            mPages.add(item);
                        }
                        backgroundExists = false;
                    }
                }
            }

            NodeList deletesList = rootElement.getElementsByTagName("todelete");
            if ((deletesList != null) && (deletesList.getLength() > 0)) {
                for (int i = 0; i < deletesList.getLength(); i++) {

                    Element deleteElem = (Element) deletesList.item(i);
                    NodeList filesList = deleteElem.getElementsByTagName("file");
                    BaseHtmlInterface.parseDeleteItems(mDoc, mHtmlRootDirFile, filesList);
                }
            }

            // read index.json
            BufferedReader br = null;
            FileInputStream fisIndex = null;

            try {
                StringBuilder strb = new StringBuilder();

                // index.json must sit directly in the HTML root directory; when it is absent the
                // merge is skipped and loading continues.
                File fileIndex = new File(mHtmlRootDirFile, "index.json");
                if (fileIndex.exists()) {
                    fisIndex = new FileInputStream(fileIndex);
                    br = new BufferedReader(new InputStreamReader(fisIndex));

                    String line;

                    // Lines are joined with "\n" so the whole file is parsed as one JSON object.
                    while ((line = br.readLine()) != null) {
                        strb.append(line).append("\n");
                    }

                    JSONObject jsonData = new JSONObject(strb.toString());
                    // optJSONArray yields null when the "article" key is absent or not an array,
                    // and the merge is then skipped.
                    JSONArray jsonArticles = jsonData.optJSONArray("article");

                    if ((jsonArticles != null) && (jsonArticles.length() > 0)) {
                        // Every article is compared with every index entry, and each entry whose
                        // "link" equals the article's content path is applied through parseIndex.
                        // Several entries with the same link are applied in order. Example: an
                        // article with path "p/1.html" picks up only the entries with link
                        // "p/1.html". A missing link reads as an empty string, so equals is never
                        // called on null.
                        for (SZHtmlItem item : mPages) {
                            if (item instanceof SZHtmlArticle) {
                                SZHtmlArticle article = (SZHtmlArticle)item;

                                for (int i=0; i<jsonArticles.length(); i++) {
                                    JSONObject jsonArticle = jsonArticles.optJSONObject(i);
                                    if (jsonArticle != null) {
                                        String jsonPath = jsonArticle.optString("link");
                                        if (jsonPath.equals(article.getContentPath())) {
                                            article.parseIndex(jsonArticle);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (Throwable t) {
                // a missing or broken index does not stop loading the issue
            } finally {
                // Closing the BufferedReader also closes the wrapped stream; the separate close
                // covers a failure before the reader was created.
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (Throwable t) {}

                try {
                    if (fisIndex != null) {
                        fisIndex.close();
                    }
                } catch (Throwable t) {}
            }
            // end reading index

            if (getHtmlReaderActivity() != null) {
                // The adapter is created only when a reader activity is attached.
                mMainAdapter = new SZHtmlPagerAdapter(this, null, mPages);
            }

        } catch (Throwable t) {

            // The manifest stream is closed on both the failure and the success path; close errors
            // are ignored.
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Throwable t1) {
            }

            return false;
        }

        try {
            if (fis != null) {
                fis.close();
            }
        } catch (Throwable t1) {
        }

        return true;
    }

}
