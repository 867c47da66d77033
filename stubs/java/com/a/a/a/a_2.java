package com.a.a.a;

import com.loopj.android.http.AsyncHttpClient;

/**
 * Bridge: the shrunk name of the HTTP client that the api package calls; hands on to
 * android-async-http's AsyncHttpClient.
 */
public class a_2 extends AsyncHttpClient {
  public a_2(boolean fixNoHttpResponseException, int httpPort, int httpsPort) {
    super(fixNoHttpResponseException, httpPort, httpsPort);
  }

  public void a(int timeout) {
    setTimeout(timeout);
  }

  public void a(int retries, int timeout) {
    setMaxRetriesAndTimeout(retries, timeout);
  }

  public void a(String header, String value) {
    addHeader(header, value);
  }

  /** A POST of params as a form. */
  public void a(String url, l params, c responseHandler) {
    post(url, params, responseHandler);
  }
}
