/*
 * A started service that watches for screen-on and unlock broadcasts after a push notification has
 * been shown; SgpNotificationUtil starts it right after posting. onStart registers the receiver.
 * Screen-on brings up the my-page activity. Unlocking unregisters the receiver, stops the service,
 * clears the "pref" store and all notifications, then opens the web view activity. Every step is
 * wrapped so that one failure does not block the rest.
 */
package com.solrodex.sgp.common;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.solrodex.sgp.activity.SgpMypageActivity;
import com.solrodex.sgp.activity.SgpWebviewActivity;

/**
 * 画面状態監視サービス<br>
 * 画面点灯時とロック解除時に表示する画面を切り替える<br>
 */
public class SgpScreenStateService extends Service {


    /**
     * 画面状態の復帰監視レシーバー
     */
    private BroadcastReceiver screenStateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	try {
				String action = intent.getAction();

				if( action.equals( Intent.ACTION_SCREEN_ON ) )
				{
					// 画面点灯時はマイページを表示する
					Intent screenOnIntent = new Intent(context,SgpMypageActivity.class);
					// NEW_TASK is needed because this context belongs to the service, not an
					// activity. CLEAR_TOP removes any activities above an existing my-page
					// instance.
					screenOnIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP |
											 Intent.FLAG_ACTIVITY_NEW_TASK ) ;
					context.startActivity( screenOnIntent ) ;
				}
				else if( action.equals(Intent.ACTION_USER_PRESENT) )
			    {
			        // ロック解除時はサービス停止前にレシーバーの登録を解除
			        try	{ unregisterReceiver( screenStateReceiver ); } catch(Exception e) {}
			        // The receiver was unregistered just above, so the unregister call in
			        // onDestroy will throw and be ignored. Stopping here makes the unlock the end
			        // of this service's run.
			        try	{ stopService( new Intent( context, SgpScreenStateService.class ) ); } catch(Exception e) {}
			        // "pref"の保存内容をクリア
					try	{ getSharedPreferences( "pref", MODE_PRIVATE ).edit().clear().apply(); } catch(Exception e) {}
					// 通知をすべてクリアする
					try	{ ((NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE )).cancelAll(); } catch(Exception e) {}
					// WebView画面を表示する
					Intent userPresentIntent = new Intent(context,SgpWebviewActivity.class);
					userPresentIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP |
											    Intent.FLAG_ACTIVITY_NEW_TASK ) ;
					context.startActivity( userPresentIntent ) ;
			    }
        	}
        	catch(Exception e) {};
        }
    };


    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not offered; the service is used only through startService.
        return null;
    }

    @Override
    public void onDestroy()
    {
        try
        {
            // On the unlock path the receiver is already unregistered, so this call throws and the
            // exception is ignored.
            unregisterReceiver( screenStateReceiver );
        }
        catch(Exception e) {}
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId)
    {
        super.onStart(intent, startId);

        // 画面点灯とロック画面の解除を監視する
        try
        {
            IntentFilter filter = new IntentFilter();

            filter.addAction( Intent.ACTION_SCREEN_ON );
            filter.addAction( Intent.ACTION_USER_PRESENT );

            registerReceiver( screenStateReceiver, filter );
        }
        catch(Exception e) {}
    }
}
