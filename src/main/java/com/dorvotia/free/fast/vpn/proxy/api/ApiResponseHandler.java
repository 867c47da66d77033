package com.dorvotia.free.fast.vpn.proxy.api;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * One instance is shared by both redundant requests: onFirstSuccess fires only for the first
 * success, and onFailure only once a second failure arrives.
 */
public class ApiResponseHandler extends JsonHttpResponseHandler {
  private boolean succeeded = false;
  private boolean failureSeen = false;

  private void handleFailure(int code, Throwable e) {
    // The first failure is ignored, since the request may still succeed on the other host.
    if (!failureSeen) {
      failureSeen = true;
    } else {
      onFailure(code, e);
    }
  }

  @Override
  public void onFailure(int code, Header[] headers, String responseString, Throwable e) {
    handleFailure(code, e);
  }

  @Override
  public void onFailure(int code, Header[] headers, Throwable e, JSONObject errorResponse) {
    handleFailure(code, e);
  }

  public void onFailure(int code, Throwable e) {}

  public void onFirstSuccess(int code, Header[] headers, JSONObject response) {}

  @Override
  public void onSuccess(int code, Header[] headers, JSONObject response) {
    // A later success from the other host is dropped.
    if (!succeeded) {
      onFirstSuccess(code, headers, response);
      succeeded = true;
    }
  }
}
