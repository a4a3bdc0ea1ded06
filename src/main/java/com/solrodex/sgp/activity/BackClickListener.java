/*
 * Sends the activity back to its caller with RESULT_OK, once the user dismisses the "no accounts"
 * dialog.
 */
package com.solrodex.sgp.activity;

import app.dialog.DialogHelper;

class BackClickListener implements DialogHelper.DialogClickCallback {
	final AccountsTask task;
	BackClickListener(AccountsTask atask) {
		task = atask;
	}
	@Override
	public void onClick(int index) {
		task.activity.handleBack();
	}
}
