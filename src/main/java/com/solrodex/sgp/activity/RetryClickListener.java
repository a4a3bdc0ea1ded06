/*
 * Launches the intent carried by the task's recoverable auth exception, so the user can grant
 * access to the device's Google accounts.
 */
package com.solrodex.sgp.activity;

import app.dialog.DialogHelper;

class RetryClickListener implements DialogHelper.DialogClickCallback {
	final AccountsTask task;
	RetryClickListener(AccountsTask atask) {
		task = atask;
	}
	@Override
	public void onClick(int index) {
		task.activity.startActivityForResult(task.recoverableException.getIntent(), task.activity.accountAccessRequestCode);
	}
}
