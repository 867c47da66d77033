package com.dorvotia.free.fast.vpn.proxy.tunnel;

import android.util.Log;

/**
 * Stand-in for the device's VPN tunnel (packets, AES), which no served package does: keeps the
 * settings that it was started with and moves no packets.
 */
public class VpnTunnel {
  public final String clientIp;
  public final String cryptoKey;
  public final String cryptoIv;
  public final String serverAddress;
  public final int serverPort;

  public VpnTunnel(
      String clientIp, String cryptoKey, String cryptoIv, String serverAddress, int serverPort) {
    this.clientIp = clientIp;
    this.cryptoKey = cryptoKey;
    this.cryptoIv = cryptoIv;
    this.serverAddress = serverAddress;
    this.serverPort = serverPort;
    Log.i("VpnTunnel", "started " + clientIp + " via " + serverAddress + ":" + serverPort);
  }

  public void stop() {
    Log.i("VpnTunnel", "stopped " + clientIp);
  }
}
