package expo.modules.backgroundstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import xyz.garriria.chatbox.MainActivity;

/** Streams through the launcher activity, the foreground service and a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundStreamCoreTest {

    /**
     * Ids started in a test, released in releaseAll; a released id is no longer readable (see
     * cancelKeepsStreamReadableAndReleaseRemovesIt) and frees a slot for start (see
     * startRefusals).
     */
    private final List<String> ids = new ArrayList<>();
    /**
     * One latch shared by every /hang handler on both servers; releaseAll counts it down so
     * handlers still waiting return instead of holding pool threads for up to 10 seconds after the
     * test.
     */
    private final CountDownLatch hang = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Same handlers on a second ephemeral port; only the cross-origin redirect case uses it, where
     * the different port makes a different origin.
     */
    private HttpServer otherOrigin;
    private String base;
    /**
     * Launched with window focus, because startRefusals shows that start returns false for an
     * activity without it.
     */
    private Activity activity;
    /**
     * Controller for the service brought up by the latest start call, reassigned each time; tests
     * read its foreground notification.
     */
    private ServiceController<BackgroundStreamService> service;
    /**
     * Incremented before each startCommand so every delivered command carries a distinct start id.
     */
    private int startId;

    @Before
    public void startServerAndApp() throws IOException {
        server = startServer();
        otherOrigin = startServer();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // windowFocusChanged(true) is what lets start accept this activity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
    }

    @After
    public void releaseAll() {
        // Streams are released first, then blocked /hang handlers are let go, then both servers
        // stop with no grace delay.
        for (String id : ids) BackgroundStreamCore.release(id);
        hang.countDown();
        server.stop(0);
        otherOrigin.stop(0);
    }

    private HttpServer startServer() throws IOException {
        // Port 0 asks the system for a free port, so base is built from getAddress after binding;
        // backlog 0 takes the system default.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without an executor HttpServer runs handlers on its own dispatch thread, so a sleeping
        // /stream or a blocked /hang would stall every other request, such as the second /hang in
        // notificationStopEndsEveryOpenRequest.
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/stream", exchange -> {
            exchange.getResponseHeaders().add("X-Reply", "yes");
            // A length of 0 selects chunked encoding with no declared length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // Each part is flushed and followed by a 100 ms pause so the reader can see three
                // separate chunks, which the test expects as sequences 1, 2 and 3.
                for (String part : new String[] {"one ", "two ", "three"}) {
                    out.write(part.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    pause(100);
                }
            }
        });
        http.createContext("/hang", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write("partial".getBytes(StandardCharsets.UTF_8));
            out.flush();
            try {
                // /hang?<ms> closes after that long instead.
                String query = exchange.getRequestURI().getQuery();
                // With no query the handler waits 10 000 ms; /hang?500 waits 500 ms; either way
                // countDown in releaseAll ends the wait early.
                hang.await(query == null ? 10_000 : Long.parseLong(query), TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag that the catch cleared.
                Thread.currentThread().interrupt();
            }
            // Closing the exchange ends the response after only "partial", however the wait ended.
            exchange.close();
        });
        // Replies with what arrived, so the test reads the request back from the stream.
        http.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // getFirst returns null for a header that was not sent, which prints as "null"; the
            // assertions rely on that, e.g. "cookie=null".
            reply(exchange, 200, exchange.getRequestMethod() + " " + body
                + " type=" + exchange.getRequestHeaders().getFirst("Content-Type")
                + " auth=" + exchange.getRequestHeaders().getFirst("Authorization")
                + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie")
                + " key=" + exchange.getRequestHeaders().getFirst("X-API-Key")
                + " trace=" + exchange.getRequestHeaders().getFirst("X-Trace"));
        });
        // /redirect/<code>?<location>
        http.createContext("/redirect/", exchange -> {
            // Consumes any request body before answering, since redirected POST and PUT requests
            // arrive here with one.
            exchange.getRequestBody().readAllBytes();
            // The raw query becomes the Location verbatim, so /redirect/307?/echo answers with
            // Location /echo.
            exchange.getResponseHeaders().add("Location", exchange.getRequestURI().getRawQuery());
            // The status comes from the path tail: "/redirect/301" gives 301.
            int code = Integer.parseInt(exchange.getRequestURI().getPath().substring("/redirect/".length()));
            // -1 sends the redirect with no body.
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        // /hops?<n> redirects n more times before echoing.
        http.createContext("/hops", exchange -> {
            // /hops?19 points to /hops?18 and so on down to /hops?0, which points to /echo: 20
            // redirects before the echo.
            int left = Integer.parseInt(exchange.getRequestURI().getQuery());
            exchange.getResponseHeaders().add("Location", left == 0 ? "/echo" : "/hops?" + (left - 1));
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        http.createContext("/missing", exchange -> reply(exchange, 404, "not here"));
        http.start();
        return http;
    }

    /**
     * Sends a fixed-length body; closing the body stream through try-with-resources completes the
     * exchange.
     */
    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Sleeps without throwing; an interruption cuts the sleep short and leaves the thread's
     * interrupt flag set.
     */
    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts a request and brings up the service from the intent that start sent. */
    private void start(String id, String url, String method, Map<String, String> headers, String body)
        throws Exception {
        // start returns the boolean checked here; the id is recorded only after it returned true.
        assertTrue(BackgroundStreamCore.start(activity, id, url, method, headers, body));
        ids.add(id);
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric queues started services rather than running them, so the intent is taken
        // from the shadow application and checked to target BackgroundStreamService.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundStreamService.class.getName(), intent.getComponent().getClassName());
        // Creating the service and delivering that intent as a start command is what lets the
        // request run in these tests.
        service = Robolectric.buildService(BackgroundStreamService.class, intent).create().startCommand(0, ++startId);
    }

    /** The caller's loop: read from the last sequence until done, decoding each chunk. */
    private static Map<String, Object> readToEnd(String id, StringBuilder text, List<Integer> sequences) {
        // Ten seconds in total before the loop fails the test.
        long deadline = System.currentTimeMillis() + 10_000;
        int cursor = 0;
        while (true) {
            // The result carries chunks, done, status, error and headers; each chunk has base64
            // text and its sequence number.
            Map<String, Object> result = BackgroundStreamCore.read(id, cursor);
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> chunks = (List<Map<String, Object>>) result.get("chunks");
            for (Map<String, Object> chunk : chunks) {
                text.append(new String(Base64.decode((String) chunk.get("base64"), Base64.DEFAULT),
                    StandardCharsets.UTF_8));
                // The cursor moves to the last sequence seen, so the next read returns only later
                // chunks; sequences start at 1, as the stream test shows.
                cursor = (Integer) chunk.get("sequence");
                sequences.add(cursor);
            }
            // done is checked only after this result's chunks are appended, so the final chunks
            // are not lost.
            if ((Boolean) result.get("done")) return result;
            assertTrue("stream did not end", System.currentTimeMillis() < deadline);
            // Runs work posted to the main looper between polls.
            shadowOf(Looper.getMainLooper()).idle();
            pause(20);
        }
    }

    private String fetch(String id, String url, String method, Map<String, String> headers, String body)
        throws Exception {
        start(id, url, method, headers, body);
        StringBuilder text = new StringBuilder();
        Map<String, Object> result = readToEnd(id, text, new ArrayList<>());
        // Prefixing the error lets callers compare one string for both outcomes, e.g. "error:
        // Native network request failed".
        return result.get("error") != null ? "error: " + result.get("error") : text.toString();
    }

    private static Map<String, Object> awaitFirstChunk(String id) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // Reads from cursor 0 each time and returns once any chunk exists, which shows the
            // response has begun.
            Map<String, Object> result = BackgroundStreamCore.read(id, 0);
            if (!((List<?>) result.get("chunks")).isEmpty()) return result;
            assertTrue("no chunk arrived", System.currentTimeMillis() < deadline);
            pause(20);
        }
    }

    @Test
    public void postStreamsChunksInSequenceWithStopNotification() throws Exception {
        // The echo reply shows method, body and the two sent headers arriving unchanged; Cookie,
        // X-API-Key and X-Trace were not sent, so they read null.
        start("chat", base + "/echo", "POST", Map.of("Content-Type", "application/json",
            "Authorization", "Bearer k"), "{\"q\":1}");
        StringBuilder echo = new StringBuilder();
        readToEnd("chat", echo, new ArrayList<>());
        assertEquals("POST {\"q\":1} type=application/json auth=Bearer k cookie=null key=null trace=null",
            echo.toString());

        start("stream", base + "/stream", "GET", Map.of(), null);
        StringBuilder text = new StringBuilder();
        List<Integer> sequences = new ArrayList<>();
        Map<String, Object> result = readToEnd("stream", text, sequences);
        assertEquals("one two three", text.toString());
        assertEquals(List.of(1, 2, 3), sequences);
        assertEquals(200, result.get("status"));
        assertNull(result.get("error"));
        @SuppressWarnings("unchecked")
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        headers.putAll((Map<String, String>) result.get("headers"));
        assertEquals("yes", headers.get("X-Reply"));

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // Pins the foreground notification's id, title and the Stop action whose intent carries
        // the action "stop", which notificationStopEndsEveryOpenRequest delivers back to the
        // service.
        assertEquals(47031, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Chatbox is receiving responses", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stop", notification.actions[0].title);
        assertEquals("stop", shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
    }

    @Test
    public void cancelKeepsStreamReadableAndReleaseRemovesIt() throws Exception {
        start("open", base + "/hang", "GET", Map.of(), null);
        // Waiting for the first chunk makes cancel hit a response that is open and has sent
        // "partial".
        awaitFirstChunk("open");
        BackgroundStreamCore.cancel("open");
        StringBuilder text = new StringBuilder();
        // After cancel the stream still reads to done, keeping the text received, the 200 status
        // and the error "Request cancelled".
        Map<String, Object> result = readToEnd("open", text, new ArrayList<>());
        assertEquals("partial", text.toString());
        assertEquals("Request cancelled", result.get("error"));
        assertEquals(200, result.get("status"));

        // Release, unlike cancel, removes the id: read then throws IllegalStateException.
        BackgroundStreamCore.release("open");
        IllegalStateException gone = assertThrows(IllegalStateException.class,
            () -> BackgroundStreamCore.read("open", 0));
        assertEquals("Native stream no longer exists; request was not restarted", gone.getMessage());
    }

    @Test
    public void releasedWorkerLeavesRestartedRequestUnderSameIdAlone() throws Exception {
        // This first response closes 500 ms after sending "partial"; the second one under the same
        // id stays open.
        start("same", base + "/hang?500", "GET", Map.of(), null);
        awaitFirstChunk("same");
        BackgroundStreamCore.release("same");
        start("same", base + "/hang", "GET", Map.of(), null);
        awaitFirstChunk("same");
        // By now the old response has ended and its worker has reported.
        pause(800);
        Map<String, Object> result = BackgroundStreamCore.read("same", 0);
        // The new request is neither done nor failed, so the old worker's end did not touch the
        // stream now registered under "same".
        assertFalse((Boolean) result.get("done"));
        assertNull(result.get("error"));
    }

    @Test
    public void notificationStopEndsEveryOpenRequest() throws Exception {
        start("first", base + "/hang", "GET", Map.of(), null);
        start("second", base + "/hang", "GET", Map.of(), null);
        awaitFirstChunk("first");
        awaitFirstChunk("second");
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The Stop action's saved intent is delivered to a fresh service as a new start command,
        // as tapping it would.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Robolectric.buildService(BackgroundStreamService.class, stop).create().startCommand(0, ++startId);
        for (String id : new String[] {"first", "second"}) {
            // Both open streams end with the same error, so one Stop reaches every request.
            Map<String, Object> result = readToEnd(id, new StringBuilder(), new ArrayList<>());
            assertEquals("Stopped from notification", result.get("error"));
        }
    }

    @Test
    public void redirectsRewriteMethodsAndDropCredentialsAcrossOrigins() throws Exception {
        Map<String, String> sent = Map.of("Content-Type", "text/plain", "Authorization", "Bearer k",
            "Cookie", "c=1", "X-API-Key", "s", "X-Trace", "t");
        String rest = " auth=Bearer k cookie=c=1 key=s trace=t";
        // 301 turns POST into GET and drops the body and Content-Type; the other headers survive
        // on the same origin. The double space is the empty body.
        assertEquals("GET  type=null" + rest, fetch("r301", base + "/redirect/301?/echo", "POST", sent, "b"));
        // 303 turns PUT into GET in the same way.
        assertEquals("GET  type=null" + rest, fetch("r303", base + "/redirect/303?/echo", "PUT", sent, "b"));
        // 307 keeps the method, body and Content-Type.
        assertEquals("POST b type=text/plain" + rest, fetch("r307", base + "/redirect/307?/echo", "POST", sent, "b"));
        String other = "http://127.0.0.1:" + otherOrigin.getAddress().getPort() + "/echo";
        // A 308 to the other port keeps PUT and its body but drops Authorization, Cookie and
        // X-API-Key; X-Trace still arrives.
        assertEquals("PUT b type=text/plain auth=null cookie=null key=null trace=t",
            fetch("cross", base + "/redirect/308?" + other, "PUT", sent, "b"));
    }

    @Test
    public void redirectLimitsAndFailures() throws Exception {
        // hops?19 needs 20 redirects and succeeds; hops?20 needs 21 and fails with the generic
        // network error.
        assertEquals("GET  type=null auth=null cookie=null key=null trace=null",
            fetch("twenty", base + "/hops?19", "GET", Map.of(), null));
        assertEquals("error: Native network request failed", fetch("many", base + "/hops?20", "GET", Map.of(), null));
        // A redirect to an ftp URL and one to a URL with user info both fail with the same generic
        // error.
        assertEquals("error: Native network request failed",
            fetch("ftp", base + "/redirect/302?ftp://127.0.0.1/file", "GET", Map.of(), null));
        assertEquals("error: Native network request failed",
            fetch("user", base + "/redirect/302?http://me@127.0.0.1/echo", "GET", Map.of(), null));
    }

    @Test
    public void errorBodyAndRefusedConnection() throws Exception {
        // A 404 is not an error: its body streams as text, the status is 404 and error stays null.
        start("missing", base + "/missing", "GET", Map.of(), null);
        StringBuilder text = new StringBuilder();
        Map<String, Object> result = readToEnd("missing", text, new ArrayList<>());
        assertEquals("not here", text.toString());
        assertEquals(404, result.get("status"));
        assertNull(result.get("error"));

        int closedPort;
        // The socket binds a free port and closes at once, so nothing listens there when fetch
        // connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("error: Native network request failed",
            fetch("refused", "http://127.0.0.1:" + closedPort + "/", "GET", Map.of(), null));
    }

    @Test
    public void readRejectsBadCursors() throws Exception {
        start("done", base + "/stream", "GET", Map.of(), null);
        // Up to 500 polls 20 ms apart, about ten seconds, until the three-chunk stream is done.
        for (int tries = 0; !(Boolean) BackgroundStreamCore.read("done", 0).get("done"); tries++) {
            assertTrue("stream did not end", tries < 500);
            pause(20);
        }
        // The last sequence is 3, so cursor 4 lies ahead of the stream and is rejected.
        assertThrows(IllegalArgumentException.class, () -> BackgroundStreamCore.read("done", 4));
        // Reading from 2 succeeds; after it, cursor 1 lies behind and is rejected with "Invalid
        // stream cursor".
        BackgroundStreamCore.read("done", 2);
        IllegalArgumentException behind = assertThrows(IllegalArgumentException.class,
            () -> BackgroundStreamCore.read("done", 1));
        assertEquals("Invalid stream cursor", behind.getMessage());
        // An id that was never started throws IllegalStateException rather than
        // IllegalArgumentException.
        assertThrows(IllegalStateException.class, () -> BackgroundStreamCore.read("unknown", 0));
    }

    @Test
    public void startRefusals() throws Exception {
        // A plain Activity never given window focus makes start return false and queue no service.
        Activity unfocused = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(BackgroundStreamCore.start(unfocused, "blur", base + "/echo", "GET", Map.of(), null));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // A non-HTTP scheme is rejected by start itself with IllegalArgumentException, before any
        // request.
        IllegalArgumentException scheme = assertThrows(IllegalArgumentException.class,
            () -> BackgroundStreamCore.start(activity, "ftp", "ftp://127.0.0.1/file", "GET", Map.of(), null));
        assertEquals("Unsupported URL scheme", scheme.getMessage());

        // Requests wait for the service; four fill the registry and a duplicate id is refused.
        for (String id : new String[] {"a", "b", "c", "d"}) {
            assertTrue(BackgroundStreamCore.start(activity, id, base + "/echo", "GET", Map.of(), null));
            ids.add(id);
        }
        BackgroundStreamCore.release("d");
        // Even with a slot free after releasing "d", reusing "a" throws, and with the same
        // capacity message.
        IllegalStateException duplicate = assertThrows(IllegalStateException.class,
            () -> BackgroundStreamCore.start(activity, "a", base + "/echo", "GET", Map.of(), null));
        assertEquals("Native stream capacity reached", duplicate.getMessage());
        // "d" fits the freed slot; "e" then makes a fifth and is refused.
        assertTrue(BackgroundStreamCore.start(activity, "d", base + "/echo", "GET", Map.of(), null));
        assertThrows(IllegalStateException.class,
            () -> BackgroundStreamCore.start(activity, "e", base + "/echo", "GET", Map.of(), null));
    }
}
