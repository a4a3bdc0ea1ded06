/*
 * Static helpers built on a native library. They read, write and delete files in the app area or
 * on external storage through native calls that take AppConfig's svno, after checkStorageAccess
 * checks storage. The app-area record file keeps the terminal ID, which must be alphanumeric, on
 * its first line, and a "<package>=<auth>\t<google>\t<fb>" line for the app. saveTermId rewrites
 * the first line, saveAuthRecord replaces or appends the app's line and needs the file to exist
 * already, and parseAuthRecord and readTermId read both back.
 */
package com.solrodex.sgp;

import R.AppConfig;

import app.log.Logger;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SGP ユーティリティ
 */
public abstract class SgpUtility {
	private static final String TAG = SgpUtility.class.getSimpleName();

	static {
		// The library loads when the class is first initialized, so any use of SgpUtility fails if
		// it cannot be loaded.
		System.loadLibrary("SgpUtility");
	}

	/**
	 * 英数字チェック
	 *
	 * @param [IN]checkData チェック文字列
	 * @return true OK/false NG
	 */
	private static boolean isAlphanumeric(String checkData) {
		boolean        ret = false;
		// The * quantifier lets the empty string pass, so callers reject blank input themselves
		// before this check.
		Pattern        pattern = Pattern.compile("^[0-9a-zA-Z]*$");
		Matcher        matcher = pattern.matcher(checkData);
		if (matcher.matches()) {
			ret = true;
		}
		return ret;
	}

	/**
	 ** NT端末かの判定
	 ** @param context コンテキスト
	 ** @return boolean    true:NT端末    false:NT端末ではない
	 **/
	public static boolean isNtDevice(Context context) {
		// Any non-zero native result is read as true.
		return	(nativeCheckNT(context) != 0);		// 0:NT以外　0以外:NT
	}

	public static void checkStorage(Context context) {
		// Checks external storage and then the app files directory, and throws on the first
		// failure.
		checkStorageAccess(context, true);
		checkStorageAccess(context,false);
	}

	protected static void checkStorageAccess(Context context, boolean isExternal) {
		try {
			// The external storage state is checked in both modes, so unmounted or read-only
			// external storage also fails an app-area access.
			String strState = Environment.getExternalStorageState();

			if (Environment.MEDIA_MOUNTED.equals(strState)) {
				// A null context skips the directory checks once the state is mounted.
				if (context != null) {
					if (isExternal) {
						File externalDir = Environment.getExternalStorageDirectory();
						if (externalDir == null) {
							throw new IOException("check android.permission.WRITE_EXTERNAL_STORAGE of uses-permission");
						}
					} else {
						File filesDir = context.getFilesDir();
						if (filesDir == null) {
							throw new IOException("check android.permission.WRITE_EXTERNAL_STORAGE of uses-permission");
						}
					}
				}
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(strState)) {
				throw new IOException("can not use ExternalStorage");
			} else {
				throw new IOException("can not use ExternalStorage");
			}
		} catch (Throwable t) {
			// sneakyThrow passes the checked IOException out unchanged without a throws clause, so
			// readFile, writeFile and the other callers can throw it unchecked.
			throw sneakyThrow(t);
		}
	}

	/**
	 * 検査例外を宣言せずに送出する
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable goes out as is; the RuntimeException
		// return type only lets callers write "throw sneakyThrow(t)".
		throw (T) thrown;
	}

	/**
	 ** ファイル削除
	** @param [IN]strFile 削除対象ファイル
	** @return int ネイティブ処理の戻り値
	**/
	public static synchronized int deleteFile(Context context, String strFile, boolean isExternal) {
		// Synchronized on the class, so it shares one lock with readFile and writeFile.
		checkStorageAccess(context, isExternal);
		return (nativeDeleteFile(context, strFile, isExternal, AppConfig.getInstance(context).getSvno()));
	}

	private static native int nativeCheckNT(Context context);

	private static native int nativeDeleteFile(Context context, String strFile, boolean isExternal, int svno);

