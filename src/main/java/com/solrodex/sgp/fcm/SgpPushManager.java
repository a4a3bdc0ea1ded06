/*
 * Sends a device push token to the server's device-token endpoint as a form-encoded POST.
 * startTask runs register on an AsyncTask background thread. register reads the auth code and
 * terminal id from the application, builds the URL and body, and calls postDeviceToken. Any status
 * other than 200 or 201 counts as failure. register catches all errors and returns false, and
 * startTask only logs that result.
 */
package com.solrodex.sgp.fcm;

import app.common.QueryBuilder;
import app.common.ServerUrls;

import app.net.HttpHelper;

import app.log.Logger;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.solrodex.sgp.SgpApplication;

import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;

/**
 * プッシュ通知端末のレジストレーション管理
 * 
 */
public class SgpPushManager {
	
	private static final String TAG = SgpPushManager.class.getSimpleName( ) ;

	private Context mContext = null ;
	private AsyncTask<String,Void,Boolean> mRegisterTask = null ;

	public SgpPushManager( Context context ) {
		mContext = context ;
	}

	private static void postDeviceToken( String url, String body )
		throws IOException {
		
		Logger.debug( TAG, "postDeviceToken endpoint = " + url );

		HttpURLConnection connection;
		connection = HttpHelper.openConnection(url);
		try {
			int status;

			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

			PrintStream out = new PrintStream(connection.getOutputStream());
			out.print(body);
			out.close();

			// Reading the response code completes the request and waits for the server's reply.
			status = connection.getResponseCode();
			Logger.info(TAG, "status = " + status);

			if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_CREATED) {
				throw new IOException("Post failed with error code " + status);
			}
		} finally {
			// Disconnects in every case, including when the status check throws.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * 登録処理。アプリ端末のトークン情報をサーバーへ送信する。<br>
	 * 
	 * @param context コンテキスト<br>
	 * @param registrationId アプリ毎に発行されたトークン<br>
	 * @return 送信失敗でfalse、それ以外はtrue<br>
	 */
	static public boolean register( Context context, String registrationId){
		// Starts as true, so a null context or an empty token skips sending and still reports
		// success. Only an exception makes the result false.
		boolean isRegistered = true ;
		try
		{
			if( context != null && !TextUtils.isEmpty(registrationId))
			{
				// The application context must be an SgpApplication; otherwise the cast throws and
				// register returns false.
				SgpApplication application = (SgpApplication)context.getApplicationContext( ) ;

				String auth = application.getAuthCode( ) ;
				String term = application.getTermId( ) ;

				ServerUrls urls = new ServerUrls( application.getSettings() ) ;
				String url = urls.getDeviceTokenUrl( ) ;
				String body = QueryBuilder.buildRegistrationQuery( registrationId, auth, term );
				
				postDeviceToken( url, body ) ;
			}
		}
		catch( Exception e )
		{
			Logger.error(TAG,"register Failed: " + e.getMessage()) ;
			isRegistered = false ;
		}
		
		return isRegistered ;
	}

	/**
	 * トークンをサーバーへ登録する(非同期処理)。
	 */
	public void startTask( String registId ) {
		mRegisterTask = new AsyncTask<String,Void,Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				boolean isRegist = register( mContext, params[0] ) ;
				Logger.info( TAG, "doInBackground isRegist " + isRegist ) ;
				return isRegist ;
			}
		};
		// The token arrives in doInBackground as params[0]. The result is only logged, with no
		// retry.
		mRegisterTask.execute( registId ) ;
	}
}
