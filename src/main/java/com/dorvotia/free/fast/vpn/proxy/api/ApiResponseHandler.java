package com.dorvotia.free.fast.vpn.proxy.api;

import a.a.a.a.e_2;

import org.json.JSONObject;

/**
 * One instance is shared by both redundant requests: onSuccess fires only for the first success,
 * and onFailure only once a second failure arrives.
 */
public class ApiResponseHandler extends com.a.a.a.f {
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
  public void a(int code, e_2[] headers, String responseString, Throwable e) {
    handleFailure(code, e);
  }

  @Override
  public void a(int code, e_2[] headers, Throwable e, JSONObject errorResponse) {
    handleFailure(code, e);
  }

  public void onFailure(int code, Throwable e) {}

  public void onSuccess(int code, e_2[] headers, JSONObject response) {}

  @Override
  public void b(int code, e_2[] headers, JSONObject response) {
    // A later success from the other host is dropped.
    if (!succeeded) {
      onSuccess(code, headers, response);
      succeeded = true;
    }
  }
}
