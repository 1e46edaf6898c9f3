/*
 * Drives the NativeSfx plug-in the way the page would, through MainActivity's callPlugin, and
 * checks two outputs: the responses each call gets, and the lines the stub sound device prints to
 * stdout when it plays. Each test gets a fresh activity and its own capture. Time moves only when
 * a test idles the main looper, so loads and delayed plays can be checked both before and after
 * they are due.
 */
package com.sysalix.xiahuierxiangqi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The page's calls, sent through MainActivity's bridge; the speaker's lines are read from stdout. */
@RunWith(RobolectricTestRunner.class)
public class NativeSfxPluginTest {
  private final List<String> responses = new ArrayList<>();
  private final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
  private final PrintStream stdout = System.out;
  private MainActivity activity;

  @Before
  public void launch() {
    // Stdout is swapped only after setup, so the capture holds just what the test's own calls
    // print.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    System.setOut(new PrintStream(speaker, true));
  }

  @After
  public void restoreStdout() {
    System.setOut(stdout);
  }

  private void call(String method, String options) throws Exception {
    activity.callPlugin("NativeSfx", method, new JSONObject(options),
        (data, error) -> responses.add(error == null ? "resolved " + data : "rejected " + error));
  }

  private void waitMs(long ms) {
    // Moves the paused main looper's clock forward and runs every task due by then, such as load
    // reports and delayed plays; waitMs(0) runs only the tasks already due.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private void preloadMove() throws Exception {
    call("preload", "{\"files\":[\"sfx/move.wav\"]}");
    waitMs(0);
    // Cleared so each test sees only the responses to its own calls.
    responses.clear();
  }

  @Test
  public void launchRegistersAndLoadsThePlugin() throws Exception {
    call("preload", "{\"files\":[]}");
    // Checked without idling, so a preload with nothing to load answers at once.
    assertEquals(List.of("resolved {\"loaded\":[],\"failed\":[]}"), responses);
  }

  @Test
  public void preloadNamesRealFilesLoadedAndTheRestFailed() throws Exception {
    call("preload", "{\"files\":[\"sfx/move.wav\",\"sfx/missing.wav\",\"sfx/broken.wav\"]}");
    call("preload", "{\"files\":[\"sfx/capture.wav\"]}");
    // Only the overlapping call has answered so far; the first one waits for its load reports.
    assertEquals(List.of("rejected preload already running"), responses);
    waitMs(0);
    assertEquals("resolved {\"loaded\":[\"move\"],\"failed\":[\"missing\",\"broken\"]}", responses.get(1));
    call("preload", "{\"files\":[\"sfx/missing.wav\"]}");
    // This is also asserted without idling, so a preload in which no file loads answers on the
    // spot; failed names drop their folder and extension.
    assertEquals("resolved {\"loaded\":[],\"failed\":[\"missing\"]}", responses.get(2));
  }

  @Test
  public void playClampsVolumeAndRateAndWaitsForItsDelay() throws Exception {
    preloadMove();
    call("play", "{\"name\":\"move\",\"volume\":3,\"rate\":3}");
    call("play", "{\"name\":\"move\",\"rate\":0.1,\"delayMs\":300}");
    call("play", "{\"name\":\"nope\"}");
    // Volume 3 and rate 3 come out as 1.0 and 2.0, sample 1 is the move loaded in preloadMove, and
    // the unknown name prints nothing.
    assertEquals("play sample 1 volume 1.0 rate 2.0\n", speaker.toString());
    waitMs(299);
    assertEquals("play sample 1 volume 1.0 rate 2.0\n", speaker.toString());
    waitMs(1);
    // At 300 ms the delayed play runs, with rate 0.1 raised to 0.5 and volume defaulting to 1.0.
    assertEquals("play sample 1 volume 1.0 rate 2.0\nplay sample 1 volume 1.0 rate 0.5\n",
        speaker.toString());
    // Every play resolves, even the one with the unknown name.
    assertEquals(List.of("resolved {}", "resolved {}", "resolved {}"), responses);
  }

  @Test
  public void stopAllCancelsDelayedPlays() throws Exception {
    preloadMove();
    call("play", "{\"name\":\"move\",\"delayMs\":300}");
    call("stopAll", "{}");
    waitMs(1000);
    assertEquals("", speaker.toString());
  }

  @Test
  public void releaseSilencesPlayAndRejectsPreload() throws Exception {
    preloadMove();
    call("release", "{}");
    call("play", "{\"name\":\"move\"}");
    call("preload", "{\"files\":[\"sfx/move.wav\"]}");
    waitMs(0);
    assertEquals("", speaker.toString());
    assertEquals(List.of("resolved {}", "resolved {}", "rejected soundpool unavailable"), responses);
  }
}
