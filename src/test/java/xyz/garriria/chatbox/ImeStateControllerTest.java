/*
 * Drives KeyboardImeInsets.ImeStateController through RecordingHost, which stands in for the
 * clock, the main-thread handler, the fallback animator, the root insets and the page. Every
 * dispatch is appended to sent as a short string, so tests compare exact sequences of prepare,
 * start, scrub, fallback and settle messages with their sequence numbers. Time moves only through
 * advance, which runs due callbacks. The fallback never finishes by itself; completeFallback ends
 * it. Setup settles closed as sequence 1, so each test's first new message is sequence 2.
 */
package xyz.garriria.chatbox;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;

/** The controller's state machine, driven through a host that records what reaches the page. */
public class ImeStateControllerTest {

    /** A manual clock and main thread; fallbacks run until the test completes them. */
    private static final class RecordingHost implements KeyboardImeInsets.ImeStateHost {
        /**
         * Both uptimeMillis and currentTimeMillis return this value, starting at 1000.
         */
        long now = 1000L;
        final List<String> sent = new ArrayList<>();
        /**
         * Keyed by the Runnable, so posting the same action again replaces its due time and
         * removeCallbacks drops it; insertion order decides which of several due timers runs
         * first.
         */
        final Map<Runnable, Long> timers = new LinkedHashMap<>();
        KeyboardImeInsets.RootImeSnapshot root = new KeyboardImeInsets.RootImeSnapshot(false, 0, 0);
        boolean fallbackRunning;
        int fallbackTarget = -1;
        int fallbackCurrent = -1;

        /**
         * Moves the clock, then repeatedly runs the first timer due by then, rescanning after each
         * because a callback may post or remove others; an action posted for now during this loop
         * runs in the same call.
         */
        void advance(long ms) {
            now += ms;
            while (true) {
                Runnable due = null;
                for (Map.Entry<Runnable, Long> timer : timers.entrySet()) {
                    if (timer.getValue() <= now) {
                        due = timer.getKey();
                        break;
                    }
                }
                if (due == null) {
                    return;
                }
                timers.remove(due);
                due.run();
            }
        }

        @Override public long uptimeMillis() { return now; }
        @Override public long currentTimeMillis() { return now; }
        @Override public int getDriftThresholdPx() { return 8; }
        @Override public void post(Runnable action) { timers.put(action, now); }
        @Override public void postDelayed(Runnable action, long delayMs) { timers.put(action, now + delayMs); }
        @Override public void removeCallbacks(Runnable action) { timers.remove(action); }

        @Override
        public void startFallbackAnimation(long seq, int startImePx, int endImePx, boolean wantVisible,
                                           int flightOpenImePx, int safePx) {
            // fallbackCurrent only changes here or when a test sets it, e.g. to 300 to stand for a
            // fallback part way through.
            fallbackRunning = true;
            fallbackTarget = endImePx;
            fallbackCurrent = startImePx;
            sent.add("fallback " + seq + " " + startImePx + "->" + endImePx + " " + wantVisible);
        }

        @Override
        public void cancelFallbackAnimation() {
            fallbackRunning = false;
            fallbackTarget = -1;
        }

        @Override public boolean isFallbackRunning() { return fallbackRunning; }
        @Override public int getFallbackTargetImePx() { return fallbackTarget; }
        /**
         * -1 when no fallback runs, as getFallbackTargetImePx is after cancelFallbackAnimation.
         */
        @Override public int getFallbackCurrentImePx() { return fallbackRunning ? fallbackCurrent : -1; }
        @Override public KeyboardImeInsets.RootImeSnapshot readRootImeSnapshot() { return root; }
        @Override public void dispatchPrepare(long seq, int safePx) { sent.add("prepare " + seq + " " + safePx); }

        @Override
        public void dispatchStartAnimation(long seq, long startMs, long durationMs, int[] imeKeyframes,
                                           int safePx, int flightOpenImePx) {
            // Records only the first and last keyframe and the duration, e.g. "start 3 300->600
            // 150ms".
            sent.add("start " + seq + " " + imeKeyframes[0] + "->" + imeKeyframes[imeKeyframes.length - 1]
                + " " + durationMs + "ms");
        }

        @Override
        public void dispatchScrub(long seq, int imePx, int safePx, int openImePx) {
            sent.add("scrub " + seq + " " + imePx + "/" + openImePx);
        }

        @Override
        public void dispatchSettledState(long seq, boolean visible, int imePx, int safePx) {
            sent.add("settle " + seq + " " + visible + " " + imePx + " " + safePx);
        }
    }

    private RecordingHost host;
    private KeyboardImeInsets.ImeStateController controller;

    @Before
    public void settleClosed() {
        host = new RecordingHost();
        controller = new KeyboardImeInsets.ImeStateController(host);
        // A first inset pass with no keyboard settles closed as sequence 1; the list is cleared so
        // tests see only their own messages.
        controller.onApplyWindowInsets(0, false, 0);
        assertEquals(List.of("settle 1 false 0 0"), host.sent);
        host.sent.clear();
    }

