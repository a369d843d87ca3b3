package com.obnomex.p4p.model;

/**
 * Decides, per document, whether it may be displayed.
 */
public interface DocAccessFilter {
    /**
     * Checks whether user has access to given doc.
     *
     * @param doc the document.
     * @return true if document can be displayed.
     */
    boolean hasDocAccess(PdfDocument doc);

}
