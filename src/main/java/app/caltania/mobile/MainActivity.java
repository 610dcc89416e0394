/*
 * Starts the library walk, lays the saved frame over the screen around the layout, and then waits
 * on a worker thread for the index. Once the index is ready, the UI thread shows it, marks the
 * boot as shown and lifts the cover. Each pause saves the current frame as the next boot's cover.
 */
package app.caltania.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The app's start: covers the screen with the last frame while the library
 * index is built, then shows the index and fades the cover out.
 */
public class MainActivity extends Activity {

    /** Set once the library is on screen; until then BootSnap.capture() skips. */
    static boolean bootShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Started first, so the walk overlaps the snapshot decode and the layout.
        LibraryIndex.prefetch(this);
        BootSnap.begin(this);
        setContentView(R.layout.activity_main);
        BootSnap.show(this);

        // Flips whatever state SystemUiPlugin last stored, not what the window currently reports.
        findViewById(R.id.fullscreen).setOnClickListener(
                v -> SystemUiPlugin.setFullscreen(this, !SystemUiPlugin.isFullscreen()));
        TextView library = findViewById(R.id.library);
        // take() blocks until the walk is done, so it stays off the main thread.
        new Thread(() -> {
            String json = LibraryIndex.take(this);
            runOnUiThread(() -> {
                // The text is set before hide(), so lifting the cover reveals the library rather
                // than an empty view.
                library.setText(json);
                bootShown = true;
                BootSnap.hide();
            });
        }).start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The frame on screen when the user leaves is the next boot's cover.
        BootSnap.capture(this);
    }
}
