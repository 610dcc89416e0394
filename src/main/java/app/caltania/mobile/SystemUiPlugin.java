/*
 * Toggles the system bars for an activity and keeps the choice in a single static flag. Turning
 * fullscreen on also drops BootSnap's saved frame. On API 30 and up it uses the window's insets
 * controller; older versions use decor view visibility flags.
 */
package app.caltania.mobile;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

/**
 * Hides or shows the status and navigation bars, and keeps whether the app is
 * fullscreen.
 */
final class SystemUiPlugin {

    /**
     * This flag belongs to the process, not to one activity, and starts out false.
     */
    private static boolean fullscreen;

    static boolean isFullscreen() {
        return fullscreen;
    }

    static void setFullscreen(Activity activity, boolean on) {
        fullscreen = on;
        // While fullscreen no capture replaces the saved frame, so it would be stale at the next boot.
        if (on) BootSnap.drop(activity);
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController bars = activity.getWindow().getInsetsController();
            int types = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
            if (on) bars.hide(types); else bars.show(types);
            return;
        }
        // IMMERSIVE_STICKY brings the bars back only briefly after a swipe, and fullscreen stays
        // on.
        int flags = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Passing 0 clears every visibility flag on the decor view, not just these three.
        activity.getWindow().getDecorView().setSystemUiVisibility(on ? flags : 0);
    }
}
