/*
 * Shows the user's downloaded issues as one block per issue group, plus one extra block of
 * archived documents sorted into years, and lets the user select downloaded issues and delete
 * them. loadContent builds or reuses a GroupHolder for each group the issues model reports,
 * attaches its view to the content layout, then lets updateArchivedDocs add the archived block and
 * updateUsedSpace start a background size count. Each holder pairs a section strip (pages or
 * years) with a grid of issues, and picking a section refills the grid. Edit mode is kept in
 * mEditing and mEditingItems, which the holders read when filtering and drawing selection
 * overlays. Deleting goes through a confirmation popup whose result arrives in onActivityResult,
 * then a DeleteTask whose callbacks show the summary popup and leave edit mode.
 */
package de.torrera;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ArchiveDeleteTask;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.TextUtils;
import com.obnomex.util.download.zip.packages.DownloadPackage;

import de.torrera.gui.CenteredImageSpan;
import de.torrera.gui.DocumentViewHolder;
import de.torrera.messages.archive.ArchiveDeleteAllFavoriteMessagePopupFragment;
import de.torrera.messages.archive.ArchiveDeleteAllMessagePopupFragment;
import de.torrera.messages.archive.ArchiveDeleteConfirmationMessagePopupFragment;
import de.torrera.messages.archive.ArchiveDeleteFavoriteMessagePopupFragment;
import de.torrera.messages.archive.ArchiveFavoriteRemovedMessagePopupFragment;
import de.torrera.messages.archive.ArchiveFavoriteSetMessagePopupFragment;
import de.torrera.model.ModelHelper;
import de.torrera.model.tracking.c1sdk.C1;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.File;
import java.io.FileInputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Receives clicks from the header buttons, app events through EV while registered, and start and
 * finish callbacks from the delete tasks it creates.
 */
public class ArchiveFragment extends SZFragment implements OnClickListener, EvReceiver, ArchiveDeleteTask.ArchiveDeleteTaskListener
{
	public static final boolean DBG = false;
	public static final String TAG = ArchiveFragment.class.getSimpleName();
	
	/**
	 * Request codes given to the confirmation popups as target codes, so onActivityResult can tell
	 * which popup answered.
	 */
	private static final int DELETE_FAVORITES_REQUEST_CODE = 100;
	private static final int DELETE_ALL_FAVORITES_REQUEST_CODE = 101;
	private static final int DELETE_ALL_REQUEST_CODE = 102;
	
	/**
	 * Static so the static DeleteTask can write the measured size from its background thread, and
	 * deleteTaskFinished can then show it; finishDelete resets it to 0.
	 */
	private static long mDeleteSizeInProgress = 0;
	
	private LinearLayout mContentLayout;
	/**
	 * Holders currently shown, in the order they were added; the archived-documents holder is kept
	 * at the end by updateArchivedDocs.
	 */
	private List<GroupHolder> mHolders;
	/**
	 * Shared by every group's recyclers so item views can move between groups; they must exist
	 * before any GroupHolder is built, which onCreateView ensures.
	 */
	private RecyclerView.RecycledViewPool mItemsViewPool;
	private RecyclerView.RecycledViewPool mDatesViewPool;
	private ProgressDialog mDeleteProgressDialog;
	private MemoryUsedTask mMemoryUsedCalculationTask;
	
	private View mContentView;
	
	private View mHeader;
	private View mHeaderNormal;
	private View mHeaderEditing;
	
	private View mEmptyView;
	private EditText mSearchInput;
	private View mEditBtn;
	private View mEditCancelBtn;
	private View mEditDoneBtn;
	private TextView mEditEmptyView;
	private TextView mEditDoneTxt;
	private CheckedTextView mDownloadedOnlyTxt;
	
	private TextView mMemoryUsedTxt;
	private View mMemoryUsedCalculationProgress;
	
	private Animation normalHideAnimation;
	private Animation normalShowAnimation;
	
	/**
	 * Serialises the body of loadContent; mIsLoadContentInProgress makes a second call return at
	 * once instead of waiting on it.
	 */
	private final Object mLoadContentLock = new Object();
	private boolean mEditing = false;
	/**
	 * Documents selected for deletion in edit mode, keyed by identity through contains and remove;
	 * emptied on entering and on leaving edit mode.
	 */
	private final List<PdfDocument> mEditingItems;
	private AtomicBoolean mIsLoadContentInProgress;
	
	/**
	 * Last computed storage size in bytes; -1 means unknown, and any value of 0 or less makes
	 * MemoryUsedTask recount.
	 */
	private long mUsedSpaceCache = -1;
	
	/**
	 * Last screen name sent to analytics, so the same screen is not tracked twice in a row; nulled
	 * on pause or hide so the next showing is tracked again.
	 */
	private String lastGAscreenName;
	
	/**
	 * Documents waiting on a delete-all popup, keyed by the marker string the popup returns as
	 * "argGroupName"; the entry is removed when the answer comes back.
	 */
	private final HashMap<String, List<PdfDocument>> mDocsToDelete;
	
	public ArchiveFragment() 
	{
		super();
		
		lastGAscreenName = null;
		
		mIsLoadContentInProgress = new AtomicBoolean(false);
		mEditingItems = new ArrayList<PdfDocument>();
		mHolders = new ArrayList<GroupHolder>();
		mDocsToDelete = new HashMap<String, List<PdfDocument>>();
	}

	/**
	 * Adds up the downloaded size of each document's package; a null or empty list gives 0, and
	 * documents with no package add nothing.
	 */
	private static long calculateSize(List<PdfDocument> docs)
	{
		long res = 0;

		if (docs != null && docs.size() != 0)
		{
			for (PdfDocument doc : docs)
			{
				DownloadPackage pkg = App.get().getIssuePackage(doc);
				
				if (pkg != null)
					res += pkg.getDownloadedSize();
			}
		}

		return res;
	}
	
	private boolean downloadedOnly()
	{
		return mDownloadedOnlyTxt.isChecked();
	}
	
	/**
	 * Leaves edit mode: restores the normal header, with the show animation on API levels above
	 * 23, clears the selection, and reloads with a forced size recount, since a delete has usually
	 * just changed the stored files.
	 */
	private void finishDelete()
	{
		mEditing = false;
		mHeaderNormal.setVisibility(View.VISIBLE);
		mHeaderEditing.setVisibility(View.VISIBLE);
		
		if (Build.VERSION.SDK_INT > 23)
		{
			normalShowAnimation.reset();
			mHeaderNormal.clearAnimation();
			mHeaderNormal.startAnimation(normalShowAnimation);
		}
		else
		{
			mHeaderNormal.setVisibility(View.VISIBLE);
		}
		
		// Cleared here, after deleteTaskFinished has already put the freed size into the summary
		// popup's arguments.
		mDeleteSizeInProgress = 0;
		synchronized (mEditingItems)
		{
			mEditingItems.clear();
		}
		updateEditButtons();
		loadContent(true);
	}
	
	private boolean isEditing()
	{
		return mEditing;
	}
	
