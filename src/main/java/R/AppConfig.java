/*
 * Reads the app's settings from string, array, drawable and layout resources looked up by name in
 * the app's own package, and from the package manager for the version code and icon. Each getter
 * keeps its value in a nullable field and consults resources only while that field is null, so
 * later calls return the stored value. The numeric and boolean getters store a default of 0 or
 * false when the string is absent or cannot be parsed. The string getters all go through
 * getString, which resolves names through getResourceId. getInstance returns the instance held by
 * SgpApplication rather than building one.
 */
package R;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import app.log.Logger;

import com.solrodex.sgp.R;
import com.solrodex.sgp.SgpApplication;

public class AppConfig {
    private static final String TAG = "AppConfig";
    private Context appContext = null;
    private Resources resources = null;
    /**
     * Each setting field stays null until its getter first runs; boxed types let null mean "not
     * yet read", which keeps it apart from a stored 0 or false.
     */
    private Boolean debugMode = null;
    private Integer svno = null;
    private Integer iconResId = null;    //drawable
    private Integer versionCode = null;
    private String fbAppKey = null;
    private String appName = null;
    private String gsUrl = null;
    private String myPageUrl = null;
    private String signinUrl = null;
    private String paymentUrl = null;
    private String deviceUserUrl = null;
    private String appId = null;
    private String pushServerUrl = null;
    private String gcmSenderId = null;
    private String backgroundColor = null;
    private String backgroundDrawable = null;     //drawable
    private String titleDrawableLogo = null;     //drawable
    private String titleBackgroundColor = null;
    private String firstBackgroundColor = null;
    private String continueJumpUrl = null;
    private String titleBarColor = null;
    private String billingTitle = null;
    private String oauthTitle = null;
    private String listTitleBg = null;     //drawable
    private String listBg = null;     //drawable
    private String buyButtonTextColor = null;
    private String buyButtonDrawable = null;    //drawable
    private String selectButtonDrawable = null;    //drawable
    private String cancelButtonDrawable = null;      // drawable
    private String coinIconDrawable = null;
    private String splashDrawableLogo = null;
    private String splashBackgroundColor = null;
    private Float buttonMargin = null;
    private String pushTapIconDrawable = null;
    private Boolean facebookEnabled = null;
    private Float titleButtonBottomMargin = null;
    private Boolean fabricMode = null;
    private Integer debugLevel = null;
    private String okLabel = null;

    /**
     * Keeps the application context rather than the passed one, so the instance can outlive an
     * activity; the Resources object is taken once here and reused by every lookup.
     */
    public AppConfig(Context context) {
        appContext = context.getApplicationContext();
        resources = appContext.getResources();
    }

    /**
     * Returns the configuration object held by SgpApplication, not a new one. Any exception during
     * that lookup is swallowed and null is returned, so callers must handle null.
     */
    public static synchronized AppConfig getInstance(Context context) {
        AppConfig config = null;
        try {
            config = SgpApplication.getInstance(context).getConfig();
        }
        catch (Exception e) {

        }
        return config;
    }

    /**
     * String getters like this one cache only a value that was found: when the resource is
     * missing, getString gives null, the field stays null, and the lookup is repeated on the next
     * call.
     */
    public String getListTitleBg() {
        if (listTitleBg == null) {
            listTitleBg = getString("LIST_TITLE_BG");
        }
        return listTitleBg;
    }

    public String getOauthTitle() {
        if (oauthTitle == null) {
            oauthTitle = getString("OAUTH_TITLE");
            // A blank or missing configured title falls back to the built-in oauth_title string;
            // for example, a value of two spaces trims to length 0 and is replaced.
            if (oauthTitle == null || oauthTitle.trim().length() == 0) {
                oauthTitle = appContext.getString(R.string.oauth_title);
            }
        }
        return oauthTitle;
    }


    public String getPaymentUrl() {
        if (paymentUrl == null) {
            paymentUrl = getString("PAYMENT_URL");
        }
        return paymentUrl;
    }

