/*
 * Switches a screen between a normal mode and an edit mode in which items can be marked and then
 * deleted. The activate, cancel and delete buttons all send their clicks to onClick(View);
 * activate hides one group of views and shows the other, and cancel reverses that and clears the
 * marks. toggleMark adds or removes marks and enables the delete button while at least one item is
 * marked. A delete goes through an optional yes/no dialog whose answer arrives in
 * onClick(DialogInterface, int), and subclasses receive a copy of the marked set plus a shared
 * progress dialog in onDeleteConfirm.
 */
package com.obnomex.uilib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.obnomex.p4plib.R;

import java.util.HashSet;

public abstract class EditModeController implements android.view.View.OnClickListener, DialogInterface.OnClickListener
{
	private View activateButton;
	private View cancelButton;
	private View deleteButton;

	private ProgressDialog progressDialog;

	private View[] normalViews, editViews;

	private AlertDialog confirmDialog;

	private boolean editMode=false;

	/**
	 * Marked items, compared by equals and hashCode; deactivate clears it, and onDeleteConfirm
	 * only ever receives a copy.
	 */
	private HashSet<Object> marked=new HashSet<Object>();


	/**
	 * With a null deleteConfirmMessage no dialog is built, so a delete click calls onDeleteConfirm
	 * at once; activateButton may be null, but cancelButton and deleteButton are used directly.
	 */
	public EditModeController(Activity activity, View activateButton, View cancelButton, View deleteButton, View[] editModeHideViews, View[] normalModeHideViews, CharSequence deleteConfirmMessage, CharSequence deleteProgressMessage){
		this.activateButton=activateButton;
		if(activateButton!=null) activateButton.setOnClickListener(this);

		this.cancelButton=cancelButton;
		cancelButton.setOnClickListener(this);

		this.deleteButton=deleteButton;
		deleteButton.setOnClickListener(this);

		normalViews=normalModeHideViews;
		editViews=editModeHideViews;

		if(deleteConfirmMessage!=null){
			confirmDialog=new AlertDialog.Builder(activity).setMessage(deleteConfirmMessage).setPositiveButton(R.string.yes,this).setNegativeButton(R.string.no,this).create();
		}

		// Indeterminate and not cancelable, so the back key cannot dismiss it; it is only handed
		// to onDeleteConfirm and never shown here.
		progressDialog=new ProgressDialog(activity);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(deleteProgressMessage);
	}
	/**
	 * Unlike the Activity constructor, this one builds the confirmation dialog even when
	 * deleteConfirmMessage is null, so a delete click always shows it.
	 */
	public EditModeController(Context context, View activateButton, View cancelButton, View deleteButton, View[] editModeHideViews, View[] normalModeHideViews, CharSequence deleteConfirmMessage, CharSequence deleteProgressMessage){
		this.activateButton=activateButton;
		if(activateButton!=null) activateButton.setOnClickListener(this);

		this.cancelButton=cancelButton;
		cancelButton.setOnClickListener(this);

		this.deleteButton=deleteButton;
		deleteButton.setOnClickListener(this);

		normalViews=normalModeHideViews;
		editViews=editModeHideViews;

		confirmDialog=new AlertDialog.Builder(context).setMessage(deleteConfirmMessage).setPositiveButton(R.string.yes,this).setNegativeButton(R.string.no,this).create();

		progressDialog=new ProgressDialog(context);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage(deleteProgressMessage);
	}
	public void activate(){
		for(int i=0;i<normalViews.length;i++) normalViews[i].setVisibility(View.INVISIBLE);
		for(int i=0;i<editViews.length;i++) editViews[i].setVisibility(View.VISIBLE);
		// Delete stays disabled until toggleMark adds the first item.
		deleteButton.setEnabled(false);
		setEditMode(true);
	}
	/**
	 * Goes through onClick so it behaves exactly like a tap on the cancel button.
	 */
	public void cancel(){
		onClick(cancelButton);
	}
	public void deactivate(){
		for(int i=0;i<editViews.length;i++) editViews[i].setVisibility(View.INVISIBLE);
		for(int i=0;i<normalViews.length;i++) normalViews[i].setVisibility(View.VISIBLE);
		setEditMode(false);
		// Marks are cleared after the mode callback, so onEditModeStateChanged(false) can still
		// read them.
		marked.clear();
	}
	public void onDeleteCancel(){}
	public abstract void onDeleteConfirm(HashSet<Object> marked, ProgressDialog progressDialog);
	public abstract void onEditModeStateChanged(boolean isEditMode);
	public void onSaveInstanceState(Bundle outState){}
	public HashSet<Object> getMarked(){
		return marked;

	}
	public boolean isEditMode(){
		return editMode;
	}
	public boolean isMarked(Object o){
		return marked.contains(o);
	}
	@Override
	public void onClick(View v){
		if(v==activateButton){
			activate();
		}else if(v==cancelButton){
			deactivate();
		}else if(v==deleteButton){
			// Without a dialog the delete runs immediately on a copy, so later toggles or the
			// clear in deactivate do not change what the subclass holds; edit mode stays on in
			// this path.
			if(confirmDialog==null){
				onDeleteConfirm(new HashSet<Object>(marked), progressDialog);
			}else{
				confirmDialog.show();
			}
		}
	}
	protected void setEditMode(boolean b){
		editMode=b;
		onEditModeStateChanged(b);
	}
	/**
	 * Returns the item's new state: false when a mark was removed, true when one was added; delete
	 * is disabled again only when the last mark goes.
	 */
	public boolean toggleMark(Object o){
		if(marked.remove(o)){
			if(marked.size()==0){
				deleteButton.setEnabled(false);
				deleteButton.postInvalidate();
			}
			return false;
		}else{
			marked.add(o);
			deleteButton.setEnabled(true);
			deleteButton.postInvalidate();
			return true;
		}
	}
	@Override
	public void onClick(DialogInterface dialog, int which){
		if(which==DialogInterface.BUTTON_POSITIVE){
			// The copy matters because the next call leaves edit mode, which clears marked.
			onDeleteConfirm(new HashSet<Object>(marked), progressDialog);
			onClick(cancelButton);
		}else if(which==DialogInterface.BUTTON_NEGATIVE){
			onDeleteCancel();
		}
	}

}
