package com.obnomex.p4p.model;

import org.json.JSONObject;

/**
 * Something that can be bookmarked. BookmarkModel matches it against BookmarkItem objects using
 * equals.
 */
public interface BookmarkableItem {

    PdfDocument getDocument();

    /**
     * Store object compatible with [BookmarkItem.toJSONObject] actually same JSON object
     */
    JSONObject toJSONObject();

    /**
     * Object sent to server during Bookmark Adding
     */
    JSONObject toServerJSONObject();


}