    /**
     * Returns null when no drawable resource has this name, because getIdentifier then yields 0
     * and the check on resId fails.
     */
    public Drawable getDrawable(String name) {
        Drawable drawable = null;
        int resId = getResourceId(name, "drawable");
        if (resId > 0) {
            drawable = resources.getDrawable(resId);
        }
        return drawable;
    }

    /**
     * getIdentifier returns 0 when no resource of that name and type exists in this app's package;
     * callers treat only positive ids as found.
     */
    public int getResourceId(String name, String type) {
        return resources.getIdentifier(name, type, appContext.getPackageName());
    }

    public int getLayoutId(String name) {
        return getResourceId(name, "layout");
    }

    /**
     * Returns null both when the resource is absent and when the lookup throws; the exception
     * message is only logged, so callers cannot tell the two cases apart.
     */
    public String getString(String name) {
        String value = null;
        try {
            int resId = getResourceId(name, "string");
            if (resId > 0) {
                value = resources.getString(resId);
            }
        }
        catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        return value;
    }

    public String[] getStringArray(String name) {
        String[] values = null;
        int resId = getResourceId(name, "array");
        if (resId > 0) {
            values = resources.getStringArray(resId);
        }
        return values;
    }

    public String getSplashBackgroundColor() {
        if (splashBackgroundColor == null) {
            splashBackgroundColor = getString("SPLASH_BACKGROUND_COLOR");
        }
        return splashBackgroundColor;
    }

    public String getSplashDrawableLogo() {
        if (splashDrawableLogo == null) {
           splashDrawableLogo  = getString("SPLASH_DRAWABLE_LOGO");
        }
        return splashDrawableLogo;
    }

    /**
     * Stores 0 before parsing so that a missing or non-numeric SVNO is cached as 0: "12" gives 12
     * and "abc" gives 0. Unlike the string getters, this resource is read at most once.
     */
    public int getSvno() {
        if (svno == null) {
            svno = 0;
            String svnoStr = getString("SVNO");
            if (svnoStr != null) {
                try {
                    svno = Integer.parseInt(svnoStr);
                }
                catch (NumberFormatException e) {
                    svno = 0;
                }
            }
        }
        return svno;
    }

    public String getButtonBuyTextColor() {
        if (buyButtonTextColor == null) {
            buyButtonTextColor = getString("TEXT_COLOR_BUTTON_BUY");
        }
        return buyButtonTextColor;
    }

    public String getTitleBackgroundColor() {
        if (titleBackgroundColor == null) {
            titleBackgroundColor = getString("TITLE_BACKGROUND_COLOR");
        }
        return titleBackgroundColor;
    }

    public String getTitleBarColor() {
        if (titleBarColor == null) {
            titleBarColor = getString("TITLE_BAR_COLOR");
        }
        return titleBarColor;
    }

    /**
     * Parsed as a float with 0.0f as the cached default: "4.5" gives 4.5f, while "wide" or an
     * absent resource gives 0.0f.
     */
    public float getTitleButtonBottomMargin() {
        if (titleButtonBottomMargin == null) {
            titleButtonBottomMargin = 0.0f;
            String marginStr = getString("TITLE_BUTTON_BOTTOM_MARGIN");
            if (marginStr != null) {
                try {
                    titleButtonBottomMargin = Float.parseFloat(marginStr);
                }
                catch (NumberFormatException e) {
                    titleButtonBottomMargin = 0.0f;
                }
            }
        }
        return titleButtonBottomMargin;
    }

    public String getTitleDrawableLogo() {
        if (titleDrawableLogo == null) {
            titleDrawableLogo  = getString("TITLE_DRAWABLE_LOGO");
        }
        return titleDrawableLogo;
    }

