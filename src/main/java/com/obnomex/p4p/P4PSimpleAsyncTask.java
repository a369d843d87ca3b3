package com.obnomex.p4p;

/**
 * P4PAsyncTask without parameters or progress and with a Boolean result.
 */
public abstract class P4PSimpleAsyncTask extends P4PAsyncTask<Void, Void, Boolean> {

	protected abstract Boolean doInBackground();

	@Override
	protected Boolean doInBackground(Void... a_Params) {
		return doInBackground();
	}
}
