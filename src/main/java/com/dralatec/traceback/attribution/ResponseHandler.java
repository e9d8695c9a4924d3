package com.dralatec.traceback.attribution;

import org.json.JSONObject;

public abstract interface ResponseHandler {
  public abstract void onResponse(HttpResponse response);
  
  public abstract void onJsonResponse(JSONObject json);
}