    /* replace {} */
    public String expandPlaceholders(String input) {
        // value starts as the input, so a string without '{' comes back unchanged. If input is
        // null, the caught exception leaves null as the result.
        String value = input;
        try {
            int idx = input.indexOf('{');
            if (idx < 0) {
                return value;
            }
            StringBuffer newValue = new StringBuffer();
            newValue.append(input.subSequence(0, idx));
            // Walks pairs of braces from left to right, resolving each key between them with
            // getString and copying the text between one '}' and the next '{'. Trace for
            // "a{X}b{Y}c": copy "a", the value of X, "b", the value of Y, then the tail "c".
            int nextIdx = input.indexOf('}', idx);
            // With no '}' after the first '{', as in "a{X", nextIdx is -1, the loop is skipped,
            // and the tail branch copies "{X" unchanged.
            while (nextIdx > 0) {
                String key = input.substring(idx + 1, nextIdx);
                String resValue = getString(key);
                newValue.append("" + resValue);
                idx = input.indexOf('{', nextIdx);
                // A search result of -1 means there is no further placeholder; the text after the
                // last '}' is then copied after the loop.
                if (idx <= 0) {
                    break;
                }
                // keep the literal text between two placeholders
                newValue.append(input.substring(nextIdx + 1, idx));
                nextIdx = input.indexOf('}', idx);

            }
            // Appends the text after the last closing brace, e.g. the "c" in "a{X}b{Y}c", or from
            // an unclosed brace on, as it stands.
            if (nextIdx > 0) {
                newValue.append(input.substring(nextIdx + 1));
            } else {
                newValue.append(input.substring(idx));
            }
            value = newValue.toString();
        }
        catch (Exception e) {
            Logger.error(TAG, e.getMessage());
        }
        return value;
    }

    public String getAppName() {
        if (appName == null) {
            appName = getString("APP_NAME");
        }
        return appName;
    }

    public String getAppId() {
        if (appId == null) {
            appId = getString("APPID");
        }
        return appId;
    }

    public String getBackgroundColor() {
        if (backgroundColor == null) {
            backgroundColor = getString("BACKGROUND_COLOR");
        }
        return backgroundColor;
    }

    public String getBackgroundDrawable() {
        if (backgroundDrawable == null) {
            backgroundDrawable = getString("BACKGROUND_DRAWABLE");
        }
        return backgroundDrawable;
    }

    public String getBillingTitle() {
        if (billingTitle == null) {
            billingTitle = getString("BILLING_TITLE");
            if (billingTitle == null || billingTitle.trim().length() == 0) {
                // Same fallback rule as getOauthTitle, using the built-in billing_title string.
                billingTitle = appContext.getString(R.string.billing_title);
            }
        }
        return billingTitle;
    }

    /**
     * Read from the installed package info rather than from resources. 0 is stored if the package
     * manager cannot find this package, so the lookup runs only once.
     */
    public int getVersionCode() {
        if (versionCode == null) {
            PackageManager pm = appContext.getPackageManager();
            try {
                PackageInfo pinfo = pm.getPackageInfo(appContext.getPackageName(), PackageManager.GET_ACTIVITIES);
                versionCode = pinfo.versionCode;
            }
            catch (PackageManager.NameNotFoundException nnfe) {
                versionCode = 0;
            }
        }
        return versionCode;
    }

    /**
     * Parsed like getTitleButtonBottomMargin: a missing or unparseable BUTTON_MARGIN is cached as
     * 0.0f.
     */
    public float getButtonMargin() {
        if (buttonMargin == null) {
            buttonMargin = 0.0f;
            String marginStr = getString("BUTTON_MARGIN");
            if (marginStr != null) {
                try {
                    buttonMargin = Float.parseFloat(marginStr);
                }
                catch (NumberFormatException e) {
                    buttonMargin = 0.0f;
                }
            }
        }
        return buttonMargin;
    }

