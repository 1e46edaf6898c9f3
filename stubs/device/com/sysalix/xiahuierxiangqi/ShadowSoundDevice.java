// Stand-in for the device's sound decoder and speaker, for Robolectric, whose SoundPool cannot load
// from a file descriptor. Registered in src/test/resources/robolectric.properties.
package com.sysalix.xiahuierxiangqi;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

@Implements(SoundPool.class)
public class ShadowSoundDevice extends ShadowSoundPool {
  @RealObject private SoundPool pool;
  private SoundPool.OnLoadCompleteListener listener;
  private int lastSampleId;

  @Override
  @Implementation
  protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
    super.setOnLoadCompleteListener(listener);
    this.listener = listener;
  }

  /** Takes the load, and reports it from the main looper as the device does once it decoded. */
  @Implementation
  protected int load(AssetFileDescriptor afd, int priority) {
    int sampleId = ++lastSampleId;
    // Success rests only on the first twelve bytes matching a known header, whereas a real
    // SoundPool decodes the file and fails on bad data past the header.
    int status = isAudio(afd) ? 0 : 1;
    new Handler(Looper.getMainLooper()).post(() -> {
      if (listener != null) listener.onLoadComplete(pool, sampleId, status);
    });
    return sampleId;
  }

  @Override
  protected int _play(int sampleId, float left, float right, int priority, int loop, float rate) {
    // Also prints each play to stdout, and the tests read these lines as the speaker.
    System.out.println("play sample " + sampleId + " volume " + left + " rate " + rate);
    return super._play(sampleId, left, right, priority, loop, rate);
  }

  /** Tells RIFF/WAVE, Ogg, MP3 with an ID3 tag or an MPEG frame sync by their first bytes. */
  private static boolean isAudio(AssetFileDescriptor afd) {
    ByteBuffer head = ByteBuffer.allocate(12);
    try {
      new FileInputStream(afd.getFileDescriptor()).getChannel().read(head, afd.getStartOffset());
    } catch (IOException e) {
      return false;
    }
    byte[] b = head.array();
    String text = new String(b, StandardCharsets.ISO_8859_1);
    return text.startsWith("RIFF") && text.startsWith("WAVE", 8) || text.startsWith("OggS")
        || text.startsWith("ID3") || b[0] == (byte) 0xFF && (b[1] & 0xE0) == 0xE0;
  }
}
