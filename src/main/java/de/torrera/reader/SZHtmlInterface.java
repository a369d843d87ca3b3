/*
 * Loads an issue's HTML pages from its XML manifest. performLoadingHtmlIssue waits for
 * isPreparedToLoad, then parses the manifest file into version and date fields. It turns each
 * "section" inside "sections" blocks into items through parsePages and collects them in mPages. It
 * then hands the "todelete" file lists to parseDeleteItems and builds the pager adapter when a
 * reader activity is attached. The return value tells whether the whole sequence succeeded.
 */
package de.torrera.reader;

import com.obnomex.html.HtmlReaderActivity;
import com.obnomex.p4p.model.PdfDocument;

import de.torrera.model.reader.SZHtmlItem;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SZHtmlInterface extends BaseHtmlInterface {

    public SZHtmlInterface(PdfDocument doc, HtmlReaderActivity reader, String htmlRootDir, String issueId, boolean updateIssue) {
        super(doc, reader, htmlRootDir, issueId, updateIssue);
    }

    @Override
    public boolean performLoadingHtmlIssue() {
        // An issue update gets one extra second before polling starts.
        if (updateIssue) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
                Thread.currentThread().interrupt();
                return false;
            }
        }

        // Allows up to 120 one-second polls; when the count reaches zero the load fails with
        // false.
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
                // Turning off external entities keeps the parser from fetching outside content
                // named in the manifest. Parsers that reject these features are used with their
                // defaults.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException pce) {
                // features not supported by this parser
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            fis = new FileInputStream(mManifestXmlFile);
            Document doc = db.parse(fis);

            Element rootElement = doc.getDocumentElement();
            // A missing or non-numeric version attribute throws here, and the outer catch turns
            // that into a false result.
            mVersion = Integer.parseInt(rootElement.getAttribute("version"));
            mDateText = rootElement.getAttribute("date");
            mDateString = rootElement.getAttribute("dateText");


            mPages = new ArrayList<>();

            NodeList sectionsList = rootElement.getElementsByTagName("sections");
            if ((sectionsList != null) && (sectionsList.getLength() > 0)) {

                // Only the blocks up to the first one that yields items get true; every later
                // block is parsed with false. Example: blocks with 0, 3 and 2 items are parsed
                // with true, true and false.
                boolean backgroundExists = true;

                for (int i = 0; i < sectionsList.getLength(); i++) {

                    Element sectionsElem = (Element) sectionsList.item(i);
                    // getElementsByTagName matches descendants at any depth, not only direct
                    // children.
                    NodeList pagesList = sectionsElem.getElementsByTagName("section");
                    List<SZHtmlItem> ret = parsePages(mDoc, null, mHtmlRootDirFile, pagesList, backgroundExists);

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

            // Without an activity the pages are still parsed, but no adapter is created.
            if (getHtmlReaderActivity() != null) {
                mMainAdapter = new SZHtmlPagerAdapter(this, null, mPages);
            }

        } catch (Throwable t) {

            // The stream is closed on both the failure and the success path; close errors are
            // ignored.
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
