/*
 * Fetches the current Firebase messaging token asynchronously. When the token arrives, it is sent
 * to the app server through SgpPushManager and set as the Adjust push token. The register argument
 * is ignored; the token always comes from FirebaseMessaging.
 */
package com.solrodex.sgp.fcm;

import app.log.Logger;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * FCM 端末のレジストレーション
 * 
 */
public class SgpFCMRegister{
	private static final String TAG = SgpFCMRegister.class.getSimpleName() ;
	private Context mContext = null ;

	/**
	 * SgpFCMRegister
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public SgpFCMRegister(Context context) {
		// The application context is kept because the completion callback can run after the caller
		// is gone.
		mContext = context.getApplicationContext();
	}

	public void register( String _notUsed ){
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
				new OnCompleteListener<String>() {
					@Override
					public void onComplete(Task<String> task) {
						// On failure nothing is sent, and no retry is made here.
						if (!task.isSuccessful()) {
							Logger.debug(TAG, "Fetching FCM registration token failed" + task.getException());
							return;
						}
						String regId = task.getResult();
						Logger.debug(TAG, "SgpFCMRegister.register regId : " + regId);
						SgpPushManager pushManager = new SgpPushManager( mContext ) ;
						pushManager.startTask( regId ) ;
						Adjust.setPushToken(regId, mContext);
					}
				}
		);
	}
}