    public String getContinueJumpUrl() {
        if (continueJumpUrl == null) {
            continueJumpUrl = getString("CONTINUE_JUMP_URL_APP");
        }
        return continueJumpUrl;
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case, so "TRUE" enables debug
     * mode while "1" or "yes" leaves it off; an absent resource is cached as false.
     */
    public boolean isDebugMode() {
        if (debugMode == null) {
            String strDebug = getString("DEBUG_MODE");
            if (strDebug == null) {
                debugMode = false;
            }
            else {
                debugMode = Boolean.parseBoolean(strDebug);
            }
        }
        return debugMode;
    }

    /**
     * Parsed like getSvno, with 0 cached for an absent or non-numeric DEBUG_LEVEL.
     */
    public int getDebugLevel() {
        if (debugLevel == null) {
            debugLevel = 0;
            String levelStr = getString("DEBUG_LEVEL");
            if (levelStr != null) {
                try {
                    debugLevel = Integer.parseInt(levelStr);
                }
                catch (NumberFormatException e) {
                    debugLevel = 0;
                }
            }
        }
        return debugLevel;
    }

    public String getOkLabel() {
        if (okLabel == null) {
            okLabel = getString("OK_LABEL");
        }
        return okLabel;
    }

    public String getDeviceUserUrl() {
        if (deviceUserUrl == null) {
            deviceUserUrl = getString("DEVICEUSER_URL");
        }
        return deviceUserUrl;
    }

    public String getBuyButtonDrawable() {
        if (buyButtonDrawable == null) {
            buyButtonDrawable = getString("DRAWABLE_BUTTON_BUY");
        }
        return buyButtonDrawable;
    }

    public String getCancelButtonDrawable() {
        if (cancelButtonDrawable == null) {
            cancelButtonDrawable = getString("DRAWABLE_BUTTON_CANCEL");
        }
        return cancelButtonDrawable;
    }

    public String getSelectButtonDrawable() {
        if (selectButtonDrawable == null) {
            selectButtonDrawable = getString("DRAWABLE_BUTTON_SELECT");
        }
        return selectButtonDrawable;
    }

    public String getCoinIconDrawable() {
        if (coinIconDrawable == null) {
            coinIconDrawable = getString("DRAWABLE_ICON_COIN");
        }
        return coinIconDrawable;
    }

    public String getPushTapIconDrawable() {
        if (pushTapIconDrawable == null) {
            pushTapIconDrawable = getString("DRAWABLE_PUSH_TAP_ICON");
        }
        return pushTapIconDrawable;
    }

    public boolean isFacebookEnabled() {
        if (facebookEnabled == null) {
            String strVal = getString("ENABLE_FACEBOOK");
            if (strVal == null) {
                facebookEnabled = false;
            }
            else {
                facebookEnabled = Boolean.parseBoolean(strVal);
            }
        }
        return facebookEnabled;
    }

    /**
     * Same rule as isFacebookEnabled, written as one expression: false unless FABRIC_MODE exists
     * and parses as true.
     */
    public boolean isFabricMode() {
        if (fabricMode == null) {
            String strVal = getString("FABRIC_MODE");
            fabricMode = (strVal != null && Boolean.parseBoolean(strVal));
        }
        return fabricMode;
    }

    public String getFirstBackgroundColor() {
        if (firstBackgroundColor == null) {
            firstBackgroundColor = getString("FIRST_BACKGROUND_COLOR");
        }
        return firstBackgroundColor;
    }

    public String getGcmSenderId() {
        if (gcmSenderId == null) {
            gcmSenderId = getString("GCM_SENDER_ID");
        }
        return gcmSenderId;
    }

    /**
     * Joins GS_URL and GS_MYPAGE_PATH by plain concatenation, so any slash between them must come
     * from one of the two resources. getGsUrl fills its own cache on the way, and because the
     * joined string is never null it is computed only once.
     */
    public String getMyPageUrl() {
        if (myPageUrl == null) {
            myPageUrl = getGsUrl() + getString("GS_MYPAGE_PATH");
        }
        return myPageUrl;
    }

    public String getGsUrl() {
        if (gsUrl == null) {
            gsUrl = getString("GS_URL");
        }
        return gsUrl;
    }

    /**
     * A fixed header name, not read from resources.
     */
    public String getUserAgentHeaderName() {
        return "X-SOL-UA";
    }

    /**
     * Takes the icon resource id declared for the application in the package manager, or 0 when
     * the package is not found; either result is cached.
     */
    public int getIconResId() {
        if (iconResId == null) {
            PackageManager pm = appContext.getPackageManager();
            try {
                ApplicationInfo ainfo = pm.getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
                iconResId = ainfo.icon;
            }
            catch (PackageManager.NameNotFoundException nnfe) {
                iconResId = 0;
            }
        }
        return iconResId;
    }

    public String getListBg() {
        if (listBg == null) {
            listBg = getString("LIST_BG");
        }
        return listBg;
    }
}
