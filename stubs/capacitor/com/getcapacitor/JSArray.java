// Stand-in for the Capacitor runtime (the host that loads this plug-in); not the real library.
package com.getcapacitor;

import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;

public class JSArray extends JSONArray {
  public JSArray(List<?> items) {
    super(items);
  }

  JSArray(String json) throws JSONException {
    super(json);
  }
}
