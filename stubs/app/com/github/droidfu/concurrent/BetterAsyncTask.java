/*
 * Stand-in for Droid-Fu's BetterAsyncTask (com.github.droidfu), a library that no registry serves:
 * an AsyncTask that hands its Context to each step, routes an exception from the background work
 * to handleError, and shows a progress dialog while it runs unless disableDialog() was called.
 */
package com.github.droidfu.concurrent;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.brivitix.android.ui.R;

public abstract class BetterAsyncTask<ParameterT, ProgressT, ReturnT> extends
		AsyncTask<ParameterT, ProgressT, ReturnT> {

	private final Context context;
	private boolean dialogEnabled = true;
	private ProgressDialog dialog;
	private Exception error;

	public BetterAsyncTask(Context context) {
		this.context = context;
	}

	public void disableDialog() {
		dialogEnabled = false;
	}

	@Override
	protected final void onPreExecute() {
		if (dialogEnabled && context instanceof Activity) {
			dialog = ProgressDialog.show(context,
					context.getString(R.string.droidfu_progress_dialog_title),
					context.getString(R.string.droidfu_progress_dialog_message), true);
		}
		before(context);
	}

	@Override
	protected final ReturnT doInBackground(ParameterT... params) {
		try {
			return doCheckedInBackground(context, params);
		} catch (Exception e) {
			error = e;
			return null;
		}
	}

	@Override
	protected final void onPostExecute(ReturnT result) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (error != null) {
			handleError(context, error);
		} else {
			after(context, result);
		}
	}

	protected void before(Context context) {
	}

	protected abstract ReturnT doCheckedInBackground(Context context,
			ParameterT... params) throws Exception;

	protected void after(Context context, ReturnT result) {
	}

	protected void handleError(Context context, Exception error) {
	}
}
