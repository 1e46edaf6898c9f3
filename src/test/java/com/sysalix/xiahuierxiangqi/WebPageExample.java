/*
 * Replays a scripted page session against a launched MainActivity and prints each response as it
 * arrives, so the plug-in can be tried without a device.
 */
package com.sysalix.xiahuierxiangqi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the web page's part. Launches MainActivity and sends it the calls in the file
 * named by -Dcalls, one a line ("NativeSfx.play {"name":"move"}", or "wait 400" to let 400 ms
 * pass), printing each response as it arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageExample {
  @Test
  public void run() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      // Splits at the first space only, so the JSON options after the call name may themselves
      // contain spaces.
      String[] parts = line.trim().split(" ", 2);
      if (parts[0].isEmpty()) continue;
      if (parts[0].equals("wait")) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(parts[1].trim())));
        continue;
      }
      // The first dot divides plugin from method, so "NativeSfx.play" gives NativeSfx and play.
      int dot = parts[0].indexOf('.');
      activity.callPlugin(parts[0].substring(0, dot), parts[0].substring(dot + 1),
          new JSONObject(parts.length > 1 ? parts[1] : "{}"),
          (data, error) -> System.out.println(line.trim()
              + (error == null ? " -> resolved " + data : " -> rejected " + error)));
    }
    // Runs the tasks already due without moving the clock, so plays scheduled past the last wait
    // never print.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
