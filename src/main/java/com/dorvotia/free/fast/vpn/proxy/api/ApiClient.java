/*
 * Sends each API call as a POST through one shared async HTTP client that waits up to 15 seconds
 * and does not retry. A redundant call first adds a random nonce to the params and posts to the
 * backup host, then posts the same params and handler to the primary host.
 */
package com.dorvotia.free.fast.vpn.proxy.api;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import java.util.Random;

public class ApiClient {
  private final static AsyncHttpClient client = createClient();

  private static AsyncHttpClient createClient() {
    AsyncHttpClient client = new AsyncHttpClient(false, 443, 443); // HTTP, HTTPS port
    client.setTimeout(15000);
    client.setMaxRetriesAndTimeout(0, 0);
    return client;
  }

  private static String joinUrl(String a, String b) {
    return a + b;
  }

  public static void setVersion(String val) {
    client.addHeader("ver", val);
  }

  public static void sendRequest(
      String url,
      RequestParams params,
      Boolean redundant,
      ResponseHandlerInterface responseHandler) {
    // Both posts share one handler object, so ApiResponseHandler receives both replies and reacts
    // to the first success or to the second failure.
    if (redundant) {
      params.put("nonce", randomNonce());
      client.post(joinUrl("https://backup.service.example/", url), params, responseHandler);
    }

    client.post(joinUrl("https://primary.service.example/", url), params, responseHandler);
  }

  private static int randomNonce() {
    return new Random().nextInt(10240);
  }
}
