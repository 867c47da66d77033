package com.google.firebase.crash;

import android.util.Log;

/** Stand-in for Firebase's crash reporter, which no registry here serves: writes to the log. */
public class FirebaseCrash {
  public static void log(String message) {
    Log.i("FirebaseCrash", message);
  }

  /**
   * Only logs the throwable, whereas Firebase Crash Reporting uploads it as a non-fatal report.
   */
  public static void report(Throwable error) {
    Log.e("FirebaseCrash", "report", error);
  }
}
