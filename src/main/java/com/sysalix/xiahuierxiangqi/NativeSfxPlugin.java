/*
 * Loads short sounds from app assets into a SoundPool and plays them by base name for a Capacitor
 * plugin. preload opens each asset and submits it to the pool, then resolves with loaded and
 * failed names once every submitted load has reported back. play looks up a name and plays it at
 * once or after a delay on the main looper. stopAll cancels delayed plays and stops recorded
 * streams, and release tears the pool down. The plugin methods and the load callback share the
 * maps under the instance lock.
 */
package com.sysalix.xiahuierxiangqi;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

// 原生音效（Android）：SoundPool 预加载与播放。
// 设计要点：延迟播放可由 stopAll 取消、加载失败名单用 requested 对比。
@CapacitorPlugin(name = "NativeSfx")
public class NativeSfxPlugin extends Plugin {

  /**
   * Caps how many streams the pool built in load may play at the same time.
   */
  private static final int MAX_STREAMS = 8;
  private SoundPool pool;
  // name -> sampleId（name 不含路径/扩展名）
  private final Map<String, Integer> sampleIds = new HashMap<>();
  // sampleId -> name（onLoadComplete 回调用）
  private final Map<Integer, String> idToName = new HashMap<>();
  // sampleId -> 保持打开的 AssetFileDescriptor：在 onLoadComplete（或失败路径）
  // 后才 close 对应 afd。
  private final Map<Integer, AssetFileDescriptor> afds = new HashMap<>();
  // 当前正在播放的流 id（供 stopAll 停止）
  private final Set<Integer> playing = new HashSet<>();
  // 待执行的延迟播放任务（供 stopAll 取消）
  private final Set<Runnable> pending = new HashSet<>();
  /**
   * Delayed plays and load-complete callbacks both run on the main thread, so they lock the
   * instance before touching shared state.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());

  // 本次 preload 的名单与进度
  private PluginCall preloadCall;
  /**
   * Holds the names asked for in this preload, in order and with duplicates, including names whose
   * asset could not be opened, so they can be reported as failed.
   */
  private final List<String> requested = new ArrayList<>();
  /**
   * Counts loads that were submitted but have not reported back yet; preload resolves when this
   * reaches zero.
   */
  private int loading;

