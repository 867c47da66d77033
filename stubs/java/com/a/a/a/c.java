package com.a.a.a;

import com.loopj.android.http.ResponseHandlerInterface;

/** Bridge: the shrunk name of the response handler type of android-async-http. */
public interface c extends ResponseHandlerInterface {}
