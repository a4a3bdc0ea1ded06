/*
 * Reads the app's package name, version name and version code once, at construction, from the
 * application context, and exposes them through getters and two substring checks on the package
 * name. The static API-level checks each return true unconditionally, so every caller that
 * branches on them always takes the newer-API path.
 */
package com.solrodex.sgp.util;

import app.log.Logger;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class SgpVersionUtil {
	private static final String TAG = SgpVersionUtil.class.getSimpleName();
	private Integer mBuild = null;
	private String mVersion = null;
	private String mPackageName = null;

	public static boolean isJellybeanAndOver() {
		return true;
	}

	public static boolean isKitkatAndOver() {
		return true;
	}

	public static boolean isMarshmallowAndOver() {
		return true;
	}

	public static boolean isLollipopAndOver() {
		return true;
	}

	public static boolean isOreoAndOver() {
		return true;
	}

	public SgpVersionUtil(Context context) {
		Logger.info(TAG, "SgpVersionUtil Constructor");
		this.setAppInfo(context.getApplicationContext());
	}

	public int getBuild() {
		return mBuild;
	}

	public String getVersion() {
		return mVersion;
	}

	/**
	 * Both this check and isBiref are plain substring tests on the package name captured in
	 * setAppInfo.
	 */
	public boolean isWihef() {
		return mPackageName.contains("wihef");
	}

	public boolean isBiref() {
		return mPackageName.contains("biref");
	}

	/**
	 * The package name is assigned before the lookup, so it survives a failure; on any exception
	 * from the package manager the version becomes an empty string and the build becomes 0.
	 */
	private void setAppInfo(Context context) {
		if (context != null) {
			mPackageName = context.getPackageName();
			PackageInfo packageInfo = null;
			try {
				packageInfo = context.getPackageManager().getPackageInfo(mPackageName, PackageManager.GET_ACTIVITIES);
				mVersion = packageInfo.versionName;
				mBuild = packageInfo.versionCode;
			} catch (Exception e) {
				mVersion = "";
				mBuild = 0;
			}
		}
	}
}
