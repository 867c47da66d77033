/*
 * Keeps a process-wide, versioned set of banned package names plus an ignore regex. refresh starts
 * a background task that reparses the cached server reply to set bannedVer, then reports an info
 * object holding that version and an empty list to "running_apps" on both hosts. A successful
 * reply with a higher ban_ver replaces the set and is cached for the next refresh. The cache and
 * network paths both go through synchronized parseBanList, and readers get the set through a
 * volatile reference.
 */
package com.dorvotia.free.fast.vpn.proxy.api;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.dorvotia.free.fast.vpn.proxy.AppInitializer;
import com.dorvotia.free.fast.vpn.proxy.device.DeviceIdentity;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class RunningAppsReporter {
  private Activity activity;
  /**
   * Starts at 0, so any positive ban_ver counts as newer. It is assigned only from the cached
   * reply in LoadBannedAppsTask.
   */
  private volatile int bannedVer = 0;
  private volatile HashMap<String, Boolean> bannedPackages = new HashMap<>();
  /**
   * Starts as an empty pattern and is replaced together with the list when a newer version is
   * parsed.
   */
  private Pattern ignorePattern = Pattern.compile("");

  private RunningAppsReporter() {}

  private static RunningAppsReporter instance = new RunningAppsReporter();

  public static RunningAppsReporter getInstance() {
    return instance;
  }

  /**
   * Returns the ban_ver it read even when the list is kept, and 0 on any parse error. It never
   * assigns bannedVer; the caller does. The new list is built apart and swapped in whole, so a
   * reader on another thread never sees it half-built.
   */
  private synchronized int parseBanList(JSONObject response) {
    try {
      int ver = response.getInt("ban_ver");
      // An equal or lower version leaves the list and pattern as they are. If ignore_regex is
      // missing, the new list is already in place when the exception arrives, and 0 is returned.
      if (ver > bannedVer) {
        HashMap<String, Boolean> banned = new HashMap<>();
        JSONArray banList = response.getJSONArray("ban_list");
        for (int i = 0; i < banList.length(); ++i) {
          String pkg = banList.getString(i);
          banned.put(pkg, true);
        }
        bannedPackages = banned;
        this.ignorePattern = Pattern.compile(response.getString("ignore_regex"));
      }
      return ver;
    } catch (Exception e) {
      Log.e("HttpsRunningApps", "Got " + e.toString());
    }
    return 0;
  }

  public void setActivity(Activity _activity) {
    activity = _activity;
  }

  /**
   * pkgInfos is sent as the info param, with the device uuid, to both hosts.
   */
  public void report(JSONObject pkgInfos) {
    RequestParams params = new RequestParams();
    params.put("uuid", DeviceIdentity.getUuid());
    params.put("info", pkgInfos);

    ApiClient.sendRequest(
        "running_apps",
        params,
        true,
        new ApiResponseHandler() {
          @Override
          public void onFirstSuccess(int statusCode, Header[] headers, JSONObject response) {
            Log.e("HttpsRunningApps", Integer.toString(statusCode));
            Log.e("HttpsRunningApps", response.toString());
            try {
              boolean succ = response.getBoolean("succ");
              if (succ) {
                int ver = parseBanList(response);
                // bannedVer is unchanged by parseBanList, so this compares against the version
                // held before the reply. Example: held 2, reply 5 caches the reply; reply 2 caches
                // nothing.
                if (ver > bannedVer) { // only cache the newest json
                  AppInitializer.getInstance().put("HttpsRunningApps", response.toString());
                }
              }
            } catch (Exception e) {
              Log.e("HttpsRunningApps", e.toString());
            }
          }

          @Override
          public void onFailure(int statusCode, Throwable e) { }
        });
  }

  /**
   * doInBackground runs off the UI thread; onPostExecute runs on the UI thread, and the report is
   * started from there.
   */
  private class LoadBannedAppsTask extends AsyncTask<String, Integer, JSONObject> {
    @Override
    protected JSONObject doInBackground(String... ignored) {
      JSONObject params = new JSONObject();

      String cached = AppInitializer.getInstance().get("HttpsRunningApps");
      if (cached != "") {
        try {
          JSONObject cachedJson = new JSONObject(cached);
          // A cached reply without a readable ban_ver makes parseBanList return 0, resetting
          // bannedVer to 0; text that is not JSON leaves bannedVer unchanged.
          bannedVer = parseBanList(cachedJson);
        } catch (Exception e) {
          Log.e("HttpsRunningApps", "Got " + e.toString());
        }
      }

      try {
        params.put("ban_ver", bannedVer);
        // The list sent here is always empty; only the held ban version is reported.
        params.put("list", new JSONArray());
      } catch (Exception e) {
          Log.e("HttpsRunningApps", "Got " + e.toString());
      }

      return params;
    }

    @Override
    protected void onPostExecute(JSONObject param) {
      RunningAppsReporter.getInstance().report(param);
    }
  }

  /**
   * Returns the current map; a newer list is swapped in as a new map, not written into this one.
   */
  public HashMap<String, Boolean> getBannedPackages() {
    return bannedPackages;
  }

  public void refresh() {
    // Each call starts a new task; Android requires AsyncTask.execute to be called on the UI
    // thread.
    new LoadBannedAppsTask().execute("");
  }
}
