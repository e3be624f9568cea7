/*
 * Connects Android window-inset animations to a WebView page so that the page, not the native
 * layout, moves its content out of the keyboard's way (API 30 and up). configureWindow puts the
 * window edge-to-edge, and install builds an ImeInsetDriver that registers an inset-animation
 * callback, an apply-insets listener and layout guards on the content view. Each listener consumes
 * system-bar, cutout and IME insets and passes plain pixel values to ImeStateController. The
 * controller reaches the platform only through ImeStateHost and chooses whether to send the page
 * prepare, a keyframed start flight, a per-frame scrub or a settle, each stamped from one
 * increasing sequence counter. The driver turns those pixel decisions into CSS-pixel JavaScript
 * calls. It also times fallback flights with posted runnables that report back to the controller,
 * all through the content view's message queue.
 */
package xyz.garriria.chatbox;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.webkit.WebView;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.graphics.Insets;
import androidx.core.view.DisplayCutoutCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;
import java.util.Locale;

/**
 * Keyboard inset manager for Android 11+ hybrid WebViews.
 *
 * <p>Strategy:
 * <ul>
 *   <li>Native: compute translate/progress from animation bounds, dispatch to JS immediately.</li>
 *   <li>DOM: JS runs the animation via Web Animations keyframes or scrub writes.</li>
 *   <li>Abortable: target may change mid-flight; native controller rebuilds from real
 *       system bounds only.</li>
 * </ul>
 *
 * <p>The page exposes:
 *   window.__chatboxAndroidIme.prepare(seq, safeBottomCssPx)
 *   window.__chatboxAndroidIme.start(seq, startTimeMs, durationMs, translates[], progresses[], safeBottomCssPx)
 *   window.__chatboxAndroidIme.scrub(seq, translatePx, progress, safeBottomCssPx)
 *   window.__chatboxAndroidIme.settle(seq, translatePx, progress, safeBottomCssPx)
 *
 * <p>Sequence contract:
 *   prepare(seq, safeBottomCss)              — onPrepare, sequence N
 *   start(seq, startTimeMs, duration, keyframes, progresses, safeBottomCssPx) — onStart, sequence N
 *     or scrub(seq, ...)                     — onProgress, sequence N
 *   settle(seq, translate, progress, safeBottomCssPx) — onEnd / immediate change, sequence N+1
 *
 * The settle sequence is new — it guarantees any pending scrub from the aborted flight
 * is stale and cannot overwrite the final state.
 */
final class KeyboardImeInsets {

    // ------------------------------------------------------------------------
    // Tunables
    // ------------------------------------------------------------------------

    /** Below this API level nothing is installed. */
    static final int EDGE_TO_EDGE_SDK = Build.VERSION_CODES.R;

    /** WAAPI keyframe samples for an inset animation. 17 gives ~6% steps. */
    static final int WAAPI_KEYFRAME_SAMPLES = 17;

    /** Drift tolerance in CSS pixels before a target retarget triggers a new flight. */
    static final float DRIFT_TOLERANCE_CSS_PX = 8f;

    /** Debounce window: onApplyWindowInsets calls spaced closer than this are collapsed
     *  into one settle decision after the burst. */
    static final long UNSOLICITED_APPLY_DEBOUNCE_MS = 32L;

    /** WAAPI fallback open duration. Native inset-animation bounds are the primary path for both
     *  opening and closing; WAAPI is only a safety net when the inset animation ends without
     *  delivering a final inset change. */
    static final long FALLBACK_OPEN_DURATION_MS  = 220L;
    /** WAAPI fallback close duration. */
    static final long FALLBACK_CLOSE_DURATION_MS = 180L;

    /** Minimum duration when retargeting a WAAPI flight mid-way. Without this floor, a
     *  retarget near the end of a flight collapses to 0ms and looks like a jump-cut. */
    static final long MIN_RETARGET_DURATION_MS = 48L;

    /** Max time allowed between onPrepare and onStart. If the callback delivers onPrepare but no
     *  matching onStart, this watchdog aborts the dangling flight and snaps to the current
     *  real inset bounds so `documentElement.hasAttribute('data-ime-animating')` cannot
     *  stay true forever. Must be long enough for a live gesture commit or dismiss drag
     *  to have its onStart fired first. */
    static final long PREPARE_WATCHDOG_TIMEOUT_MS = 350L;

    /**
     * Only static members and nested types are used, so the class is never instantiated.
     */
    private KeyboardImeInsets() {}

    // ------------------------------------------------------------------------
    // Public lifecycle
    // ------------------------------------------------------------------------

    /**
     * Configure the hosting Activity window so edge-to-edge, transparent system bars,
     * and IME insets flow through to the inset listeners.
     */
    static void configureWindow(Activity activity) {
        // Below API 30 the window is left exactly as the theme set it; install and
        // refreshWindowConfiguration apply the same gate, so nothing in this class takes effect on
        // older releases.
        if (activity == null || Build.VERSION.SDK_INT < EDGE_TO_EDGE_SDK) {
            return;
        }
        // Activity.getWindow can be null before the activity is attached to a window, and every
        // following step needs it.
        final Window window = activity.getWindow();
        if (window == null) {
            return;
        }

        // With decor fitting turned off, the framework no longer pads content for the system bars
        // or keyboard, so the raw insets reach the listeners installed by ImeInsetDriver and
        // content draws under the bars.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        // The transparent bar colours set below only show when the window draws its own system bar
        // backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Clear the legacy translucent-status/nav flags so the transparent bars
        // actually render edge-to-edge instead of sitting on translucent scrims.
        // Bar colors are only set below API 35.
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.setStatusBarColor(Color.TRANSPARENT);
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
        // Disable automatic contrast scrims behind the status / nav bars.
        window.setStatusBarContrastEnforced(false);
        // These contrast setters exist from API 29, so the API 30 guard at the top already covers
        // them.
        window.setNavigationBarContrastEnforced(false);

        // Let content extend into the display cutout on every edge, while the native
        // inset pipeline still publishes the safe-area bounds to the WebView.
        WindowManager.LayoutParams lp = window.getAttributes();
        // The attributes are written back only when the mode actually differs, so the repeated
        // calls from window repair do not push a redundant attribute update each time.
        if (lp.layoutInDisplayCutoutMode != WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS) {
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            window.setAttributes(lp);
        }

        // resolveSoftInputMode keeps the mode in one place so tests and this call agree on it.
        window.setSoftInputMode(resolveSoftInputMode());
    }

    /**
     * Re-applies {@link #configureWindow(Activity)} and re-requests decor insets.
     */
    static void refreshWindowConfiguration(Activity activity) {
        // Called from ImeInsetDriver.runWindowRepair after the layout guard detects a decor or
        // content size change, and only once no keyboard flight is running.
        if (activity == null || Build.VERSION.SDK_INT < EDGE_TO_EDGE_SDK) {
            return;
        }

        // Must run before decor inset requests so the fresh window flags apply.
        configureWindow(activity);

        // The window is read again after configureWindow; a null window here means configureWindow
        // also returned early, so there is nothing to re-request.
        final Window window = activity.getWindow();
        if (window == null) {
            return;
        }

        // Re-dispatch decor apply-insets so safe + IME bounds are re-seeded with the
        // newly configured window flags.
        ViewCompat.requestApplyInsets(window.getDecorView());
    }

    /**
     * Install the IME animation listener chain onto the Activity content view.
     * Must be called after the WebView has been set as content; the content
     * view must be the root receiver for WindowInsetsAnimationCompat callbacks.
     */
    static void install(Activity activity, WebView webView) {
        // A missing activity or WebView installs nothing: no window changes, no listeners, and no
        // JavaScript is ever dispatched.
        if (activity == null || webView == null) {
            return;
        }
        if (Build.VERSION.SDK_INT < EDGE_TO_EDGE_SDK) {
            return;
        }

        // The window must already be edge-to-edge when the callbacks attach, otherwise the first
        // inset pass would still carry the framework's own padding.
        configureWindow(activity);

        // android.R.id.content is the frame that holds the activity's content; all callbacks and
        // layout listeners hang off this view.
        final View content = activity.findViewById(android.R.id.content);
        if (content == null) {
            return;
        }

        // The driver is reachable only through the listeners it registers on content, so it stays
        // alive as long as those listeners are attached.
        final ImeInsetDriver driver = new ImeInsetDriver(activity, content, webView);
        driver.attach();

        // Force the next pass so any already-active IME state can seed baseline bounds.
        Window window = activity.getWindow();
        if (window != null) {
            ViewCompat.requestApplyInsets(window.getDecorView());
        }
    }

    // ------------------------------------------------------------------------
    // Utility helpers (pure)
    // ------------------------------------------------------------------------

