/*
 * Starts the Capacitor bridge activity with the native sound-effect plugin registered before the
 * bridge is created.
 */
package com.sysalix.xiahuierxiangqi;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

// 原生音效插件须在 super.onCreate 之前登记
public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(NativeSfxPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
