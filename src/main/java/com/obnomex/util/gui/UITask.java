package com.obnomex.util.gui;

import com.obnomex.p4p.P4PActivity;

/**
 * Work posted to the UI thread of the activity it is given.
 */
public abstract class UITask implements Runnable {

	protected P4PActivity mActivity;

	public void setActivity(P4PActivity a_Activity) {
		mActivity = a_Activity;
	}

	protected abstract void doTask();

	@Override
	public void run() {
		doTask();
	}
}
