/*
 * A RelativeLayout whose first child is a LinearLayout of ImageButtons. Each button is bound by
 * position to one entry of a URL string array, which comes from the urlStringArray XML attribute
 * or from setUrlStrings. refreshButtons wires the buttons when the view is attached and after
 * setUrlStrings, but only when the button count equals the URL count. A click plays the configured
 * sound and records the current page as the scene. It then dispatches on the prefix: "activity:"
 * starts an activity in this package, "function:" runs a back step or JavaScript, and anything
 * else loads in the web view with the OpenSocial query added. Clicks do nothing until setWebView
 * is called.
 */
package com.solrodex.sgp.common;

import R.AppConfig;

import app.log.Logger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solrodex.sgp.SgpApplication;
import com.solrodex.sgp.web.SgpWebView;

/**
 * WebViewAppNavigationButtonManager
 * ・WebView画面のナビゲーション部のボタンの動作を管理するビュー
 *
 */
public class WebViewAppNavigationButtonManager extends RelativeLayout
{
	/**
	 * NavigationButtonクラス
	 * ・WebView内でナビゲーションに使用される各ボタンの挙動のみ定義するクラス
	 */
	private class NavigationButton implements View.OnClickListener {
		private ImageButton mButton = null ;
		private String mUrl = "" ;			// ボタン押下時の遷移先
		/**
		 * コンストラクタ
		 * @param button			(I)ImageButtonインスタンス
		 * @param url				(I)遷移先のURL文字列
		 */
		private NavigationButton( ImageButton button, String url ) {
			mButton = button ;
			// A null button still gets a NavigationButton but no listener, so it never fires.
			if( button != null )
				mButton.setOnClickListener( this ) ;
			mUrl = url;
		}

		private void goActivity( View view, String url ) {
			Logger.info( TAG, "goActivity mUrl "+url ) ;
			try {
				String packageName, classBody ;
				Intent intent ;
				// The view must sit in an Activity. Otherwise the cast throws, and the failure is
				// only logged.
				Activity act = (Activity)view.getContext() ;
				// Removes the prefix: "activity:a.b.Main" gives the class name "a.b.Main", which
				// is resolved inside this app's package.
				classBody = url.substring( ACTIVITY_PREFIX.length() ) ;
				packageName = act.getPackageName() ;
				intent = new Intent( );
				intent.setClassName( packageName, classBody ) ;
				intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK |
								 Intent.FLAG_ACTIVITY_CLEAR_TOP |
								 Intent.FLAG_ACTIVITY_REORDER_TO_FRONT ) ;
				act.startActivity( intent ) ;
				// The current activity is finished right after the launch, so the target replaces
				// it instead of stacking on top.
				act.finish() ;
			}
			catch( Exception e ) {
				Logger.error( "goActivity", e.getMessage() ) ;
			}
		}

		private void goFunction( View view, String url ) {
			Logger.error( TAG, "goFunction "+url ) ;
			try {
				String functionBody = url.substring( FUNCTION_PREFIX.length() );

				// Only the exact body "backWebPage" goes back, on mWebView. A body starting with
				// "javascript:" runs on the application's web view, which can be a different
				// instance. Any other body does nothing.
				if( functionBody.compareTo("backWebPage")==0 ) {
					// ブラウザバック処理
					mWebView.goBack();
				}
				else if( functionBody.indexOf("javascript:") == 0 ) {
					// WEB画面へJavaScript実行
					SgpApplication application = SgpApplication.getInstance(view.getContext());
					if( application.getWebView() != null ) {
						((SgpWebView) application.getWebView()).loadPlainUrl( functionBody );
					}
				}
			}
			catch( Exception e ) {
				Logger.error( "goActivity", e.getMessage() ) ;
			}
		}

