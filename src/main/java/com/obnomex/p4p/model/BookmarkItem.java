/*
 * Bookmarkable item that also exposes an id, download URL and validity.
 */
package com.obnomex.p4p.model;

public interface BookmarkItem extends BookmarkableItem {

    public String getId();

    public String getDownloadUrl();

    public boolean isValid();
}
