/*
 * Drives FrameAnimator and AnimatableController under Robolectric with a paused choreographer. The
 * main looper clock is stepped in 10 ms slices, and AnimationDrawable.getCurrentIndex shows which
 * frame is up at given times, whether played forward, reversed or played back.
 */
package app.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Xml;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class FrameAnimatorTest {
    private final AnimationDrawable drawable = new AnimationDrawable();
    private long start;

    @Before
    public void setUp() {
        ShadowChoreographer.setPaused(true); // one animation frame per 10 ms of looper clock
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(10));
        // Frames of 100, 200 and 300 ms make up the 600 ms total asserted below.
        for (int i = 1; i <= 3; i++) drawable.addFrame(new ColorDrawable(i), i * 100);
    }

    /** The frame shown ms after start. */
    private int frameAt(long ms) {
        // Each 10 ms idle lets the animator take one frame; the loop ends at the first step at or
        // past ms.
        while (SystemClock.uptimeMillis() - start < ms) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return drawable.getCurrentIndex();
    }

    @Test
    public void playsEachFrameForItsOwnTimeThenPlaysBack() {
        FrameAnimator frames = new FrameAnimator(drawable, false, true);
        assertEquals(600, frames.animator.getDuration());
        assertTrue(frames.canReverse());
        start = SystemClock.uptimeMillis();
        frames.start();
        // Forward, frame 0 spans 0–100 ms, frame 1 spans 100–300 and frame 2 spans 300–600, so 90,
        // 150, 290 and 350 land on frames 0, 1, 1 and 2.
        assertEquals(0, frameAt(90));
        assertEquals(1, frameAt(150));
        assertEquals(1, frameAt(290));
        assertEquals(2, frameAt(350));
        // Times from here on are measured from the reverse call.
        start = SystemClock.uptimeMillis();
        frames.reverse();
        assertEquals(1, frameAt(150));
        assertEquals(0, frameAt(300));
        frames.stop();
        assertFalse(frames.animator.isRunning());
    }

    @Test
    public void reversedPlaysFromTheLastFrame() {
        FrameAnimator frames = new FrameAnimator(drawable, true, false);
        assertFalse(frames.canReverse());
        start = SystemClock.uptimeMillis();
        frames.start();
        // Reversed, the order is 300, 200 and 100 ms for frames 2, 1 and 0: frame 2 shows until
        // 300, frame 1 until 500, then frame 0.
        assertEquals(2, frameAt(290));
        assertEquals(1, frameAt(350));
        assertEquals(1, frameAt(490));
        assertEquals(0, frameAt(550));
    }

    @Test
    public void controllerStartsAndStopsPlainAndVectorAnimatables() throws Exception {
        AnimatableController plain = new AnimatableController(drawable, 0);
        plain.start();
        assertTrue(drawable.isRunning());
        plain.stop();
        assertFalse(drawable.isRunning());
        // create() wraps the platform drawable, inert here: inflate the compat one.
        Resources res = RuntimeEnvironment.getApplication().getResources();
        XmlResourceParser xml = res.getXml(androidx.appcompat.R.drawable.btn_checkbox_checked_to_unchecked_mtrl_animation);
        // createFromXmlInner expects the parser on the root element, so the prolog is skipped up
        // to the first start tag.
        while (xml.next() != XmlResourceParser.START_TAG) { }
        AnimatedVectorDrawableCompat vector = AnimatedVectorDrawableCompat.createFromXmlInner(
                RuntimeEnvironment.getApplication(), res, xml, Xml.asAttributeSet(xml), null);
        AnimatableController controller = new AnimatableController(vector, 1);
        controller.start();
        assertTrue(vector.isRunning());
        controller.stop();
        assertFalse(vector.isRunning());
    }
}