		/**
		 *
		 * @param view
		 */
		@Override
		public void onClick(View view) {
			Logger.info( TAG, "onClick" ) ;
			// A click acts only when a web view has been set and the URL is non-empty.
			boolean bCheckNull = ( mWebView != null ) & ( mUrl != null ) & (mUrl.length() > 0 ) ;
			if( bCheckNull ) {
				SgpApplication application = SgpApplication.getInstance(view.getContext()) ;
				if( buttonSound != null ){
						mWebView.webHelper.playSe( buttonSound );
				}
				if( application.getWebView()!=null)	{
					// The page being left is stored as the scene first. For plain URLs it is then
					// overwritten below with the new target.
					application . setScene ( application.getWebView().getUrl() ) ;
				}
				if( mUrl.indexOf( ACTIVITY_PREFIX )==0 ) {
					Logger.info( TAG, "goActivity " + "mUrl "+mUrl ) ;
					goActivity( view, mUrl ) ;
				}
				else if( mUrl.indexOf( FUNCTION_PREFIX )==0 ) {
					Logger.info( TAG, "goFunction " + "mUrl "+mUrl ) ;
					goFunction( view, mUrl ) ;
				}
				else {
					String scene = application.getConfig().expandPlaceholders( mUrl ) ;
					String query ;
					// A '?' past index 0 means the URL already has a query, so the parameters join
					// with '&'. For example, "page?x=1" gets "&…" while "page" gets "?…". A '?' at
					// index 0 counts as no query.
					if( scene.indexOf( '?' )>0 ) {
						query = application.buildOpenSocialQuery( "&" ) ;
					}
					else {
						query = application.buildOpenSocialQuery( "?" ) ;
					}
					scene = scene + query ;
					application . setScene ( scene ) ;
					Logger.info( TAG, "loadUrlWithExtraHeaders " + "mUrl "+mUrl ) ;
					mWebView.loadPlainUrl( scene ) ;
				}
			}
		}
	}

	private static final String TAG = WebViewAppNavigationButtonManager.class.getSimpleName() ;

	/** Activity起動先を提供しているurl記述のプレフィックス */
	private static String ACTIVITY_PREFIX = "activity:" ;
	/** Function起動先を提供しているurl記述のプレフィックス */
	private static String FUNCTION_PREFIX = "function:" ;

	private String buttonSound = null ;
	private NavigationButton[] navigationButtons = null ;
	private SgpWebView mWebView = null ;
	private String[] urlStrings = null ;

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 */
	public WebViewAppNavigationButtonManager(Context context, AttributeSet attrs) {
		super( context, attrs );
		// The layout must set urlStringArray, read without a namespace, to a string-array
		// resource. Without it the id is -1 and the resource lookup throws.
		int stringsId = attrs.getAttributeResourceValue(null, "urlStringArray", -1);
		urlStrings = getResources().getStringArray(stringsId);
		// ボタンサウンドもここで設定する
		AppConfig config = AppConfig.getInstance( context ) ;
		buttonSound = config.getString( "BUTTON_SOUND" ) ;
		// A sound name with no matching raw resource is dropped, so clicks then play nothing.
		if( buttonSound != null ){
			int rid = config.getResourceId( buttonSound, "raw" ) ;
			if( rid <= 0 )	buttonSound = null;
		}
	}

	/**
	 * ボタン情報をリフレッシュ
	 */
	private void refreshButtons() {
		int i, buttonCount ;
		ImageButton btn ;
		LinearLayout layout = (LinearLayout)getChildAt( 0 ) ;
		buttonCount = layout.getChildCount() ;
		// On a count mismatch nothing is rebuilt, and whatever listeners were set before stay in
		// place.
		if( urlStrings != null && buttonCount == urlStrings . length ) {
			navigationButtons = new NavigationButton[buttonCount] ;
			for( i=0 ; i<buttonCount ; i++ ) {
				btn = (ImageButton)layout.getChildAt( i ) ;
				navigationButtons[i] = new NavigationButton( btn, urlStrings[i] ) ;
			}
		}
	}

	/**
	 * onAttachedToWindow
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The inflated children are present by now, so the button row can be read.
		refreshButtons();
	}

	/**
	 * URL文字列配列の設定
	 * @param strArray
	 */
	public final void setUrlStrings( String[] strArray ) {
		urlStrings = strArray ;
		refreshButtons() ;
	}

	public final void setWebView(SgpWebView webView ) {
		mWebView = webView ;
	}
}
