/*
 * Runs the shared ScreenJobsTest checks against the Audio596044 screen, which is all it supplies.
 */
package com.solmetix.laguminang.terbaru;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio596044Test extends ScreenJobsTest {
    @Override
    Class<? extends Activity> screenClass() {
        return Audio596044.class;
    }
}
