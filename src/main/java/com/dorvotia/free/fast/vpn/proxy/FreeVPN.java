/*
 * Drives the main screen: the location button lists the panel's VPN entries and stores the pick,
 * and the connect button either stops the running tunnel or, when the network is up, asks
 * VpnConnector to connect. onCreate registers this activity with the PanelManager, VpnConnector
 * and RunningAppsReporter singletons before it restores the saved choice, fetches the panel and
 * refreshes the ban list. The tunnel field is the only connection state here: connectVpn sets it
 * and flips the button to Disconnect, and toggleConnection clears it.
 */
package com.dorvotia.free.fast.vpn.proxy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvotia.free.fast.vpn.proxy.api.ApiClient;
import com.dorvotia.free.fast.vpn.proxy.api.PanelManager;
import com.dorvotia.free.fast.vpn.proxy.api.RunningAppsReporter;
import com.dorvotia.free.fast.vpn.proxy.api.VpnConnector;
import com.dorvotia.free.fast.vpn.proxy.tunnel.VpnTunnel;

import java.util.ArrayList;
import java.util.Random;

public class FreeVPN extends Activity {
  private ImageButton locationButton;
  private Button connectButton;
  private TextView serverText;
  /** The running tunnel, or null while disconnected. */
  private VpnTunnel tunnel;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_free_vpn);
    locationButton = findViewById(R.id.location_button);
    connectButton = findViewById(R.id.connect_button);
    serverText = findViewById(R.id.server_text);
    locationButton.setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View v) {
            chooseLocation();
          }
        });
    connectButton.setOnClickListener(
        new View.OnClickListener() {
          public void onClick(View v) {
            toggleConnection();
          }
        });

    PanelManager.getInstance().setActivity(this);
    VpnConnector.getInstance().setActivity(this);
    RunningAppsReporter.getInstance().setActivity(this);
    try {
      // The package's versionName goes to ApiClient; if the lookup fails, the error is only logged
      // and setVersion is not called.
      ApiClient.setVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
    } catch (PackageManager.NameNotFoundException e) {
      Log.e("FreeVPN", e.toString());
    }
    VpnConnector.getInstance().restoreChosenVpn();
    PanelManager.getInstance().fetchPanel(true);
    RunningAppsReporter.getInstance().refresh();
  }

  private void chooseLocation() {
    // Copying the values into a list fixes one order for both the names and the click handler, so
    // index which picks the entry whose name was tapped; an empty map gives a dialog with no
    // items.
    final ArrayList<PanelManager.VpnEntry> entries =
        new ArrayList<PanelManager.VpnEntry>(PanelManager.getInstance().getVpnEntries().values());
    String[] names = new String[entries.size()];
    for (int i = 0; i < names.length; ++i) {
      names[i] = entries.get(i).getName();
    }
    new AlertDialog.Builder(this)
        .setTitle(R.string.choose_location)
        .setItems(names,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                PanelManager.VpnEntry entry = entries.get(which);
                // Passing true makes the choice outlast a restart within the hour, as FreeVPNTest
                // checks; the test's own calls pass false to change only the current choice.
                VpnConnector.getInstance().setChosenVpnId(entry.getVpnId(), true);
                setLocationIcon(entry.getFlagResId());
              }
            })
        .show();
  }

  private void toggleConnection() {
    if (tunnel != null) {
      tunnel.stop();
      tunnel = null;
      serverText.setText("");
      setFabToConnect();
    } else if (PanelManager.getInstance().isNetworkAvailable()) {
      // The label stays Connecting until a reply handler replaces it; a second tap in the
      // meantime, with tunnel still null, asks to connect again.
      connectButton.setText(R.string.connecting);
      VpnConnector.getInstance().connect();
    } else {
      Toast.makeText(this, R.string.no_network, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Starts the tunnel through one server, picked with a chance proportional to its prob.
   */
  public void connectVpn(String clientIp, String cryptoKey, String cryptoIv, int vpnAddrCount,
      String[] vpnAddr, int[] vpnPort, int[] vpnProb) {
    int total = 0;
    for (int i = 0; i < vpnAddrCount; ++i) {
      total += vpnProb[i];
    }
    int pick = 0;
    // Walks the cumulative weights: with probs {0, 3, 1}, total is 4, and r = 3 skips entry 0 (3
    // >= 0), then entry 1 (3 >= 3, r becomes 0), and stops at entry 2, so a prob of 0 is never
    // chosen. total must be positive or nextInt throws, and vpnAddrCount must not exceed the
    // arrays' lengths.
    for (int r = new Random().nextInt(total); r >= vpnProb[pick]; ++pick) {
      r -= vpnProb[pick];
    }
    tunnel = new VpnTunnel(clientIp, cryptoKey, cryptoIv, vpnAddr[pick], vpnPort[pick]);
    serverText.setText(vpnAddr[pick] + ":" + vpnPort[pick]);
    connectButton.setText(R.string.disconnect);
  }

  public void setLocationIcon(int flagResId) {
    locationButton.setImageResource(flagResId);
  }

  public void showTooltip() {
    Toast.makeText(this, R.string.location_tooltip, Toast.LENGTH_LONG).show();
  }

  public void setFabToConnect() {
    connectButton.setText(R.string.connect);
  }

  public void showErrorDialog() {
    new AlertDialog.Builder(this)
        .setMessage(R.string.conn_error)
        .setPositiveButton(android.R.string.ok, null)
        .show();
  }
}
