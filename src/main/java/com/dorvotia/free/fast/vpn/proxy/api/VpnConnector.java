/*
 * Holds the user's chosen VPN server id and asks the server for connection parameters.
 * setChosenVpnId can save the id with a timestamp in seconds, and restoreChosenVpn brings it back
 * only if it was saved less than an hour ago. connect posts the uuid, plus vpn_id when one is
 * chosen, to "connect" on both hosts; the first success parses the tunnel config, AES key and IV,
 * and the server list into parallel arrays for FreeVPN.connectVpn. When both hosts fail, it resets
 * the connect button and counts failures, showing an error dialog on the third.
 */
package com.dorvotia.free.fast.vpn.proxy.api;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.dorvotia.free.fast.vpn.proxy.FreeVPN;
import com.dorvotia.free.fast.vpn.proxy.AppInitializer;
import com.dorvotia.free.fast.vpn.proxy.R;
import com.dorvotia.free.fast.vpn.proxy.device.DeviceIdentity;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

public class VpnConnector {
  /**
   * -1 means nothing is chosen; PanelManager relies on this value to decide whether to fall back
   * to a listed server.
   */
  private int chosenVpnId = -1;
  /**
   * Counts connect calls in which both hosts failed; it resets on a successful reply and after the
   * error dialog is shown.
   */
  private int failCount = 0;
  private Activity activity;

  private static VpnConnector instance = new VpnConnector();

  private VpnConnector() {}

  /**
   * save false changes only the in-memory choice, so the stored choice and its timestamp stay as
   * they were.
   */
  public void setChosenVpnId(int vpnId, boolean save) {
    chosenVpnId = vpnId;
    if (save) {
      AppInitializer.getInstance().put("CHOOSE_VPN_ID", Integer.toString(vpnId));
      // The timestamp is seconds since the epoch, matching the one-hour check in restoreChosenVpn.
      AppInitializer.getInstance().put("CHOOSE_VPN_ID_TIME", Long.toString(System.currentTimeMillis() / 1000));
    }
  }

  public void setActivity(Activity _activity) {
    activity = _activity;
  }

  public int getChosenVpnId() {
    return chosenVpnId;
  }

  public void restoreChosenVpn() {
    String userVpn = AppInitializer.getInstance().get("CHOOSE_VPN_ID");
    String vpnSetTime = AppInitializer.getInstance().get("CHOOSE_VPN_ID_TIME");
    // Nothing is restored unless both the id and the time were stored.
    if (userVpn == "" || vpnSetTime == "") return;
    try {
      int vpnId = Integer.parseInt(userVpn);
      int timeLong = Integer.parseInt(vpnSetTime);
      // Example: saved at 1000000 and now 1003000 gives 3000, under 3600, so it is restored; at
      // 1003600 it is not. A value that fails to parse as an int leaves chosenVpnId unchanged.
      if (System.currentTimeMillis() / 1000 - timeLong < 3600) {
        chosenVpnId = vpnId;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static VpnConnector getInstance() {
    return instance;
  }

  public void connect() {
    RequestParams params = new RequestParams();
    params.put("uuid", DeviceIdentity.getUuid());
    // An id of 0 or -1 leaves out vpn_id, so the server picks the location.
    if (chosenVpnId > 0) {
      params.put("vpn_id", chosenVpnId);
    }

    ApiClient.sendRequest(
        "connect",
        params,
        true,
        new ApiResponseHandler() {
          @Override
          public void onFirstSuccess(int statusCode, Header[] headers, JSONObject response) {
            Log.e("HttpsConnect", Integer.toString(statusCode));

            try {
              boolean succ = response.getBoolean("succ");
              if (succ) {
                String clientIp = response.getString("tun_config");
                String cryptoKey = response.getString("aes_crypto_key");
                String cryptoIv = response.getString("aes_crypto_iv");

                JSONArray serverList = response.getJSONArray("vpn_server_info");
                int vpnAddrCount = serverList.length();
                // Parallel arrays: index i in each holds the address, port and prob of the same
                // server.
                String[] vpnAddr = new String[vpnAddrCount];
                int[] vpnPort = new int[vpnAddrCount];
                int[] vpnProb = new int[vpnAddrCount];

                for (int i = 0; i < vpnAddrCount; ++i) {
                  JSONObject vpnServer = serverList.getJSONObject(i);
                  vpnAddr[i] = vpnServer.getString("address");
                  vpnPort[i] = vpnServer.getInt("port");
                  vpnProb[i] = vpnServer.getInt("prob");
                }
                // A successful reply clears the failure count, so the three-failure count starts
                // again.
                failCount = 0;

                // Initialize Vpn connection
                ((FreeVPN) activity)
                    .connectVpn(
                        clientIp, cryptoKey, cryptoIv, vpnAddrCount, vpnAddr, vpnPort, vpnProb);
              } else {
                ((FreeVPN) activity).setFabToConnect();
                // A reply with succ false resets the button and toasts the reason, but does not
                // change failCount.
                String reason = response.getString("reason");
                Toast.makeText(activity.getApplicationContext(), reason, Toast.LENGTH_LONG).show();
              }
            } catch (Exception e) {
              Log.e("HttpsConnect", e.toString());
            }
          }

          @Override
          public void onFailure(int statusCode, Throwable e) {
            ((FreeVPN) activity).setFabToConnect();

            failCount++;
            // Example: the first two double failures each show a toast; the third shows the error
            // dialog and resets the count to 0.
            if (failCount >= 3) {
              ((FreeVPN) activity).showErrorDialog();
              failCount = 0;
            } else {
              Toast.makeText(activity, activity.getResources().getText(R.string.conn_failed_tips), Toast.LENGTH_LONG).show();
            }
            com.google.firebase.crash.FirebaseCrash.log("HttpsConnect code:" + statusCode);
            com.google.firebase.crash.FirebaseCrash.report(new Exception(e));
          }
        });
  }
}
