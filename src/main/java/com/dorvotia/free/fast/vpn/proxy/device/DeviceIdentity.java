/*
 * Gives a per-install id that lasts while the "app" preferences are kept; an empty stored value
 * counts as missing and is replaced.
 */
package com.dorvotia.free.fast.vpn.proxy.device;

import com.dorvotia.free.fast.vpn.proxy.AppInitializer;

import java.util.UUID;

public class DeviceIdentity {
  /**
   * A random UUID, made on first use and kept through AppInitializer.
   */
  public static String getUuid() {
    String uuid = AppInitializer.getInstance().get("UUID");
    if (uuid.isEmpty()) {
      uuid = UUID.randomUUID().toString();
      AppInitializer.getInstance().put("UUID", uuid);
    }
    return uuid;
  }
}
