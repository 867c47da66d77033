package com.a.a.a;

import com.loopj.android.http.RequestParams;

/** Bridge: the shrunk name of the request params; hands on to android-async-http's RequestParams. */
public class l extends RequestParams {
  /** Sends value.toString() under key. */
  public void a(String key, Object value) {
    put(key, value);
  }
}
