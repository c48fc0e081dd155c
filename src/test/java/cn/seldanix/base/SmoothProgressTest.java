package cn.seldanix.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmoothProgressTest {
    private double mProgress = 0;

    private void runFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void progressStopsAtItsCeilingAndMovesAtTheSpeedAsked() {
        SmoothProgress smooth = new SmoothProgress();
        smooth.start(progress -> mProgress = progress, new Handler(Looper.getMainLooper()), 0.4, 1.5);
        runFor(750);
        assertEquals(0.2, mProgress, 0.02);
        runFor(2000);
        assertEquals(0.4, mProgress, 1e-9);

        // The ceiling only rises; a raised one is reached at the speed so far.
        smooth.setMaxProgress(0.1);
        smooth.setMaxProgress(0.6);
        runFor(750);
        assertEquals(0.6, mProgress, 1e-9);

        smooth.setMaxProgress(1.0);
        smooth.slowDownToMax(4);
        runFor(2000);
        assertEquals(0.8, mProgress, 0.02);
        smooth.speedUpToMax(0.5);
        runFor(500);
        assertEquals(1.0, mProgress, 1e-9);

        smooth.setMaxProgress(2.0);
        smooth.stop();
        runFor(1000);
        assertEquals(1.0, mProgress, 1e-9);
    }
}
