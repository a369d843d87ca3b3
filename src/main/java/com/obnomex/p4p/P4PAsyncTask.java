/*
 * Adds helpers that start the task on one of three shared executors: App's task executor, App's
 * reporting executor, or DownloadManager's executor. On API 10 and lower every helper falls back
 * to plain execute(), because executeOnExecutor is only available from API 11. The no-argument
 * variants pass a null params array.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;
import android.os.Build;

import com.obnomex.util.download.zip.DownloadManager;

public abstract class P4PAsyncTask<_PARAMS, _PROGRESS, _RESULT> extends
		AsyncTask<_PARAMS, _PROGRESS, _RESULT> {

	public void executeOnP4PExecutor(_PARAMS ... params) {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			this.execute(params);
		} else {
			this.executeOnExecutor(App.getP4PTaskExecutor(), params);
		}
	}

	public void executeOnP4PReportingExecutor(_PARAMS ... params) {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			this.execute(params);
		} else {
			this.executeOnExecutor(App.getP4PReportingTaskExecutor(), params);
		}
	}

	public void executeOnZipDownloadExecutor(_PARAMS ... params) {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			this.execute(params);
		} else {
			this.executeOnExecutor(DownloadManager.getTaskExecutor(), params);
		}
	}

	public void executeOnP4PExecutor() {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			// A null array is passed rather than an empty one, so doInBackground must cope with
			// null params.
			this.execute((_PARAMS[])null);
		} else {
			this.executeOnExecutor(App.getP4PTaskExecutor(), (_PARAMS[])null);
		}
	}

	public void executeOnP4PReportingExecutor() {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			this.execute((_PARAMS[])null);
		} else {
			this.executeOnExecutor(App.getP4PReportingTaskExecutor(), (_PARAMS[])null);
		}
	}

	public void executeOnZipDownloadExecutor() {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			this.execute((_PARAMS[])null);
		} else {
			this.executeOnExecutor(DownloadManager.getTaskExecutor(), (_PARAMS[])null);
		}
	}
}
