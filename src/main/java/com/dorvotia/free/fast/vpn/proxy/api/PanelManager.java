/*
 * Holds process-wide panel state from the server: VIP flag, ad flag, download URL and the list of
 * VPN locations. fetchPanel posts the device uuid and locale to "panel" on both hosts. The first
 * success stores the reply's fields, may start the update check and the comment dialog, shows
 * optional tips, sets the location icon through VpnConnector, caches the raw reply and counts
 * loads. When both hosts fail, the cached reply is replayed through the same parsing path.
 * setActivity must be called before fetchPanel, because the callbacks use the activity and cast it
 * to FreeVPN.
 */
package com.dorvotia.free.fast.vpn.proxy.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;
import com.loopj.android.http.RequestParams;
import com.dorvotia.free.fast.vpn.proxy.FreeVPN;
import com.dorvotia.free.fast.vpn.proxy.AppInitializer;
import com.dorvotia.free.fast.vpn.proxy.R;
import com.dorvotia.free.fast.vpn.proxy.device.DeviceIdentity;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PanelManager {
  /**
   * Used by the dialogs, openStore and isNetworkAvailable, and cast to FreeVPN inside fetchPanel's
   * callbacks, so it must be set before any of them run.
   */
  private Activity activity;

  private static PanelManager instance = new PanelManager();

  /**
   * Keyed by each entry's panel id, not its vpn_id. fetchPanel builds a new map on each successful
   * reply, so a caller that kept the map from getVpnEntries keeps the old list.
   */
  private HashMap<Integer, VpnEntry> vpnEntries;
  private boolean vip;
  private int deadTime;
  /**
   * Stays empty until a successful panel reply supplies download_url.
   */
  private String downloadUrl = "";
  /**
   * Ads are shown by default until a panel reply says otherwise.
   */
  private boolean showAd = true;
  private boolean updateChecker = false;
  private boolean showCommentTip = false;

  private PanelManager() {
    vpnEntries = new HashMap<Integer, VpnEntry>();
  }

  /**
   * Linear scan that returns the first entry whose vpn_id matches, or null if none does; with
   * duplicate vpn_ids, the one returned depends on HashMap iteration order.
   */
  public static VpnEntry findEntryByVpnId(HashMap<Integer, VpnEntry> entries, int vpnId) {
    for (VpnEntry entry : entries.values()) {
      if (entry.getVpnId() == vpnId) {
        return entry;
      }
    }
    return null;
  }

  public class VpnEntry {
    private Integer id;
    private Integer flagResId;
    private Integer vpnId;
    private String name;

    public VpnEntry(Integer id, Integer vpnId, String name, String flagIdStr) {
      this.id = id;
      this.name = name;
      this.vpnId = vpnId;
      // An icon name missing from flagResByName, or a null name, yields -1 instead of a drawable
      // id; for example "brazil_flag" gives -1.
      Integer flagId = PanelManager.flagResByName.get(flagIdStr);
      this.flagResId = flagId == null ? -1 : flagId;
    }

    public Integer getFlagResId() {
      return flagResId;
    }

    public Integer getVpnId() {
      return vpnId;
    }

    public String getName() {
      return name;
    }
  }

  /**
   * Maps the icon_name strings sent by the server to drawable resource ids, filled once by the
   * static block below.
   */
  private static final Map<String, Integer> flagResByName = new HashMap<String, Integer>();

  static {
    flagResByName.put("united_states_flag", R.drawable.united_states_flag);
    flagResByName.put("japan_flag", R.drawable.japan_flag);
    flagResByName.put("united_kingdom_flag", R.drawable.united_kingdom_flag);
    flagResByName.put("singapore_flag", R.drawable.singapore_flag);
    flagResByName.put("germany_flag", R.drawable.germany_flag);
    flagResByName.put("australia_flag", R.drawable.australia_flag);
    flagResByName.put("canada_flag", R.drawable.canada_flag);
    flagResByName.put("china_flag", R.drawable.china_flag);
    flagResByName.put("france_flag", R.drawable.france_flag);
    flagResByName.put("hong_kong_flag", R.drawable.hong_kong_flag);
    flagResByName.put("india_flag", R.drawable.india_flag);
    flagResByName.put("netherlands_flag", R.drawable.netherlands_flag);
    flagResByName.put("taiwan_flag", R.drawable.taiwan_flag);
  }


  public static PanelManager getInstance() {
    return instance;
  }

  /**
   * The OK listener does nothing itself; the dialog closes through AlertDialog's default handling
   * of the button press.
   */
  private void showTips(String tips) {
    new AlertDialog.Builder(activity)
        .setMessage(tips)
        .setPositiveButton(android.R.string.ok, new PanelManagerClickListener(this))
        .show();
  }

  public void setActivity(Activity _activity) {
    activity = _activity;
  }

  /**
   * Produces language and country joined by a dash, for example "en-US"; with no country set it
   * gives "en-".
   */
  public static String currentLocale() {
    return Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
  }

  private void showCommentDialog() {
    // The dialog is not cancelable, so it closes only through one of its two buttons.
    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.CommentDialogTheme);
    builder.setMessage(R.string.comment_tips);
    builder.setCancelable(false);
    builder.setPositiveButton(R.string.really_comment_it,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            openStore();
            RequestParams params = new RequestParams();
            params.put("uuid", DeviceIdentity.getUuid());
            // The reply is ignored, because the anonymous handler overrides neither callback.
            ApiClient.sendRequest("comment", params, true, new ApiResponseHandler(){});
          }
        });
    builder.setNegativeButton(R.string.comment_later,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) { }
        });
    // Showing a dialog on a finishing activity is skipped, so a late panel reply does not try to
    // attach a window to a closing screen.
    if (!activity.isFinishing()) {
      builder.create().show();
    }
  }

  public void fetchPanel(boolean isLogin) {
    RequestParams params = new RequestParams();
    params.put("uuid", DeviceIdentity.getUuid());
    params.put("language", currentLocale());
    params.put("locate", Locale.getDefault().getCountry());
    params.put("is_login", Boolean.valueOf(isLogin));
    ApiClient.sendRequest(
        "panel",
        params,
        true,
        new ApiResponseHandler() {
          @Override
          public void onFirstSuccess(int statusCode, Header[] headers, JSONObject response) {
            Log.e("PanelInfo", Integer.toString(statusCode));
            Log.e("PanelInfo", response.toString());

            try {
              // Each getX call throws JSONException on a missing or mistyped key, which ends
              // parsing at the catch below; fields already assigned keep their new values.
              boolean succ = response.getBoolean("succ");
              if (succ) {
                vip = response.getBoolean("is_vip");
                deadTime = response.getInt("deadtime");
                showAd = response.getBoolean("is_show_ad");
                updateChecker = response.getBoolean("update_checker");
                showCommentTip = response.getBoolean("show_comment_tip");
                // The update check and the comment dialog run before download_url and vpn_list are
                // read, so they still happen if those later keys fail to parse.
                if (updateChecker) {
                  com.dorvotia.free.fast.vpn.proxy.auto_update.UpdateChecker.check(activity);
                }
                if (showCommentTip) {
                  showCommentDialog();
                }
                downloadUrl = response.getString("download_url");
                JSONArray vpnList = response.getJSONArray("vpn_list");
                // Entries go into a fresh map; a repeated id in vpn_list makes the later entry
                // replace the earlier one.
                vpnEntries = new HashMap<Integer, VpnEntry>();
                for (int i = 0; i < vpnList.length(); ++i) {
                  JSONObject vpnEntry = vpnList.getJSONObject(i);
                  Integer id = vpnEntry.getInt("id");
                  Integer vpnId = vpnEntry.getInt("vpn_id");
                  String vpnName = vpnEntry.getString("name");
                  String flagId = vpnEntry.getString("icon_name");
                  vpnEntries.put(id, new VpnEntry(id, vpnId, vpnName, flagId));
                }

                // Set last chosen VPN
                if (vpnEntries.size() > 0) {
                  // Use last chosen vpn location
                  int lastChosenVpnId = VpnConnector.getInstance().getChosenVpnId();
                  VpnEntry lastEntry = findEntryByVpnId(vpnEntries, lastChosenVpnId);
                  // Keeps the last server if it is still listed; otherwise falls back to the entry
                  // with id 0, or to the first listed when no id is 0, without saving it, so a
                  // stored choice is not overwritten.
                  if (lastChosenVpnId != -1 && lastEntry != null) {
                    ((FreeVPN) activity).setLocationIcon(lastEntry.getFlagResId());
                  } else {
                    // Example: ids 3, 0, 5 pick 0; ids 3, 5 pick 3, the first element of the JSON
                    // array.
                    Integer firstId =
                        vpnEntries.containsKey(0) ? 0 : vpnList.getJSONObject(0).getInt("id");
                    ((FreeVPN) activity).setLocationIcon(vpnEntries.get(firstId).getFlagResId());
                    // set chosen vpn as first one in panel
                    VpnConnector.getInstance()
                        .setChosenVpnId(vpnEntries.get(firstId).getVpnId(), false);
                  }
                }

                // tips is optional; when present, it is shown in a plain dialog after the location
                // is set.
                if (response.has("tips")) {
                  String tips = response.getString("tips");
                  showTips(tips);
                }

                // Saved so that onFailure can replay it; a replay saves the same text again.
                AppInitializer.getInstance().put("PanelInfo", response.toString());

                // Count panel loads; show the tooltip while the count is below three
                String panelTime = AppInitializer.getInstance().get("PANEL_INFO_TIME");
                // Trace: a stored value that reads empty becomes "0" with no tooltip; the next
                // loads read 0, 1 and 2, show the tooltip and store 1, 2 and 3; from 3 on, no
                // tooltip, but the count keeps rising.
                if (panelTime == "") {
                  AppInitializer.getInstance().put("PANEL_INFO_TIME", Integer.toString(0));
                } else {
                  try {
                    int times = Integer.parseInt(panelTime);
                    if (times < 3) {
                      ((FreeVPN) activity).showTooltip();
                    }
                    AppInitializer.getInstance().put("PANEL_INFO_TIME", Integer.toString(times + 1));
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
              } else {
                // A reply with succ false toasts the server's reason and leaves all panel state as
                // it was.
                String reason = response.getString("reason");
                Toast.makeText(activity, reason, Toast.LENGTH_LONG).show();
              }
            } catch (JSONException e) {
              Log.e("PanelInfo", e.toString());
            }
          }

          @Override
          public void onFailure(int statusCode, Throwable e) {
            // Reached only after both hosts failed, because ApiResponseHandler ignores the first
            // failure.
            FirebaseCrash.log("PanelInfo code:" + statusCode);
            FirebaseCrash.report(new Exception(e));

            // Replays the cached reply through onSuccess with status 200, which reaches
            // onFirstSuccess only if this handler has not yet succeeded; a cache that does not parse
            // is ignored.
            String cached = AppInitializer.getInstance().get("PanelInfo");
            if (cached != "") {
              try {
                onSuccess(200, null, new JSONObject(cached));
              } catch (Exception ignored) {
              }
            }
          }
        });
  }

  public boolean isShowAd() {
    return showAd;
  }

  public String getDownloadUrl() {
    return downloadUrl;
  }

  /**
   * Tries the market scheme first and falls back to the web store page when no installed app
   * handles it.
   */
  public void openStore() {
    final String appPackageName = activity.getPackageName();
    try {
      activity.startActivity(
          new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
    } catch (android.content.ActivityNotFoundException anfe) {
      activity.startActivity(
          new Intent(
              Intent.ACTION_VIEW,
              Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
    }
  }

  /**
   * Returns false when there is no connectivity service or no active network; a network that is
   * still connecting counts as available.
   */
  public boolean isNetworkAvailable() {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
    boolean isAvailable = false;
    if (connectivityManager != null) {
      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
      if (networkInfo != null) {
        isAvailable = networkInfo.isConnectedOrConnecting();
      }
    }
    return isAvailable;
  }

  /**
   * Returns the stored map itself; the next successful fetch replaces it rather than changing it.
   */
  public HashMap<Integer, VpnEntry> getVpnEntries() {
    return vpnEntries;
  }
}