  @Override
  public void load() {
    AudioAttributes attrs = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_GAME)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();
    pool = new SoundPool.Builder()
        .setMaxStreams(MAX_STREAMS)
        .setAudioAttributes(attrs)
        .build();
    pool.setOnLoadCompleteListener((sp, sampleId, status) -> {
      // Arrives on the main looper, while the plugin methods run on the plugin thread.
      synchronized (this) {
        // SoundPool 已读完 fd 数据（异步解码完成），现在才关闭 afd
        closeAfd(sampleId);
        String name = idToName.get(sampleId);
        if (name == null) return;
        if (status != 0) {
          // 加载失败：从映射中移除，避免 play() 命中不可用样本；同名的另一份若已载入则保留
          sampleIds.remove(name, sampleId);
        } else {
          sampleIds.put(name, sampleId);
        }
        // Each completion counts down once, whether it succeeded or failed.
        loading--;
        finishPreloadIfReady();
      }
    });
  }

  @PluginMethod
  public synchronized void preload(PluginCall call) {
    if (pool == null) {
      call.reject("soundpool unavailable");
      return;
    }
    // Only one preload may be in flight, because requested and loading describe a single batch.
    if (preloadCall != null) {
      call.reject("preload already running");
      return;
    }
    JSArray files = call.getArray("files");
    List<String> paths = new ArrayList<>();
    if (files != null) {
      try {
        for (int i = 0; i < files.length(); i++) {
          // Null entries are skipped; a JSONException stops reading but keeps the paths gathered
          // so far.
          String p = files.getString(i);
          if (p != null) paths.add(p);
        }
      } catch (JSONException e) { /* ignore malformed entries */ }
    }
    if (paths.isEmpty()) {
      // An empty list resolves at once and leaves the samples already loaded in place.
      call.resolve(result(new ArrayList<>(), new ArrayList<>()));
      return;
    }
    preloadCall = call;
    // A new preload replaces the name map, so samples from an earlier preload are no longer found
    // by play, and are unloaded from the pool.
    for (int id : idToName.keySet()) pool.unload(id);
    sampleIds.clear();
    idToName.clear();
    requested.clear();
    loading = 0;
    for (String p : paths) {
      String name = nameOf(p);
      // The name is recorded before opening, so an asset that fails here still shows up in failed.
      requested.add(name);
      loading++;
      int id;
      AssetFileDescriptor afd = null;
      try {
        afd = getContext().getAssets().openFd(p);
        id = pool.load(afd, 1);   // priority 1；解码完成后在 onLoadComplete 关闭 afd
      } catch (Exception e) {
        // Undoes the increment above, since no load callback will arrive for this path.
        loading--;
        closeQuietly(afd);
        continue;
      }
      if (id == 0) {
        loading--;
        closeQuietly(afd);
        continue;
      }
      afds.put(id, afd);           // 持有至 onLoadComplete
      // With duplicate names the later path wins here, for example sfx/a.ogg and ui/a.wav both map
      // a to the second id.
      sampleIds.put(name, id);
      idToName.put(id, name);
    }
    // No callback will ever call finishPreloadIfReady, so every requested name is reported as
    // failed right here.
    if (loading == 0) {            // 全部未提交成功
      PluginCall c = preloadCall;
      preloadCall = null;
      c.resolve(result(new ArrayList<>(), new ArrayList<>(requested)));
    }
  }

  @PluginMethod
  public synchronized void play(PluginCall call) {
    String name = call.getString("name");
    double volume = call.getDouble("volume", 1.0);
    double rate = call.getDouble("rate", 1.0);
    // A negative delay is treated as zero.
    int delayMs = Math.max(0, call.getInt("delayMs", 0));
    final Integer sid = name == null ? null : sampleIds.get(name);
    // An unknown name resolves without playing anything.
    if (pool == null || sid == null) {
      call.resolve();   // 未初始化或未预加载：静默跳过
      return;
    }
    // Volume is clamped to 0..1 and rate to 0.5..2, so volume 1.5 becomes 1.0 and rate 3 becomes
    // 2.0.
    final float vol = (float) Math.min(1.0, Math.max(0.0, volume));
    final float spRate = (float) Math.min(2.0, Math.max(0.5, rate));
    // The one-slot array lets the task lambda refer to itself when removing itself from pending.
    final Runnable[] self = new Runnable[1];
    final Runnable fire = () -> {
      if (pool == null) return;
      int stream = pool.play(sid, vol, vol, 1, 0, spRate);
      // Non-zero stream ids are kept so stopEverything can stop them.
      if (stream != 0) playing.add(stream);
    };
    // pending holds this wrapper, not fire, because removeCallbacks in stopAll only cancels the
    // exact Runnable that was posted. A task that stopAll took out of pending while it was starting
    // on the main looper does not play.
    final Runnable task = () -> {
      synchronized (this) { if (pending.remove(self[0])) fire.run(); }
    };
    self[0] = task;
    if (delayMs > 0) {
      pending.add(task);
      handler.postDelayed(task, delayMs);
    } else {
      // With no delay the sound plays at once on the calling thread, under the lock.
      fire.run();
    }
    call.resolve();   // 不等待播放结果
  }

  @PluginMethod
  public void stopAll(PluginCall call) {
    stopEverything();
    call.resolve();
  }

  @PluginMethod
  public synchronized void release(PluginCall call) {
    stopEverything();
    // With pool null, later plays resolve silently and delayed tasks that still fire return early.
    if (pool != null) {
      pool.release();
      pool = null;
    }
    sampleIds.clear();
    idToName.clear();
    closeAllAfds();
    // A preload still waiting on callbacks is rejected, because the released pool reports nothing
    // more.
    if (preloadCall != null) {
      preloadCall.reject("soundpool released");
      preloadCall = null;
    }
    call.resolve();
  }

  // 取消所有延迟播放 + 立即停掉所有流
  private synchronized void stopEverything() {
    // Each Runnable removed here is the same wrapper that play posted.
    for (Runnable r : pending) handler.removeCallbacks(r);
    pending.clear();
    if (pool != null) {
      for (int stream : playing) pool.stop(stream);
    }
    playing.clear();
  }

  // 关闭并移除指定 sampleId 的 afd（onLoadComplete 后调用）
  private void closeAfd(int sampleId) {
    // remove returns null when no descriptor is held, and closeQuietly ignores null.
    closeQuietly(afds.remove(sampleId));
  }

  private void closeAllAfds() {
    for (AssetFileDescriptor afd : afds.values()) closeQuietly(afd);
    afds.clear();
  }

  private static void closeQuietly(AssetFileDescriptor afd) {
    if (afd == null) return;
    try { afd.close(); } catch (Exception ignored) {}
  }

  private void finishPreloadIfReady() {
    if (loading > 0 || preloadCall == null) return;
    PluginCall c = preloadCall;
    preloadCall = null;
    // loaded comes from the current name map, so it holds each name once even if it was requested
    // twice.
    List<String> loaded = new ArrayList<>(sampleIds.keySet());
    List<String> failed = new ArrayList<>();
    for (String n : requested) {
      // A name requested twice that failed is listed twice.
      if (!sampleIds.containsKey(n)) failed.add(n);
    }
    c.resolve(result(loaded, failed));
  }

  private JSObject result(List<String> loaded, List<String> failed) {
    JSObject ret = new JSObject();
    ret.put("loaded", new JSArray(loaded));
    ret.put("failed", new JSArray(failed));
    return ret;
  }

  private static String nameOf(String path) {
    // For example, sfx/move.ogg gives move, and .wav keeps its dot because only a dot after the
    // first character is cut.
    int slash = path.lastIndexOf('/');
    String base = slash >= 0 ? path.substring(slash + 1) : path;
    int dot = base.lastIndexOf('.');
    return dot > 0 ? base.substring(0, dot) : base;
  }
}
