/*
 * Binds a PdfDocument to a RecyclerView row, showing its title and cover and reflecting its
 * download package in an update badge, a progress bar, a lock checkbox and a download button. The
 * constructor registers the holder on EV for access, package, storage, content and archive events.
 * setDocumentItem binds a document or hides the row, and uiEvent refreshes or replaces mZip. Both
 * end in updateZipState, which rebuilds every state view from the access check and the package
 * status. The Glide callbacks record the last cover URL that loaded, which lets a rebind skip
 * reloading the same cover. Subclasses supply the cover type and the fragment, and events are
 * ignored unless that fragment is added.
 */
package de.torrera.gui;

import android.animation.ObjectAnimator;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.packages.DownloadPackage;
import com.obnomex.util.thumbs.ThumbsManager;

import de.torrera.R;

public abstract class DocumentViewHolder extends RecyclerView.ViewHolder 
		implements View.OnClickListener, EvReceiver, RequestListener<String, GlideDrawable>, CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Document currently bound; null while the row is hidden.
	 */
	protected PdfDocument mDoc;
	/**
	 * Package for mDoc, or null when none is available; event payloads with the same name replace
	 * it so its status stays current.
	 */
	protected DownloadPackage mZip;

	protected View mRootView;
	protected View mCardView;
	protected ImageView mCover;
	/**
	 * URL that Glide last reported as ready for mCover; cleared when a load fails, when there is
	 * no cover URL, or when the row is emptied.
	 */
	protected String mCachedCoverUrl;

	protected View mUpdateView;
	protected ProgressBar mDownloadProgress;

	protected TextView mTitleTxt;
	
	protected CheckBox mLockView;
	protected View mDownloadView;

	public DocumentViewHolder(View itemView) {
		super(itemView);
		
		mRootView = itemView;
		mCardView = mRootView.findViewById(R.id.issueItemContainer);
    	mCardView.setOnClickListener(this);

    	mCover = (ImageView) mRootView.findViewById(R.id.issueItemImg);
    	mCachedCoverUrl = null;
    	
    	mUpdateView = mRootView.findViewById(R.id.issueItemUpdate);
    	
    	mDownloadProgress = (ProgressBar) mRootView.findViewById(R.id.issueItemDownloadProgressBar);
    	// Optional view: every later use checks it for null.
    	if(mDownloadProgress != null) {
    		//Calculate progress with an accuracy of 1/10%
    		mDownloadProgress.setMax(1000);
        }
    	
    	mTitleTxt = (TextView) mRootView.findViewById(R.id.issueItemTitleTxt);
    	
    	mLockView = (CheckBox) mRootView.findViewById(R.id.issueItemLock);
    	if (mLockView != null) {
    		mLockView.setOnCheckedChangeListener(this);
    	}
    	
    	mDownloadView = mRootView.findViewById(R.id.issueItemDownload); 				
    	if(mDownloadView != null) {
    		mDownloadView.setOnClickListener(this);
    	}
    	
    	itemView.requestLayout();
    	
    	// The holder listens for all of these for its whole lifetime; the archive event matters
    	// only when a lock checkbox exists.
    	EV.register("evDocAccessUpdated", this);
    	EV.register("evZipDirReady", this);
    	EV.register("evZipDirRemoved", this);
    	EV.register("evZipDirDlError", this);
    	EV.register("evP4PStoragePrimaryStorageChanged", this);
		EV.register("evContentUpdated", this);
    	if (mLockView != null) {
    		EV.register("evArchivedDocsChanged", this);
    	}
    	
    	// Runs after the views are assigned, because it touches mCardView and mDownloadView.
    	setClickable(true);
	}

	/**
	 * Uses the landscape placeholder only for a MEDIUM cover of product "SZ"; a null product or
	 * any other cover type gets the portrait one.
	 */
	protected int getCoverPlaceholderResource(PdfDocument.CoverType coverType, String product) {
		if(coverType == PdfDocument.CoverType.MEDIUM && product != null 
				&& product.equals("SZ")
		){
			return R.drawable.cover_placeholder_land;
		}
		return R.drawable.cover_placeholder_port;
	}
		
	public abstract PdfDocument.CoverType getCoverType();

	public abstract Fragment getFragment();

	public PdfDocument getDocument() {
		return mDoc;
	}

	/**
	 * Reports STORAGE_UNAVAILABLE when there is no package, while updateZipState treats the same
	 * case as NOT_PRESENT.
	 */
	public DownloadPackage.PackageStatus getDocumentStatus() {
		if (mZip != null) {
			return mZip.getStatus();
		}

		return DownloadPackage.PackageStatus.STORAGE_UNAVAILABLE;
	}

	protected DownloadPackage getDownloadPackage(PdfDocument doc) {
		return App.get().getIssuePackage(doc);
	}

	/**
	 * CompoundButton also calls this when setChecked changes the state from code, so the checks
	 * made in setDocumentItem and uiEvent pass through here as well.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == mLockView) {
			boolean success;
			if (isChecked) {
				success = App.get().archive().markDocumentAsArchived(mDoc);
			} else {
				success = App.get().archive().unmarkDocumentAsArchived(mDoc);
			}

			// The subclass hook runs only when the archive accepted the change.
			if (success) {
				onMarkCheckedChanged(isChecked);
			}
		}

	}
	
	public void onMarkCheckedChanged(boolean isArchived) {
		// override me
	}

	public void setClickable(boolean clickable) {
		mCardView.setClickable(clickable);

		if(mDownloadView != null){
			mDownloadView.setClickable(clickable);
		}
	}
	
	/**
	 * A null document hides the row and resets the cover, lock and download views. Both branches
	 * end in an unanimated updateZipState, so a recycled row jumps straight to its new state.
	 */
	public void setDocumentItem(PdfDocument doc) {
		mDoc = doc;

		if (mDoc != null) {			
			mRootView.setVisibility(View.VISIBLE);
			
			mZip = getDownloadPackage(mDoc);			
    		if(mZip != null){
    			String queueEvent = mZip.getEvQueueZipDirEvent();
    			// Subscribes to this package's own queue event so that progress updates reach
    			// uiEvent.
    			EV.register(queueEvent, this);
    		}
			
			if (mTitleTxt != null) {
				mTitleTxt.setText(mDoc.getName());
			}

			final PdfDocument.CoverType coverType = getCoverType();
			String coverUrl = mDoc.getCoverUrl(coverType);
			if (coverUrl != null && coverUrl.length() > 0) {
				// Reloads when no URL is cached, when the URL differs (ignoring case), when the
				// view is empty, or when it shows a BitmapDrawable. A matching cached URL with
				// another drawable already shown is left as is.
				if(	mCachedCoverUrl == null || !coverUrl.equalsIgnoreCase(mCachedCoverUrl) 
						|| mCover.getDrawable() == null
						|| mCover.getDrawable() instanceof BitmapDrawable) {
					// Clears the previous cover first, so a recycled row never shows another
					// document's image while loading.
					mCover.setImageBitmap(null);
					ThumbsManager.get().loadImage(getFragment(), coverUrl, mDoc.getCoverVersion(coverType), mCover, this, getCoverPlaceholderResource(coverType, mDoc.getProduct()));
				}
			} else {
				mCover.setImageBitmap(null);
				mCover.setImageResource(getCoverPlaceholderResource(coverType, mDoc.getProduct()));
				mCachedCoverUrl = null;
			}

			if (mLockView != null) {
				mLockView.setChecked(App.get().archive().isDocumentArchived(mDoc));
			}
		} else {
			mRootView.setVisibility(View.GONE);
			mZip = null;
			
			mCover.setImageBitmap(null);
			mCachedCoverUrl = null;
			
			if (mLockView != null) {
				mLockView.setVisibility(View.INVISIBLE);
				mLockView.setChecked(false);
			}
			
			if(mDownloadView != null){
				mDownloadView.setVisibility(View.INVISIBLE);
				mDownloadView.setEnabled(false);
			}
			
		}
		
		updateZipState(false);		
	}

	/**
	 * Returns true when the event was handled here. Everything is ignored while the subclass
	 * fragment is missing or not added.
	 */
	@Override
	public boolean uiEvent(final String eventName, final Object data) {
		if (eventName == null 
				|| getFragment() == null || !getFragment().isAdded()) {
			return false;
		}

		if (eventName.equals("evDocAccessUpdated")) {
			updateZipState(true);
			return true;
		} else if (((eventName.equals("evZipDirReady") 
				|| eventName.equals("evZipDirRemoved") 
				|| eventName.equals("evZipDirDlError")) 
				&& data instanceof DownloadPackage)) {

			// Only a package whose name matches the current one, ignoring case, is adopted; it
			// replaces mZip so its status is fresh.
			final DownloadPackage dp = (DownloadPackage) data;			
			if(mZip != null
					&& dp.getName() != null 
					&& dp.getName().equalsIgnoreCase(mZip.getName())){
				mZip = dp;
				updateZipState(true);
			}				
			return true;
		}

		if(eventName.equals("evP4PStoragePrimaryStorageChanged") 
				|| eventName.equals("evContentUpdated")){
			// Storage or content changes can yield a different package, so it is fetched again and
			// its queue event registered.
			mZip = getDownloadPackage(mDoc);
			if(mZip != null){
				EV.register(mZip.getEvQueueZipDirEvent(), this);				
			}
			updateZipState(true);
			return true;
		}		
		
		// Matches either the same package object or this package's queue event name; the payload
		// is then taken as the new package.
		if (mZip == data || (mZip != null && eventName.equals(mZip.getEvQueueZipDirEvent()))) {
			mZip = (DownloadPackage) data;
			updateZipState(true);
			return true;
		} else if (eventName.equals("evArchivedDocsChanged")) {
			if (data != null && mDoc != null && data.equals(mDoc)) {
				if (mLockView != null) {
					mLockView.setChecked(App.get().archive().isDocumentArchived(mDoc));
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * Animator for smooth progress. Each direct progress change cancels it first, so a running
	 * animation cannot overwrite the new value.
	 */
	private ObjectAnimator mProgressAnimator;
	/**
	 * Without document access, every state view is hidden and progress cleared. Otherwise the
	 * status comes from mZip, or NOT_PRESENT when there is none.
	 */
	protected void updateZipState(boolean animate) {
		//Reset everything and rebuild
		if(!App.get().abo().hasDocAccess(mDoc)){
			if(mUpdateView != null){
				mUpdateView.setVisibility(View.INVISIBLE);
			}

			if(mDownloadProgress != null) {
				if(mProgressAnimator != null) {
					mProgressAnimator.cancel();
				}
				mProgressAnimator = null;

				mDownloadProgress.setProgress(0);
				mDownloadProgress.setSecondaryProgress(0);
			}

			if (mLockView != null) {
				mLockView.setVisibility(View.INVISIBLE);
			}

			if (mDownloadView != null) {
				mDownloadView.setVisibility(View.INVISIBLE);
			}
			return;
		}

		//Prepared status, may be overwritten by life data
		DownloadPackage.PackageStatus status = DownloadPackage.PackageStatus.NOT_PRESENT;
		if (mZip != null) {
			status = mZip.getStatus();
		}

		switch (status) {
			case DOWNLOAD_QUEUED:
			case DOWNLOADING:
				if (mDownloadProgress != null) {
					// Without a download task no progress is known yet, so the bar shows 0.
					if (mZip.getDownloadTask() == null) {
						if(mProgressAnimator != null) {
							mProgressAnimator.cancel();
						}
						mProgressAnimator = null;

						mDownloadProgress.setProgress(0);
					} else if(animate && Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
						if(mProgressAnimator != null) {
							mProgressAnimator.cancel();
						}

						mProgressAnimator = ObjectAnimator.ofInt(
								mDownloadProgress, "progress",
								mDownloadProgress.getProgress(), mZip.getDownloadProgress(1000)
						);
						mProgressAnimator.start();
					} else {
						if(mProgressAnimator != null) {
							mProgressAnimator.cancel();
						}
						mProgressAnimator = null;
						mDownloadProgress.setProgress(mZip.getDownloadProgress(1000));
					}
					mDownloadProgress.setSecondaryProgress(0);
				}

				if(mUpdateView != null){
					mUpdateView.setVisibility(View.INVISIBLE);
				}

				if (mLockView != null) {
					mLockView.setVisibility(View.INVISIBLE);
				}

				if (mDownloadView != null) {
					mDownloadView.setVisibility(View.VISIBLE);
					mDownloadView.setEnabled(false);
				}
				break;
			// An updated document shows a full secondary bar plus the update badge, and an
			// up-to-date one a full primary bar. In both cases the lock is shown and the download
			// button hidden.
			case READY:
				if(mDoc.isUpdated()){
					if(mUpdateView != null){
						mUpdateView.setVisibility(View.VISIBLE);
					}

					if(mDownloadProgress != null) {
						if(mProgressAnimator != null) {
							mProgressAnimator.cancel();
						}
						mProgressAnimator = null;

						mDownloadProgress.setProgress(0);
						mDownloadProgress.setSecondaryProgress(1000);
					}
				} else {
					if(mUpdateView != null){
						mUpdateView.setVisibility(View.INVISIBLE);
					}

					if(mDownloadProgress != null) {
						if(mProgressAnimator != null) {
							mProgressAnimator.cancel();
						}
						mProgressAnimator = null;

						mDownloadProgress.setProgress(1000);
						mDownloadProgress.setSecondaryProgress(0);
					}
				}

				if(mLockView != null){
					mLockView.setVisibility(View.VISIBLE);
				}

				if(mDownloadView != null){
					mDownloadView.setVisibility(View.INVISIBLE);
				}
				break;
			// Every other status, including NOT_PRESENT, clears progress and offers an enabled
			// download button.
			default:
				if(mUpdateView != null){
					mUpdateView.setVisibility(View.INVISIBLE);
				}

				if(mDownloadProgress != null) {
					if(mProgressAnimator != null) {
						mProgressAnimator.cancel();
					}
					mProgressAnimator = null;

					mDownloadProgress.setProgress(0);
					mDownloadProgress.setSecondaryProgress(0);
				}

				if (mLockView != null) {
					mLockView.setVisibility(View.INVISIBLE);
				}

				if(mDownloadView != null){
					mDownloadView.setVisibility(View.VISIBLE);
					mDownloadView.setEnabled(true);
				}
				break;
		}
	}

	/**
	 * Forgetting the URL makes the next bind retry the load; returning false lets Glide handle the
	 * failure itself.
	 */
	@Override
	public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
		mCachedCoverUrl = null;
		return false;
	}

	/**
	 * Records the URL that actually loaded, for the reload check in setDocumentItem.
	 */
	@Override
	public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
		mCachedCoverUrl = model;
		return false;
	}
}
