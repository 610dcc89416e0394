package app.caltania.mobile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.PixelCopy;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the last captured app frame on screen while the app boots, then fades
 * it out.
 *
 * {@link #capture} snapshots the decor view and persists it to cache, keyed to
 * the window size + theme it was taken in.
 *
 * {@link #show} plants the snapshot in the decor view's overlay and pins it to
 * full size from an OnLayoutChange listener.
 *
 * {@link #hide} fades the snapshot out and removes it from the overlay. A
 * snapshot whose size or theme doesn't match is not used.
 */
final class BootSnap {

    /**
     * Single thread, so decode, encode and drop()'s cleanup run in submission order. A drop()
     * queued after an encode removes what that encode wrote.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    /** Snapshot decode in flight, joined in show(). */
    private static Future<Bitmap> loading;
    /** Live cover; non-null exactly while the overlay is parked on screen. */
    private static BitmapDrawable cover;
    /** Teardown for the cover's layout listener + overlay membership. */
    private static Runnable coverOff;
    /** Set by drop(); a capture still in flight must not be written. */
    private static volatile boolean dropped;

    private static File snapFile(Activity activity) {
        return new File(activity.getCacheDir(), "boot-snap.jpg");
    }

    /** The snapshot is only valid for the exact window size + theme it was taken in. */
    private static String signature(Activity activity, int w, int h) {
        boolean dark = (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // For example, a 1080 by 2400 window in dark theme gives "1080x2400n".
        return w + "x" + h + (dark ? "n" : "d");
    }

    /** Full window bounds (API 30+) or the real display size. */
    private static int[] screenSize(Activity activity) {
        if (Build.VERSION.SDK_INT >= 30) {
            Rect b = activity.getWindowManager().getCurrentWindowMetrics().getBounds();
            return new int[] { b.width(), b.height() };
        }
        DisplayMetrics m = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(m);
        return new int[] { m.widthPixels, m.heightPixels };
    }

    /** Kick off decoding when the signature matches. */
    static boolean begin(Activity activity) {
        loading = null;
        if (Build.VERSION.SDK_INT < 26) return false; // PixelCopy needs API 26+
        File file = snapFile(activity);
        int[] size = screenSize(activity);
        String sig = signature(activity, size[0], size[1]);
        String saved = activity.getSharedPreferences("pzboot", Context.MODE_PRIVATE)
                .getString("snap", "");
        // With no file, or with a saved signature that is missing or different, no cover is shown.
        if (!file.isFile() || !sig.equals(saved)) return false;
        loading = IO.submit(() -> BitmapFactory.decodeFile(file.getPath()));
        return true;
    }

    /** Attach the decoded snapshot as an overlay above everything. */
    static void show(Activity activity) {
        Future<Bitmap> pending = loading;
        if (pending == null) return;
        Bitmap bmp = null;
        try {
            // Waits at most 400 ms. A timeout, an exception or a null decode leaves the app
            // uncovered instead of blocking longer.
            bmp = pending.get(400, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {}
        // Cleared so a second show() without a new begin() does nothing.
        loading = null;
        if (bmp == null) return;

        View decor = activity.getWindow().getDecorView();
        BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bmp);
        View.OnLayoutChangeListener pin = (v, l, t, r, b, ol, ot, orr, ob) -> {
            drawable.setBounds(0, 0, r - l, b - t);
        };
        // Prime at full size; the listener keeps it pinned on relayout.
        int[] size = screenSize(activity);
        // Set bounds now, because the layout listener fires only on the next layout pass.
        drawable.setBounds(0, 0, size[0], size[1]);
        decor.addOnLayoutChangeListener(pin);
        decor.getOverlay().add(drawable);
        cover = drawable;
        // Captures this decor, listener and drawable, so hide() tears down exactly what this
        // show() attached.
        coverOff = () -> {
            decor.removeOnLayoutChangeListener(pin);
            decor.getOverlay().remove(drawable);
        };
        // Hard ceiling: never leave the cover painted over the app indefinitely.
        new Handler(Looper.getMainLooper()).postDelayed(BootSnap::hide, 4000);
    }

    /** True while the cover is parked. */
    static boolean showing() {
        return cover != null;
    }

    /** Fade the snapshot out, then tear the overlay down. */
    static void hide() {
        BitmapDrawable c = cover;
        Runnable off = coverOff;
        if (c == null) return;
        // Cleared before the fade, so showing() turns false at once and a second hide(), such as
        // the 4 s ceiling, returns early.
        cover = null;
        coverOff = null;
        ValueAnimator fade = ValueAnimator.ofInt(0xFF, 0).setDuration(140);
        fade.addUpdateListener(a -> {
            c.setAlpha((int) a.getAnimatedValue());
            c.invalidateSelf();
        });
        fade.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // The overlay is removed only after the fade ends, so the cover does not vanish
                // mid-fade.
                if (off != null) off.run();
            }
        });
        fade.start();
    }

    /** Forget the saved snapshot and keep a capture in flight from writing it. */
    static void drop(Context context) {
        dropped = true;
        IO.execute(() -> {
            context.getSharedPreferences("pzboot", Context.MODE_PRIVATE).edit().remove("snap").apply();
            new File(context.getCacheDir(), "boot-snap.jpg").delete();
        });
    }

    /** Snapshot the current frame, unless a cover is showing, boot isn't shown
        yet, or the app is fullscreen. */
    static void capture(Activity activity) {
        if (Build.VERSION.SDK_INT < 26) return;
        // Capturing while the cover is up would snapshot the cover itself.
        if (cover != null || !MainActivity.bootShown || SystemUiPlugin.isFullscreen()) return;
        // Re-arms writing after an earlier drop().
        dropped = false;

        View decor = activity.getWindow().getDecorView();
        int w = decor.getWidth(), h = decor.getHeight();
        // The decor has no size before its first layout, and createBitmap rejects zero dimensions.
        if (w <= 0 || h <= 0) return;
        // The signature comes from the decor size, while begin() uses screenSize(). They only
        // match when the decor fills the window bounds.
        String sig = signature(activity, w, h);
        File target = snapFile(activity);

        SharedPreferences prefs = activity.getSharedPreferences("pzboot", Context.MODE_PRIVATE);
        try {
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            PixelCopy.request(activity.getWindow(), bmp, result -> {
                // A failed copy writes nothing, so the previous snapshot stays.
                if (result != PixelCopy.SUCCESS) return;
                IO.execute(() -> {
                    // Encode into a sibling .tmp file and rename it over the target only when
                    // complete, so begin() never decodes a partial JPEG.
                    File tmp = new File(target.getPath() + ".tmp");
                    try (FileOutputStream out = new FileOutputStream(tmp)) {
                        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        out.flush();
                        // drop() may have raced the encode; never write past it.
                        if (dropped) { tmp.delete(); }
                        else if (tmp.renameTo(target)) {
                            // The signature is stored only after the rename succeeds, so a file is
                            // accepted only with the signature of the frame it holds.
                            prefs.edit().putString("snap", sig).apply();
                        }
                    } catch (Exception e) {
                        tmp.delete(); // temp only: a half-written snapshot never wins
                    }
                    // Runs after the write attempt on every path inside this task, including an
                    // encode failure.
                    bmp.recycle();
                });
            }, new Handler(Looper.getMainLooper()));
        } catch (RuntimeException ignored) {}
    }
}
