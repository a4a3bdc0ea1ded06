/*
 * Handles the install referrer broadcast by storing the received intent on the application object.
 * It then passes the same broadcast on to the Adjust referrer receiver, but only when an Adjust
 * app token is configured.
 */
package com.solrodex.sgp.common;

import app.log.Logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.solrodex.sgp.SgpApplication;

/**
 * インストールリファラーレシーバー
 */
public class SgpInstallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		SgpApplication application = SgpApplication.getInstance(context) ;
		application.setIntent( intent ) ;
		Logger.debug( "SgpInstallReceiver","Received INSTALL_REFERRER" ) ;
		String token = application.getConfig().getString( "ADJUST_APP_TOKEN" ) ;
		// A missing or empty token skips forwarding. Any exception from the forwarded receiver is
		// ignored, so this method always returns normally.
		if( !TextUtils.isEmpty(token)){
			try{
				new AdjustReferrerReceiver().onReceive(context, intent);
			}
			catch(Exception e){
			}
		}
	}
}