	/**
	 * Rebuilds the list of group blocks from the issues model, reusing any holder whose group
	 * equals a new one so its adapters and selection survive. When no holder matches, it takes the
	 * spare group view from the layout or inflates a new one. Holders left in prevHolders at the
	 * end belong to groups that are gone, and their views are removed. Any exception resets the
	 * in-progress flag and leaves the list as far as it got.
	 */
	private void loadContent(boolean recalculate)
	{
		try 
		{		
			// A call made while a load is running returns at once and is dropped, not queued.
			if (mIsLoadContentInProgress.get())
				return;
			else
				mIsLoadContentInProgress.set(true);
			
			synchronized (mLoadContentLock) 
			{
				List<GroupHolder> prevHolders = new ArrayList<GroupHolder>(mHolders);
				mHolders.clear();
	
				if (App.get().getState() != null && App.get().getState().getIssuesModel() != null)
				{
					List<PdfGroup> groups = App.get().getState().getIssuesModel().getGroups();
					
					if (groups != null && groups.size() > 0)
					{
						LayoutInflater inflater = null;
						
						for (PdfGroup group : groups)
						{
							GroupHolder holder = null;
							
							for (GroupHolder prevHolder : prevHolders)
							{
								if (prevHolder.getPdfGroup() != null && prevHolder.getPdfGroup().equals(group))
								{
									holder = prevHolder;
									break;
								}
							}
							
							if (holder == null)
							{
								// The spare view's id is set to 0 once it is used, so the next
								// findViewById no longer finds it and a second group inflates its
								// own view.
								View itemView = mContentLayout.findViewById(R.id.archiveSpareGroupLayout);
								
								if (itemView == null)
								{
									if (inflater == null)
										inflater = LayoutInflater.from(getContext());
									
									itemView = inflater.inflate(R.layout.archive_group_layout, mContentLayout, false);
								}
								else
									itemView.setId(0);
								
								holder = new GroupHolder(itemView);
								itemView.setTag(holder);
							}
							else
								prevHolders.remove(holder);
							
							holder.setPdfGroup(group);
							
							if (!mHolders.contains(holder))
								mHolders.add(holder);
							
							// The target index is the group's index in the model, clamped to
							// 0..childCount. For example, with 2 children and index 5 the view is
							// added at 2, the end. A view that is already a child keeps its place.
							int pos = groups.indexOf(group);
							
							if (pos > mContentLayout.getChildCount())
								pos = mContentLayout.getChildCount();
							else if (pos < 0)
								pos = 0;
							
							if (holder.getView().getParent() != mContentLayout)
							{
								if (holder.getView().getParent() != null)
									((ViewGroup) holder.getView().getParent()).removeView(holder.getView());
								
								mContentLayout.addView(holder.getView(), pos);
							}
						}
					}					
				}				
				
				// Run before the cleanup loop because it takes the archived-documents holder out
				// of prevHolders, which keeps that block from being removed as a stale group.
				updateArchivedDocs(prevHolders);
				
				for (GroupHolder h : prevHolders)
				{
					if (h.getView().getParent() != null)
						mContentLayout.removeView(h.getView());
				}
				
				updateUsedSpace(recalculate);
				
				mIsLoadContentInProgress.set(false);
			}
		}
		catch (Exception e)
		{
			mIsLoadContentInProgress.set(false);

		}
	}
	
	/**
	 * Starts a background delete of docs, and in edit mode leaves it through finishAfter. Without
	 * deleteLocked, archived documents are first removed from the list passed in, which changes
	 * that list itself (for example mEditingItems). A null list only ends edit mode. An empty list
	 * ends it only when finishAfter is set, and otherwise does nothing.
	 */
	private void performDelete(List<PdfDocument> docs, boolean deleteLocked, boolean finishAfter) 
	{
		if (docs == null)
		{
			finishDelete();
			return;
		}
		
		if (!deleteLocked) 
		{
			synchronized (docs) 
			{
				List<PdfDocument> targets = new ArrayList<PdfDocument>(docs);
				for (PdfDocument doc : targets) 
				{
					if (App.get().archive().isDocumentArchived(doc))
						docs.remove(doc);
				}
			}
		}
		
		if (docs.size() > 0) 
		{
			// finishAfter also marks the task as coming from edit mode, which deleteTaskFinished
			// uses to report how many issues were deleted.
			DeleteTask task = new DeleteTask(docs, this, finishAfter);
			task.execute((Void) null);
		}
		else if(finishAfter)
			finishDelete();
		
	}
	
	/**
	 * Redraws every grid without changing its contents, so the selection overlays follow
	 * mEditingItems.
	 */
	private void refreshContent()
	{
		for (GroupHolder h : mHolders)
		{
			h.refresh();
		}
	}
	
	/**
	 * Updates only the archived-documents block. When the archive is unavailable, the helper
	 * returns that block's holder, and it is removed from the list and the layout.
	 */
	private void updateArchivedDocs()
	{
		StoredGroupHolder holder = updateArchivedDocs(mHolders);
		
		if (holder != null && mHolders.contains(holder))
		{
			mHolders.remove(holder);
			
			if (holder.getView().getParent() != null)
				mContentLayout.removeView(holder.getView());
		}
	}
	
	/**
	 * Returns the stored group holder that has to be removed, or null.
	 */
	private StoredGroupHolder updateArchivedDocs(List<GroupHolder> results)
	{
		StoredGroupHolder holder = null;
		StoredGroupHolder res = null;
		
		for (GroupHolder gh : results)
		{
			if (gh instanceof StoredGroupHolder)
			{
				holder = (StoredGroupHolder) gh;
				break;
			}
		}
		
		if (App.get().archive() != null) 
		{
			List<PdfDocument> docs = App.get().archive().getArchivedDocuments();
			List<PdfDocument> targets = new ArrayList<PdfDocument>();
			
			for (PdfDocument d : docs)
			{
				// Only documents for which hasDocAccess is true are shown in the archived block.
				if (App.get().abo().hasDocAccess(d))
					targets.add(d);
			}
			
			if (holder == null)
			{
				View itemView = mContentLayout.findViewById(R.id.archiveSpareStoredGroupLayout);
				
				if (itemView == null)
				{
					LayoutInflater inflater = LayoutInflater.from(getContext());
					
					itemView = inflater.inflate(R.layout.archive_stored_group_layout, mContentLayout, false);
				}
				else
					itemView.setId(0);
				
				holder = new StoredGroupHolder(itemView);
				itemView.setTag(holder);				
			}
			else
				results.remove(holder);
			
			if (!mHolders.contains(holder))
				mHolders.add(holder);
			
			if (holder.getView().getParent() != mContentLayout)
			{
				if (holder.getView().getParent() != null)
					((ViewGroup) holder.getView().getParent()).removeView(holder.getView());
				
				mContentLayout.addView(holder.getView());
			}
			
			holder.setDocuments(targets);
		}
		else
			res = holder;
		
		// Run in both branches so the empty view follows the current contents.
		updateContentVisibility();
		
		return res;
	}
	
	/**
	 * The list counts as empty when there are no holders or when every holder reports no
	 * documents. In that case the header and content are hidden and the empty hint is shown.
	 * Either way the matching screen name is tracked: the edit screen, the normal screen or the
	 * hint screen.
	 */
	private void updateContentVisibility()
	{
		boolean empty = mHolders.size() <= 0;
		
		if (!empty)
		{
			empty = true;
			
			for (GroupHolder holder : mHolders)
			{
				if (!holder.hasNoDocuments(true))
				{
					empty = false;
					break;
				}
			}
		}
		
		if (!empty)
		{
			mContentView.setVisibility(View.VISIBLE);
			mHeader.setVisibility(View.VISIBLE);
			mEmptyView.setVisibility(View.GONE);
			
			if (isEditing())
			{
				if (lastGAscreenName == null || !lastGAscreenName.equals("meine_ausgaben_bearbeiten"))
				{
					lastGAscreenName = "meine_ausgaben_bearbeiten";
					SZApp.get().getGA().trackScreen(getActivity(), lastGAscreenName, getClass().getName());
				}
			}
			else if (lastGAscreenName == null || !lastGAscreenName.equals("meine_ausgaben"))
		 	{
		 		lastGAscreenName = "meine_ausgaben";
		 		SZApp.get().getGA().trackScreen(getActivity(), lastGAscreenName, getClass().getName());
		 	}

		}
		else
		{
			mContentView.setVisibility(View.GONE);
			mHeader.setVisibility(View.INVISIBLE);
			mEmptyView.setVisibility(View.VISIBLE);
			
			// An empty list while the downloaded-only filter is on clears the filter and reloads,
			// so the unfiltered list can be shown. The reload is posted so that it runs after any
			// loadContent in progress has finished.
			if (mDownloadedOnlyTxt.isChecked())
			{
				mDownloadedOnlyTxt.setChecked(false);
				
				mContentView.post(new Runnable() {
					@Override
					public void run() {
						loadContent(false);
					}
				});
			}
			
			if (lastGAscreenName == null || !lastGAscreenName.equals("meine_ausgaben_hinweis"))
			{
				lastGAscreenName = "meine_ausgaben_hinweis";
				SZApp.get().getGA().trackScreen(getActivity(), lastGAscreenName, getClass().getName());
			}
		}
	}
	
