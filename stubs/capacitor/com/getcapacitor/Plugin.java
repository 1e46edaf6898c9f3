// Stand-in for the Capacitor runtime (the host that loads this plug-in); not the real library.
package com.getcapacitor;

import android.content.Context;

public class Plugin {
  Context context;

  public void load() {}

  public Context getContext() {
    return context;
  }
}
