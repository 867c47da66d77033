/*
 * Keeps the Application object in a static field and exposes one private preferences file, "app",
 * as string get and put by key; both are set only in onCreate, so getInstance returns null before
 * it runs.
 */
package com.dorvotia.free.fast.vpn.proxy;

import android.app.Application;
import android.content.SharedPreferences;

public class AppInitializer extends Application {
  private static AppInitializer instance;
  private SharedPreferences prefs;

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    prefs = getSharedPreferences("app", MODE_PRIVATE);
  }

  public static AppInitializer getInstance() {
    return instance;
  }

  /**
   * Returns the literal "" for a missing key, so callers may test it with ==.
   */
  public String get(String key) {
    return prefs.getString(key, "");
  }

  public void put(String key, String value) {
    prefs.edit().putString(key, value).apply();
  }
}
