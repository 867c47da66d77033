package com.dorvotia.free.fast.vpn.proxy.api;

import com.a.a.a.l;

import java.util.Random;

public class ApiClient {
  private final static com.a.a.a.a_2 client = createClient();

  private static com.a.a.a.a_2 createClient() {
    com.a.a.a.a_2 client = new com.a.a.a.a_2(false, 443, 443); // HTTP, HTTPS port
    client.a(15000);
    client.a(0, 0);
    return client;
  }

  private static String joinUrl(String a, String b) {
    return a + b;
  }

  public static void setVersion(String val) {
    client.a("ver", val);
  }

  /**
   * When redundant is true the nonce is added to the shared params object, so the primary request
   * carries it too, and one handler serves both requests.
   */
  public static void sendRequest(
      String url, l params, Boolean redundant, com.a.a.a.c responseHandler) {
    if (redundant) {
      params.a("nonce", randomNonce());
      client.a(joinUrl("https://backup.service.example/", url), params, responseHandler);
    }

    client.a(joinUrl("https://primary.service.example/", url), params, responseHandler);
  }

  private static int randomNonce() {
    return new Random().nextInt(10240);
  }
}
