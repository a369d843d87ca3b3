/*
 * Drives the search box and its result list as one adapter: every edit of the trimmed phrase
 * cancels the previous search and starts the provider on a new thread. Results come back through
 * the main-thread handler and replace the list only if their search wasn't cancelled meanwhile, so
 * a slow older search never overwrites newer hits. Tapping a hit selects its raw page in the
 * activity and hides the overlay.
 */
package com.obnomex.pdf.engine.search;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.pdf.PdfReaderActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Results of the overlay's search box: each change of the phrase (once it is long enough) starts a
 * search on a thread of its own, which replaces the list of pages found; a tap on one turns to it.
 */
public class PdfTextSearchController extends BaseAdapter implements TextWatcher, AdapterView.OnItemClickListener {

	public static final String TAG = PdfTextSearchController.class.getSimpleName();
	protected static final int MIN_SEARCH_PHRASE_LEN = 3;

	/**
	 * Something that finds the raw pages holding a phrase.
	 */
	public interface Provider {
		boolean isSearchAvailable();

		List<Hit> search(String phrase, AtomicBoolean cancelled) throws Exception;
	}

	public static class Hit {
		public final int mRawPageIdx;
		public final String mSnippet;

		public Hit(int rawPageIdx, String snippet) {
			mRawPageIdx = rawPageIdx;
			mSnippet = snippet;
		}
	}

	protected Provider mProvider;
	protected List<Hit> mHits = new ArrayList<Hit>();
	/**
	 * Flag of the latest search; each search gets a fresh one, so cancelling never affects a newer
	 * search.
	 */
	protected AtomicBoolean mCancelled = new AtomicBoolean();
	protected Handler mHandler = new Handler(Looper.getMainLooper());

	public PdfTextSearchController(Provider provider) {
		mProvider = provider;
	}

	public void setSearchEdit(EditText edit) {
		edit.addTextChangedListener(this);
	}

	public void setResultsListView(ListView list) {
		list.setAdapter(this);
		list.setOnItemClickListener(this);
	}

	public int getMinSearchPhraseLen() {
		return MIN_SEARCH_PHRASE_LEN;
	}

	public void cancel() {
		mCancelled.set(true);
	}

	public void search(final String phrase) {
		// Cancel first so results still in flight from the previous phrase are dropped when they
		// arrive.
		cancel();
		final AtomicBoolean cancelled = new AtomicBoolean();
		mCancelled = cancelled;
		// Phrases under three characters, such as "ab", clear the list instead of searching.
		if (phrase.length() < getMinSearchPhraseLen()) {
			showHits(new ArrayList<Hit>(), cancelled);
			return;
		}
		new Thread(TAG) {
			@Override
			public void run() {
				try {
					showHits(mProvider.search(phrase, cancelled), cancelled);
				} catch (Throwable e) {
					// Any failure of the provider is logged and shows an empty list rather than
					// the old results.
					Log.e(TAG, "search", e);
					showHits(new ArrayList<Hit>(), cancelled);
				}
			}
		}.start();
	}

	protected void showHits(final List<Hit> hits, final AtomicBoolean cancelled) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Checked on the main thread, where mHits is read, so a search superseded after
				// posting is still discarded.
				if (cancelled.get())
					return;
				mHits = hits;
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getCount() {
		return mHits.size();
	}

	@Override
	public Hit getItem(int position) {
		return mHits.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The raw page index doubles as the row id.
		return mHits.get(position).mRawPageIdx;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		Hit hit = getItem(position);
		// Without an assigned logical page number the row shows the raw index plus one, e.g. 5 for
		// index 4.
		int[] pageNo = PdfReaderActivity.getLib().getPage(hit.mRawPageIdx).getLogicalPageNumber();
		((TextView) convertView.findViewById(android.R.id.text1)).setText(pageNo == null ? String.valueOf(hit.mRawPageIdx + 1)
				: PdfReaderActivity.get().getOverlayController().formatThumbPageIdxText(pageNo));
		((TextView) convertView.findViewById(android.R.id.text2)).setText(hit.mSnippet);
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PdfReaderActivity activity = PdfReaderActivity.get();
		// A one-element array: a hit selects a single raw page before the clouds and overlay are
		// closed.
		activity.selectRawPageIdx(new int[] { getItem(position).mRawPageIdx }, false);
		activity.getOverlayController().hideClouds();
		activity.hideOverlay();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Trimmed so spaces alone neither start a search nor count toward the minimum length.
		search(s.toString().trim());
	}
}