    /** As the driver does: the fallback stops before the controller hears of its end. */
    private void completeFallback(long seq, int px) {
        host.cancelFallbackAnimation();
        // The completion reports visible whenever the final height is above 0.
        controller.onFallbackCompleted(seq, px, px > 0);
    }

    private void keyboardOnRoot(int px) {
        // Sets what readRootImeSnapshot returns, visible when px is above 0.
        host.root = new KeyboardImeInsets.RootImeSnapshot(px > 0, px, 0);
    }

    @Test
    public void prepareWatchdogSettlesOnlyAStuckAnimation() {
        controller.onPrepare();
        keyboardOnRoot(900);
        // A prepare with no start settles from the root snapshot after 350 ms: nothing at 349,
        // then settle 3 open at 900.
        host.advance(349);
        assertEquals(List.of("prepare 2 0"), host.sent);
        host.advance(1);
        assertEquals(List.of("prepare 2 0", "settle 3 true 900 0"), host.sent);

        host.sent.clear();
        controller.onPrepare();
        // Once onStart has been called the watchdog does not settle, even 400 ms later, and this
        // onStart sends no start message.
        controller.onStart(900, 900, 250, 0f, null);
        host.advance(400);
        assertEquals(List.of("prepare 4 0"), host.sent);
    }

    @Test
    public void insetsOutsideAnimationDebounceIntoFallbackThenSettle() {
        controller.onApplyWindowInsets(900, true, 0);
        // Inset changes outside an animation wait 32 ms: nothing at 31, then a fallback from 0 to
        // 900 as sequence 2.
        host.advance(31);
        assertEquals(List.of(), host.sent);
        host.advance(1);
        assertEquals(List.of("fallback 2 0->900 true"), host.sent);
        // The fallback already heads there.
        controller.onApplyWindowInsets(900, true, 0);
        host.advance(100);
        completeFallback(2, 900);
        assertEquals(List.of("fallback 2 0->900 true", "settle 3 true 900 0"), host.sent);

        host.sent.clear();
        // Insets equal to the settled state send nothing.
        controller.onApplyWindowInsets(900, true, 0);
        host.advance(100);
        assertEquals(List.of(), host.sent);
        // Only the safe bottom changed: settled at once.
        controller.onApplyWindowInsets(900, true, 48);
        assertEquals(List.of("settle 4 true 900 48"), host.sent);
    }

    @Test
    public void staleFallbackCompletionsAreIgnored() {
        controller.onApplyWindowInsets(900, true, 0);
        // The fallback is running; fallbackCurrent 300 stands for how far it got.
        host.advance(32);
        host.fallbackCurrent = 300;
        // prepare takes over the running fallback and sends prepare 3.
        controller.onPrepare();
        // Completion for sequence 2 arrives after sequence 3 began, so it sends no settle.
        controller.onFallbackCompleted(2, 900, true);
        keyboardOnRoot(900);
        // No motion was seen, so the end flies on from where the fallback was absorbed.
        controller.onEnd();
        // Again stale, again ignored; only the fallback from 300 follows.
        controller.onFallbackCompleted(2, 900, true);
        assertEquals(List.of("fallback 2 0->900 true", "prepare 3 0", "fallback 4 300->900 true"), host.sent);
        completeFallback(4, 900);
        assertEquals("settle 5 true 900 0", host.sent.get(3));
    }

    @Test
    public void flightRetargetsOnNewHeightAndOnReversal() {
        controller.onPrepare();
        // The start shares the prepare's sequence 2.
        controller.onStart(0, 900, 250, 0f, null);
        controller.onApplyWindowInsets(600, true, 0);
        host.advance(100);
        // The frame at 300 after new insets of 600 starts sequence 3 from 300 to 600, taking the
        // time left: 250 - 100 = 150 ms.
        controller.onProgress(300, 0, 250, 0.4f);
        // 590 is on course toward 600 and sends nothing.
        controller.onProgress(590, 0, 250, 0.6f);
        host.advance(20);
        // 560 after 590 is a reversal and starts sequence 4 toward 0 with 250 - 120 = 130 ms left.
        controller.onProgress(560, 0, 250, 0.7f);
        assertEquals(List.of("prepare 2 0", "start 2 0->900 250ms", "start 3 300->600 150ms",
            "start 4 560->0 130ms"), host.sent);
    }

    @Test
    public void detachStopsPendingWork() {
        controller.onApplyWindowInsets(900, true, 0);
        // Detaching drops the 32 ms debounce, so no fallback runs.
        controller.onDetached();
        host.advance(32);
        controller.onPrepare();
        // The prepare was still sent, but detaching removed its 350 ms watchdog, so no settle
        // follows.
        controller.onDetached();
        host.advance(350);
        assertEquals(List.of("prepare 2 0"), host.sent);
    }
}
