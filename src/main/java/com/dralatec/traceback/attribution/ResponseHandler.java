/*
 * Callback pair for request outcomes: onFailure gets the HttpResponse, and onSuccess gets a
 * JSONObject.
 */
package com.dralatec.traceback.attribution;

import org.json.JSONObject;

public abstract interface ResponseHandler {
  public abstract void onFailure(HttpResponse response);
  
  public abstract void onSuccess(JSONObject json);
}
