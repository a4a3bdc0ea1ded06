/*
 * Builds and shows one push notification. Tapping it opens the activity class named by
 * FCM_PUSH_CLASS_NAME, with the message passed as an extra. It then starts SgpScreenStateService
 * so the next screen-on or unlock switches screens. Configuration supplies the title and the small
 * and large icons, and a non-null image adds an expanded big-picture style. Any exception is
 * logged, and the notification is skipped.
 */
package com.solrodex.sgp.fcm;

import R.AppConfig;

import app.log.Logger;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.solrodex.sgp.R;
import com.solrodex.sgp.util.SgpVersionUtil;

/**
 * Push通知管理クラス<br>
 * 
 * Push通知の生成・表示を扱うクラス。<br>
 * 
 */
public class SgpNotificationUtil {
	private static final String TAG = SgpNotificationUtil.class.getSimpleName();

	/**
	 * プッシュ通知の表示処理を行います。画像の指定があれば画像付きで通知します。
	 * @param context コンテキスト
	 * @param msg メッセージテキスト
	 * @param image Bitmap
	 */
	public static void generateNotification(Context context, String msg, Bitmap image){
		try{
			AppConfig config = AppConfig.getInstance( context ) ;
			String className = config.getString( "FCM_PUSH_CLASS_NAME" ) ;
			Intent intent = new Intent();
			intent.setClassName( context, className ) ;
			intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP |
							 Intent.FLAG_ACTIVITY_SINGLE_TOP ) ;
			intent.putExtra("message", msg);
			intent.putExtra("view_type", "activity");
			// Request code 0 with UPDATE_CURRENT means all notifications share one PendingIntent,
			// whose extras are replaced by the latest message.
			PendingIntent pendingIntent = PendingIntent.getActivity(context,0,intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			int iconResId = 0 ;
			String notificationTitle = config.getAppName() ;
			// Falls back in order: the s_icon drawable, then the configured app icon, then the
			// platform info icon.
			iconResId = config.getResourceId( "s_icon", "drawable" ) ;
			if( iconResId==0 ) {
				iconResId = config.getIconResId();
			}
			if( iconResId==0 ) {
				iconResId = android.R.drawable.ic_dialog_info ;
			}

			NotificationCompat.Builder builder = new NotificationCompat.Builder( context, context.getString(R.string.notificationChannelId));
			builder.setSmallIcon( iconResId ) ;

			// ラージアイコンの設定
			String largeIconName = config.getPushTapIconDrawable() ;
			if( !TextUtils.isEmpty(largeIconName)) {
				Drawable drawable = config.getDrawable( largeIconName ) ;
				if( drawable != null ) {
					// The drawable must be a BitmapDrawable; any other type fails the cast and
					// cancels the whole notification.
					builder.setLargeIcon(((BitmapDrawable) drawable).getBitmap());
				}
			}

			builder.setContentTitle( notificationTitle ) ;
			builder.setTicker( msg ) ;
			builder.setContentText( msg ) ;
			builder.setContentIntent( pendingIntent ) ;
			builder.setAutoCancel( true ) ;
			builder.setWhen( System.currentTimeMillis() ) ;
			if( image != null && SgpVersionUtil.isJellybeanAndOver() ) {
				// Building the style with the builder attaches it, so setStyle does not need to be
				// called.
				NotificationCompat.BigPictureStyle big = new NotificationCompat.BigPictureStyle(builder);
				big.bigPicture(image);
				big.setBigContentTitle(notificationTitle);
				big.setSummaryText(msg);
			}
			// Android 8.0以降は通知チャンネルを指定する
			if( SgpVersionUtil.isOreoAndOver()){
				builder.setChannelId(context.getString(R.string.notificationChannelId)) ;
			}
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The icon resource id is also the notification id, so a new notification with the
			// same icon replaces the one before.
			notificationManager.notify(iconResId, builder.build());
			context.startService(new Intent(context, com.solrodex.sgp.common.SgpScreenStateService.class));
		}
		catch( Exception e ){
			Logger.error( TAG, "Exception " + e.getMessage() ) ;
		}
	}
}
