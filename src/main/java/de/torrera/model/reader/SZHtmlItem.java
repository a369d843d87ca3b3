package de.torrera.model.reader;

import com.obnomex.p4p.model.PdfDocument;

import java.io.File;
import java.util.List;

public interface SZHtmlItem {

    /**
     * The content path of this item, relative to the html root dir or an external url.
     */
    String getContentPath();

    PdfDocument getDocument();

    /**
     * The local file the html content is loaded from.
     */
    File getHtmlFile();

    /**
     * Returns the item (this or a child) whose content path the given url ends with, or null.
     */
    SZHtmlItem findItemWithUrl(String contentPage);

    String getUri();
    /**
     * Leaf implementations return null rather than an empty list.
     */
    List<SZHtmlItem> getChildItems();
    String getHttpUri();
    SZHtmlItem getParent();
    SZHtmlPage getParentPage();
    String getStructure();
    /**
     * Must be unique per item type within a document.
     */
    long getUniqueId();
    boolean isCustomView();
    boolean isExternal();
    boolean isReadyToLoad();
    boolean isTitlePage();
}
