package com.solmetix.laguminang.terbaru;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio596567Test extends ScreenJobsTest {
    @Override
    Class<? extends Activity> screenClass() {
        return Audio596567.class;
    }

    @Test
    public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        LoopbackServer other = replaceServer().serve("/7.html", 404, "text/html", new byte[0]);
        screen.pick(3, 6);
        assertEquals("Info lagu tidak dapat diambil", ShadowToast.getTextOfLatestToast());
        assertEquals(titles[3] + " | Siaran langsung", screen.trackInfo());
        screen.answer(-1);

        screen.pick(3, 6);
        assertEquals(titles[3] + " | Siaran langsung", screen.trackInfo());
        assertEquals("asked once", 1, (int) other.hits.get("/7.html"));
    }
}