    /** Soft-input mode the Activity runs with: {@code SOFT_INPUT_ADJUST_RESIZE}. */
    static int resolveSoftInputMode() {
        // Returned as a method so configureWindow and any caller needing the same mode share one
        // value.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    /**
     * Convert a pixel count to CSS pixels using the supplied density. Non-positive
     * inputs yield 0 and a non-positive density falls back to 1:1.
     */
    static float toCssPx(int px, float density) {
        // Zero and negative pixel counts short-circuit to 0 before any division, so the page never
        // receives a negative inset. Example: 840 px at density 2.625 gives 320 CSS px.
        if (px <= 0) {
            return 0f;
        }
        float d = resolveDensity(density);
        return px / d;
    }

    /**
     * Drift threshold in physical pixels. Retarget branches compare incoming
     * target deltas against this; anything smaller is treated as noise and the
     * current flight is kept.
     */
    static int computeDriftThresholdPx(float density) {
        // Example: density 2.75 gives round(8 × 2.75) = 22 px; density 0.4 gives round(3.2) = 3,
        // which the floor below raises to 4.
        float d = resolveDensity(density);
        int px = Math.round(DRIFT_TOLERANCE_CSS_PX * d);
        // Floor protects against a sub-1.0 density.
        return Math.max(4, px);
    }

    /**
     * Resolve the final safe-bottom pixel value published to JS. Takes the max of
     * the nav-bar inset and the display-cutout safe-inset bottom so bottom
     * cutouts are treated like a nav-bar. Negative inputs are clamped to zero.
     */
    static int computeSafeBottomPx(int navBottomPx, int cutoutBottomPx) {
        // Example: nav-bar bottom 48 and cutout bottom 0 give 48; a bottom cutout of 80 with nav
        // 48 gives 80; two negative inputs give 0.
        return Math.max(0, Math.max(navBottomPx, cutoutBottomPx));
    }

    /**
     * Extract the bottom safe-inset pixel value from a {@link WindowInsetsCompat},
     * considering both the system bar inset and the display-cutout bottom. Devices
     * without a display cutout return a null {@code DisplayCutoutCompat} and fall
     * through to the system-bar-only answer.
     */
    static int extractSafeBottomPx(WindowInsetsCompat insets) {
        // systemBars combines status and navigation bars; only the bottom edge is used, which in
        // practice is the navigation bar.
        Insets nav = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        int navBottom = nav.bottom;
        DisplayCutoutCompat cutout = insets.getDisplayCutout();
        int cutoutBottom = cutout != null ? cutout.getSafeInsetBottom() : 0;
        return computeSafeBottomPx(navBottom, cutoutBottom);
    }

    /**
     * CSS pixels JS should apply as `--mobile-ime-translate` at the current
     * IME progress: `imeCss - safeCss`, clamped to zero so the translate never
     * goes negative while the IME bottom is still below the safe bottom.
     */
    static float computeTranslateCssPx(int imePx, int safePx, float density) {
        // Both values go through toCssPx, so a non-positive IME or safe value counts as 0.
        // Example: IME 900 px, safe 66 px, density 3 gives 300 − 22 = 278 CSS px; IME 60 px under
        // the same safe 66 px gives 0.
        final float imeCss = toCssPx(imePx, density);
        final float safeCss = toCssPx(safePx, density);
        return Math.max(0f, imeCss - safeCss);
    }

    /**
     * CSS pixels JS should publish as the settled keyboard inset: the raw IME
     * bounds when visible, otherwise 0.
     */
    static float computeSettledCssPx(boolean visible, int imePx, float density) {
        // A hidden keyboard always publishes 0 even if a stale pixel value is passed, so a settle
        // can never leave a leftover offset.
        if (!visible) {
            return 0f;
        }
        return toCssPx(imePx, density);
    }

    /**
     * IME progress scalar {@code clamp(ime/openIme, 0, 1)}; 0 when either input
     * is non-positive.
     */
    static float computeProgress(int imePx, int openPx) {
        // Example: 450 / 900 gives 0.5; 1000 / 900 clamps to 1; an open height of 0 (nothing known
        // yet) gives 0 rather than dividing by zero.
        if (imePx <= 0 || openPx <= 0) {
            return 0f;
        }
        // The clamp keeps progress in [0, 1] even when the current sample exceeds the reference
        // open height.
        return Math.max(0f, Math.min(1f, (float) imePx / openPx));
    }

    /** Cubic Bezier interpolator matching WAAPI/CSS timing functions. */
    static InterpolatorFn cubicBezierInterpolator(float x1, float y1, float x2, float y2) {
        // The lambda captures the four control points and solves the curve afresh on every call;
        // it keeps no state, so one instance can be shared by static fields.
        return fraction -> evaluateCubicBezier(x1, y1, x2, y2, fraction);
    }

    /**
     * CSS-style cubic bezier, solved for x with a few Newton iterations.
     */
    static float evaluateCubicBezier(float x1, float y1, float x2, float y2, float t) {
        // Inputs at or outside the ends return the exact endpoints, so the Newton solve only runs
        // for 0 < t < 1 and rounding can never leave a flight short of 0 or 1.
        if (t <= 0f) {
            return 0f;
        }
        if (t >= 1f) {
            return 1f;
        }

        // With fixed end points (0,0) and (1,1), the x polynomial is ax·u³ + bx·u² + cx·u; these
        // are its coefficients from the two control x values.
        final float cx = 3f * x1;
        final float bx = 3f * (x2 - x1) - cx;
        final float ax = 1f - cx - bx;

        // Same expansion for the y polynomial, whose value at the solved parameter is the eased
        // output.
        final float cy = 3f * y1;
        final float by = 3f * (y2 - y1) - cy;
        final float ay = 1f - cy - by;

        // Newton's method for x(u) = t, seeded with u = t, for at most six steps; it stops early
        // once x is within 1e-5 of t or the slope is too flat to divide by.
        float u = t;
        for (int i = 0; i < 6; i++) {
            final float x = ((ax * u + bx) * u + cx) * u;
            final float dx = 3f * ax * u * u + 2f * bx * u + cx;
            if (Math.abs(x - t) < 1e-5f) {
                break;
            }
            if (Math.abs(dx) < 1e-5f) {
                break;
            }
            u -= (x - t) / dx;
        }
        // The parameter is clamped into [0, 1] before y(u) is evaluated in Horner form, so a
        // solver overshoot cannot push the eased value outside the curve.
        final float clamped = Math.max(0f, Math.min(1f, u));
        return ((ay * clamped + by) * clamped + cy) * clamped;
    }

    /**
     * IME keyframes sampled along the easing curve, so the WebView compositor
     * animates the curve itself instead of mirroring stepped JS writes.
     */
    static int[] sampleImeKeyframes(int startPx, int endPx, int sampleCount, InterpolatorFn easing) {
        // At least two samples are produced so the first and last slots always exist; a null
        // easing falls back to the default IME curve.
        final int safeSamples = Math.max(2, sampleCount);
        final InterpolatorFn fn = easing != null ? easing : DEFAULT_SYSTEM_IME_INTERPOLATOR;
        int[] out = new int[safeSamples];
        // span can be negative for a closing flight; the eased fraction is then applied downwards
        // from startPx.
        int span = endPx - startPx;
        for (int idx = 0; idx < safeSamples; idx++) {
            // The first and last keyframes are the exact clamped endpoints, not eased values, so a
            // flight always lands precisely on its target.
            if (idx == 0) {
                out[idx] = Math.max(0, startPx);
                continue;
            }
            if (idx == safeSamples - 1) {
                out[idx] = Math.max(0, endPx);
                continue;
            }
            // Example: 17 samples from 0 to 900 px; index 8 gives frac 8/16 = 0.5, and the stored
            // value is round(900 × eased(0.5)).
            float frac = (float) idx / (safeSamples - 1);
            float eased = Math.max(0f, Math.min(1f, fn.getInterpolation(frac)));
            // The eased fraction is clamped to [0, 1] and the result to ≥ 0, so curves that
            // overshoot (such as the fallback curve with y1 = 1) cannot emit negative pixel
            // values.
            out[idx] = Math.max(0, Math.round(startPx + span * eased));
        }
        return out;
    }

    // ------------------------------------------------------------------------
    // ImeStateHost — abstracts AndroidX inset APIs + JS dispatch
    // ------------------------------------------------------------------------

    /**
     * Seam between {@link ImeStateController} and the real Android SDK types.
     * {@link ImeStateController} operates exclusively on plain {@code int} /
     * {@code long} values flowing through this interface.
     */
    interface ImeStateHost {
        /**
         * Monotonic clock used for native flight timing: flight start times, elapsed time and
         * remaining duration.
         */
        long uptimeMillis();
        /**
         * Wall-clock time; used only as the startTimeMs argument of start() dispatches.
         */
        long currentTimeMillis();
        /**
         * Drift threshold in physical pixels; the driver recomputes it from the current density on
         * every call.
         */
        int getDriftThresholdPx();
        /** Post the action to the main thread. */
        void post(Runnable action);
        /**
         * The controller schedules the prepare watchdog and the apply debounce through this, and
         * cancels them through removeCallbacks with the same Runnable instance.
         */
        void postDelayed(Runnable action, long delayMs);
        /** Cancel a previously posted [action]. No-op if not scheduled. */
        void removeCallbacks(Runnable action);
        /**
         * Starts a natively timed flight from startImePx toward the fourth argument's pixel value;
         * the driver's implementation later reports the end back through
         * ImeStateController.onFallbackCompleted with the same seq.
         */
        void startFallbackAnimation(long seq, int startImePx, int currentImePx, boolean wantVisible, int flightOpenImePx, int safePx);
        void cancelFallbackAnimation();
        boolean isFallbackRunning();
        /**
         * The pixel destination of the running fallback; the driver returns -1 when none is
         * running.
         */
        int getFallbackTargetImePx();
        /** Predict the fallback animation's instantaneous pixel value at the
         *  current time, or return -1 when no fallback is running. */
        int getFallbackCurrentImePx();
        /**
         * Reads the current root insets; the driver falls back to the controller's last applied
         * values when the view has no root insets.
         */
        RootImeSnapshot readRootImeSnapshot();
        /**
         * Each dispatch carries the sequence value the controller assigned, and pixel values that
         * the driver converts to CSS pixels.
         */
        void dispatchPrepare(long seq, int safePx);
        void dispatchStartAnimation(long seq, long startMs, long durationMs, int[] imeKeyframes, int safePx, int flightOpenImePx);
        void dispatchScrub(long seq, int imePx, int safePx, int openImePx);
        void dispatchSettledState(long seq, boolean visible, int imePx, int safePx);
    }

    /** Immutable read of root {@link WindowInsetsCompat}. */
    static final class RootImeSnapshot {
        /**
         * In the driver's snapshots, visible is true only when the IME bottom is above zero, and
         * imeBottomPx is 0 whenever the keyboard is hidden.
         */
        final boolean visible;
        final int imeBottomPx;
        final int safeBottomPx;
        RootImeSnapshot(boolean visible, int imeBottomPx, int safeBottomPx) {
            this.visible = visible;
            this.imeBottomPx = imeBottomPx;
            this.safeBottomPx = safeBottomPx;
        }
    }

    /** Minimal interpolator function. */
    interface InterpolatorFn {
        float getInterpolation(float fraction);
    }

    // ------------------------------------------------------------------------
    // ImeStateController — pure state machine, platform-agnostic
    // ------------------------------------------------------------------------

    /**
     * Native-side state machine that owns IME animation sequencing.
     *
     * <ul>
     *   <li>onPrepare(): stamps sequence N, marks inAnimation, captures
     *       {@code lastSafeBottomPx} from root insets if no insets were applied yet,
     *       dispatches prepare() and arms the prepare watchdog.</li>
     *   <li>onStart(): dispatches a start() WAAPI flight for sequence N when the
     *       animation has a duration and a real distance to cover.</li>
     *   <li>onProgress(): emits scrub updates, or retargets the WAAPI flight when the
     *       destination drifts or the gesture reverses.</li>
     *   <li>onEnd(): settles to the real root bounds with a fresh sequence, or starts a
     *       fallback flight when the end state was not observed. The sequence bump
     *       is what guarantees any stale scrub from N is rejected by JS.</li>
     *   <li>onApplyWindowInsets(): arbitrates inset arrivals outside an animation. If
     *       the value matches what a running fallback is targeting, it's absorbed
     *       silently. If it differs, a 32ms debounce collapses rapid IME events into a
     *       single settle / fallback decision.</li>
     *   <li>onDetached(): stops any pending WAAPI fallback to prevent post-detach
     *       JS dispatch.</li>
     * </ul>
     */
    static final class ImeStateController {

        /**
         * All platform effects (clock, posting, fallback timing, JavaScript) go through this host,
         * so the controller itself only holds primitive state.
         */
        private final ImeStateHost host;

        // ------ State (owned by this controller) ------
        private long sequenceCounter = 0L;
        /**
         * activeSeq is the sequence of the last prepare, flight or settle sent to the page; it is
         * 0 only before the first one. sequenceCounter only increases, so each new flight,
         * retarget or settle outranks every earlier message.
         */
        private long activeSeq = 0L;
        /**
         * False until the first onApplyWindowInsets; until then onPrepare seeds the safe bottom
         * from a root snapshot instead of trusting the default 0.
         */
        private boolean hasAppliedInsets = false;
        /**
         * Set when an inset arrives during an animation and cleared by onPrepare; while true, the
         * newest applied inset decides direction and destination over callback bounds.
         */
        private boolean appliedSincePrepare = false;
        /**
         * Like appliedSincePrepare but cleared at each flight start or retarget, so onProgress can
         * tell whether a newer real inset arrived during the current flight.
         */
        private boolean appliedSinceFlight = false;
        /**
         * True from onPrepare, onStart or a non-trivial onProgress until onEnd, the watchdog or
         * detach; while true, onApplyWindowInsets only records values.
         */
        private boolean inAnimation = false;
        /**
         * Distinguishes a flight that reached onStart or onProgress from one stuck after
         * onPrepare; the watchdog acts only while this is false.
         */
        private boolean animationStarted = false;
        /**
         * Set whenever the page is told to animate or scrub and cleared only by
         * commitSettledState, so an idle inset pass still sends a settle that clears the animating
         * state even when the value did not change.
         */
        private boolean dirtyAnimatingDom = false;
        /**
         * The IME pixel value the page was last driven to: last scrub sample, absorbed fallback
         * position or settled value.
         */
        private int currentImeBottomPx = 0;
        private int lastSafeBottomPx = 0;
        /**
         * Only read in onProgress as a late fallback for the progress denominator.
         */
        private int targetImeBottomPx = 0;
        /**
         * Upper bound of the current gesture, used as the scrub progress denominator; reset to 0
         * by onPrepare, onEnd and onDetached.
         */
        private int currentGestureUpperPx = 0;
        /**
         * Largest open keyboard height ever seen; it only grows, so closing gestures still have a
         * non-zero progress denominator.
         */
        private int lastKnownOpenImeBottomPx = 0;
        private boolean lastImeVisible = false;
        /**
         * The last onApplyWindowInsets values after normalisation: a hidden keyboard is stored as
         * 0 and not visible.
         */
        private int latestAppliedImeBottomPx = 0;
        private boolean latestAppliedImeVisible = false;
        /**
         * Counts progress samples strictly between 0 and the open height; onEnd uses it to judge
         * whether the callbacks showed real motion.
         */
        private int intermediateProgressFrames = 0;
        /**
         * Each posted recheck or debounced runnable captures this value and does nothing if it has
         * changed since, so incrementing it invalidates all of them at once.
         */
        private int pendingApplyToken = 0;
        /** True while a WAAPI flight dispatched by onStart (or its retarget) is running. */
        private boolean waapiFlightActive = false;
        /** Pixel origin / destination + extrema for the current WAAPI flight, used to
         *  detect overshoot and decide whether a retarget is required. */
        private int flightStartImePx = 0;
        private int flightEndImePx = 0;
        /**
         * The farthest point reached in the flight's direction so far; a pull back from it by more
         * than the drift threshold counts as a reversed gesture.
         */
        private int flightExtremaImePx = 0;
        /**
         * Progress denominator sent with the flight's keyframes.
         */
        private int flightReferenceOpenPx = 0;
        /**
         * Start of the flight on the monotonic clock, backdated in onStart by the part already
         * elapsed; onProgress and onEnd measure elapsed time from it.
         */
        private long flightStartUptimeMs = 0L;
        private long flightDurationMs = 0L;
        private InterpolatorFn flightInterpolator = DEFAULT_SYSTEM_IME_INTERPOLATOR;
        /**
         * Kept so a new inset event or animation can remove the debounced runnable before it
         * fires.
         */
        private Runnable pendingApplyRunnable = null;
        /**
         * A single instance held in a field so removeCallbacks can cancel exactly the copy
         * previously posted.
         */
        private final Runnable prepareWatchdogAction = this::onPrepareWatchdogTimeout;

        ImeStateController(ImeStateHost host) {
            this.host = host;
        }

        // ------ Accessors ------

        boolean isInAnimation() {
            return inAnimation;
        }

        int getCurrentImeBottomPx() {
            return currentImeBottomPx;
        }

        boolean isLastImeVisible() {
            return lastImeVisible;
        }

        int getLastSafeBottomPx() {
            return lastSafeBottomPx;
        }

        int getLatestAppliedImeBottomPx() {
            return latestAppliedImeBottomPx;
        }

        boolean isLatestAppliedImeVisible() {
            return latestAppliedImeVisible;
        }

        // ------ Inset-animation callbacks ------

        void onPrepare() {
            // Absorb any in-flight WAAPI fallback into currentImeBottomPx for continuity.
            absorbRunningFallbackIfAny();
            // Any debounced apply decision or posted settle recheck from before this animation is
            // dropped, so it cannot settle the page mid-flight.
            cancelPendingApplyRunnable();
            pendingApplyToken++;
            appliedSincePrepare = false;
            appliedSinceFlight = false;
            inAnimation = true;
            animationStarted = false;
            waapiFlightActive = false;
            currentGestureUpperPx = 0;
            intermediateProgressFrames = 0;

            // Once apply insets have been seen, lastSafeBottomPx already reflects them; only the
            // very first animation needs the root read, and the IME value is left alone so the
            // flight starts from what the page shows.
            if (!hasAppliedInsets) {
                // Seed safe bottom from root. Do not seed IME.
                RootImeSnapshot snapshot = host.readRootImeSnapshot();
                lastSafeBottomPx = snapshot.safeBottomPx;
            }

            // Prepare seq N before the bounds flight.
            activeSeq = ++sequenceCounter;
            // The page receives the safe bottom converted to CSS pixels by the driver, under the
            // new sequence.
            host.dispatchPrepare(activeSeq, lastSafeBottomPx);
            // Watchdog: if onStart never fires within PREPARE_WATCHDOG_TIMEOUT_MS,
            // finalize the dangling flight.
            host.removeCallbacks(prepareWatchdogAction);
            // Removing first means a second onPrepare re-arms the timer instead of leaving two
            // pending timeouts.
            host.postDelayed(prepareWatchdogAction, PREPARE_WATCHDOG_TIMEOUT_MS);
        }

        /**
         * The two pixel values are the bottoms of the callback's lower and upper bounds in any
         * order, and interpolatedFraction is how much of the animation has already passed when
         * onStart runs.
         */
        void onStart(int startImeBottomPx, int endImeBottomPx, long durationMillis,
                     float interpolatedFraction, InterpolatorFn interpolator) {
            // Preempt any in-flight fallback so the animation's target is authoritative.
            absorbRunningFallbackIfAny();
            cancelPendingApplyRunnable();
            pendingApplyToken++;

            inAnimation = true;
            animationStarted = true;
            intermediateProgressFrames = 0;
            // onStart counts as the matching start, so the prepare watchdog is disarmed here.
            host.removeCallbacks(prepareWatchdogAction);

            // activeSeq is 0 only when no prepare or settle has ever been sent; this gives the
            // flight a non-zero sequence even then.
            if (activeSeq == 0L) {
                activeSeq = ++sequenceCounter;
            }

            // Ordering by value, not by argument position, makes these the hidden and shown
            // heights. Example: bounds 0 and 900 give start 0 and target 900 whichever way they
            // are passed.
            final int resolvedStartImePx = Math.max(0, Math.min(startImeBottomPx, endImeBottomPx));
            final int resolvedTargetImePx = Math.max(0, Math.max(startImeBottomPx, endImeBottomPx));

            // Track the highest observed open bounds so closing gestures have a real CSS denominator.
            if (resolvedTargetImePx > 0) {
                lastKnownOpenImeBottomPx = Math.max(lastKnownOpenImeBottomPx, resolvedTargetImePx);
            }

            // Keep the active gesture upper bound stable.
            final int gestureUpperPx = resolvedTargetImePx > 0
                ? resolvedTargetImePx
                : (appliedSincePrepare && latestAppliedImeBottomPx > 0
                    ? latestAppliedImeBottomPx
                    : lastKnownOpenImeBottomPx);
            // When the upper bound is 0, the gesture bound falls back to the newest applied inset
            // from this animation, and then to the largest known open height.
            currentGestureUpperPx = gestureUpperPx;
            // targetImeBottomPx keeps the previous known open height when the gesture bound is 0,
            // so onProgress still has a denominator.
            targetImeBottomPx = gestureUpperPx > 0 ? gestureUpperPx : lastKnownOpenImeBottomPx;

            // Direction comes from real bounds.
            final boolean opening = resolveOpeningDirection(resolvedStartImePx, resolvedTargetImePx);

            // Let the older callback geometry open into the newest applied visible bottom.
            final int flightStartPx = Math.max(resolvedStartImePx, Math.min(resolvedTargetImePx, currentImeBottomPx));
            // The flight starts from the current value clamped into [low, high]: low 0, high 900,
            // current 300 gives 300. An opening flight ends at the newest applied inset when one
            // arrived above low (880 in place of 900), else at high; a closing flight ends at low.
            final int flightEndPx = opening
                ? (appliedSincePrepare && latestAppliedImeBottomPx > resolvedStartImePx
                    ? latestAppliedImeBottomPx
                    : resolvedTargetImePx)
                : resolvedStartImePx;

            // Returning with no flight leaves waapiFlightActive false, so every onProgress sample
            // is mirrored to the page as a scrub instead.
            if (durationMillis <= 0L || Math.abs(flightEndPx - flightStartPx) <= 1) {
                // Zero-duration or no-op: no flight; progress callbacks drive the DOM via scrub.
                waapiFlightActive = false;
                return;
            }

            final InterpolatorFn resolvedInterpolator = interpolator != null
                ? interpolator
                : DEFAULT_SYSTEM_IME_INTERPOLATOR;

            // Backdate the flight by the part of the animation already elapsed (capped at 95%).
            final long elapsedOffsetMs = Math.round(
                Math.max(0f, Math.min(0.95f, interpolatedFraction)) * durationMillis);
            // Example: fraction 0.3 of a 250 ms animation backdates both clocks by 75 ms. The 0.95
            // cap leaves at least 5% of the flight to play, so a late onStart never yields a
            // zero-length flight.
            final long startedAtUptime = host.uptimeMillis();
            final long startedAtCurrentTime = host.currentTimeMillis();
            // Clearing appliedSinceFlight here means only insets arriving after this flight began
            // can retarget it.
            waapiFlightActive = true;
            appliedSinceFlight = false;
            flightStartImePx = flightStartPx;
            flightEndImePx = flightEndPx;
            // The extrema starts at the origin and is pushed outward by onProgress samples.
            flightExtremaImePx = flightStartPx;
            // Example: a 0 → 880 flight with a known open height of 900 uses 900, so the last
            // keyframe's progress is 880 / 900 rather than 1.
            flightReferenceOpenPx = Math.max(Math.max(flightStartPx, flightEndPx), lastKnownOpenImeBottomPx);
            flightStartUptimeMs = startedAtUptime - elapsedOffsetMs;
            flightDurationMs = durationMillis;
            flightInterpolator = resolvedInterpolator;
            dirtyAnimatingDom = true;

            int[] keyframes = sampleImeKeyframes(
                flightStartPx,
                flightEndPx,
                WAAPI_KEYFRAME_SAMPLES,
                resolvedInterpolator
            );

            // The wall-clock start is backdated by the same offset as the uptime start, so the
            // page and native side agree on how far the flight already is.
            host.dispatchStartAnimation(
                activeSeq,
                startedAtCurrentTime - elapsedOffsetMs,
                durationMillis,
                keyframes,
                lastSafeBottomPx,
                flightReferenceOpenPx
            );
        }

        /**
         * Each call is one frame sample from the live insets; durationMillis and
         * interpolatedFraction describe the running IME animation.
         */
        void onProgress(int imeBottomPx, int safeBottomPx, long durationMillis,
                        float interpolatedFraction) {
            // The safe bottom from the live insets replaces the stored one on every frame, so
            // later settles and flights use it.
            lastSafeBottomPx = Math.max(0, safeBottomPx);
            final int imePx = Math.max(0, imeBottomPx);
            final int safePx = lastSafeBottomPx;
            // Denominator chain: gesture upper bound, then the newest applied inset, then the
            // target, then the largest known open height; the first positive one wins.
            final int progressOpenImePx = currentGestureUpperPx > 0
                ? currentGestureUpperPx
                : (appliedSincePrepare && latestAppliedImeBottomPx > 0
                    ? latestAppliedImeBottomPx
                    : (targetImeBottomPx > 0 ? targetImeBottomPx : lastKnownOpenImeBottomPx));
            final int scrubOpenImePx = Math.max(progressOpenImePx, imePx);
            // True when the sample sits at an endpoint: fully closed (0) or at or above the open
            // height.
            final boolean hasOpenImeGeometry = imePx == 0 || (scrubOpenImePx > 0 && imePx >= scrubOpenImePx);

            // A zero-duration sample sitting at an endpoint with no flight and no
            // intermediate frames needs no DOM write.
            if (durationMillis == 0L && hasOpenImeGeometry && !waapiFlightActive && intermediateProgressFrames == 0) {
                return;
            }
            // This runs only after the early return above, so trivial endpoint samples do not
            // cancel a running fallback or queued decisions.
            absorbRunningFallbackIfAny();
            cancelPendingApplyRunnable();
            pendingApplyToken++;

            inAnimation = true;
            animationStarted = true;
            // A real progress frame counts as the start for the watchdog even when onStart did not
            // arrive first.
            host.removeCallbacks(prepareWatchdogAction);

            if (activeSeq == 0L) {
                activeSeq = ++sequenceCounter;
            }

            if (imePx > 0 && imePx > lastKnownOpenImeBottomPx) {
                lastKnownOpenImeBottomPx = imePx;
            }
            final int effectiveOpenImePx = Math.max(scrubOpenImePx, imePx);

            // Only strictly intermediate samples count, so a callback that jumps straight to an
            // endpoint leaves the counter at 0.
            if (imePx > 0 && imePx < effectiveOpenImePx) {
                intermediateProgressFrames++;
            }

            currentImeBottomPx = imePx;

            // No WAAPI flight to correct: mirror the sample as a scrub.
            if (!waapiFlightActive || durationMillis <= 0L) {
                // Scrubs are rate-limited in the driver to one evaluation at a time, with the
                // latest sample waiting in a single slot.
                dirtyAnimatingDom = true;
                host.dispatchScrub(activeSeq, imePx, safePx, effectiveOpenImePx);
                return;
            }

            // Track directional extrema to spot overshoot-and-return.
            final boolean opening = flightEndImePx >= flightStartImePx;
            // An opening flight tracks the highest sample seen, a closing one the lowest.
            if (opening) {
                flightExtremaImePx = Math.max(flightExtremaImePx, imePx);
            } else {
                flightExtremaImePx = Math.min(flightExtremaImePx, imePx);
            }

            // Example at density 2.75: 22 px. The same threshold decides both overshoot and target
            // drift below.
            final int driftThresholdPx = host.getDriftThresholdPx();
            boolean overshotBackward;
            // Example: opening flight with an extrema of 700 px and a sample of 680 px differs by
            // 20, within 22, so no reversal; a sample of 670 px differs by 30 and counts as
            // reversed.
            if (opening) {
                overshotBackward = (flightExtremaImePx - imePx) > driftThresholdPx;
            } else {
                overshotBackward = (imePx - flightExtremaImePx) > driftThresholdPx;
            }

            // Determine retarget destination: the newest applied inset wins; a reversed
            // gesture heads back to the opposite endpoint.
            final int retargetEndImePx = appliedSinceFlight
                ? (latestAppliedImeVisible ? latestAppliedImeBottomPx : 0)
                : (overshotBackward
                    ? (opening ? 0 : effectiveOpenImePx)
                    : resolveRetargetEndImePx(imePx, effectiveOpenImePx));

            // Example: flight end 880 and destination 900 differ by 20 ≤ 22, so the target has not
            // moved.
            final boolean targetMoved = Math.abs(retargetEndImePx - flightEndImePx) > driftThresholdPx;
            // With neither a moved target nor a reversal, the page keeps playing its keyframes and
            // this sample only updates native state.
            if (!targetMoved && !overshotBackward) {
                return;
            }

            // An applied inset close to the flight end needs no new flight; its flag is cleared so
            // later samples judge drift on their own.
            if (appliedSinceFlight && !targetMoved) {
                appliedSinceFlight = false;
                return;
            }

            // Example: a 250 ms flight with 230 ms elapsed has 20 ms left, raised to the 48 ms
            // floor.
            final long clockMs = host.uptimeMillis();
            final long elapsedSinceStart = Math.max(0L, clockMs - flightStartUptimeMs);
            final long remainingDuration = Math.max(MIN_RETARGET_DURATION_MS, flightDurationMs - elapsedSinceStart);

            // When the destination is within 1 px of the current sample, no new flight is built: a
            // fresh sequence and a scrub at the current point stop the old flight, and later
            // samples take the scrub path because waapiFlightActive is now false.
            if (Math.abs(retargetEndImePx - imePx) <= 1) {
                activeSeq = ++sequenceCounter;
                appliedSinceFlight = false;
                waapiFlightActive = false;
                flightStartImePx = imePx;
                flightEndImePx = retargetEndImePx;
                flightExtremaImePx = imePx;
                flightReferenceOpenPx = Math.max(effectiveOpenImePx, retargetEndImePx);
                dirtyAnimatingDom = true;
                host.dispatchScrub(activeSeq, imePx, safePx, flightReferenceOpenPx);
                return;
            }

            // The retarget restarts from the current sample toward the new destination over the
            // remaining time, under a new sequence so the page can discard the superseded flight.
            activeSeq = ++sequenceCounter;
            appliedSinceFlight = false;
            flightStartImePx = imePx;
            flightEndImePx = retargetEndImePx;
            flightExtremaImePx = imePx;
            flightReferenceOpenPx = Math.max(effectiveOpenImePx, retargetEndImePx);
            flightStartUptimeMs = clockMs;
            flightDurationMs = remainingDuration;
            // Retarget flights use the fallback curve, not the system one, because they start at
            // the current sample rather than at a callback bound.
            flightInterpolator = FALLBACK_WAAPI_INTERPOLATOR;
            dirtyAnimatingDom = true;

            final int[] keyframes = sampleImeKeyframes(
                imePx,
                retargetEndImePx,
                WAAPI_KEYFRAME_SAMPLES,
                FALLBACK_WAAPI_INTERPOLATOR
            );

            // The start time is the current time with no backdating, since the keyframes begin at
            // the present sample.
            host.dispatchStartAnimation(
                activeSeq,
                host.currentTimeMillis(),
                remainingDuration,
                keyframes,
                safePx,
                flightReferenceOpenPx
            );
        }

        /**
         * The watchdog is disarmed first, since the animation has ended either way.
         */
        void onEnd() {
            host.removeCallbacks(prepareWatchdogAction);
            inAnimation = false;
            animationStarted = false;

            // Per-flight values are read before they are reset below, because the settle decision
            // depends on them.
            final int progressFrames = intermediateProgressFrames;
            intermediateProgressFrames = 0;
            final boolean animatedFlight = waapiFlightActive;
            final int endImePx = flightEndImePx;
            final long clockMs = host.uptimeMillis();
            final long elapsedSinceStart = Math.max(0L, clockMs - flightStartUptimeMs);
            final long flightDurationObserved = flightDurationMs;
            waapiFlightActive = false;
            appliedSinceFlight = false;
            currentGestureUpperPx = 0;

            // The root insets at the end are the real final state; their safe bottom replaces the
            // stored one.
            final RootImeSnapshot snapshot = host.readRootImeSnapshot();
            lastSafeBottomPx = snapshot.safeBottomPx;
            // Keep the strongest open bounds for later close paths.
            if (snapshot.imeBottomPx > 0) {
                lastKnownOpenImeBottomPx = Math.max(lastKnownOpenImeBottomPx, snapshot.imeBottomPx);
            }

            if (animatedFlight) {
                // Trust root bounds when the flight endpoint matches and progress was seen or half the duration elapsed.
                final boolean endpointMatches = Math.abs(endImePx - snapshot.imeBottomPx)
                    <= host.getDriftThresholdPx();
                // Half the flight's duration elapsed counts as evidence the page animation played,
                // even with no intermediate progress frames.
                final boolean halfDurationElapsed = elapsedSinceStart >= (flightDurationObserved / 2L);
                if (endpointMatches && (progressFrames > 0 || halfDurationElapsed)) {
                    commitSettledState(snapshot.visible, snapshot.imeBottomPx);
                    // One-frame rootInsets recheck to catch late inset arrivals.
                    final int settleToken = ++pendingApplyToken;
                    // The recheck runs after the current callbacks; it is dropped if any later
                    // event changed the token, a new animation began or a fallback is running,
                    // since each of those owns the page state.
                    host.post(() -> {
                        if (settleToken != pendingApplyToken || inAnimation || host.isFallbackRunning()) {
                            return;
                        }
                        final RootImeSnapshot confirm = host.readRootImeSnapshot();
                        lastSafeBottomPx = confirm.safeBottomPx;
                        // A second settle is sent only when the root value differs from what was
                        // just committed, so the page gets no duplicate settle.
                        if (confirm.visible != lastImeVisible || confirm.imeBottomPx != currentImeBottomPx) {
                            commitSettledState(confirm.visible, confirm.imeBottomPx);
                        }
                    });
                    return;
                }
            }

            // Settle directly unless no progress frames were seen and the root bounds
            // differ from the last scrubbed value.
            final boolean needsFallback = shouldRunFallbackAfterAnimationEnd(
                progressFrames,
                currentImeBottomPx,
                snapshot.imeBottomPx
            );

            // Example: no progress frames, current value 0 and root 900 need a fallback; current
            // 899 and root 900 settle directly.
            if (!needsFallback) {
                commitSettledState(snapshot.visible, snapshot.imeBottomPx);
                // One-frame rootInsets recheck: catches late inset arrivals that the animation's
                // end callback didn't see.
                final int settleToken = ++pendingApplyToken;
                // Same guarded one-shot recheck as the animated branch, for settles reached
                // without a trusted flight.
                host.post(() -> {
                    if (settleToken != pendingApplyToken || inAnimation || host.isFallbackRunning()) {
                        return;
                    }
                    final RootImeSnapshot confirm = host.readRootImeSnapshot();
                    lastSafeBottomPx = confirm.safeBottomPx;
                    if (confirm.visible != lastImeVisible
                        || confirm.imeBottomPx != currentImeBottomPx) {
                        commitSettledState(confirm.visible, confirm.imeBottomPx);
                    }
                });
                return;
            }

            // Destination mismatch with no observed progress: trigger WAAPI fallback with
            // the exact target from rootInsets.
            triggerFallbackOrSettle(snapshot.imeBottomPx, snapshot.visible);
        }

        /**
         * Arguments are the raw IME bottom, its visibility and the combined safe bottom from each
         * inset pass outside the animation callbacks.
         */
        void onApplyWindowInsets(int imeBottomPx, boolean imeVisible, int safeBottomPx) {
            boolean fallbackAbsorbed = false;
            final int safePx = Math.max(0, safeBottomPx);
            // A hidden keyboard is recorded as 0 even if the raw bottom is non-zero, and
            // visibility also requires a positive height.
            final int normalizedImePx = imeVisible ? Math.max(0, imeBottomPx) : 0;
            final boolean normalizedVisible = imeVisible && normalizedImePx > 0;
            // The first call always counts as a safe-bottom change, so the very first idle pass
            // publishes the safe bottom.
            final boolean safeChanged = !hasAppliedInsets || safePx != lastSafeBottomPx;
            hasAppliedInsets = true;
            lastSafeBottomPx = safePx;
            latestAppliedImeBottomPx = normalizedImePx;
            latestAppliedImeVisible = normalizedVisible;
            if (normalizedImePx > 0) {
                lastKnownOpenImeBottomPx = Math.max(lastKnownOpenImeBottomPx, normalizedImePx);
            }

            // CASE A: animation running — record only; the animation callbacks resolve it.
            if (inAnimation) {
                // Both flags are set so onStart and onProgress prefer this inset over callback
                // bounds for direction and destination.
                appliedSincePrepare = true;
                appliedSinceFlight = true;
                return;
            }

            // CASE B: fallback WAAPI running — only retarget if we have a real state change.
            if (host.isFallbackRunning()) {
                // An inset equal to the fallback's destination is absorbed with no write; the page
                // keeps playing the current fallback.
                if (host.getFallbackTargetImePx() == normalizedImePx) {
                    return; // already heading there
                }
                // A different destination freezes the fallback at its predicted position and
                // cancels it, so the decision below starts from where the page visibly is.
                absorbRunningFallbackIfAny();
                fallbackAbsorbed = true;
            }

            // CASE C: nothing changed — settle only if safe bottom, an absorbed fallback or
            // leftover animation DOM needs a final write.
            if (normalizedImePx == currentImeBottomPx && normalizedVisible == lastImeVisible) {
                // Rechecks and debounces already queued are invalidated because this pass already
                // matches the current state.
                cancelPendingApplyRunnable();
                pendingApplyToken++;
                // Unchanged values still send a settle when the safe bottom moved, a fallback was
                // just cut off or the page was left animating.
                if (safeChanged || fallbackAbsorbed || dirtyAnimatingDom) {
                    commitSettledState(lastImeVisible, currentImeBottomPx);
                }
                return;
            }

            // CASE D: target changed — debounce so bursts collapse into one settle or
            // fallback decision.
            cancelPendingApplyRunnable();
            // Every call in a burst cancels the previous runnable and takes a new token, so only
            // the last one can act.
            final int applyToken = ++pendingApplyToken;
            final Runnable runnable = () -> {
                // The reference is cleared first so cancelPendingApplyRunnable does not try to
                // remove a runnable that already ran.
                pendingApplyRunnable = null;
                if (applyToken != pendingApplyToken || inAnimation) {
                    return;
                }
                // The latest applied values are read when the runnable fires, not when it was
                // posted, so the last inset of a burst decides. Example: three passes 10 ms apart
                // produce a single decision 32 ms after the third.
                final int appliedImePx = latestAppliedImeBottomPx;
                final boolean appliedVisible = latestAppliedImeVisible;
                // If state already matches and no fallback runs, the page is only settled when it
                // was left in an animating state.
                if (appliedImePx == currentImeBottomPx && appliedVisible == lastImeVisible
                    && !host.isFallbackRunning()) {
                    if (dirtyAnimatingDom) {
                        commitSettledState(lastImeVisible, currentImeBottomPx);
                    }
                } else {
                    triggerFallbackOrSettle(appliedImePx, appliedVisible);
                }
            };
            pendingApplyRunnable = runnable;
            host.postDelayed(runnable, UNSOLICITED_APPLY_DEBOUNCE_MS);
        }

        /**
         * Ignored while an animation runs or when a newer sequence was issued since the fallback
         * started. Example: fallback seq 5 ending after a settle took seq 6.
         */
        void onFallbackCompleted(long seq, int endImeBottomPx, boolean endVisible) {
            if (inAnimation || seq < activeSeq) {
                return;
            }
            commitSettledState(endVisible, endImeBottomPx);
        }

        /**
         * Stops every pending piece of work and clears the animation flags; settled pixel values
         * and the sequence counter are kept for any later reuse.
         */
        void onDetached() {
            cancelPendingApplyRunnable();
            pendingApplyToken++;
            inAnimation = false;
            animationStarted = false;
            waapiFlightActive = false;
            appliedSinceFlight = false;
            currentGestureUpperPx = 0;
            dirtyAnimatingDom = false;
            host.removeCallbacks(prepareWatchdogAction);
            host.cancelFallbackAnimation();
        }

        // ------ Internals ------

        /**
         * Determine whether a gesture between [lowPx] and [highPx] is opening or
         * closing. An applied inset since prepare wins; otherwise a root visibility
         * change wins, and only ambiguous geometry falls back to a midpoint check.
         */
        private boolean resolveOpeningDirection(int lowPx, int highPx) {
            // An applied inset since prepare decides alone: opening only if it is visible and
            // above the low bound.
            if (appliedSincePrepare) {
                return latestAppliedImeVisible && latestAppliedImeBottomPx > lowPx;
            }

            // Example for the midpoint rule: low 0, high 900 and current 300 give a midpoint of
            // 450, and 300 ≤ 450 means opening.
            final RootImeSnapshot snapshot = host.readRootImeSnapshot();
            if (snapshot.visible != lastImeVisible) {
                return snapshot.visible;
            }

            final int midpointPx = (lowPx + highPx) / 2;
            return currentImeBottomPx <= midpointPx;
        }

        /**
         * A closing flight (end 0) keeps 0, and any other flight's end is never set below the
         * current sample. Example: end 880 with a sample of 900 gives 900.
         */
        private int resolveRetargetEndImePx(int imePx, int openImePx) {
            if (appliedSinceFlight) {
                return latestAppliedImeVisible ? Math.max(imePx, latestAppliedImeBottomPx) : 0;
            }

            if (flightEndImePx == 0) {
                return 0;
            }

            return Math.max(flightEndImePx, imePx);
        }

        /**
         * If a WAAPI fallback is currently running, read its predicted current value
         * and absorb it into [currentImeBottomPx] so the next animation starts from a
         * real baseline, then cancel the fallback.
         */
        private void absorbRunningFallbackIfAny() {
            // With no fallback running, currentImeBottomPx is left unchanged.
            if (!host.isFallbackRunning()) {
                return;
            }
            // A -1 prediction means the host reports no running fallback; the current value is
            // then kept, and the cancel still runs.
            final int predicted = host.getFallbackCurrentImePx();
            if (predicted >= 0) {
                currentImeBottomPx = predicted;
            }
            host.cancelFallbackAnimation();
        }

        /**
         * Only the runnable this controller posted is removed; watchdog and settle rechecks are
         * handled separately.
         */
        private void cancelPendingApplyRunnable() {
            final Runnable pending = pendingApplyRunnable;
            if (pending != null) {
                host.removeCallbacks(pending);
                pendingApplyRunnable = null;
            }
        }

        /**
         * Watchdog fired {@link #PREPARE_WATCHDOG_TIMEOUT_MS} after onPrepare with no
         * matching {@code onStart}. Aborts the dangling flight, reads the real root
         * insets as the new target, and forces {@link #commitSettledState} so
         * {@code data-ime-animating} is cleared. If {@code onStart} did arrive,
         * {@code animationStarted} is true and this is a no-op.
         */
        private void onPrepareWatchdogTimeout() {
            // The watchdog acts only when a prepare is still open and no start or progress
            // arrived.
            if (!inAnimation || animationStarted) {
                // onStart already arrived — its onEnd owns cleanup.
                return;
            }
            // The token bump invalidates any queued recheck or debounce, so the settle below is
            // the final word.
            inAnimation = false;
            waapiFlightActive = false;
            pendingApplyToken++;
            final RootImeSnapshot snapshot = host.readRootImeSnapshot();
            lastSafeBottomPx = snapshot.safeBottomPx;
            commitSettledState(snapshot.visible, snapshot.imeBottomPx);
        }

        /**
         * Settle directly when the target is within 1px of the current value,
         * otherwise start a fallback WAAPI flight toward it under a new sequence.
         */
        private void triggerFallbackOrSettle(int targetImePx, boolean targetVisible) {
            // The fallback start is the position the page visibly holds, including a fallback just
            // cut short.
            absorbRunningFallbackIfAny();

            final int startImePx = currentImeBottomPx;
            // Within 1 px counts as already there: the page is settled without a flight.
            if (Math.abs(targetImePx - startImePx) <= 1) {
                commitSettledState(targetVisible, targetImePx);
                return;
            }

            // A new sequence marks the fallback as newer than any earlier flight or scrub, and the
            // page is marked as animating until a settle clears it.
            activeSeq = ++sequenceCounter;
            dirtyAnimatingDom = true;
            // The progress denominator covers both ends and the largest known open height,
            // matching what onStart uses.
            final int flightOpenImePx = Math.max(Math.max(startImePx, targetImePx), lastKnownOpenImeBottomPx);
            host.startFallbackAnimation(
                activeSeq,
                startImePx,
                targetImePx,
                targetVisible,
                flightOpenImePx,
                lastSafeBottomPx
            );
        }

        /**
         * Every call sends a settle under a fresh sequence, so anything the page received earlier
         * is older than this final state.
         */
        private void commitSettledState(boolean visible, int imeBottomPx) {
            // Example: visible true with 0 px is published as hidden with 0 px; hidden with 300 px
            // is published as hidden with 0 px.
            final boolean settledVisible = visible && imeBottomPx > 0;
            final int settledImePx = settledVisible ? imeBottomPx : 0;
            currentImeBottomPx = settledImePx;
            lastImeVisible = settledVisible;
            dirtyAnimatingDom = false;
            activeSeq = ++sequenceCounter;
            host.dispatchSettledState(activeSeq, settledVisible, settledImePx, lastSafeBottomPx);
        }

    }

    // ------------------------------------------------------------------------
    // Platform driver — wires AndroidX inset callbacks + WebView dispatch to
    // a real Activity + WebView.
    // ------------------------------------------------------------------------

    private static final class ImeInsetDriver implements ImeStateHost {

        private final Activity activity;
        private final View content;
        /**
         * Null when the activity had no window at install time; every decor use below checks for
         * this.
         */
        private final View decorView;
        private final WebView webView;
        private final ImeStateController controller;

        ImeInsetDriver(Activity activity, View content, WebView webView) {
            this.activity = activity;
            this.content = content;
            this.webView = webView;
            final Window window = activity.getWindow();
            this.decorView = window != null ? window.getDecorView() : null;
            // The controller is given this driver as its host, so all its posting, clocks and
            // dispatches come back through the methods below.
            this.controller = new ImeStateController(this);
        }

        /**
         * Density is read on every call, so a density change after install is picked up by the
         * next conversion.
         */
        private float currentDensity() {
            return resolveDensity(content.getResources().getDisplayMetrics().density);
        }

        /**
         * DISPATCH_MODE_STOP keeps the animation from being passed further to the content's
         * descendants, so only this callback reacts to keyboard motion.
         */
        @RequiresApi(Build.VERSION_CODES.R)
        void attach() {
            // WindowInsetsAnimationCompat so IME height tracks the gesture
            // curve frame-by-frame. Host metrics come only from the live
            // WindowInsetsCompat supplied to onProgress/rootInsets.
            ViewCompat.setWindowInsetsAnimationCallback(
                content,
                new WindowInsetsAnimationCompat.Callback(
                    WindowInsetsAnimationCompat.Callback.DISPATCH_MODE_STOP
                ) {
                    @Override
                    public void onPrepare(WindowInsetsAnimationCompat animation) {
                        // Animations that do not include the IME type, such as system bar changes,
                        // never reach the controller.
                        if (!isImeAnimation(animation)) {
                            return;
                        }
                        // Remembering the instance lets onProgress and onEnd ignore any other IME
                        // animation that overlaps this one.
                        activeImeAnimation = animation;
                        controller.onPrepare();
                    }

                    @NonNull
                    @Override
                    public WindowInsetsAnimationCompat.BoundsCompat onStart(
                        @NonNull WindowInsetsAnimationCompat animation,
                        @NonNull WindowInsetsAnimationCompat.BoundsCompat bounds
                    ) {
                        if (!isImeAnimation(animation)) {
                            return bounds;
                        }
                        activeImeAnimation = animation;
                        final Interpolator interpolatorRaw = animation.getInterpolator();
                        // The platform interpolator is wrapped as an InterpolatorFn; a null
                        // interpolator is passed as null so the controller picks its default
                        // curve.
                        final InterpolatorFn interpolatorFn = interpolatorRaw != null
                            ? interpolatorRaw::getInterpolation
                            : null;
                        // Only the bottom edges of the lower and upper bounds are passed; the
                        // controller orders them itself.
                        final int startPx = bounds.getLowerBound().bottom;
                        final int endPx = bounds.getUpperBound().bottom;
                        controller.onStart(
                            startPx,
                            endPx,
                            animation.getDurationMillis(),
                            animation.getFraction(),
                            interpolatorFn
                        );
                        // The bounds are returned unchanged; this callback only observes them.
                        return bounds;
                    }

                    @NonNull
                    @Override
                    public WindowInsetsCompat onProgress(
                        @NonNull WindowInsetsCompat insets,
                        @NonNull List<WindowInsetsAnimationCompat> runningAnimations
                    ) {
                        WindowInsetsAnimationCompat imeAnim = findImeAnimation(runningAnimations);
                        if (imeAnim == null) {
                            // No IME in the list — consume everything so the progress
                            // cannot perturb the WebView layout.
                            return consumeSystemAndImeInsets(insets);
                        }
                        // A second IME animation overlapping the active one is ignored entirely,
                        // so two instances cannot feed conflicting samples into one flight.
                        if (activeImeAnimation != null && imeAnim != activeImeAnimation) {
                            // Interleaved IME animation instance. Discard its progress and
                            // consume everything.
                            return consumeSystemAndImeInsets(insets);
                        }
                        // Both values come from the insets of this frame, not from root insets, so
                        // the sample matches what the animation is showing right now.
                        final int safePx = extractSafeBottomPx(insets);
                        final Insets imeInsetsRaw = insets.getInsets(WindowInsetsCompat.Type.ime());
                        final int imePx = Math.max(0, imeInsetsRaw.bottom);
                        controller.onProgress(
                            imePx,
                            safePx,
                            imeAnim.getDurationMillis(),
                            imeAnim.getInterpolatedFraction()
                        );
                        // Consume BOTH system and IME insets so content below does NOT resize;
                        // the WebView side handles keyboard offset.
                        return consumeSystemAndImeInsets(insets);
                    }

                    @Override
                    public void onEnd(@NonNull WindowInsetsAnimationCompat animation) {
                        if (!isImeAnimation(animation)) {
                            return;
                        }
                        // Only the end of the active instance ends the controller's animation; a
                        // stray end from another instance is ignored.
                        if (activeImeAnimation != null && animation != activeImeAnimation) {
                            return;
                        }
                        // Clearing the reference lets the next onPrepare or onStart adopt a new
                        // instance.
                        activeImeAnimation = null;
                        controller.onEnd();
                    }
                }
            );

            // Catches inset deliveries that bypass the animation callback.
            ViewCompat.setOnApplyWindowInsetsListener(content, this::onApplyWindowInsets);

            // Seeding the child count now means the first layout pass compares against a real
            // baseline instead of -1.
            if (decorView instanceof ViewGroup) {
                lastDecorChildCount = ((ViewGroup) decorView).getChildCount();
            }
            if (decorView != null) {
                // The guard watches both decor and content, since either one's size change alters
                // their difference.
                decorView.addOnLayoutChangeListener(layoutGuardListener);
            }
            content.addOnLayoutChangeListener(layoutGuardListener);

            // Detach hygiene: drop any in-flight WAAPI fallback when the content view detaches.
            content.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // no-op
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // Repair flags and the queued scrub are reset so nothing scheduled before
                    // detach runs against a detached view.
                    windowRepairScheduled = false;
                    deferredWindowRepair = false;
                    pendingScrubScript = null;
                    // Clearing the in-flight flag keeps scrubs from being stuck behind a callback
                    // that may never arrive after detach.
                    scrubInFlight = false;
                    content.removeCallbacks(windowRepairAction);
                    if (decorView != null) {
                        decorView.removeOnLayoutChangeListener(layoutGuardListener);
                    }
                    content.removeOnLayoutChangeListener(layoutGuardListener);
                    // The controller stops its own timers and any fallback, so no JavaScript is
                    // dispatched after detach from posted work.
                    controller.onDetached();
                }
            });

