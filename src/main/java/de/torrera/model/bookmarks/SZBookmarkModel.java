/*
 * Plugs this app's two item classes into the generic BookmarkModel factory hooks. The storage path
 * and key go straight to the superclass. A null JSON object yields no item.
 */
package de.torrera.model.bookmarks;

import com.obnomex.p4p.model.BookmarkItem;
import com.obnomex.p4p.model.BookmarkModel;
import com.obnomex.p4p.model.BookmarkableItem;

import org.json.JSONObject;

public class SZBookmarkModel extends BookmarkModel {

	public SZBookmarkModel(String path, byte[] aesKey) {
		super(path, aesKey);
	}

	@Override
	public BookmarkItem createBookmarkItem(JSONObject data) {
		if(data == null)
			return null;
		
		return new SZBookmarkItem(data);
	}

	@Override
	public BookmarkableItem createBookmarkableItem(JSONObject data) {
		if(data == null)
			return null;
		
		return new SZBookmarkableItem(data);
	}

}
