/*
 * Deletes a set of bookmark items on a background task and reports how many downloaded bytes they
 * held. The list is copied at construction. The task tells the listener it has started before the
 * background work runs. The background step adds up the package sizes first, then removes the
 * items from the app's bookmark model. The total is kept in a field so the post-execute callback
 * can pass it to the listener.
 */
package de.torrera.model.bookmarks;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PAsyncTask;
import com.obnomex.p4p.model.BookmarkItem;
import com.obnomex.p4p.model.BookmarkableItem;
import com.obnomex.util.download.zip.packages.DownloadPackage;

import java.util.ArrayList;
import java.util.List;

public class PinboardDeleteTask extends P4PAsyncTask<Void, Void, Void> {

	public interface PinboardDeleteTaskListener {
		public void deleteTaskStarted(PinboardDeleteTask task);
		public void deleteTaskFinished(PinboardDeleteTask task, long freedSpace);
	}

	private PinboardDeleteTaskListener listener;
		
	private List<BookmarkableItem> items;
	private long size = 0;
	
	/**
	 * A null list becomes an empty one, so the background step and calculateSize need no null
	 * checks.
	 */
	public PinboardDeleteTask(List<BookmarkableItem> items, PinboardDeleteTaskListener listener) {
		if(items != null)
			this.items = new ArrayList<BookmarkableItem>(items);
		else
			this.items = new ArrayList<BookmarkableItem>();
		
		this.listener = listener;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		if(listener != null)
			listener.deleteTaskStarted(this);
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// The size is measured before removeItems runs, so it reflects the items as they were
		// before deletion.
		size = calculateSize(items);
		
		App.get().bookmarks().removeItems(items);
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void v) {
		super.onPostExecute(v);
		
		if(listener != null)
			listener.deleteTaskFinished(this, size);
	}
	
	/**
	 * Sums the downloaded size of each BookmarkItem's package. Other item types, and items with no
	 * package, add nothing. A null or empty list gives 0.
	 */
	public static long calculateSize(List<BookmarkableItem> items) {
		if(items == null || items.size() == 0)
			return 0;
		
		long size = 0;
		
		for(BookmarkableItem item:items) {
			if(item instanceof BookmarkItem) {
				BookmarkItem bi = (BookmarkItem)item;
				
				DownloadPackage pkg = App.get().getBookmarkPackage(bi);
				if(pkg != null)
					size += pkg.getDownloadedSize();
			}
		}
		
		return size;
	}
	
}
