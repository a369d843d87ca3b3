package com.obnomex.html.search;

/**
 * Full-text search inside an opened HTML issue; the HTML content models offer none here.
 */
public interface HtmlSearchProvider {
}