	/**
	 * アプリ領域から認証レコードを読み込む
	 ** @param [IN]context Activity
	 ** @return String[]  0:Auth1, 1:Google2,2:fb
	 **/
	static String[] parseAuthRecord(Context context) {
		// Returns [auth code, Google ID, Facebook ID] for the record line of this app, and
		// rewrites the file when its first line is not a valid terminal ID.
		String[]	strRec = null;
		try {
			String   strTerm;
			String[] strApp  = null;
			String			strKey  = context.getPackageName() + "=";
			String			strData  = null;

			// strApp アプリ領域
			String strAppTxt = SgpUtility.readFile(context, null, false);

			boolean	found = false;		// true: 既存記録あり
			if ((strAppTxt != null) && (strAppTxt.length() > 0)) {
				strApp = strAppTxt.split("\n");
				if ((strApp != null) && (strApp.length > 0)) {
					for (int nn = 0; nn < strApp.length; nn++) {
						// Only the first line starting with "<package>=" is used, and a blank
						// value after the key counts as no data.
						if (strApp[nn].indexOf(strKey) == 0) {
							strData = strApp[nn].substring(strKey.length());
							found = (nn != 0);	// 先頭行での一致は未検出として扱う
							if (strData.trim().length() == 0) {
								strData = null;
							}
							break;
						}
					}
				}
			}

			/* 端末ID展開 */
			{
				boolean isTermErr = false;	// true: エラー
				if ((strApp != null) && (strApp.length > 0)) {
					// A non-alphanumeric first line is marked as an error and replaced with "" for
					// the rewrite below.
					if (!isAlphanumeric(strApp[0])) {
						isTermErr = true;
						strTerm = null;
					} else {
						strTerm = strApp[0];
					}
				}else {
					strTerm = null;
				}
				if(strTerm == null) {
					strTerm = new String("");
				}
				if ((strApp == null) || (strApp.length == 0)) {
					strApp = new String[1];
				}

				strApp[0] = strTerm;				// 先頭行(端末ID)を上書き
				/* インデックス 0:Auth1, 1:Google2,2:Fb */
				if (strData == null) {
					strData = null;
				}
				// Without a tab, the value fills slot 0 and the other slots are null. With tabs, a
				// trailing empty field is dropped, so "A1\tG2\t" gives ["A1", "G2"], and callers
				// must check the length.
				if (strData.indexOf('\t') < 0) {		// 区切りが無ければ 3要素に展開
					strRec = new String[3];
					strRec[0] = strData;
					strRec[1] = null;
					strRec[2] = null;
				} else {
					strRec = strData.split("\t");		// 複数データに分割する
				}

				// The file is rewritten only when the terminal line was bad; the app's line is
				// appended again when it was missing or was on the first line.
				if (isTermErr) {
					/* ファイル書き込み */
					StringBuffer	sbuf = new StringBuffer();
					for (String ss: strApp) {
						sbuf.append(ss);
						sbuf.append("\n");
					}
					if (!found) {
						sbuf.append(strKey);
						sbuf.append(strData);
						sbuf.append("\n");
					}
					writeFile(context,null,false, new String(sbuf));
				}
			}
		} catch (Exception e) {
			Logger.logStackTrace(TAG, e.getMessage());
			// Exceptions are logged and then rethrown to the caller.
			throw e;
		}
		return (strRec);
	}

	/**
	 ** アプリ領域から端末IDを読み込む
	 ** @param [IN]context Activity
	 ** @return String termId
	 **/
	static String readTermId(Context context) {
		String		strTerm = null;
		String		logPrefix = "getTermId";
		Logger.warn (TAG, logPrefix);
		// termIdをアプリ領域から取得
		String strApp = SgpUtility.readFile(context, null, false);
		Logger.info (TAG, logPrefix + " アプリ領域から取得 strApp = " + strApp);
		String[]	data   = null;

		if ((strApp != null) && (strApp.length() > 0)) {
			data = strApp.split("\n");
			if ((data != null) && (data.length > 0)) {
				// 端末ID
				String        strOld  = data[0];
				if (strOld.trim().length() == 0) {
					strOld = null;
				}
				// The first line is returned only if it is alphanumeric. For example, "AB12" is
				// returned, while a blank line, "ab-12" or an empty file gives null.
				if ((strOld == null) ||
					SgpUtility.isAlphanumeric(strOld)) {
					strTerm = strOld;
				}
			}
		}
		return strTerm;
	}



	/**
	 ** userAgentを取得する
	 **
	 ** @param context コンテキスト
	 ** @return String　UserAgent文字列
	 **/
	public static String getUserAgent(Context context) {
		AppConfig config = AppConfig.getInstance(context);
		String userAgent = nativeGetUserAgent(context);
		// Locale.US keeps the build number in ASCII digits. For example, version code 120 appends
		// " Build:120" to the native user agent.
		userAgent += String.format(Locale.US, " Build:%d", config.getVersionCode());
		return userAgent;
	}

	public static String getUserAgent(Context context, int buildNumber) {
		String userAgent = nativeGetUserAgent(context);
		userAgent += String.format(Locale.US, " Build:%d", buildNumber);
		return userAgent;
	}

	/**
	 * userAgentを取得
	 * @param context コンテキスト
	 * @return userAgent
	 */
	public static native String nativeGetUserAgent(Context context);

	/**
	 ** ファイル読み込み
	 ** @param strFile 読み込みファイル名
	 ** @return String File data
	 **/
	public static synchronized String readFile(Context context, String strFile, boolean isExternal) {
		// Checks storage first, which can throw an IOException unchecked, then reads through the
		// native call under the class lock.
		checkStorageAccess(context, isExternal);
		return (nativeReadFile(context, strFile, isExternal, AppConfig.getInstance(context).getSvno()));
	}

	private static native String nativeReadFile(Context context, String strFile, boolean isExternal, int svno);

