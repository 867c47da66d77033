package com.a.a.a;

import a.a.a.a.e_2;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * Bridge: the shrunk name of the JSON response handler; hands on to android-async-http's
 * JsonHttpResponseHandler, whose failure callbacks reach a(...) and whose success callback reaches
 * b(...).
 */
public class f extends JsonHttpResponseHandler implements c {
  public void a(int code, e_2[] headers, String responseString, Throwable e) {}

  public void a(int code, e_2[] headers, Throwable e, JSONObject errorResponse) {}

  public void b(int code, e_2[] headers, JSONObject response) {}

  @Override
  public void onFailure(int code, Header[] headers, String responseString, Throwable e) {
    a(code, wrap(headers), responseString, e);
  }

  @Override
  public void onFailure(int code, Header[] headers, Throwable e, JSONObject errorResponse) {
    a(code, wrap(headers), e, errorResponse);
  }

  @Override
  public void onSuccess(int code, Header[] headers, JSONObject response) {
    b(code, wrap(headers), response);
  }

  private static e_2[] wrap(Header[] headers) {
    if (headers == null) {
      return null;
    }
    e_2[] wrapped = new e_2[headers.length];
    for (int i = 0; i < headers.length; ++i) {
      wrapped[i] = new e_2(headers[i]);
    }
    return wrapped;
  }
}
