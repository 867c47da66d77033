/*
 * Always shows the update dialog and compares no versions itself; its one button opens the
 * download URL with ACTION_VIEW, so a null URL makes Uri.parse throw and a URL that no installed
 * app handles makes startActivity throw.
 */
package com.dorvotia.free.fast.vpn.proxy.auto_update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.dorvotia.free.fast.vpn.proxy.R;
import com.dorvotia.free.fast.vpn.proxy.api.PanelManager;

public class UpdateChecker {
  /**
   * Tells that a new version is out; the button opens the panel's download URL, read at click time
   * since fetchPanel sets it after this check.
   */
  public static void check(final Activity activity) {
    new AlertDialog.Builder(activity)
        .setMessage(R.string.update_tips)
        .setPositiveButton(R.string.update_now,
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                activity.startActivity(new Intent(
                    Intent.ACTION_VIEW, Uri.parse(PanelManager.getInstance().getDownloadUrl())));
              }
            })
        .show();
  }
}
