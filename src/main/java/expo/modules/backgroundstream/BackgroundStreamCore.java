/*
 * Runs HTTP requests on a fixed pool of worker threads while a foreground service keeps the
 * process alive, and buffers each response body as numbered chunks that callers poll by id. start
 * records an entry and starts the service. When the service reports in through serviceStarted,
 * each pending entry is launched with a wake lock and read on a worker. read acknowledges chunks
 * up to a cursor and returns the next batch. cancel, stopAll, the deadline and worker errors all
 * end in finish, which keeps the first outcome and stops an idle service; shared state is guarded
 * by the class monitor.
 */
package expo.modules.backgroundstream;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackgroundStreamCore {

  /**
   * Caps the entries held at once, finished or not, until they are released or expire. It also
   * caps worker threads, so every launched entry gets its own thread.
   */
  private static final int MAX_REQUESTS = 4;

  /**
   * Bounds a request in three places: the main-thread deadline, the wake-lock timeout and the
   * socket read timeout.
   */
  private static final long MAX_DURATION_MS = 15 * 60 * 1000L;

  /**
   * Counts only unacknowledged bytes; exceeding this or MAX_CHUNKS ends the request with an error
   * rather than blocking the worker.
   */
  private static final int MAX_BUFFERED_BYTES = 4 * 1024 * 1024;

  private static final int MAX_CHUNKS = 4096;

  /**
   * Keyed by caller id; insertion order means serviceStarted launches entries in start order.
   * Finished entries stay here until release or a ten-minute expiry, so their remaining chunks can
   * still be read.
   */
  private static final Map<String, Entry> entries = new LinkedHashMap<>();

  private static final ExecutorService workers = Executors.newFixedThreadPool(MAX_REQUESTS);

  private static final Handler main = new Handler(Looper.getMainLooper());

  /**
   * Application context captured on each start, before the service is started, so launch can
   * acquire wake locks.
   */
  private static Context context;

  /**
   * Current service instance and the start id from its latest onStartCommand; stopSelfResult with
   * that id does not stop the service if a newer start request has arrived.
   */
  private static BackgroundStreamService service;

  private static int serviceStartId;

  /**
   * Returns false and does nothing unless the activity has window focus. Otherwise it registers
   * the entry, starts the service and arms a deadline, throwing on a duplicate id, a full table or
   * a non-HTTP(S) URL. The request is not sent here; it is launched when the service calls
   * serviceStarted. If starting the service throws, the entry is removed so the id stays free.
   */
  public static synchronized boolean start(
    Activity activity,
    String id,
    String url,
    String method,
    Map<String, String> headers,
    String body
  ) throws Exception {
    if (activity == null || !activity.hasWindowFocus()) return false;
    if (entries.containsKey(id) || entries.size() >= MAX_REQUESTS) {
      throw new IllegalStateException("Native stream capacity reached");
    }
    URL parsed = new URL(url);
    String scheme = parsed.getProtocol();
    if (!scheme.equals("https") && !scheme.equals("http")) {
      throw new IllegalArgumentException("Unsupported URL scheme");
    }
    context = activity.getApplicationContext();
    Entry entry = new Entry(id, url, method, headers, body);
    entries.put(id, entry);
    try {
      Intent intent = new Intent(context, BackgroundStreamService.class);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent);
      } else {
        context.startService(intent);
      }
      // Fires after 15 minutes whatever the progress; finish removes it when the request ends
      // sooner.
      entry.deadline = () -> finish(id, "Request time limit reached");
      main.postDelayed(entry.deadline, MAX_DURATION_MS);
    } catch (Exception error) {
      entries.remove(id);
      throw error;
    }
    // Asked only after start succeeds, so a failed dialog never blocks the request; the runtime
    // permission exists only from API 33.
    requestNotificationPermission(activity);
    return true;
  }

  private static void requestNotificationPermission(Activity activity) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
    if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
      PackageManager.PERMISSION_GRANTED) return;
    SharedPreferences prefs = activity.getSharedPreferences("background-stream", Context.MODE_PRIVATE);
    // Only ask once; later denials are left to the user.
    if (prefs.getBoolean("notification-permission-requested", false)) return;
    try {
      activity.requestPermissions(
        new String[] { Manifest.permission.POST_NOTIFICATIONS },
        47032
      );
      // Recorded only when requestPermissions returns normally, so a throwing attempt is retried
      // on a later start.
      prefs.edit().putBoolean("notification-permission-requested", true).apply();
    } catch (RuntimeException error) {
      Log.w("BackgroundStream", "Could not show notification permission dialog", error);
    }
  }

  /**
   * Called by the service after it entered the foreground. Launches every entry not yet launched
   * or done, then stops the service at once if nothing is active, e.g. when all entries were
   * cancelled before the service came up.
   */
  static synchronized void serviceStarted(BackgroundStreamService instance, int startId) {
    service = instance;
    serviceStartId = startId;
    for (Entry entry : entries.values()) launch(entry);
    stopIfIdle();
  }

  /**
   * Marking the entry launched first keeps a repeated serviceStarted from queueing a second
   * worker. owner lets serviceDestroyed fail only entries run under that instance. The wake lock
   * times out with the request limit even if finish is never reached.
   */
  private static void launch(Entry entry) {
    if (entry.done || entry.launched) return;
    entry.launched = true;
    entry.owner = service;
    PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
      .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Chatbox:ResponseStream");
    entry.wakeLock = wakeLock;
    wakeLock.acquire(MAX_DURATION_MS);
    workers.execute(() -> receive(entry));
  }

  /**
   * Runs on a worker thread: sends the request, follows redirects by hand, then copies the body
   * into chunks. Every check of entry.done and every write to shared fields happens under the
   * class lock, so a concurrent finish stops the work at the next checkpoint.
   */
  private static void receive(Entry entry) {
    HttpURLConnection connection = null;
    try {
      URL currentUrl = new URL(entry.url);
      String method = entry.method;
      String body = entry.body;
      LinkedHashMap<String, String> headers = new LinkedHashMap<>(entry.requestHeaders);
      for (int redirects = 0;; redirects++) {
        connection = (HttpURLConnection) currentUrl.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(30_000);
        connection.setReadTimeout((int) MAX_DURATION_MS);
        connection.setRequestMethod(method);
        for (Map.Entry<String, String> header : headers.entrySet()) {
          connection.setRequestProperty(header.getKey(), header.getValue());
        }
        // Published under the lock so finish can disconnect it; if the entry finished during
        // setup, nothing is sent.
        synchronized (BackgroundStreamCore.class) {
          if (entry.done) return;
          entry.connection = connection;
        }
        if (body != null) {
          byte[] encoded = body.getBytes(StandardCharsets.UTF_8);
          connection.setDoOutput(true);
          connection.setFixedLengthStreamingMode(encoded.length);
          try (OutputStream output = connection.getOutputStream()) {
            output.write(encoded);
          }
        }
        int code = connection.getResponseCode();
        String redirect = connection.getHeaderField("Location");
        // A response with no Location header, or a code other than these five, ends redirect
        // handling, even if it is another 3xx.
        if (redirect == null || code != 301 && code != 302 && code != 303 && code != 307 &&
          code != 308) break;
        // The counter is 20 only after twenty hops were followed, so the twenty-first redirect
        // response fails.
        if (redirects >= 20) throw new IOException("Too many redirects");
        // A relative Location is resolved against the current URL; targets carrying user info are
        // refused.
        URL nextUrl = new URL(currentUrl, redirect);
        String nextScheme = nextUrl.getProtocol();
        if (!nextScheme.equals("https") && !nextScheme.equals("http") ||
          nextUrl.getUserInfo() != null) throw new IOException("Unsupported redirect URL");
        boolean authorityChanged = !(
          currentUrl.getProtocol().equalsIgnoreCase(nextUrl.getProtocol()) &&
          currentUrl.getHost().equalsIgnoreCase(nextUrl.getHost()) &&
          effectivePort(currentUrl) == effectivePort(nextUrl)
        );
        // Host is dropped on every hop so the connection derives it from the new URL.
        removeHeaders(headers, "Host");
        // Credentials must not follow a redirect to another origin.
        if (authorityChanged) {
          removeHeaders(
            headers,
            "Authorization",
            "Proxy-Authorization",
            "Cookie",
            "Cookie2",
            "X-API-Key",
            "API-Key"
          );
        }
        // A POST redirected by 301 or 302, or any method but GET or HEAD redirected by 303, is
        // retried as a GET with no body or content headers; 307 and 308 keep the method and body.
        if ((code == 301 || code == 302) && method.equalsIgnoreCase("POST") ||
          code == 303 && !method.equalsIgnoreCase("GET") && !method.equalsIgnoreCase("HEAD")) {
          removeHeaders(headers, "Content-Type", "Content-Length", "Content-Encoding", "Content-Language", "Content-Location");
          method = "GET";
          body = null;
        }
        currentUrl = nextUrl;
        // Each redirect response is closed before the next hop; the final connection is closed in
        // finally.
        connection.disconnect();
      }
      // The null-keyed entry is skipped, and repeated header values are joined with commas.
      synchronized (BackgroundStreamCore.class) {
        if (entry.done) return;
        entry.status = connection.getResponseCode();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
          if (header.getKey() != null) entry.headers.put(header.getKey(), String.join(", ", header.getValue()));
        }
      }
      // From status 400 the body comes from the error stream, which can be null; the entry then
      // finishes successfully with no chunks.
      InputStream input = entry.status >= 400
        ? connection.getErrorStream()
        : connection.getInputStream();
      if (input != null) {
        try (InputStream stream = input) {
          byte[] buffer = new byte[16 * 1024];
          int count;
          while ((count = stream.read(buffer)) != -1) {
            synchronized (BackgroundStreamCore.class) {
              if (entry.done) return;
              // Limits apply to the backlog read has not yet acknowledged, e.g. a 4 MiB backlog
              // plus one more 16 KiB read fails the request, while a reader that keeps up can
              // stream more in total.
              if (entry.bytes + count > MAX_BUFFERED_BYTES || entry.chunks.size() >= MAX_CHUNKS) {
                finish(entry.id, "Native stream buffer limit reached");
                return;
              }
              // Copies only the bytes read because the buffer is reused; numbering starts at 1, so
              // a cursor of 0 means nothing read yet.
              entry.chunks.add(new Chunk(++entry.sequence, Arrays.copyOf(buffer, count)));
              entry.bytes += count;
            }
          }
        }
      }
      // A null error marks success. If the entry already finished, this and the catch below leave
      // its first outcome unchanged, and a new request started under a released id is not touched.
      synchronized (BackgroundStreamCore.class) {
        if (!entry.done) finish(entry.id, null);
      }
    } catch (Exception error) {
      synchronized (BackgroundStreamCore.class) {
        if (!entry.done) finish(entry.id, "Native network request failed");
      }
    } finally {
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * Removes every key matching any name ignoring case, through the iterator so the map can change
   * while it is walked.
   */
  private static void removeHeaders(Map<String, String> headers, String... names) {
    Iterator<String> iterator = headers.keySet().iterator();
    while (iterator.hasNext()) {
      String name = iterator.next();
      for (String candidate : names) {
        if (name.equalsIgnoreCase(candidate)) {
          iterator.remove();
          break;
        }
      }
    }
  }

  /**
   * Uses the scheme's default port, 443 or 80, when the URL names none.
   */
  private static int effectivePort(URL url) {
    return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
  }

  /**
   * afterSequence is the last sequence the caller has kept and must lie between the previous
   * cursor and the newest chunk. Chunks up to it are dropped and their bytes freed, and at most 16
   * later chunks are returned. With chunks 1–40 buffered and a cursor of 20, chunks 1–20 are
   * dropped and 21–36 returned.
   */
  public static synchronized Map<String, Object> read(String id, int afterSequence) {
    Entry entry = entries.get(id);
    if (entry == null) throw new IllegalStateException("Native stream no longer exists; request was not restarted");
    if (afterSequence < entry.acknowledged || afterSequence > entry.sequence) {
      throw new IllegalArgumentException("Invalid stream cursor");
    }
    entry.acknowledged = afterSequence;
    while (!entry.chunks.isEmpty() && entry.chunks.get(0).sequence <= afterSequence) {
      Chunk chunk = entry.chunks.remove(0);
      entry.bytes -= chunk.data.length;
    }
    List<Map<String, Object>> chunks = new ArrayList<>();
    for (Chunk chunk : entry.chunks.subList(0, Math.min(16, entry.chunks.size()))) {
      Map<String, Object> pair = new LinkedHashMap<>();
      pair.put("sequence", chunk.sequence);
      pair.put("base64", Base64.encodeToString(chunk.data, Base64.NO_WRAP));
      chunks.add(pair);
    }
    Map<String, Object> response = new LinkedHashMap<>();
    response.put("chunks", chunks);
    // Reports done only when the request ended and this batch holds every remaining chunk, so the
    // caller keeps polling until drained.
    response.put("done", entry.done && entry.chunks.size() <= 16);
    response.put("headers", new LinkedHashMap<String, String>(entry.headers));
    // Status is left out until response headers have arrived.
    if (entry.status > 0) response.put("status", entry.status);
    if (entry.error != null) response.put("error", entry.error);
    return response;
  }

  /**
   * Ends the request only; the entry and its chunks stay readable until release or expiry.
   */
  public static synchronized void cancel(String id) {
    finish(id, "Request cancelled");
  }

  /**
   * Ends the request if still running, frees the id at once and cancels the pending expiry.
   */
  public static synchronized void release(String id) {
    finish(id, "Request released");
    Entry entry = entries.remove(id);
    if (entry != null && entry.expiry != null) main.removeCallbacks(entry.expiry);
  }

  /**
   * Keeps only the first outcome for an id; later calls are ignored. Clears the deadline and wake
   * lock, and disconnects on a separate thread off the caller. It then schedules removal in ten
   * minutes and stops the service if nothing is running.
   */
  private static synchronized void finish(String id, String error) {
    Entry entry = entries.get(id);
    if (entry == null || entry.done) return;
    entry.done = true;
    entry.error = error;
    if (entry.deadline != null) main.removeCallbacks(entry.deadline);
    if (entry.wakeLock != null && entry.wakeLock.isHeld()) entry.wakeLock.release();
    HttpURLConnection connection = entry.connection;
    if (connection != null) new Thread(connection::disconnect, "stream-cancel").start();
    entry.connection = null;
    // Removes the entry even if nobody releases it, so an unread result is kept for at most ten
    // minutes.
    entry.expiry = () -> {
      synchronized (BackgroundStreamCore.class) {
        entries.remove(id);
      }
    };
    main.postDelayed(entry.expiry, 10 * 60 * 1000L);
    stopIfIdle();
  }

  /**
   * Callers hold the class lock. Nothing happens before the service has reported in.
   */
  private static void stopIfIdle() {
    boolean active = false;
    for (Entry entry : entries.values()) active |= !entry.done;
    if (!active && service != null) {
      service.stopSelfResult(serviceStartId);
    }
  }

  /**
   * Clears the reference only for this instance and fails only entries launched under it; entries
   * not yet launched keep waiting for a later serviceStarted.
   */
  static synchronized void serviceDestroyed(BackgroundStreamService instance) {
    if (service == instance) service = null;
    for (Entry entry : new ArrayList<>(entries.values())) {
      if (entry.owner == instance) finish(entry.id, "Android foreground service stopped");
    }
  }

  /**
   * Entries that already finished keep their earlier outcome; all entries stay in the map.
   */
  static synchronized void stopAll(String reason) {
    for (String id : new ArrayList<>(entries.keySet())) finish(id, reason);
  }

  /**
   * Per-request state shared by the caller, the worker and main-thread callbacks under the class
   * lock. sequence is the last chunk number assigned, acknowledged the last cursor read accepted,
   * and bytes the size of the chunks still held.
   */
  private static final class Entry {
    final String id;
    final String url;
    final String method;
    final Map<String, String> requestHeaders;
    final String body;
    final List<Chunk> chunks = new ArrayList<>();
    final Map<String, String> headers = new LinkedHashMap<>();
    HttpURLConnection connection;
    Runnable deadline;
    Runnable expiry;
    BackgroundStreamService owner;
    PowerManager.WakeLock wakeLock;
    boolean launched;
    boolean done;
    int status;
    int bytes;
    int sequence;
    int acknowledged;
    String error;

    Entry(
      String id,
      String url,
      String method,
      Map<String, String> requestHeaders,
      String body
    ) {
      this.id = id;
      this.url = url;
      this.method = method;
      this.requestHeaders = requestHeaders;
      this.body = body;
    }
  }

  private static final class Chunk {
    final int sequence;
    final byte[] data;

    Chunk(int sequence, byte[] data) {
      this.sequence = sequence;
      this.data = data;
    }
  }
}
