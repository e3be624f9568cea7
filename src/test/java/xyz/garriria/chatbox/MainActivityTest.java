/*
 * Boots MainActivity under Robolectric and drives its content view with WindowInsets and
 * WindowInsetsAnimation callbacks built in the test. Each check reads the last JavaScript the
 * WebView evaluated. keyboard builds the insets and also writes them into the view root's
 * mLastWindowInsets, so code reading the root insets sees the same keyboard height. The tests
 * cover window setup, the animated prepare, start, scrub and settle path, the fallback when insets
 * change with no animation, and the soft input mode repair after a layout change.
 */
package xyz.garriria.chatbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import java.time.Duration;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The app as Robolectric starts it: the launcher activity, its window and the keyboard scripts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Prefix of every call sent to the page.
     */
    private static final String HOOK = "window.__chatboxAndroidIme&&window.__chatboxAndroidIme.";

    private MainActivity activity;
    private View content;
    private WebView webView;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
        // MainActivity sets the WebView as the content view, so it is the content frame's only
        // child.
        webView = (WebView) ((ViewGroup) content).getChildAt(0);
        // Runs posted work so the first settle has been evaluated before each test.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastScript() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** The keyboard is the device's: its height is written where the root insets are read. */
    private WindowInsets keyboard(int px) {
        WindowInsets insets = new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, px))
            .setVisible(WindowInsets.Type.ime(), px > 0)
            .build();
        Object root = ReflectionHelpers.callInstanceMethod(content, "getViewRootImpl");
        // mLastWindowInsets is a hidden field, so reflection is the only way to set it here.
        ReflectionHelpers.setField(root, "mLastWindowInsets", insets);
        return insets;
    }

    @Test
    public void startShowsBundledPageEdgeToEdge() {
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Edge-to-edge means the decor does not fit system windows, system bar backgrounds are
        // drawn, layout goes into the cutout and the window resizes for the keyboard.
        assertFalse((Boolean) ReflectionHelpers.getField(window, "mDecorFitsSystemWindows"));
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, lp.layoutInDisplayCutoutMode);
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, lp.softInputMode);
        // The first inset pass settles the page closed.
        assertTrue(lastScript().contains("c.settle(1,0.00,0,0.00)"));
    }

    @Test
    public void keyboardAnimationsReachPageAsPrepareStartScrubAndSettle() {
        WindowInsetsAnimation open =
            new WindowInsetsAnimation(WindowInsets.Type.ime(), new LinearInterpolator(), 250);
        content.dispatchWindowInsetsAnimationPrepare(open);
        // Sequence 2, because setup already settled as 1.
        assertEquals(HOOK + "prepare(2,0.00);", lastScript());

        content.dispatchApplyWindowInsets(keyboard(900));
        content.dispatchWindowInsetsAnimationStart(open,
            new WindowInsetsAnimation.Bounds(Insets.NONE, Insets.of(0, 0, 0, 900)));
        String start = lastScript();
        assertTrue(start, start.startsWith(HOOK + "start(2,"));
        // Linear keyframes in 16 steps of 900 / 16 = 56.25, written 56.00, then 113.00 for 112.5.
        assertTrue(start, start.contains(",250,[0.00,56.00,113.00,"));
        // Each progress is keyframe / 900 to four places: 56 / 900 = 0.0622, 113 / 900 = 0.1256;
        // the ends are written as 0 and 1.
        assertTrue(start, start.endsWith(",844.00,900.00],[0,0.0622,0.1256,0.1878,0.2500,0.3122,0.3756,"
            + "0.4378,0.5000,0.5622,0.6256,0.6878,0.7500,0.8122,0.8756,0.9378,1],0.00);"));

        // A frame on the flight's own course sends nothing more.
        open.setFraction(0.5f);
        // 450 at fraction 0.5 lies on the linear flight, so nothing new is evaluated.
        content.dispatchWindowInsetsAnimationProgress(keyboard(450), Collections.singletonList(open));
        assertEquals(start, lastScript());

        keyboard(900);
        content.dispatchWindowInsetsAnimationEnd(open);
        assertTrue(lastScript().contains("c.settle(3,900.00,1,0.00)"));
        assertTrue(lastScript().contains("r.setAttribute('data-ime-open','true')"));
        // After posted work runs, the last script is still the sequence 3 settle.
        idle();
        assertTrue(lastScript().contains("c.settle(3,"));

        // A dragged close has no duration, so each frame is scrubbed.
        WindowInsetsAnimation drag = new WindowInsetsAnimation(WindowInsets.Type.ime(), null, 0);
        content.dispatchWindowInsetsAnimationPrepare(drag);
        assertEquals(HOOK + "prepare(4,0.00);", lastScript());
        content.dispatchWindowInsetsAnimationStart(drag,
            new WindowInsetsAnimation.Bounds(Insets.NONE, Insets.of(0, 0, 0, 900)));
        content.dispatchWindowInsetsAnimationProgress(keyboard(600), Collections.singletonList(drag));
        // 600 of 900 is 0.667, rounded to 0.67 and written 0.6700.
        assertEquals(HOOK + "scrub(4,600.00,0.6700,0.00);", lastScript());
        // While a scrub evaluates, only the newest later frame waits for it.
        content.dispatchWindowInsetsAnimationProgress(keyboard(500), Collections.singletonList(drag));
        content.dispatchWindowInsetsAnimationProgress(keyboard(450), Collections.singletonList(drag));
        assertEquals(HOOK + "scrub(4,600.00,0.6700,0.00);", lastScript());
        // Completing the pending evaluation sends the newest frame, 450 at 0.5000; the frame at
        // 500 is dropped.
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(null);
        assertEquals(HOOK + "scrub(4,450.00,0.5000,0.00);", lastScript());
        keyboard(0);
        content.dispatchWindowInsetsAnimationEnd(drag);
        // The drag ends closed as sequence 5, and the open attribute is removed.
        assertTrue(lastScript().contains("c.settle(5,0.00,0,0.00)"));
        assertTrue(lastScript().contains("r.removeAttribute('data-ime-open')"));
    }

    @Test
    public void keyboardChangeWithoutAnimationRunsFallbackFlightThatSettles() {
        content.dispatchApplyWindowInsets(keyboard(900));
        // The last script is still setup's settle 1, since inset changes with no animation wait 32
        // ms.
        assertTrue(lastScript().contains("c.settle(1,"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(32));
        String start = lastScript();
        assertTrue(start, start.startsWith(HOOK + "start(2,"));
        // The fallback opens in 220 ms, its ease-out curve reaching 238 of 900 at the first step,
        // 0.2644.
        assertTrue(start, start.contains(",220,[0.00,238.00,"));
        assertTrue(start, start.endsWith(",900.00],[0,0.2644,0.4822,0.6467,0.7644,0.8456,0.9011,0.9378,"
            + "0.9611,0.9767,0.9867,0.9933,0.9967,0.9989,1,1,1],0.00);"));
        // Once the 220 ms flight ends, it settles open as sequence 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(220));
        assertTrue(lastScript().contains("c.settle(3,900.00,1,0.00)"));
    }

    @Test
    public void contentSizeChangeRepairsWindow() {
        Window window = activity.getWindow();
        // The mode is switched to pan, then the content loses 126 px of height; the layout change
        // puts adjust-resize back.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        content.layout(0, 0, content.getWidth(), content.getHeight() - 126);
        idle();
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE, window.getAttributes().softInputMode);
    }
}
