/*
 * Unit tests of KeyboardImeInsets' static helpers: pixel conversions, progress and quantization,
 * the cubic-bezier timing curve, keyframe sampling, fallback timing, the window-repair decision
 * and the JavaScript text handed to the page. Each helper is pinned with concrete inputs and
 * outputs, including negative, zero and out-of-range values. The script test swaps the default
 * locale to show numbers keep a dot as decimal mark.
 */
package xyz.garriria.chatbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Locale;
import org.junit.Test;

/** The pure rules that the keyboard scripts rest on. */
public class KeyboardImeInsetsRulesTest {

    /**
     * Tolerance for float results that are not compared exactly.
     */
    private static final float EPS = 1e-4f;

    @Test
    public void safeBottomAndCssPixels() {
        // Yields the larger argument, floored at 0: 48 and 0 give 48, 48 and 80 give 80, -5 and -3
        // give 0.
        assertEquals(48, KeyboardImeInsets.computeSafeBottomPx(48, 0));
        assertEquals(80, KeyboardImeInsets.computeSafeBottomPx(48, 80));
        assertEquals(0, KeyboardImeInsets.computeSafeBottomPx(-5, -3));
        // Divides by density: 840 / 2.625 = 320; a negative px gives 0, and density 0 returns px
        // unchanged.
        assertEquals(320f, KeyboardImeInsets.toCssPx(840, 2.625f), EPS);
        assertEquals(0f, KeyboardImeInsets.toCssPx(-10, 2f), EPS);
        assertEquals(100f, KeyboardImeInsets.toCssPx(100, 0f), EPS);
        // 22 at density 2.75, i.e. 8 × 2.75; at 0.4 the result is 4 although 8 × 0.4 is only 3.2.
        assertEquals(22, KeyboardImeInsets.computeDriftThresholdPx(2.75f));
        assertEquals(4, KeyboardImeInsets.computeDriftThresholdPx(0.4f));
    }

    @Test
    public void translateSettledAndProgress() {
        // Subtracts the second argument and divides by density: (900 - 66) / 3 = 278; 60 is below
        // 66, giving 0.
        assertEquals(278f, KeyboardImeInsets.computeTranslateCssPx(900, 66, 3f), EPS);
        assertEquals(0f, KeyboardImeInsets.computeTranslateCssPx(60, 66, 3f), EPS);
        // 900 / 3 = 300 when visible, 0 when not.
        assertEquals(300f, KeyboardImeInsets.computeSettledCssPx(true, 900, 3f), EPS);
        assertEquals(0f, KeyboardImeInsets.computeSettledCssPx(false, 900, 3f), EPS);
        // 450 of 900 is 0.5; past the full height clamps to 1; a full height of 0 gives 0.
        assertEquals(0.5f, KeyboardImeInsets.computeProgress(450, 900), EPS);
        assertEquals(1f, KeyboardImeInsets.computeProgress(1000, 900), EPS);
        assertEquals(0f, KeyboardImeInsets.computeProgress(450, 0), EPS);
        // Translation rounds to quarter pixels, 10.13 to 10.25, and clamps negatives to 0;
        // progress rounds to hundredths, 0.456 to 0.46, and clamps 1.2 to 1.
        assertEquals(10.25f, KeyboardImeInsets.quantizeTranslateCssPx(10.13f), EPS);
        assertEquals(0f, KeyboardImeInsets.quantizeTranslateCssPx(-3f), EPS);
        assertEquals(0.46f, KeyboardImeInsets.quantizeProgress(0.456f), EPS);
        assertEquals(1f, KeyboardImeInsets.quantizeProgress(1.2f), EPS);
    }

    @Test
    public void cubicBezierFollowsCssTimingCurves() {
        // Inputs below 0 and above 1 are clamped to exact 0 and 1.
        assertEquals(0f, KeyboardImeInsets.evaluateCubicBezier(0.22f, 1f, 0.36f, 1f, -0.5f), 0f);
        assertEquals(1f, KeyboardImeInsets.evaluateCubicBezier(0.22f, 1f, 0.36f, 1f, 1.5f), 0f);
        // Control points on the diagonal make the curve the identity.
        assertEquals(0.3f, KeyboardImeInsets.evaluateCubicBezier(0f, 0f, 1f, 1f, 0.3f), 1e-3f);
        // ease-in-out is symmetric about its midpoint.
        assertEquals(0.5f, KeyboardImeInsets.evaluateCubicBezier(0.42f, 0f, 0.58f, 1f, 0.5f), 1e-3f);
        float early = KeyboardImeInsets.evaluateCubicBezier(0.42f, 0f, 0.58f, 1f, 0.2f);
        float late = KeyboardImeInsets.evaluateCubicBezier(0.42f, 0f, 0.58f, 1f, 0.8f);
        assertEquals(1f, early + late, 1e-3f);
        assertTrue(early < 0.2f);
        // The ease-out fallback curve is well past half way at the midpoint.
        assertTrue(KeyboardImeInsets.cubicBezierInterpolator(0.22f, 1f, 0.36f, 1f).getInterpolation(0.5f) > 0.9f);
    }

