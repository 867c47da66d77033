/*
 * Click listener for the tips dialog's OK button; it keeps its PanelManager, but onClick does
 * nothing.
 */
package com.dorvotia.free.fast.vpn.proxy.api;

import android.content.DialogInterface;

class PanelManagerClickListener implements DialogInterface.OnClickListener {
  final PanelManager manager;

  PanelManagerClickListener(PanelManager manager) {
    this.manager = manager;
  }

  public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
  }
}
