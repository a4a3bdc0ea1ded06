/*
 * Static wrapper over android.util.Log in which debug, info, warn and error write only while
 * loggingEnabled is true, and it starts false. info, warn and error put a level prefix before the
 * message. logStackTrace and logException send to Firebase Crashlytics when crashlyticsEnabled is
 * set; otherwise they call error and print a stack trace to standard error, whatever
 * loggingEnabled is.
 */
package app.log;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class Logger {

  private static boolean loggingEnabled;
  private static boolean crashlyticsEnabled = false;

  // loggingEnabledフラグを返す
  public static boolean isLoggingEnabled() {
    return loggingEnabled;
  }

  // loggingEnabledフラグをセット
  public static void setLoggingEnabled(Boolean enable) {
    // Unboxing a null Boolean here throws NullPointerException.
    loggingEnabled = enable;
  }

  public static void debug(String tag, String msg) {
    if (loggingEnabled == true) {
      Log.d(tag, msg);
    }
  }

  public static void info(String tag, String msg) {
    if (loggingEnabled == true) {
      Log.i(tag, "info: " + msg);
    }
  }

  public static void warn(String tag, String msg) {
    if (loggingEnabled == true) {
      Log.w(tag, "warning: " + msg);
    }
  }

  public static void error(String tag, String msg) {
    if (loggingEnabled == true) {
      Log.e(tag, "error: " + msg);
    }
  }

  public static void logStackTrace(String tag, String msg) {
    if (crashlyticsEnabled == true) {
      FirebaseCrashlytics.getInstance().log(Log.ERROR + " / " + tag + "：" + msg);
      // A new Exception records the caller's stack at this point, since no real exception exists.
      FirebaseCrashlytics.getInstance().recordException(new Exception());
    } else {
      error(tag, msg);
      new Exception().printStackTrace();
    }
  }

  public static void logException(Exception e, String tag, String msg) {
    if (crashlyticsEnabled == true) {
      FirebaseCrashlytics.getInstance().log(Log.ERROR + " / " + tag + "：" + msg);
      FirebaseCrashlytics.getInstance().recordException(e);
    } else {
      error(tag, msg);
      e.printStackTrace();
    }
  }

  public static void setCrashlyticsEnabled(boolean enabled) {
    crashlyticsEnabled = enabled;
  }
}