	/**
	 ** ファイル書き込み
	 **
	 ** @param strFile 書き込みファイル名
	 ** @param strData 書き込みデータ
	 ** @return   int  0:成功 -1:書き込み内容の不一致 その他:ネイティブ処理の戻り値
	 **/
	public static synchronized int writeFile(Context context, String strFile, boolean isExternal, String strData) {
		checkStorageAccess(context, isExternal);
		AppConfig config = AppConfig.getInstance(context);
		int ret = nativeWriteFile(context, strFile, isExternal, config.getSvno(), strData);
		// After a successful native write, the file is read back, and a mismatch returns -1.
		// strData must not be null, because compareTo is called on it.
		if ((ret == 0) && (strData.compareTo(nativeReadFile(context, strFile, isExternal, config.getSvno())) != 0)){
			return -1;
		}
		return ret;
	}

	private static native int nativeWriteFile(Context context, String strFile, boolean isExternal, int svno, String strData);

	/**
	 * ファイル書き込み認証レコード
	 * @param [IN]context Activity
	 * @param [IN]authCode Auth1
	 * @param [IN]googleId Google2
	 * @param [IN]facebookId Fb
	 * @throws Exception
	 */
	static void saveAuthRecord(Context context, String authCode, String googleId, String facebookId) throws Exception {
		// Only the auth code is validated; a null Google or Facebook ID is written as "", so the
		// line is "A1\t\tF3" when the Google ID is absent.
		if ((authCode == null) || (authCode.trim().length() == 0)) {
			throw new IllegalArgumentException("authCode is null");
		}
		if(!isAlphanumeric(authCode)) {	/* AuthCode異常文字列チェック */
			throw new IllegalArgumentException("authCode is error");
		}

		String strData = String.format("%s\t%s\t%s", authCode,
			((googleId == null) ? "" : googleId),
			((facebookId == null) ? "" : facebookId));

		String            strKey  = context.getPackageName() + "=";
		String[]        strApp  = null;

		/* アプリ領域にも保存 */
		String strAppTxt = SgpUtility.readFile(context, null, false);
		boolean bNewData = true;
		if ((strAppTxt != null) && (strAppTxt.length() > 0)) {
			strApp = strAppTxt.split("\n");
			if ((strApp != null) && (strApp.length > 0)) {
				// Only the first line matching "<package>=" is replaced in place; bNewData decides
				// whether the line is also appended at the end.
				for (int ii = 0; ii< strApp.length; ii++) {
					if (strApp[ii].indexOf(strKey) == 0) {
						bNewData = (ii == 0);	// 先頭行での一致は新規扱い
						strApp[ii] = new String(strKey + strData);
						break;
					}
				}
			}
		}

		// An empty or unreadable record file is rejected, so saveTermId must have written the
		// terminal line before an auth record can be saved.
		if ((strApp == null) || (strApp.length == 0)) {
			throw new Exception("termId not found");
		}

		/* ファイル書き込み */
		StringBuffer    sb = new StringBuffer();
		for (String s : strApp) {
			sb.append(s);
			sb.append("\n");
		}
		if (bNewData) {
			sb.append(strKey);
			sb.append(strData);        // 末尾に自データを連結
			sb.append("\n");
		}
		writeFile(context, null, false, new String(sb));
	}


	/**
	 * 端末ID保存処理
	 * @param [IN]context Activity
	 * @param [IN]newTermId 端末ID
	 */
	static void saveTermId(Context context, String newTermId) {
		String        logPrefix = "setTermId";

		Logger.warn(TAG, logPrefix+" termId = "+newTermId);
		// The terminal ID must be non-blank and alphanumeric; otherwise IllegalArgumentException
		// is thrown before the file is touched.
		if ((newTermId == null) || (newTermId.trim().length() == 0)) {
			throw new IllegalArgumentException("termId is null");
		}

		if(!isAlphanumeric(newTermId)) {	/* 端末ID異常文字列チェック */
			throw new IllegalArgumentException("termId is error");
		}

		// termIdをアプリ領域に保存
		String strApp = SgpUtility.readFile(context, null, false);
		Logger.warn (TAG, logPrefix + " アプリ領域から取得 strApp = " + strApp);
		String[]	lines = null;
		// Only the first line is replaced, and the other lines are kept. For example,
		// "OLD\npkg=A1\t\t\n" with "NEW1" becomes "NEW1\npkg=A1\t\t\n", and an empty file becomes
		// "NEW1\n".
		if ((strApp != null) && (strApp.length() > 0)) {
			lines = strApp.split("\n");
			if ((lines != null) && (lines.length > 0)) {
				lines[0] = newTermId;		// 先頭行(端末ID)を上書き
			} else {
				lines = new String[1];
				lines[0] = newTermId;
			}
		} else {
			lines = new String[1];
			lines[0] = newTermId;
		}

		/* ファイル書き込み */
		StringBuffer    sb = new StringBuffer();
		if (lines != null) {
			for (String ss: lines) {
				sb.append(ss);
				sb.append("\n");
			}
		}
		writeFile(context, null, false, new String(sb));
		Logger.warn(TAG, logPrefix+" saveData "+" sb.toString() = "+sb.toString());
	}
}