	/**
	 * Shows the done button with a count and the space that would be freed when at least one item
	 * is selected in edit mode, and the empty hint otherwise. The single and multiple string
	 * resources differ only in grammatical number, for example 1 issue against 3 issues.
	 */
	private void updateEditButtons()
	{
		synchronized (mEditingItems)
		{
			if (isEditing())
			{
				if (mEditingItems.size() > 0)
				{
					mEditEmptyView.setVisibility(View.GONE);
					mEditDoneBtn.setVisibility(View.VISIBLE);
					
					// Uses the same size formatting arguments as deleteTaskFinished and
					// MemoryUsedTask, so all three size labels read alike.
					String spaceFreed = TextUtils.formatSizeSmart(calculateSize(mEditingItems), 1024 * 1024 * 1000);
					if (mEditingItems.size() > 1) 
					{
						mEditDoneTxt.setText(getString(R.string.archiveEditDoneBtnMultiple, mEditingItems.size(), spaceFreed));
					}
					else 
					{
						mEditDoneTxt.setText(getString(R.string.archiveEditDoneBtnSingle, mEditingItems.size(), spaceFreed));
					}
				}
				else
				{
					mEditEmptyView.setVisibility(View.VISIBLE);
					mEditDoneBtn.setVisibility(View.GONE);
				}
			}
			else
			{
				mEditEmptyView.setVisibility(View.VISIBLE);
				mEditDoneBtn.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Starts a MemoryUsedTask unless one is running that already does at least as much. A running
	 * task is kept when no recount is asked for or when it is already forced. Only a running
	 * unforced task is cancelled and replaced by a forced one.
	 */
	private void updateUsedSpace(boolean recalculate)
	{
		if (mMemoryUsedCalculationTask != null)
		{
			if (!recalculate || mMemoryUsedCalculationTask.isForceRecalculate())
				return;
			else
			{
				mMemoryUsedCalculationTask.cancel(true);
				mMemoryUsedCalculationTask = null;
			}
		}
		
		mMemoryUsedCalculationTask = new MemoryUsedTask(recalculate);
		mMemoryUsedCalculationTask.executeOnExecutor(App.getP4PTaskExecutor());
	}
	
	/**
	 * Called when a delete task ends: closes the progress dialog, shows the summary popup and then
	 * leaves edit mode.
	 */
	@Override
	public void deleteTaskFinished(ArchiveDeleteTask task)
	{
		if (mDeleteProgressDialog != null && mDeleteProgressDialog.isShowing())
			mDeleteProgressDialog.dismiss();
		
		ArchiveDeleteConfirmationMessagePopupFragment dlg = new ArchiveDeleteConfirmationMessagePopupFragment();
		
		Bundle args = new Bundle();
		args.putString("argSpaceSaved", TextUtils.formatSizeSmart(mDeleteSizeInProgress, 1024 * 1024 * 1000));
		
		// Read before finishDelete clears mEditingItems. A delete started from a group's
		// delete-all button reports -1 instead of a count.
		if (task instanceof DeleteTask && ((DeleteTask) task).isFromEditing())
			args.putInt("argIssuesCount", mEditingItems.size());
		else
			args.putInt("argIssuesCount", -1);
		
		dlg.setArguments(args);
		dlg.show(getMainActivity().getSupportFragmentManager(), "bigPopup");
		
		finishDelete();
	}
	
	@Override
	public void deleteTaskStarted(ArchiveDeleteTask task)
	{
		if (mDeleteProgressDialog != null && !mDeleteProgressDialog.isShowing())
			mDeleteProgressDialog.show();
	}
	
	/**
	 * Routes popup answers. The edit-mode answer deletes the selection either with or without
	 * archived documents, and any other result code just leaves edit mode. The delete-all answers
	 * take their document list out of mDocsToDelete by the returned group marker and delete
	 * without leaving edit mode. A null Intent in those two cases leaves the map entry in place.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == DELETE_FAVORITES_REQUEST_CODE)
		{
			if (resultCode == ArchiveDeleteFavoriteMessagePopupFragment.DELETE_FAVORITES_RESULT_DELETE_FAVORITES)
			{
				performDelete(true);
				
				SZApp.get().getGA().trackEvent("ausgaben_loeschen", "ausgaben_loeschen_inklgesperrte");
			}
			else if (resultCode == ArchiveDeleteFavoriteMessagePopupFragment.DELETE_FAVORITES_RESULT_NOT_DELETE_FAVORITES)
			{
				performDelete(false);
				
				SZApp.get().getGA().trackEvent("ausgaben_loeschen", "ausgaben_loeschen_ohnegesperrte");
			}
			else
				finishDelete();	
		}		
		else if (requestCode == DELETE_ALL_FAVORITES_REQUEST_CODE)
		{
			if (data != null)
			{
				String groupName = data.getStringExtra("argGroupName");
				
				List<PdfDocument> docs = mDocsToDelete.remove(groupName);
				
				if (resultCode == ArchiveDeleteFavoriteMessagePopupFragment.DELETE_FAVORITES_RESULT_DELETE_FAVORITES)
				{
					performDelete(docs, true, false);
				}
				else if (resultCode == ArchiveDeleteFavoriteMessagePopupFragment.DELETE_FAVORITES_RESULT_NOT_DELETE_FAVORITES)
				{
					performDelete(docs, false, false);
				}
				// else cancel
			}
		}
		else if (requestCode == DELETE_ALL_REQUEST_CODE)
		{
			if (data != null)
			{
				String groupName = data.getStringExtra("argGroupName");
				
				List<PdfDocument> docs = mDocsToDelete.remove(groupName);
				
				// For the plain delete-all popup, any nonzero result code counts as confirmation;
				// archived documents are still skipped.
				if (resultCode != 0)
				{
					performDelete(docs, false, false);
				}
			}
		}
	}
	
	@Override
	public void onClick(View v)
	{
		// Enters edit mode. On API levels above 23 the normal header slides out through
		// normalHideAnimation, whose listener hides it at the end; on older levels it is hidden
		// directly. The reload makes the adapters show only issues with a downloaded package.
		if (v == mEditBtn)
		{
			mEditing = true;
			mHeaderNormal.setVisibility(View.VISIBLE);
			mHeaderEditing.setVisibility(View.VISIBLE);
			if (Build.VERSION.SDK_INT > 23)
			{
				normalHideAnimation.reset();
				mHeaderNormal.clearAnimation();
				mHeaderNormal.startAnimation(normalHideAnimation);
			}
			else
			{
				mHeaderNormal.setVisibility(View.INVISIBLE);
			}
			mEditingItems.clear();
			updateEditButtons();
			loadContent(false);
			
			SZApp.get().getGA().trackEvent("meineausgaben_bearbeiten", null);
		}
		else if (v == mEditCancelBtn)
		{
			finishDelete();
			
			SZApp.get().getGA().trackEvent("meineausgaben_bearbeiten", "abbrechen");
		}
		else if (v == mEditDoneBtn)
		{
			boolean hasFavorites = false;
			
			// One archived document in the selection is enough to ask whether archived documents
			// should be deleted too; the answer arrives in onActivityResult under
			// DELETE_FAVORITES_REQUEST_CODE.
			if (mEditingItems.size() > 0)
			{
				for (PdfDocument doc : mEditingItems)
				{
					if (App.get().archive().isDocumentArchived(doc))
					{
						//async call
						
						ArchiveDeleteFavoriteMessagePopupFragment dlg = new ArchiveDeleteFavoriteMessagePopupFragment();
						dlg.setTargetFragment(this, DELETE_FAVORITES_REQUEST_CODE);
						dlg.show(getMainActivity().getSupportFragmentManager(), "bigPopup");
						
						hasFavorites = true;
						
						break;
					}
				}
			}
			
			//if there are no favorites to delete just use default delete action
			if (!hasFavorites)
			{
				performDelete(true);
				
				SZApp.get().getGA().trackEvent("ausgaben_loeschen", "ausgaben_loeschen_keinefavoriten");
			}
		}
		else if (v == mDownloadedOnlyTxt)
		{
			// Toggled by hand because a CheckedTextView does not change its checked state on click
			// by itself.
			mDownloadedOnlyTxt.toggle();
			
			loadContent(false);
			SZApp.get().getGA().trackEvent("nurgeladene_ausgaben", mDownloadedOnlyTxt.isChecked() ? "on" : "off");
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		// Looks up and wires every view the fragment uses, builds the cancel-proof delete progress
		// dialog and the header animations, and creates the shared view pools once, keeping them
		// for later view creations.
		View res = inflater.inflate(R.layout.archive_fragment, container, false);
		
		mEmptyView = res.findViewById(R.id.archiveEmptyView);
		mEmptyView.setVisibility(View.INVISIBLE);
		
		mContentView = res.findViewById(R.id.archiveContentContainer);
		mContentView.setVisibility(View.GONE);
		
		mSearchInput = (EditText) res.findViewById(R.id.search_input);
		// Consumes every touch, so the field never takes focus here; a press instead tracks the
		// number of stored documents and opens the search screen.
		mSearchInput.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					int count = App.get().archive().getStoredDocuments().size();
					SZApp.get().getGA().trackEvent("meineausgaben_tapsuchfeld", String.valueOf(count));
					getMainActivity().gotoSearchFragment(mSearchInput);
				}
				return true;
			}
		});
		
		mHeader = res.findViewById(R.id.archiveHeader);
		mHeaderNormal = res.findViewById(R.id.archiveHeaderNormal);
		mHeaderEditing = res.findViewById(R.id.archiveHeaderEditing);
		
		mEditBtn = res.findViewById(R.id.archiveEditBtn);
		mEditBtn.setOnClickListener(this);
		
		mEditCancelBtn = res.findViewById(R.id.archiveEditCancelBtn);
		mEditCancelBtn.setOnClickListener(this);
		
		mEditDoneBtn = res.findViewById(R.id.archiveEditDoneBtn);
		mEditDoneBtn.setOnClickListener(this);
		
		mEditEmptyView = (TextView) res.findViewById(R.id.archiveEditEmptyTxt);
		mEditDoneTxt = (TextView) res.findViewById(R.id.archiveEditDoneTxt);
		
		mDownloadedOnlyTxt = (CheckedTextView) res.findViewById(R.id.archiveDownloadedOnlyCheckBox);
		mDownloadedOnlyTxt.setChecked(false);
		mDownloadedOnlyTxt.setOnClickListener(this);
		
		mMemoryUsedTxt = (TextView) res.findViewById(R.id.archiveMemoryTxt);
		mMemoryUsedCalculationProgress = res.findViewById(R.id.archiveMemoryProgress);
		
		mContentLayout = (LinearLayout) res.findViewById(R.id.archiveContentLayout);
		
		mDeleteProgressDialog = new ProgressDialog(getContext());
		mDeleteProgressDialog.setIndeterminate(true);
		// The dialog cannot be cancelled. It is dismissed again in deleteTaskFinished.
		mDeleteProgressDialog.setCancelable(false);
		mDeleteProgressDialog.setMessage(getString(R.string.archiveDeleteProgressMsg));
		
		normalHideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.edit_header_normal_hide);
		// The listener keeps the header visible while the hide animation runs and makes it
		// invisible only at the end, so the header does not vanish before it has slid away.
		normalHideAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				mHeaderNormal.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationEnd(Animation animation)
			{
				mHeaderNormal.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
		normalShowAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.edit_header_normal_show);
		normalShowAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation) {
				mHeaderNormal.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mHeaderNormal.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
		});
		
		if (mItemsViewPool == null)
			mItemsViewPool = new RecyclerView.RecycledViewPool();
		
		if (mDatesViewPool == null)
			mDatesViewPool = new RecyclerView.RecycledViewPool();
		
		return res;
	}

	/**
	 * In edit mode a click toggles the document in the selection and redraws the grids, and the
	 * document is not opened. Outside edit mode the normal opening runs, and a cover click or a
	 * download-symbol click is tracked.
	 */
	@Override 
	protected MainActivity.DOCUMENT_OPEN_RESULT onDocumentClicked(PdfDocument doc, boolean clickOnSymbol)
	{
		if (isEditing())
		{
			if (!mEditingItems.contains(doc))
				mEditingItems.add(doc);
			else
				mEditingItems.remove(doc);
			
			updateEditButtons();
			
			refreshContent();
			
			return MainActivity.DOCUMENT_OPEN_RESULT.ERROR;
		}
		else
		{
			MainActivity.DOCUMENT_OPEN_RESULT res = super.onDocumentClicked(doc, clickOnSymbol);
			
			SZApp.get().getGA().trackEvent(clickOnSymbol ? "meineausgaben_hintergrunddownload" : "meineausgaben_cover", ModelHelper.gaDocumentId(doc));
			
			return res;
		}
	}
	
	/**
	 * Showing the fragment again recomputes visibility, which also re-tracks the screen because
	 * hiding cleared lastGAscreenName.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) 
	{
		super.onHiddenChanged(hidden);
		
		if (hidden)
			lastGAscreenName = null;
		else
			updateContentVisibility();
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		lastGAscreenName = null;
	}
	
	/**
	 * Registers for the events uiEvent handles, leaves edit mode and schedules a reload 100 ms
	 * later. When performUpdate returns false the reload forces a size recount; when it returns
	 * true the reload uses the cached size.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		EV.register("evArchivDeleteTaskDone", this);
		EV.register("evOldIssuesAutoDeleteTaskDone", this);
		EV.register("evSSOStateChanged", this);
		EV.register("evZipDirReady", this);
		EV.register("evArchivedDocsChanged", this);
		EV.register("evPdfGroupsUpdated", this);
		EV.register("evP4PStoragePrimaryStorageChanged", this);
		
		boolean updatedInMainRequestData = App.get().getState().getIssuesModel().performUpdate();
		
		mEditing = false;
		mHeaderNormal.setVisibility(View.VISIBLE);
		mHeaderEditing.setVisibility(View.VISIBLE);
		updateEditButtons();
		
		if (getView() != null) {
			final boolean updatedDocs = !updatedInMainRequestData;
			getView().postDelayed(new Runnable() {
				@Override
				public void run() {
					loadContent(updatedDocs);
				}
			}, 100);
		}
		
		C1.get().trackEvent("kiosk");
		
		SZApp.get().getFirebase().trackScreen(getActivity(), "Meine_Ausgaben", getClass().getName());
	}
	
	/**
	 * While the fragment is not added, the storage-changing events only clear the cached size so
	 * the next count is done afresh, and the event is reported as not handled. When added, delete
	 * events reload with a recount, login, access and group changes reload without one, archive
	 * changes rebuild only the archived block, and storage changes recount the size. The return
	 * value is true only when the fragment is resumed and visible.
	 */
	@Override
	public boolean uiEvent(final String eventName, final Object data)
	{
		if (eventName == null)
			return false;
		
		if (!isAdded())
		{
			if (eventName.equals("evOldIssuesAutoDeleteTaskDone") || 
				eventName.equals("evZipDirReady") || 
				eventName.equals("evArchivDeleteTaskDone") || 
				eventName.equals("evP4PStoragePrimaryStorageChanged"))
				mUsedSpaceCache = -1;
			
			return false;
		}
		
		if (eventName.equals("evArchivDeleteTaskDone") || 
			eventName.equals("evOldIssuesAutoDeleteTaskDone"))
		{
			loadContent(true);
		}
		else if (eventName.equals("evSSOStateChanged"))
		{
			loadContent(false);
		}
		else if (eventName.equals("evDocAccessUpdated"))
		{
			loadContent(false);
		}
		else if (eventName.equals("evArchivedDocsChanged"))
		{
			updateArchivedDocs();
		}
		else if (eventName.equals("evPdfGroupsUpdated"))
		{
			loadContent(false);
		}
		else if (eventName.equals("evZipDirReady") || eventName.equals("evP4PStoragePrimaryStorageChanged"))
		{
			mUsedSpaceCache = -1;
			updateUsedSpace(true);
		}
		
		return isResumed() && isVisible();
	}
	
	/**
	 * Deletes the edit-mode selection and leaves edit mode when done.
	 */
	private void performDelete(boolean alsoFavorites) 
	{
		performDelete(mEditingItems, alsoFavorites, true);
	}
	
	/**
	 * Adapter for one group's grid of issues. Item ids come from each document's hashCode, and the
	 * view type is the item layout resource id itself, which onCreateViewHolder inflates directly.
	 */
	class DocumentsAdapter extends RecyclerView.Adapter<DocumentHolder>
	{
		protected List<PdfDocument> documents;

		private DocumentsAdapter()
		{
			super();
			setHasStableIds(true);
			
			documents = new ArrayList<PdfDocument>();
		}

		/**
		 * In downloaded-only mode or edit mode only documents whose package exists and is not
		 * NOT_PRESENT are kept; otherwise every document is shown. A null or empty list clears the
		 * grid.
		 */
		private void setDocuments(List<PdfDocument> docs)
		{
			documents.clear();
			if(docs != null && docs.size() > 0)
			{
				if (downloadedOnly() || isEditing()) 
				{
					for (PdfDocument doc : docs) 
					{
						DownloadPackage pkg = App.get().getIssuePackage(doc);
						
						if (pkg != null && pkg.getStatus() != DownloadPackage.PackageStatus.NOT_PRESENT)
							documents.add(doc);
					}
				}
				else
					documents.addAll(docs);
			}
			
			notifyDataSetChanged();
		}
		
		PdfDocument getDocument(int position)
		{
			if (position < 0 || position >= documents.size())
				return null;
			else
				return documents.get(position);
		}
		
		@Override
		public void onBindViewHolder(DocumentHolder holder, int position)
		{
			holder.setDocumentItem(getDocument(position));
		}

		@Override
		public DocumentHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			
			View itemView = inflater.inflate(viewType, parent, false);
			
			return new DocumentHolder(itemView);
		}
		
		@Override
		public int getItemCount()
		{
			return documents.size();
		}

		@Override
		public long getItemId(int position)
		{
			PdfDocument doc = getDocument(position);
			// An out-of-range position gives -1 instead of an id.
			return doc != null ? doc.hashCode() : -1;
		}

		@Override
		public int getItemViewType(int position)
		{
			return R.layout.archive_item;
		}
	}

	/**
	 * Issue cell that adds an edit overlay. In edit mode only issues whose package is READY can be
	 * clicked and checked, and the overlay's activated state shows whether the issue is in
	 * mEditingItems.
	 */
	private class DocumentHolder extends DocumentViewHolder
	{
		private View mEditingOverlay;
		private View mNotEditingOverlay;
		
		public DocumentHolder(View itemView)
		{
			super(itemView);
			
			mEditingOverlay = itemView.findViewById(R.id.issueItemEditingOverlay);
			mNotEditingOverlay = itemView.findViewById(R.id.issueItemNotEditingOverlay);
		}
		
		private boolean canEdit()
		{
			return mZip != null && mZip.getStatus() == DownloadPackage.PackageStatus.READY;
		}
		
		private void updateEditingState()
		{
			if (ArchiveFragment.this.isEditing())
				setClickable(canEdit());
			else
				setClickable(true);
		}
		
		private void updateSelectionState()
		{
			if (ArchiveFragment.this.isEditing())
			{
				if (ArchiveFragment.this.mEditingItems.contains(getDocument()))
					setSelected(true, true);
				else
					setSelected(true, false);
			}
			else
				setSelected(false, false);
		}

		@Override
		public PdfDocument.CoverType getCoverType()
		{
			return PdfDocument.CoverType.SMALL;
		}

		@Override
		public Fragment getFragment()
		{
			return ArchiveFragment.this;
		}

		@Override
		public void onClick(View view) 
		{
			if (getDocument() == null)
				return;
			
			// The second argument is true only when the click came from the download symbol view.
			ArchiveFragment.this.onDocumentClicked(getDocument(), mDownloadView != null && view == mDownloadView);
			updateSelectionState();
		}

		/**
		 * Called when the user marks or unmarks an issue for keeping. Unless the app says to skip
		 * the popup for that direction, a popup confirms the change, and the action is tracked
		 * either way.
		 */
		@Override
		public void onMarkCheckedChanged(boolean checked) 
		{
			if (checked) 
			{
				if (!SZApp.get().skipPopupInArchive(true))
				{
					ArchiveFavoriteSetMessagePopupFragment df = new ArchiveFavoriteSetMessagePopupFragment();
					
					Bundle args = new Bundle();
					args.putParcelable("argIssue", getDocument());
					args.putString("ARG_SUB_MESSAGE", ArchiveFragment.this.getString(R.string.archiveFavoriteSetSubMsg));
					args.putString("ARG_MESSAGE", ArchiveFragment.this.getString(R.string.archiveFavoriteSetMsg));
					
					df.setArguments(args);
					df.show(ArchiveFragment.this.getMainActivity().getSupportFragmentManager(), "bigPopup");
				}
				
				SZApp.get().getGA().trackEvent("meineausgaben_sichern", null);
			} 
			else 
			{
				if (!SZApp.get().skipPopupInArchive(false)) 
				{
					ArchiveFavoriteRemovedMessagePopupFragment df = new ArchiveFavoriteRemovedMessagePopupFragment();
					
					Bundle args = new Bundle();
					args.putParcelable("argIssue", getDocument());
					args.putString("ARG_SUB_MESSAGE", null);
					args.putString("ARG_MESSAGE", ArchiveFragment.this.getString(R.string.archiveFavoriteRemovedMsg));
					
					df.setArguments(args);
					df.show(ArchiveFragment.this.getMainActivity().getSupportFragmentManager(), "bigPopup");
				}
				
				SZApp.get().getGA().trackEvent("meineausgaben_freigeben", null);
			}
		}
		
		/**
		 * editing picks which overlay is visible; isChecked sets the activated state of the edit
		 * overlay and is ignored outside edit mode.
		 */
		public void setSelected(boolean editing, boolean isChecked)
		{
			if (editing)
			{
				mNotEditingOverlay.setVisibility(View.GONE);
				mEditingOverlay.setVisibility(View.VISIBLE);
				mEditingOverlay.setEnabled(canEdit());
				
				mEditingOverlay.setActivated(isChecked);
			}
			else
			{
				mNotEditingOverlay.setVisibility(View.VISIBLE);
				mEditingOverlay.setVisibility(View.GONE);
				mEditingOverlay.setEnabled(false);
				
				mEditingOverlay.setActivated(false);
			}
		}
		
		/**
		 * On API level 23 and below the state flag is always passed as false. The edit and
		 * selection state are refreshed after every package state change, because canEdit depends
		 * on the package status.
		 */
		@Override
		protected void updateZipState(boolean updateState)
		{
			if (Build.VERSION.SDK_INT <= 23)
				updateState = false;
			super.updateZipState(updateState);
			
			updateEditingState();
			updateSelectionState();
		}
	}
	
	/**
	 * Base for the section strip above each grid. Items are bound with a click listener, so a
	 * click on a section calls setCurrentSection on the adapter.
	 */
	abstract class BaseSectionAdapter extends RecyclerView.Adapter<SectionViewHolder> implements SectionListener
	{
		private BaseSectionAdapter() 
		{
			super();
			setHasStableIds(true);
		}
		
		@Override
		public SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View itemView = inflater.inflate(viewType, parent, false);
			return new SectionViewHolder(itemView);
		}
		
		@Override
		public int getItemViewType(int position)
		{
			return R.layout.archive_date_item;
		}
		
		/**
		 * Documents of the selected section, or null when none is selected; used to refill the
		 * grid when edit mode changes.
		 */
		protected abstract List<PdfDocument> getCurrentDocuments();
		protected abstract Object getCurrentSection();
	}
	
	private interface SectionListener
	{
		void setCurrentSection(Object section);
	}

	/**
	 * One section label. A click passes the bound section to the listener that bound it.
	 */
	class SectionViewHolder extends RecyclerView.ViewHolder implements OnClickListener
	{
		private TextView textView;

		private Object section;
		private SectionListener listener;

		SectionViewHolder(View itemView)
		{
			super(itemView);
			
			itemView.setOnClickListener(this);
			textView = (TextView) itemView.findViewById(R.id.archiveDateItemTextView);
		}
		
		/**
		 * Gives a page's name or a year's text; any other type, or null, gives null.
		 */
		public String getText(Object sect)
		{
			if (sect == null)
				return null;
			else if (sect instanceof PdfGroup.PdfGroupPage)
				return ((PdfGroup.PdfGroupPage) sect).getName();
			else if (sect instanceof YearSection)
				return ((YearSection) sect).getText();
			else
				return null;
		}

		/**
		 * A null section shows an empty, inactive label at the normal size. A selected section is
		 * activated and uses the larger selected size. getDimension returns pixels, hence
		 * COMPLEX_UNIT_PX.
		 */
		void bind(Object section, boolean isSelected, SectionListener listener)
		{
			this.section = section;
			this.listener = listener;
			
			int textSize = R.dimen.filterDateTextSize;
			if (section == null)
			{
				textView.setText(null);
				textView.setActivated(false);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.filterDateTextSize));
			}
			else
			{
				textView.setText(getText(section));
				textView.setActivated(isSelected);
				
				if (isSelected)
					textSize = R.dimen.filterDateSelectedTextSize;
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(textSize));
			}
		}

		@Override
		public void onClick(View v)
		{
			if (listener != null)
				listener.setCurrentSection(section);				
		}
	}

	/**
	 * One group block: a title, the section strip, the grid and the loading and empty views,
	 * together with the select-all delete button used in edit mode. The strip's adapter comes from
	 * createDatesAdapter, called inside this constructor, so subclasses choose it there.
	 */
	private class GroupHolder implements OnClickListener
	{
		protected View itemView;
		protected TextView titleView;

		protected View loadingView;
		protected TextView emptyView;
		protected View selectAllView;
		protected View editingView;
		
		protected RecyclerView datesRecycler;
		protected RecyclerView itemsRecycler;
		
		protected DocumentsAdapter itemsAdapter;
		protected BaseSectionAdapter datesAdapter;
		
		protected PdfGroup pdfGroup;
		
		public GroupHolder(View itemView)
		{
			int buildVersion = Build.VERSION.SDK_INT;
			
			this.itemView = itemView;

			titleView = (TextView) itemView.findViewById(R.id.archiveGroupTextView);
			editingView = itemView.findViewById(R.id.archiveGroupEditing);
			selectAllView = itemView.findViewById(R.id.archiveGroupEditSelectAllBtn);
			if (selectAllView != null)
				selectAllView.setOnClickListener(this);
			
			loadingView = itemView.findViewById(R.id.archiveGroupContentLoadingView);
			emptyView = (TextView) itemView.findViewById(R.id.archiveGroupContentEmptyView);
			
			datesRecycler = (RecyclerView) itemView.findViewById(R.id.archiveGroupDateRecyclerView);
			if (datesRecycler != null)
			{
				datesAdapter = createDatesAdapter();
				
				datesRecycler.setRecycledViewPool(mDatesViewPool);
				datesRecycler.setAdapter(datesAdapter);
				//disable recyclerview animator on API level <= 23
				if (buildVersion <= 23)
					datesRecycler.setItemAnimator(null);
			}
			
			itemsRecycler = (RecyclerView) itemView.findViewById(R.id.archiveGroupContentRecyclerView);
			if (itemsRecycler != null)
			{
				itemsAdapter = new DocumentsAdapter();
				
				itemsRecycler.setRecycledViewPool(mItemsViewPool);
				itemsRecycler.setAdapter(itemsAdapter);
				
				if (buildVersion <= 23)
					itemsRecycler.setItemAnimator(null);
			}
		}
		
		protected BaseSectionAdapter createDatesAdapter()
		{
			return new PageAdapter();
		}
		
		protected boolean isDownloadedOnly()
		{
			return downloadedOnly();
		}
		
		public PdfGroup getPdfGroup()
		{
			return pdfGroup;
		}
		
		public View getView()
		{
			return itemView;
		}
		
		/**
		 * False when there are at least two sections. With one section, or with none when
		 * ignoreEditing is set during edit mode, the answer depends on whether the current section
		 * has documents. For example, one selected page with 3 issues gives false, while one page
		 * with none gives true.
		 */
		public boolean hasNoDocuments(boolean ignoreEditing)
		{
			if (datesAdapter.getItemCount() > 1)
				return false;
			else if (datesAdapter.getItemCount() > 0 || (ignoreEditing && isEditing()))
			{
				List<PdfDocument> pageDocs = null;
				
				if (datesAdapter.getCurrentSection() != null)
				{
					if (datesAdapter.getCurrentSection() instanceof PdfGroup.PdfGroupPage)
						pageDocs = ((PdfGroup.PdfGroupPage) datesAdapter.getCurrentSection()).getDocuments();
					else if (datesAdapter.getCurrentSection() instanceof YearSection)
						pageDocs = ((YearSection) datesAdapter.getCurrentSection()).getDocuments();
				}
				
				if (pageDocs != null && pageDocs.size() > 0)
					return false;
			}
			
			return true;
		}
		
		public void refresh()
		{
			itemsAdapter.notifyDataSetChanged();
		}
		
		public void updateEditingVisibility(boolean isEditing)
		{
			if (editingView != null)
				editingView.setVisibility(isEditing ? View.VISIBLE : View.GONE);
			
			if (datesAdapter != null && datesAdapter.getCurrentSection() != null)
				itemsAdapter.setDocuments(datesAdapter.getCurrentDocuments());
		}
		
		/**
		 * Fills the page strip first, which also fills the grid through setCurrentSection, so
		 * hasNoDocuments then sees the new counts and can hide the block. Without a group, the
		 * title is cleared and the select-all button is hidden.
		 */
		public void setPdfGroup(PdfGroup group)
		{
			this.pdfGroup = group;
			
			if (datesAdapter != null && datesAdapter instanceof PageAdapter)
				((PageAdapter) datesAdapter).setPdfGroup(pdfGroup);
			
			if (this.pdfGroup != null)
			{
				titleView.setText(ModelHelper.getGroupName(pdfGroup));
				
				if (selectAllView != null)
					selectAllView.setVisibility(View.VISIBLE);
			}
			else
			{
				titleView.setText(null);
				
				if (selectAllView != null)
					selectAllView.setVisibility(View.INVISIBLE);
			}
			
			if (hasNoDocuments(false))
				getView().setVisibility(View.GONE);
			else
				getView().setVisibility(View.VISIBLE);
			
			updateEditingVisibility(isEditing());
		}

		/**
		 * Select-all for a group: it collects the group's issues whose package is READY, stores
		 * them under a marker and asks for confirmation. The marker is the group name, or the
		 * product value when that is "SZ" in any case. The popup is sent the same marker and
		 * returns it, so onActivityResult can find the list again.
		 */
		@Override
		public void onClick(View v)
		{
			if (v == selectAllView && pdfGroup != null)
			{
				List<PdfDocument> allDocs = pdfGroup.getAllDocs(false, true);
				String deleteMarker = pdfGroup.getName();
				
				if (pdfGroup.getProduct() != null && pdfGroup.getProduct().equalsIgnoreCase("SZ"))
					deleteMarker = pdfGroup.getProduct();
				
				List<PdfDocument> docsToRemove = new ArrayList<PdfDocument>();
				for (PdfDocument doc : allDocs)
				{
					DownloadPackage pkg = App.get().getIssuePackage(doc);
					
					if (pkg != null && pkg.getStatus() == DownloadPackage.PackageStatus.READY)
						docsToRemove.add(doc);
				}
				
				//find out which dialog to show
				ArchiveDeleteAllFavoriteMessagePopupFragment dlg = null;
				Bundle args = new Bundle();
				args.putString("argGroupName", deleteMarker);
				
				mDocsToDelete.put(deleteMarker, docsToRemove);
				
				// One archived document among them selects the popup that asks about archived
				// documents; otherwise the plain delete-all popup is used.
				for (PdfDocument doc : docsToRemove)
				{
					if (App.get().archive().isDocumentArchived(doc))
					{
						dlg = new ArchiveDeleteAllFavoriteMessagePopupFragment();
						dlg.setTargetFragment(ArchiveFragment.this, DELETE_ALL_FAVORITES_REQUEST_CODE);
						
						break;
					}
				}
				
				if (dlg == null)
				{
					dlg = new ArchiveDeleteAllMessagePopupFragment();
					dlg.setTargetFragment(ArchiveFragment.this, DELETE_ALL_REQUEST_CODE);
				}
				
				dlg.setArguments(args);
				dlg.show(getMainActivity().getSupportFragmentManager(), "bigPopup");
				
				SZApp.get().getGA().trackEvent("ausgaben_loeschen_auswahl", ModelHelper.gaProduct(pdfGroup));
			}	
		}
		
		/**
		 * Section strip for a normal group, with one entry per page of the group. It listens for
		 * page updates so that a page still loading can be shown once its documents arrive.
		 */
		class PageAdapter extends BaseSectionAdapter implements EvReceiver
		{
			private List<PdfGroup.PdfGroupPage> mItems;
			private PdfGroup.PdfGroupPage mCurrentSection;
			
			private PageAdapter()
			{
				super();
				mItems = new ArrayList<PdfGroup.PdfGroupPage>();
				mCurrentSection = null;
				
				EV.register("evPdfPageUpdated", this);
			}
			
			PdfGroup.PdfGroupPage getItem(int position)
			{
				if (position < 0 || position >= mItems.size())
					return null;
				else
					return mItems.get(position);
			}
			
			@Override
			public int getItemCount()
			{
				return mItems.size();
			}

			@Override
			public long getItemId(int position)
			{
				PdfGroup.PdfGroupPage section = getItem(position);
				
				return section != null ? section.hashCode() : -1;
			}
			
			@Override
			public void onBindViewHolder(SectionViewHolder holder, int position)
			{
				PdfGroup.PdfGroupPage section = getItem(position);
				
				holder.bind(section, section.equals(mCurrentSection), this);
			}
			
			@Override
			protected Object getCurrentSection()
			{
				return mCurrentSection;
			}
			
			@Override
			protected List<PdfDocument> getCurrentDocuments()
			{
				if (mCurrentSection != null)
					return mCurrentSection.getDocuments();
				else
					return null;
			}

			/**
			 * Selects a page and refills the grid from its documents, marking each one for update.
			 * The model's updatePage is asked only when nothing was selected before or the page
			 * changes. When the page has no documents, the loading view is shown if updatePage
			 * returned true, or if the same page is reselected while the loading view is already
			 * up. Otherwise the empty view is shown.
			 */
			@Override
			public void setCurrentSection(Object section)
			{
				boolean needsUpdate = false;
				boolean isLoaded = false;
				
				PdfGroup.PdfGroupPage targetSection = null;
				if (section != null && section instanceof PdfGroup.PdfGroupPage)
					targetSection = (PdfGroup.PdfGroupPage) section;
				
				//if selecting new/different page, call update
				if (mCurrentSection == null || (targetSection != null && !targetSection.equals(mCurrentSection)))
				{
					needsUpdate = true;
					isLoaded = App.get().getState().getIssuesModel().updatePage(targetSection);
				}
				
				mCurrentSection = targetSection;
				
				notifyDataSetChanged();
				
				List<PdfDocument> docsList = new ArrayList<PdfDocument>();
				if (mCurrentSection != null && mCurrentSection.getDocuments() != null)
				{
					for (PdfDocument doc : mCurrentSection.getDocuments())
					{
						doc.setNeedsUpdate();
						docsList.add(doc);
					}
				}
				itemsAdapter.setDocuments(docsList);
				
				if (docsList.size() <= 0)
				{
					if (isLoaded || (!needsUpdate && loadingView.getVisibility() == View.VISIBLE))
					{
						loadingView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
						itemsRecycler.setVisibility(View.GONE);
					}
					else
					{
						loadingView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
						itemsRecycler.setVisibility(View.GONE);
					}
				}
				else
				{
					loadingView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
					itemsRecycler.setVisibility(View.VISIBLE);
				}
			}
			
			/**
			 * Rebuilds the page list. In downloaded-only or edit mode, a page is kept only when at
			 * least one of its documents has a package that is not NOT_PRESENT. The current page
			 * stays selected if it is still listed, otherwise the first page is chosen. With no
			 * pages left, the selection and the grid are not touched.
			 */
			void setPdfGroup(PdfGroup group)
			{
				mItems.clear();
				
				if (group != null && group.getAllPages() != null)
				{
					if (isDownloadedOnly() || isEditing())
					{
						List<PdfGroup.PdfGroupPage> fullPages = group.getAllPages(true);
						
						for (PdfGroup.PdfGroupPage page : fullPages)
						{
							if (page == null || page.getDocuments() == null)
								continue;
							
							for (PdfDocument doc : page.getDocuments())
							{
								DownloadPackage pkg = App.get().getIssuePackage(doc);
								
								if (pkg == null || pkg.getStatus() == DownloadPackage.PackageStatus.NOT_PRESENT)
									continue;
								
								mItems.add(page);
								
								break;
							}
						}
					}
					else 
						mItems.addAll(group.getAllPages());
				}
				
				if (mCurrentSection != null && mItems.contains(mCurrentSection))
				{
					int position = mItems.indexOf(mCurrentSection);
					setCurrentSection(mItems.get(position));
				}
				else if (mItems.size() > 0)
					setCurrentSection(mItems.get(0));
			}

			@Override
			public boolean uiEvent(String eventName, Object data)
			{
				if (!ArchiveFragment.this.isAdded())
					return false;
				else if (eventName == null)
					return false;
				else if (eventName.equals("evPdfPageUpdated"))
				{
					// The loading view is hidden first, so reselecting the same page shows the
					// empty view if the page still has no documents, and the grid if it now has
					// some.
					if (data != null && data.equals(mCurrentSection))
					{
						loadingView.setVisibility(View.GONE);
						
						setCurrentSection(data);
					}				
					
					return true;
				}
				else
					return false;
			}	
		}
	}

	/**
	 * A year bucket for the archived block, holding each document at most once. Two sections are
	 * equal when their years are equal.
	 */
	class YearSection implements Comparable<YearSection>
	{
		private int year;
		private String text;
		private List<PdfDocument> documents;

		public YearSection(int year)
		{
			this.year = year;
			this.text = year + "";
			documents = new ArrayList<PdfDocument>();
		}
		
		public void addDocument(PdfDocument doc)
		{
			if (!documents.contains(doc))
				documents.add(doc);
		}

		@Override
		public int compareTo(@NonNull YearSection section)
		{
			// Sorts newer years first: comparing 2021 with 2020 gives 2020 - 2021 = -1, so 2021
			// comes before 2020.
			int dYear = section.year - year;
			
			return dYear;
		}
		
		public List<PdfDocument> getDocuments()
		{
			return documents;
		}

		public String getText()
		{
			return text;
		}
		
		@Override
		public boolean equals(Object obj)
		{
			return obj != null && obj instanceof YearSection && ((YearSection) obj).year == year;
		}
	}

	/**
	 * The archived-documents block. It groups its documents by publication year through a
	 * YearAdapter, and its empty message shows an icon in place of a placeholder text.
	 */
	private class StoredGroupHolder extends GroupHolder
	{
		public StoredGroupHolder(View itemView)
		{
			super(itemView);
			
			String emptyMessage = getString(R.string.archiveStoredGroupEmpty);
			SpannableString spanString = new SpannableString(emptyMessage);
			
			// When the placeholder text is found, that range is covered with a centred image span.
			// The transformation method is cleared so the spanned text is shown as it is set.
			String search = getString(R.string.imagePlaceholder);
			int index = emptyMessage.indexOf(search);
			if (index != -1)
			{
				Drawable image = getResources().getDrawable(R.drawable.article_unlocked);
				image.setBounds(0, 0, image.getIntrinsicWidth(), image.getIntrinsicHeight());
				
				CenteredImageSpan imageSpan = new CenteredImageSpan(image, ImageSpan.ALIGN_BASELINE, this.emptyView);
				
				spanString.setSpan(imageSpan, index, index + search.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
				this.emptyView.setTransformationMethod(null);
			}
			
			this.emptyView.setText(spanString);
		}

		@Override
		protected BaseSectionAdapter createDatesAdapter()
		{
			return new YearAdapter();
		}

		/**
		 * The year adapter updates the grid first, so the strip shows only when the grid then has
		 * items. The block itself is always made visible.
		 */
		public void setDocuments(List<PdfDocument> docs)
		{
			if (datesAdapter != null && datesAdapter instanceof YearAdapter)
				((YearAdapter) datesAdapter).setDocuments(docs);
			
			getView().setVisibility(View.VISIBLE);
			
			if (itemsAdapter.getItemCount() > 0)
				datesRecycler.setVisibility(View.VISIBLE);
			else
				datesRecycler.setVisibility(View.GONE);
		}
		
		@Override
		protected boolean isDownloadedOnly()
		{
			return false;
		}
		
		/**
		 * Section strip of years for the archived block. Sections are rebuilt from scratch on each
		 * setDocuments call, and the year doubles as the stable item id.
		 */
		class YearAdapter extends BaseSectionAdapter
		{
			private List<YearSection> sections;
			private YearSection currentSection;
			
			public YearAdapter()
			{
				super();
				sections = new ArrayList<YearSection>();
				currentSection = null;
			}
			
			/**
			 * Returns the document's publication date. When it is missing, the date is read from
			 * the "date" attribute on the root element of manifest.xml in the document's package
			 * folder. "yyyy-MM-dd" is tried first; if that fails, the text before the first '-' is
			 * read as a year, so "2019-07" gives 1 January 2019. A date found this way is stored
			 * on the document, so the file is read only once. Any error leaves the date null.
			 */
			private Date parsePublicationDate(PdfDocument doc)
			{
				if (doc.getPublicationDate() == null)
				{
					DownloadPackage pkg = App.get().getIssuePackage(doc);
					
					if (pkg != null)
					{
						File manifest = new File(pkg.getDir(), "manifest.xml");
						if (manifest.exists())
						{
							FileInputStream is = null;
							try
							{
								DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
								DocumentBuilder builder = builderFactory.newDocumentBuilder();

								is = new FileInputStream(manifest);
								Document manifestDoc = builder.parse(is);
								
								Element e = manifestDoc.getDocumentElement();
								String publicationDate = e.getAttribute("date");
								
								SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
								// The ParsePosition form returns null on failure instead of
								// throwing, which lets the year-only fallback run.
								Date date = df.parse(publicationDate, new ParsePosition(0));
								
								if (date == null)
								{
									String[] fields = publicationDate.split("-");
									if (fields != null && fields.length > 0)
									{
										df = new SimpleDateFormat("yyyy");
										date = df.parse(fields[0]);
									}
								}
								
								if (date != null)
									doc.setPublicationDate(date);
							}
							catch (Throwable th)
							{
								//manifest can't be parsed: leave the publication date unset
							}
							finally
							{
								if (is != null)
								{
									try
									{
										is.close();
									}
									catch (Throwable th)
									{}
									finally
									{
										is = null;
									}
								}
							}
						}
					}
				}
				
				return doc.getPublicationDate();
			}
			
			/**
			 * Finds the section for the date's year in the default calendar, or adds one and
			 * re-sorts so newer years stay first.
			 */
			private YearSection getOrCreateSection(Date date)
			{
				int year = 0;
				
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				year = cal.get(Calendar.YEAR);
				
				YearSection section = null;
				for (YearSection sec : sections)
				{
					if (sec.year == year)
					{
						section = sec;
						break;
					}
				}
				
				if (section == null)
				{
					section = new YearSection(year);
					sections.add(section);
					
					Collections.sort(sections);
				}
				
				return section;
			}
			
			YearSection getSection(int position)
			{
				if (position < 0 || position >= sections.size())
					return null;
				else
					return sections.get(position);
			}
			
			/**
			 * Groups the documents by year and drops those with no date. It keeps the selected
			 * year when that year still exists, matched by year, and otherwise selects the newest
			 * year, or none when the list is empty.
			 */
			public void setDocuments(List<PdfDocument> docs)
			{
				sections.clear();
				
				for (PdfDocument doc : docs)
				{
					Date publicationDate = parsePublicationDate(doc);
					
					if (publicationDate != null)
					{
						YearSection section = getOrCreateSection(publicationDate);
						
						if (section != null)
							section.addDocument(doc);
					}
				}
				
				if (currentSection != null && sections.contains(currentSection))
				{
					int position = sections.indexOf(currentSection);
					setCurrentSection(sections.get(position));
				}
				else if (sections.size() > 0)
					setCurrentSection(sections.get(0));
				else
					setCurrentSection(null);
			}
		
			@Override
			protected List<PdfDocument> getCurrentDocuments()
			{
				if (currentSection != null)
					return currentSection.getDocuments();
				else
					return null;
			}

			@Override
			protected Object getCurrentSection()
			{
				return currentSection;
			}

			@Override
			public int getItemCount()
			{
				return sections.size();
			}

			@Override
			public long getItemId(int position)
			{
				YearSection section = getSection(position);
				return section != null ? section.year : -1;
			}

			/**
			 * Selects a year and fills the grid with its documents, newest first. Every document
			 * here has a date, because setDocuments added only dated documents, so the comparator
			 * can read the dates directly. An empty result shows the empty view; the loading view
			 * is never shown for years.
			 */
			@Override
			public void setCurrentSection(Object section)
			{
				currentSection = (section != null && section instanceof YearSection) ? (YearSection) section : null;
				
				notifyDataSetChanged();
				
				List<PdfDocument> docsList = new ArrayList<PdfDocument>();
				if (currentSection != null)
				{
					for (PdfDocument doc : currentSection.getDocuments())
					{
						doc.setNeedsUpdate();
						docsList.add(doc);
					}
				}
				
				Collections.sort(docsList, new Comparator<PdfDocument>()
						{
							@Override
							public int compare(PdfDocument doc1, PdfDocument doc2)
							{
								return doc2.getPublicationDate().compareTo(doc1.getPublicationDate());
							}
						});
				
				itemsAdapter.setDocuments(docsList);
				
				if (docsList.size() <= 0)
				{
					loadingView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					itemsRecycler.setVisibility(View.GONE);
				}
				else
				{
					loadingView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
					itemsRecycler.setVisibility(View.VISIBLE);
				}	
			}

			@Override
			public void onBindViewHolder(SectionViewHolder holder, int position)
			{
				YearSection section = getSection(position);
				
				holder.bind(section, section.equals(currentSection), this);
			}	
		}
	}
	
	/**
	 * Counts the storage used by all groups' downloaded packages in the background and shows it in
	 * the header. Unless forced, it reuses a cached size greater than 0. A count that throws is
	 * tried again, up to 3 times. The result is -1 when every attempt failed or when the task was
	 * cancelled during the count.
	 */
	private class MemoryUsedTask extends AsyncTask<Void, Void, Long>
	{
		private boolean forceRecalculate;

		public MemoryUsedTask(boolean forceRecalculate)
		{
			super();
			this.forceRecalculate = forceRecalculate;
		}

		@Override
		protected Long doInBackground(Void... voids)
		{
			long size = 0;
			
			if (forceRecalculate || mUsedSpaceCache <= 0)
			{
				boolean containsError = true;
				
				for (int i = 0; i < 3; i++)
				{
					try
					{
						size = 0;
						
						//calculate size of files/storage:
						List<PdfGroup> groups = null;
						
						if (App.get().getState().getIssuesModel() != null)
							groups = App.get().getState().getIssuesModel().getGroups();
						
						if (groups != null)
						{
							for (PdfGroup group : groups)
							{
								List<PdfDocument> allDocs = group.getAllDocs(false, true);
								
								long docsSize = calculateSize(allDocs);
								
								if (isCancelled())
									return (long) -1;
								
								size += docsSize;
							}
						}
						
						mUsedSpaceCache = size;
						containsError = false;
						break;
					}
					catch (Throwable th)
					{
						//just try again
					}
				}
				
				if (containsError)
					size = -1;
			}
			else
				size = mUsedSpaceCache;
			
			return size;
		}

		public boolean isForceRecalculate()
		{
			return forceRecalculate;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			mMemoryUsedCalculationProgress.setVisibility(View.VISIBLE);
			mMemoryUsedTxt.setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onPostExecute(Long stored)
		{
			super.onPostExecute(stored);
			
			// Clears the running-task reference only if no newer task has replaced it, so
			// updateUsedSpace can start a new count.
			if (mMemoryUsedCalculationTask == this)
				mMemoryUsedCalculationTask = null;
			
			if (!isAdded() || mMemoryUsedTxt == null)
				return;
			
			// On failure or cancellation, a positive cached size leaves the existing text visible;
			// without one, the progress indicator stays up.
			if (stored == -1 || isCancelled())
			{
				//if there is a cached value, show that, otherwise show the progress
				if (mUsedSpaceCache > 0)
				{
					mMemoryUsedCalculationProgress.setVisibility(View.INVISIBLE);
					mMemoryUsedTxt.setVisibility(View.VISIBLE);
				}
				else
				{
					mMemoryUsedCalculationProgress.setVisibility(View.VISIBLE);
					mMemoryUsedTxt.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				String formatted = TextUtils.formatSizeSmart(stored, 1024 * 1024 * 1000);
				mMemoryUsedTxt.setText(getString(R.string.archiveMemoryUsed, formatted));
				
				mMemoryUsedCalculationProgress.setVisibility(View.INVISIBLE);
				mMemoryUsedTxt.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Delete task that also records whether it came from edit mode, for the summary popup.
	 */
	private static class DeleteTask extends ArchiveDeleteTask
	{
		private boolean fromEditing;
		
		public DeleteTask(Collection<PdfDocument> docsToRemove, ArchiveDeleteTask.ArchiveDeleteTaskListener listener, boolean fromEditing)
		{
			super(docsToRemove, listener);
			
			this.fromEditing = fromEditing;
		}
		
		public boolean isFromEditing()
		{
			return fromEditing;
		}
		
		@Override
		protected Void doInBackground(Void... voids)
		{
			// Measured before the superclass deletes anything, because calculateSize reads the
			// packages' downloaded sizes and those are gone afterwards.
			mDeleteSizeInProgress = ArchiveFragment.calculateSize(mTargetDocs);
			return super.doInBackground(voids);
		}
	}
}
