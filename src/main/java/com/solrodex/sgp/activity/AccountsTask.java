package com.solrodex.sgp.activity;

import android.accounts.Account;
import android.os.AsyncTask;

import app.dialog.DialogHelper;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

/**
 * Load Accounts
 */
class AccountsTask extends AsyncTask<Object, Void, Account[]> {
	/**
	 * The task reads the activity's accountPicker, preferences and activity, so it relies
	 * on loadAccounts having created accountPicker.
	 */
	final SgpOauthActivity activity;
	UserRecoverableAuthException recoverableException;
	// Set to true if the fetchAccounts hits a recoverable exception.
	boolean needsAccess = false;
	AccountsTask(SgpOauthActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Runs on the background thread. A recoverable exception is kept for onPostExecute. IO and
	 * auth errors are ignored, and accounts are still read.
	 */
	protected Account[] fetchAccounts(String... args) {
		try {
			// Ask for access to the Google accounts.
			GoogleAuthUtil.requestGoogleAccountsAccess(activity.activity);
		} catch (UserRecoverableAuthException recoverableException) {
			this.recoverableException = recoverableException;
			needsAccess = true;
		} catch (IOException ignored) {
			
		} catch (GoogleAuthException ignored) {
			
		}
		return activity.accountPicker.getAccounts();
	}

	@Override
	protected void onPostExecute(Account[] result) {
		onAccountsFetched(result);
	}
	
	@Override
	protected Account[] doInBackground(Object[] params) {
		// The cast works because loadAccounts passes new String[0]. An array of any other type
		// would throw ClassCastException.
		return fetchAccounts((String[]) params);
	}

	protected void onAccountsFetched(Account[] accounts) {
		// If access needs to be granted, show a dialog that fires the recoverable exception intent.
		if (needsAccess) {
			String msg = activity.preferences.getString("SGP_MSG_GET_ACCOUNTS_ACCESS");
			DialogHelper.showMessageWithCallback(activity.activity,new RetryClickListener(this), msg);

		} else if (accounts == null || accounts.length == 0) {
			String msg = activity.preferences.getString("SGP_MSG_ERR_ACCOUNT_NONE");
			DialogHelper.showMessageWithCallback(activity.activity,new BackClickListener(this), msg);
	
		} else {
			// This runs on the main thread from onPostExecute, so the list view can be changed
			// here.
			activity.showAccountList(accounts);
	
		}
	}
}
