// Stand-in for the Capacitor runtime (the host that loads this plug-in); not the real library.
// It reads the options of one call from the page and hands the answer to the page's listener.
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginCall {
  /** The page's side: gets the resolved data, or the message of a rejection (data then null). */
  public interface Listener {
    void response(JSObject data, String error);
  }

  private final JSONObject options;
  private final Listener listener;

  public PluginCall(JSONObject options, Listener listener) {
    this.options = options;
    this.listener = listener;
  }

  public JSArray getArray(String name) {
    JSONArray array = options.optJSONArray(name);
    try {
      return array == null ? null : new JSArray(array.toString());
    } catch (JSONException e) {
      return null;
    }
  }

  public String getString(String name) {
    return options.optString(name, null);
  }

  public Double getDouble(String name, Double defaultValue) {
    return options.optDouble(name, defaultValue);
  }

  public Integer getInt(String name, Integer defaultValue) {
    // optInt converts a double or a numeric string, so 300.7 reads as 300 here; Capacitor's getInt
    // returns the default for any value that is not an Integer.
    return options.optInt(name, defaultValue);
  }

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject data) {
    listener.response(data, null);
  }

  public void reject(String message) {
    listener.response(null, message);
  }
}
