// Stand-in for the Capacitor runtime (the host that loads this plug-in); not the real library.
// It does the bridge's part without a WebView: it loads the registered plug-ins and runs the
// page's calls on them.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> registered = new ArrayList<>();
  private final Map<String, Plugin> plugins = new HashMap<>();

  public void registerPlugin(Class<? extends Plugin> pluginClass) {
    registered.add(pluginClass);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (Class<? extends Plugin> pluginClass : registered) {
      try {
        Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
        plugin.context = this;
        plugin.load();
        plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("cannot create " + pluginClass.getName(), e);
      }
    }
  }

  /** Runs a call from the page, as {@code pluginName.methodName(options)}. */
  public void callPlugin(String pluginName, String methodName, JSONObject options,
      PluginCall.Listener listener) {
    PluginCall call = new PluginCall(options, listener);
    Plugin plugin = plugins.get(pluginName);
    if (plugin == null) {
      call.reject("\"" + pluginName + "\" plugin is not implemented on android");
      return;
    }
    try {
      Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
      if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException();
      // Invokes the method right away on the calling thread, whereas Capacitor posts plugin calls
      // to its own background thread.
      method.invoke(plugin, call);
    } catch (NoSuchMethodException e) {
      call.reject("\"" + pluginName + "." + methodName + "()\" is not implemented on android");
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new IllegalStateException(e);
    }
  }
}
