/*
 * Checks that going fullscreen deletes the saved boot frame and its signature and that pausing
 * while fullscreen saves none. Turning fullscreen off lets the next pause save a frame again. It
 * reuses MainActivityTest's helpers, so a launch and leave first leave a saved frame in place.
 */
package app.caltania.mobile;

import static app.caltania.mobile.MainActivityTest.await;
import static app.caltania.mobile.MainActivityTest.launch;
import static app.caltania.mobile.MainActivityTest.leave;
import static app.caltania.mobile.MainActivityTest.savedSig;
import static app.caltania.mobile.MainActivityTest.snap;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SystemUiPluginTest {

    @Test
    public void fullscreenForgetsTheSavedFrameAndCapturesNone() throws Exception {
        ActivityController<MainActivity> c = launch();
        leave(c);
        // After leave() the activity is paused, so it is resumed before the button is clicked.
        View button = c.resume().get().findViewById(R.id.fullscreen);

        button.performClick();
        assertTrue(SystemUiPlugin.isFullscreen());
        // The file and the signature may disappear only after the click, so the test polls until
        // both are gone.
        await(() -> !snap().exists() && savedSig() == null);
        c.pause();
        // Idling the looper and sleeping 200 ms give any capture started by the pause time to
        // write before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        assertFalse(snap().exists());
        assertNull(savedSig());

        button.performClick();
        assertFalse(SystemUiPlugin.isFullscreen());
        // With fullscreen off, leave() must see a new frame saved.
        leave(c.resume());
    }
}