    @Test
    public void keyframesLandOnClampedEndpoints() {
        // An identity easing, so keyframes fall at even steps.
        KeyboardImeInsets.InterpolatorFn linear = f -> f;
        int[] open = KeyboardImeInsets.sampleImeKeyframes(0, 900, 17, linear);
        assertEquals(17, open.length);
        assertEquals(0, open[0]);
        // 17 frames split 0 to 900 into 16 steps: frame 8 is 450.
        assertEquals(450, open[8]);
        assertEquals(900, open[16]);
        assertArrayEquals(new int[] {900, 450, 0}, KeyboardImeInsets.sampleImeKeyframes(900, 0, 3, linear));
        // A count of 1 still yields both ends, and -20 is clamped to 0.
        assertArrayEquals(new int[] {0, 100}, KeyboardImeInsets.sampleImeKeyframes(-20, 100, 1, linear));
        // An overshooting curve never leaves the span.
        assertArrayEquals(new int[] {100, 0, 0}, KeyboardImeInsets.sampleImeKeyframes(100, 0, 3, f -> 1.5f));
        // No easing given: the default system curve, which starts slowly.
        assertTrue(KeyboardImeInsets.sampleImeKeyframes(0, 900, 17, null)[1] < 900 / 16);
    }

    @Test
    public void fallbackDurationsAndFallbackAfterEnd() {
        // Opening takes 220 ms, closing 180 ms, and no change also 180 ms.
        assertEquals(220L, KeyboardImeInsets.computeFallbackDurationMs(0, 900));
        assertEquals(180L, KeyboardImeInsets.computeFallbackDurationMs(900, 0));
        assertEquals(180L, KeyboardImeInsets.computeFallbackDurationMs(500, 500));
        // True only for the first case; making either of the first two arguments nonzero turns it
        // false.
        assertTrue(KeyboardImeInsets.shouldRunFallbackAfterAnimationEnd(0, 0, 900));
        assertFalse(KeyboardImeInsets.shouldRunFallbackAfterAnimationEnd(0, 899, 900));
        assertFalse(KeyboardImeInsets.shouldRunFallbackAfterAnimationEnd(1, 0, 900));
    }

    @Test
    public void windowRepairDecisions() {
        // Compared with the fourth case, a zero fifth argument or 126 in the eighth, the same as
        // the 2400 - 2274 gap, turns the answer false.
        assertTrue(KeyboardImeInsets.shouldRepairWindowOnLayoutChange(2, 1, 0, 0, 0, 0, 0, 0));
        assertFalse(KeyboardImeInsets.shouldRepairWindowOnLayoutChange(2, -1, 1080, 2400, 1080, 2400, 0, 0));
        assertFalse(KeyboardImeInsets.shouldRepairWindowOnLayoutChange(1, 1, 1080, 2400, 0, 2274, 0, 0));
        assertTrue(KeyboardImeInsets.shouldRepairWindowOnLayoutChange(1, 1, 1080, 2400, 1080, 2274, 0, 0));
        assertFalse(KeyboardImeInsets.shouldRepairWindowOnLayoutChange(1, 1, 1080, 2400, 1080, 2274, 0, 126));
    }

    @Test
    public void scriptsWriteNumbersThePageCanRead() {
        Locale before = Locale.getDefault();
        // German formatting writes decimal commas; the scripts here still contain dots, and the
        // finally restores the default for other tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("window.__chatboxAndroidIme&&window.__chatboxAndroidIme.prepare(3,-1);",
                KeyboardImeInsets.buildPrepareScript(3, -2f));
            // 123.37 is written as its quarter-pixel rounding, 123.25, and 0.456 as 0.46 with four
            // decimals.
            assertEquals("window.__chatboxAndroidIme&&window.__chatboxAndroidIme.scrub(5,123.25,0.4600,22.00);",
                KeyboardImeInsets.buildScrubScript(5, 123.37f, 0.456f, 22f));
            assertEquals("window.__chatboxAndroidIme&&window.__chatboxAndroidIme.start(7,1000,250,"
                    + "[0.00,278.00],[0,1],22.00);",
                KeyboardImeInsets.buildStartScript(7, 1000, 250, new float[] {0f, 278f}, new float[] {0f, 1f}, 22f));
            // A closed settle rounds 0.004 to 0.00, writes 0 and -1 as integers, sets
            // --mobile-ime-settled to 0px and leaves --mobile-ime-safe-bottom out.
            String closed = KeyboardImeInsets.buildSettleScript(9, 0.004f, 0f, -1f);
            assertTrue(closed.contains("c.settle(9,0.00,0,-1);"));
            assertFalse(closed.contains("--mobile-ime-safe-bottom"));
            assertTrue(closed.contains("s.setProperty('--mobile-ime-settled','0px');"));
            assertTrue(closed.contains("r.removeAttribute('data-ime-settled-open');"));
            String open = KeyboardImeInsets.buildSettleScript(9, 300f, 1f, 22f);
            assertTrue(open.contains("s.setProperty('--mobile-ime-safe-bottom','22.00px');"));
            assertTrue(open.contains("r.setAttribute('data-ime-open','true');"));
        } finally {
            Locale.setDefault(before);
        }
    }
}