            // Force first-pass so any currently-applied IME state seeds baseline
            // currentImeBottomPx / lastSafeBottomPx before the first animation fires.
            ViewCompat.requestApplyInsets(content);
        }

        // ------ Inset-animation callback wiring ------
        private WindowInsetsAnimationCompat activeImeAnimation = null;

        // Layout guard. When the decor child count changes, or the decor / content size
        // mismatch changes from the last repaired one, the window configuration is
        // re-applied once the keyboard is idle.
        private int lastDecorChildCount = -1;
        /**
         * The decor-minus-content size difference last acted on; the same difference seen again
         * does not trigger another repair.
         */
        private int lastRepairedDeltaWidth = 0;
        private int lastRepairedDeltaHeight = 0;
        /**
         * Collapses many layout events into one posted repair until that repair runs.
         */
        private boolean windowRepairScheduled = false;
        /**
         * Set when a repair had to wait for a running flight; dispatchSettledState picks it up
         * after the next settle.
         */
        private boolean deferredWindowRepair = false;
        private final Runnable windowRepairAction = this::runWindowRepair;
        /**
         * The listener ignores its arguments and re-reads all sizes in inspectWindowLayout.
         */
        private final View.OnLayoutChangeListener layoutGuardListener = (v, l, t, r, b, ol, ot, or, ob) ->
            inspectWindowLayout();

        /**
         * shouldRepair is computed against the old baselines before they are updated below.
         */
        private void inspectWindowLayout() {
            if (decorView == null) {
                return;
            }
            // -1 for a non-ViewGroup decor disables the child-count comparison in
            // shouldRepairWindowOnLayoutChange.
            final int decorChildCount = (decorView instanceof ViewGroup)
                ? ((ViewGroup) decorView).getChildCount()
                : -1;
            final int decorWidth = decorView.getWidth();
            final int decorHeight = decorView.getHeight();
            final int contentWidth = content.getWidth();
            final int contentHeight = content.getHeight();
            final boolean shouldRepair = shouldRepairWindowOnLayoutChange(
                decorChildCount,
                lastDecorChildCount,
                decorWidth,
                decorHeight,
                contentWidth,
                contentHeight,
                lastRepairedDeltaWidth,
                lastRepairedDeltaHeight
            );
            lastDecorChildCount = decorChildCount;
            // Baselines change only when all four sizes are positive, so a zero-size pass during
            // layout does not wipe them.
            if (decorWidth > 0 && decorHeight > 0 && contentWidth > 0 && contentHeight > 0) {
                final int deltaWidth = Math.max(0, decorWidth - contentWidth);
                final int deltaHeight = Math.max(0, decorHeight - contentHeight);
                // A matched layout clears the stored delta, so a later mismatch of the same size
                // counts as new.
                if (deltaWidth == 0 && deltaHeight == 0) {
                    lastRepairedDeltaWidth = 0;
                    lastRepairedDeltaHeight = 0;
                } else if (shouldRepair) {
                    // The delta is recorded only when a repair is actually scheduled.
                    lastRepairedDeltaWidth = deltaWidth;
                    lastRepairedDeltaHeight = deltaHeight;
                }
            }
            if (!shouldRepair) {
                return;
            }
            scheduleWindowRepair();
        }

        private void scheduleWindowRepair() {
            if (windowRepairScheduled) {
                return;
            }
            windowRepairScheduled = true;
            // Posting runs the repair after the current layout pass instead of reconfiguring the
            // window inside it.
            content.post(windowRepairAction);
        }

        private void runWindowRepair() {
            windowRepairScheduled = false;
            // A finishing or destroyed activity gets no window changes.
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // Both an inset animation and a native fallback block the repair, since re-requesting
            // insets mid-flight would disturb it.
            if (controller.isInAnimation() || fallbackRunning) {
                // Do not re-apply window configuration while a WAAPI or inset-animation flight is
                // running; retry after the next settle.
                deferredWindowRepair = true;
                return;
            }
            deferredWindowRepair = false;
            // The refresh re-requests insets, which return through onApplyWindowInsets and settle
            // the page again.
            refreshWindowConfiguration(activity);
        }

        @NonNull
        private WindowInsetsCompat onApplyWindowInsets(
            @NonNull View v,
            @NonNull WindowInsetsCompat insets
        ) {
            final int safePx = extractSafeBottomPx(insets);
            final boolean imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
            // The raw bottom is passed even when hidden; the controller turns a hidden keyboard
            // into 0.
            final int imePx = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            controller.onApplyWindowInsets(imePx, imeVisible, safePx);
            // Keep layout stable — consume all system + IME insets so the content
            // continues to measure to the screen edge.
            return consumeSystemAndImeInsets(insets);
        }

        /**
         * The returned insets report zero for system bars, display cutout and IME, so views that
         * pad themselves from these insets get none; the page is moved through CSS variables
         * instead.
         */
        private static WindowInsetsCompat consumeSystemAndImeInsets(
            @NonNull WindowInsetsCompat source
        ) {
            final WindowInsetsCompat.Builder builder = new WindowInsetsCompat.Builder(source);
            final int consumeMask = WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout()
                | WindowInsetsCompat.Type.ime();
            builder.setInsets(consumeMask, Insets.NONE);
            return builder.build();
        }

        private static boolean isImeAnimation(@NonNull WindowInsetsAnimationCompat animation) {
            // A mask test, so an animation covering IME together with other types still counts as
            // IME.
            return (animation.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0;
        }

        /**
         * Returns the first IME animation in the list, or null when none is running.
         */
        @RequiresApi(Build.VERSION_CODES.R)
        private static WindowInsetsAnimationCompat findImeAnimation(
            @NonNull List<WindowInsetsAnimationCompat> running
        ) {
            for (int i = 0; i < running.size(); i++) {
                WindowInsetsAnimationCompat anim = running.get(i);
                if (isImeAnimation(anim)) {
                    return anim;
                }
            }
            return null;
        }

        // ------ Fallback WAAPI state ------
        private boolean fallbackRunning = false;
        private long fallbackSeq = 0L;
        private int fallbackStartImePx = 0;
        /**
         * -1 whenever no fallback runs, which no real destination (always ≥ 0) can equal.
         */
        private int fallbackTargetImePx = -1;
        private long fallbackStartUptimeMs = 0L;
        private long fallbackDurationMs = 0L;
        /**
         * Identity of the currently scheduled completion; an older runnable that still fires sees
         * a different reference and does nothing.
         */
        private Runnable fallbackCompletionRunnable = null;

        // ------ Scrub rate limit ------
        // evaluateJavascript callbacks are delivered on the main thread, so no extra
        // synchronization is required.
        private boolean scrubInFlight = false;
        /**
         * At most one queued scrub; a newer sample overwrites it, and prepare, start and settle
         * clear it.
         */
        private String pendingScrubScript = null;

        // ------ ImeStateHost contract ------

        @Override
        public long uptimeMillis() {
            // Uptime does not jump with wall-clock changes, so flight elapsed times stay
            // consistent.
            return SystemClock.uptimeMillis();
        }

        @Override
        public long currentTimeMillis() {
            return System.currentTimeMillis();
        }

        @Override
        public int getDriftThresholdPx() {
            // Recomputed per call from the live density, e.g. 22 px at 2.75.
            return computeDriftThresholdPx(currentDensity());
        }

        @Override
        public void post(Runnable action) {
            // All controller posts use the content view's queue, so removeCallbacks on the same
            // view cancels them.
            content.post(action);
        }

        @Override
        public void postDelayed(Runnable action, long delayMs) {
            content.postDelayed(action, delayMs);
        }

        @Override
        public void removeCallbacks(Runnable action) {
            content.removeCallbacks(action);
        }

        /**
         * The third pixel argument is the fallback's destination, and endVisible is reported back
         * unchanged on completion.
         */
        @Override
        public void startFallbackAnimation(long seq, int startImePx, int endImePx,
                                           boolean endVisible, int flightOpenImePx, int safePx) {
            // The end state is committed natively by `onFallbackCompleted`. When the
            // fallback is pre-empted by a new flight, the completion runnable is
            // cancelled so `onFallbackCompleted` is not called late.
            cancelFallbackAnimation();

            // Opening versus closing is judged by pixel values alone: 220 ms when the destination
            // is higher, otherwise 180 ms.
            final long durationMs = computeFallbackDurationMs(startImePx, endImePx);
            final int[] keyframes = sampleImeKeyframes(
                startImePx,
                endImePx,
                WAAPI_KEYFRAME_SAMPLES,
                FALLBACK_WAAPI_INTERPOLATOR
            );

            fallbackRunning = true;
            fallbackSeq = seq;
            fallbackStartImePx = startImePx;
            fallbackTargetImePx = endImePx;
            // The uptime start and the fallback curve are what getFallbackCurrentImePx uses to
            // predict the page's position.
            fallbackStartUptimeMs = uptimeMillis();
            fallbackDurationMs = durationMs;

            // The fallback goes through the same dispatch as onStart flights, so it also drops any
            // queued scrub.
            dispatchStartAnimation(seq, currentTimeMillis(), durationMs, keyframes, safePx, flightOpenImePx);

            final Runnable completion = new Runnable() {
                @Override
                public void run() {
                    // Runs only if this is still the scheduled completion and the fallback was not
                    // cancelled, so a superseded fallback never settles the page.
                    if (!fallbackRunning || fallbackCompletionRunnable != this) {
                        return;
                    }
                    fallbackRunning = false;
                    fallbackTargetImePx = -1;
                    fallbackCompletionRunnable = null;
                    // The controller still checks the sequence and animation state before
                    // settling.
                    controller.onFallbackCompleted(seq, endImePx, endVisible);
                }
            };
            fallbackCompletionRunnable = completion;
            // The native timer and the page animation run separately; the settle sent on
            // completion makes the final value authoritative either way.
            content.postDelayed(completion, durationMs);
        }

        @Override
        public void cancelFallbackAnimation() {
            // Removing the runnable and clearing the flags together means a cancelled fallback can
            // neither complete nor be predicted.
            if (fallbackCompletionRunnable != null) {
                content.removeCallbacks(fallbackCompletionRunnable);
                fallbackCompletionRunnable = null;
            }
            fallbackRunning = false;
            fallbackTargetImePx = -1;
        }

        @Override
        public boolean isFallbackRunning() {
            return fallbackRunning;
        }

        @Override
        public int getFallbackTargetImePx() {
            return fallbackTargetImePx;
        }

        /**
         * Predicts the page's current position from elapsed time and the shared fallback curve.
         * Example: 0 → 900 over 220 ms, 110 ms in, gives round(900 × eased(0.5)).
         */
        @Override
        public int getFallbackCurrentImePx() {
            if (!fallbackRunning) {
                return -1;
            }
            final long durationMs = fallbackDurationMs;
            // A zero duration counts as finished, so the destination is returned directly without
            // dividing by zero.
            if (durationMs <= 0L) {
                return fallbackTargetImePx;
            }
            // Elapsed time is clamped to [0, duration], so a late read returns the destination
            // rather than extrapolating.
            final long elapsed = Math.max(0L, Math.min(durationMs, uptimeMillis() - fallbackStartUptimeMs));
            final float clampedFraction = (float) elapsed / durationMs;
            final float eased = FALLBACK_WAAPI_INTERPOLATOR.getInterpolation(clampedFraction);
            return Math.max(0,
                Math.round(fallbackStartImePx + (fallbackTargetImePx - fallbackStartImePx) * eased));
        }

        @Override
        public RootImeSnapshot readRootImeSnapshot() {
            final WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(content);
            // No root insets, for example while the view is detached, falls back to the
            // controller's last applied values.
            if (insets == null) {
                return new RootImeSnapshot(
                    controller.isLatestAppliedImeVisible(),
                    controller.getLatestAppliedImeBottomPx(),
                    controller.getLastSafeBottomPx()
                );
            }
            final int safePx = extractSafeBottomPx(insets);
            final boolean imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
            // A hidden keyboard reads as 0 regardless of the reported bottom.
            final int imePx = imeVisible
                ? Math.max(0, insets.getInsets(WindowInsetsCompat.Type.ime()).bottom)
                : 0;
            return new RootImeSnapshot(imeVisible && imePx > 0, imePx, safePx);
        }

        @Override
        public void dispatchPrepare(long seq, int safePx) {
            // Drop any queued scrub from the previous flight; it is stale for the
            // new sequence.
            pendingScrubScript = null;
            // The safe bottom is sent in CSS pixels; safePx ≤ 0 becomes 0.
            final float density = currentDensity();
            final float safeCss = toCssPx(safePx, density);
            final String script = buildPrepareScript(seq, safeCss);
            webView.evaluateJavascript(script, null);
        }

        @Override
        public void dispatchStartAnimation(long seq, long startMs, long durationMs,
                                            int[] imeKeyframes, int safePx, int flightOpenImePx) {
            pendingScrubScript = null; // Authoritative WAAPI supersedes queued per-frame scrub.
            final float density = currentDensity();
            final float safeCss = toCssPx(safePx, density);
            final float[] translates = new float[imeKeyframes.length];
            final float[] progresses = new float[imeKeyframes.length];
            // Each keyframe is converted twice. Example: 900 px with a safe bottom of 66 px at
            // density 3 and an open height of 900 gives translate 278 and progress 1.
            for (int idx = 0; idx < imeKeyframes.length; idx++) {
                final int px = imeKeyframes[idx];
                translates[idx] = computeTranslateCssPx(px, safePx, density);
                progresses[idx] = computeProgress(px, flightOpenImePx);
            }
            final String script = buildStartScript(
                seq,
                startMs,
                durationMs,
                translates,
                progresses,
                safeCss
            );
            // No result callback is used, so a start script never affects the scrub throttle.
            webView.evaluateJavascript(script, null);
        }

        @Override
        public void dispatchScrub(long seq, int imePx, int safePx, int openImePx) {
            final float density = currentDensity();
            final float translate = computeTranslateCssPx(imePx, safePx, density);
            final float progress = computeProgress(imePx, openImePx);
            final float safeCss = toCssPx(safePx, density);
            final String script = buildScrubScript(seq, translate, progress, safeCss);

            // Latest-sample throttle: only one scrub is evaluated at a time. While one
            // is in flight, the pending slot is replaced so stale samples never queue
            // behind the latest one.
            if (scrubInFlight) {
                pendingScrubScript = script;
                return;
            }
            scrubInFlight = true;
            // The completion callback drains the waiting slot, chaining evaluations one at a time.
            webView.evaluateJavascript(script, result -> onScrubCompleted());
        }

        /**
         * Runs the waiting scrub only while the controller is still animating; otherwise the slot
         * is dropped and the throttle opens again.
         */
        @MainThread
        private void onScrubCompleted() {
            final String pending = pendingScrubScript;
            pendingScrubScript = null;
            if (pending != null && controller.isInAnimation()) {
                webView.evaluateJavascript(pending, result -> onScrubCompleted());
                return;
            }
            scrubInFlight = false;
        }

        @Override
        public void dispatchSettledState(long seq, boolean visible, int imePx, int safePx) {
            pendingScrubScript = null; // Drop any queued mid-flight scrub; settle is authoritative.
            final float density = currentDensity();
            final float settledCss = computeSettledCssPx(visible, imePx, density);
            // Settled progress is exactly 1 or 0, never a partial value.
            final float progress = visible ? 1.0f : 0.0f;
            final float safeCss = toCssPx(safePx, density);
            final String script = buildSettleScript(seq, settledCss, progress, safeCss);
            webView.evaluateJavascript(script, null);
            // A repair deferred during a flight is scheduled once the page is settled.
            if (deferredWindowRepair) {
                deferredWindowRepair = false;
                scheduleWindowRepair();
            }
        }
    }

    // ------------------------------------------------------------------------
    // JS dispatch builders — pure string construction.
    // ------------------------------------------------------------------------

    static String buildPrepareScript(long seq, float safeBottomCssPx) {
        // The && guard means nothing runs when the page has not defined its handler. Example: seq
        // 3 with a safe bottom of 22 gives "…prepare(3,22.00);".
        return "window.__chatboxAndroidIme&&window.__chatboxAndroidIme.prepare("
            + seq + "," + formatSignedCssNumber(safeBottomCssPx) + ");";
    }

    /**
     * Build the start-animation evaluateJavascript payload. Pulls keyframes and
     * safe bottom into a single call so the translate/progress arrays stay
     * bundled.
     */
    static String buildStartScript(long seq, long startMs, long durationMs,
                                   float[] translateKeyframes, float[] progressKeyframes,
                                   float safeBottomCssPx) {
        // Example: seq 7, start 1000, duration 250 gives
        // "…start(7,1000,250,[0.00,…,278.00],[0,…,1],22.00);", with translates at two decimals and
        // progresses at four or as 0/1.
        StringBuilder sb = new StringBuilder(256);
        sb.append("window.__chatboxAndroidIme&&window.__chatboxAndroidIme.start(");
        sb.append(seq);
        sb.append(',');
        sb.append(startMs);
        sb.append(',');
        sb.append(durationMs);
        sb.append(",[");
        for (int idx = 0; idx < translateKeyframes.length; idx++) {
            if (idx > 0) {
                sb.append(',');
            }
            sb.append(formatCssNumber(translateKeyframes[idx]));
        }
        sb.append("],[");
        for (int idx = 0; idx < progressKeyframes.length; idx++) {
            if (idx > 0) {
                sb.append(',');
            }
            sb.append(formatProgress(progressKeyframes[idx]));
        }
        sb.append("],");
        // A negative safe bottom is written as -1; the settle script treats a negative safe value
        // as "leave the variable alone".
        sb.append(formatSignedCssNumber(safeBottomCssPx));
        sb.append(");");
        return sb.toString();
    }

    /**
     * Example: translate 123.37 is quantised to 123.25 and progress 0.456 to 0.46, written as
     * "123.25" and "0.4600".
     */
    static String buildScrubScript(long seq, float translateCssPx, float progress,
                                   float safeBottomCssPx) {
        return "window.__chatboxAndroidIme&&window.__chatboxAndroidIme.scrub("
            + seq + "," + formatCssNumber(quantizeTranslateCssPx(translateCssPx)) + ","
            + formatProgress(quantizeProgress(progress)) + "," + formatSignedCssNumber(safeBottomCssPx) + ");";
    }

    /**
     * Calls the page's settle() when present; otherwise writes the settled CSS
     * variables and attributes on the document element directly.
     */
    static String buildSettleScript(long seq, float settledCssPx, float progress,
                                    float safeBottomCssPx) {
        // The settled value is formatted once as a number for settle() and once as a px token for
        // the inline CSS path.
        final String settledString = formatCssNumber(settledCssPx);
        final String settledPx = formatCssPx(settledCssPx);
        final String progressString = formatProgress(progress);
        // When the page handler is missing, the inline branch writes the same settled state
        // directly: zero translate, settled height, progress, no animating attribute, and the open
        // attributes set or removed by the 0.005 threshold.
        return "(function(){"
            + "var c=window.__chatboxAndroidIme;"
            + "if(c){c.settle(" + seq + "," + settledString + "," + progressString + ","
            + formatSignedCssNumber(safeBottomCssPx) + ");return;}"
            + "var r=document.documentElement;"
            + "if(!r)return;"
            + "var s=r.style;"
            + "r.setAttribute('data-chatbox-platform','android');"
            + (safeBottomCssPx >= 0f
                ? "s.setProperty('--mobile-ime-safe-bottom','" + formatCssPx(safeBottomCssPx) + "');"
                : "")
            + "s.setProperty('--mobile-ime-translate','0px');"
            + "s.setProperty('--mobile-ime-settled','" + settledPx + "');"
            + "s.setProperty('--mobile-ime-layout-settled','" + settledPx + "');"
            + "s.setProperty('--mobile-ime-progress','" + progressString + "');"
            + "r.removeAttribute('data-ime-animating');"
            + (settledCssPx >= 0.005f
                ? "r.setAttribute('data-ime-open','true');"
                : "r.removeAttribute('data-ime-open');"
                + "r.removeAttribute('data-ime-settled-open');")
            + "})();";
    }

    /**
     * Any negative value collapses to the single "-1" token, whatever its size.
     */
    private static String formatSignedCssNumber(float value) {
        return value < 0f ? "-1" : formatCssNumber(value);
    }

    /**
     * Locale.US keeps the decimal point as '.', since a comma under other locales would split the
     * JavaScript argument list.
     */
    private static String formatCssNumber(float value) {
        final float clamped = Math.max(0f, value);
        return String.format(Locale.US, "%.2f", clamped);
    }

    /** Format a CSS-pixel value as a `<number>px` token. Values below 0.005 are
     *  written as `0px` so a rounding residue cannot leave a non-zero value. */
    private static String formatCssPx(float cssPx) {
        // Example: 0.004 gives "0px", 278 gives "278.00px", and negatives give "0px".
        final float clamped = Math.max(0f, cssPx);
        if (clamped < 0.005f) {
            return "0px";
        }
        return formatCssNumber(clamped) + "px";
    }

    /**
     * Example: 0.0004 gives "0", 0.9996 gives "1", 0.5 gives "0.5000".
     */
    private static String formatProgress(float value) {
        final float clamped = Math.max(0f, Math.min(1f, value));
        if (clamped < 0.0005f) {
            return "0";
        }
        if (clamped > 0.9995f) {
            return "1";
        }
        return String.format(Locale.US, "%.4f", clamped);
    }

    /**
     * Fallback WAAPI duration for non-animated target-change events: a fixed
     * open duration when the target is above the start, otherwise the close duration.
     */
    static long computeFallbackDurationMs(int startImePx, int endImePx) {
        // Example: 0 → 900 takes 220 ms; 900 → 0 and equal values take 180 ms.
        final boolean opening = endImePx > startImePx;
        return opening ? FALLBACK_OPEN_DURATION_MS : FALLBACK_CLOSE_DURATION_MS;
    }

    /** Density guard: non-positive densities fall back to 1. */
    static float resolveDensity(float density) {
        // A zero or negative density would divide by zero or flip signs in toCssPx, so 1 is used.
        return density > 0f ? density : 1f;
    }

    // ------------------------------------------------------------------------
    // Interpolators
    // ------------------------------------------------------------------------

    /**
     * Default IME easing curve, used when the inset animation does not hand us an interpolator.
     */
    private static final InterpolatorFn DEFAULT_SYSTEM_IME_INTERPOLATOR = cubicBezierInterpolator(0.2f, 0f, 0f, 1f);

    /**
     * Ease-out curve shared by every fallback and retarget WAAPI flight, so the
     * native prediction of the fallback position matches the keyframes sent to JS.
     */
    private static final InterpolatorFn FALLBACK_WAAPI_INTERPOLATOR =
        cubicBezierInterpolator(0.22f, 1f, 0.36f, 1f);

    // ------------------------------------------------------------------------
    // Pure helpers
    // ------------------------------------------------------------------------

    /**
     * Whether a no-progress terminal frame (progressFrames == 0) still
     * needs a corrective fallback after the inset animation is reported complete.
     */
    static boolean shouldRunFallbackAfterAnimationEnd(int progressFrames, int currentImePx, int latestInsetImePx) {
        // Example: no progress frames, current 0 and latest 900 is true; current 899 and latest
        // 900 is false; any progress frame gives false.
        return progressFrames == 0 && Math.abs(latestInsetImePx - currentImePx) > 1;
    }

    /**
     * Whether the window configuration should be re-applied after a layout change:
     * when the decor child count changed, or when the decor / content size delta is
     * non-zero and differs from the last repaired delta.
     */
    static boolean shouldRepairWindowOnLayoutChange(
        int decorChildCount,
        int lastDecorChildCount,
        int decorWidth,
        int decorHeight,
        int contentWidth,
        int contentHeight,
        int lastRepairedDeltaWidth,
        int lastRepairedDeltaHeight
    ) {
        // A child count change counts only when both counts are known (≥ 0), so the first pass or
        // a non-ViewGroup decor never triggers on it.
        if (decorChildCount >= 0
            && lastDecorChildCount >= 0
            && decorChildCount != lastDecorChildCount) {
            return true;
        }
        // Any zero size means layout is incomplete, so no repair decision is made.
        if (decorWidth <= 0 || decorHeight <= 0 || contentWidth <= 0 || contentHeight <= 0) {
            return false;
        }
        final int deltaWidth = Math.max(0, decorWidth - contentWidth);
        final int deltaHeight = Math.max(0, decorHeight - contentHeight);
        if (deltaWidth == 0 && deltaHeight == 0) {
            return false;
        }
        // Example: decor 1080×2400 over content 1080×2274 gives a delta of 0×126; it triggers
        // once, and after it is recorded the same delta no longer triggers.
        return deltaWidth != lastRepairedDeltaWidth || deltaHeight != lastRepairedDeltaHeight;
    }

    /** Quantize CSS translation to quarter-pixel steps at the native dispatch edge. */
    static float quantizeTranslateCssPx(float translateCssPx) {
        if (translateCssPx <= 0f) {
            return 0f;
        }
        // Example: 10.13 × 4 = 40.52, rounds to 41, and 41 / 4 gives 10.25 CSS px.
        return Math.round(translateCssPx * 4f) / 4f;
    }

    /** Clamp IME progress to [0, 1] and quantize it to hundredths. */
    static float quantizeProgress(float progress) {
        final float clamped = Math.max(0f, Math.min(1f, progress));
        // Example: 0.456 becomes 0.46 and 1.2 clamps to 1.
        return Math.round(clamped * 100f) / 100f;
    }

}
