/*
 * Robolectric tests that build a library tree under filesDir/Library, launch MainActivity, and
 * read the JSON it puts in the library view. Background work in BootSnap and LibraryIndex finishes
 * off the main thread, so await() pumps the main looper until a condition holds. The helpers share
 * static state with the app, namely MainActivity.bootShown, the cached frame file and the "pzboot"
 * preferences, so a launch must reset that state and a leave must wait for both the file and its
 * signature.
 */
package app.caltania.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    static File library() {
        return new File(ctx().getFilesDir(), "Library");
    }

    static File snap() {
        return new File(ctx().getCacheDir(), "boot-snap.jpg");
    }

    static String savedSig() {
        // Returns null when no frame has been saved or after it was dropped.
        return ctx().getSharedPreferences("pzboot", Context.MODE_PRIVATE).getString("snap", null);
    }

    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) { w.write(text); }
    }

    /** Runs the main looper, bounded, while other threads do BootSnap's and LibraryIndex's work. */
    static void await(BooleanSupplier done) throws Exception {
        // At most 250 rounds of 20 ms, about 5 s, run. Each round runs posted runOnUiThread work,
        // and the final assert turns a timeout into a failure.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A fresh boot: a launch that runs until its library is on screen. */
    static ActivityController<MainActivity> launch() throws Exception {
        // The flag is static and stays true from any earlier launch, so it must be cleared first.
        MainActivity.bootShown = false;
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> MainActivity.bootShown);
        return c;
    }

    /** Leaves the app and waits for the frame it leaves on screen to be saved. */
    static void leave(ActivityController<MainActivity> c) throws Exception {
        c.pause();
        // A frame counts as saved only once both the image file and its preferences signature
        // exist.
        await(() -> snap().isFile() && savedSig() != null);
    }

    static String shown(ActivityController<MainActivity> c) {
        return ((TextView) c.get().findViewById(R.id.library)).getText().toString();
    }

    /** A set's source entries as "path dir". */
    static List<String> sources(JSONObject set) throws Exception {
        List<String> out = new ArrayList<>();
        JSONArray sources = set.getJSONArray("sources");
        for (int i = 0; i < sources.length(); i++) {
            JSONObject s = sources.getJSONObject(i);
            out.add(s.getString("path") + " " + s.getBoolean("dir"));
        }
        return out;
    }

    @Test
    public void showsTheLibrarySets() throws Exception {
        // Each set holds a .md card, a .txt that is not a card, a map, a nested source file and a
        // dot-file source. The assertions below keep only the .md, the map and the non-hidden
        // sources.
        for (String id : new String[] { "alpha", "beta" }) {
            write(new File(library(), id + "/.set.json"), "{\"name\":\"" + id + "\"}");
            write(new File(library(), id + "/cards/one.md"), "# " + id);
            write(new File(library(), id + "/cards/notes.txt"), "not a card");
            write(new File(library(), id + "/maps/m.map.json"), "{}");
            write(new File(library(), id + "/sources/deep/a.txt"), "a");
            write(new File(library(), id + "/sources/.hidden"), "h");
        }
        // skills and .trash have a .set.json but are not counted. loose has no .set.json at all,
        // so the expected count is 2.
        write(new File(library(), "skills/.set.json"), "{}");
        write(new File(library(), ".trash/.set.json"), "{}");
        write(new File(library(), "loose/cards/x.md"), "x");

        JSONArray sets = new JSONObject(shown(launch())).getJSONArray("sets");
        assertEquals(2, sets.length());
        for (int i = 0; i < 2; i++) {
            JSONObject set = sets.getJSONObject(i);
            String id = set.getString("id");
            assertEquals("{\"name\":\"" + id + "\"}", set.getString("meta"));
            assertEquals("[\"# " + id + "\"]", set.getJSONArray("cards").toString());
            assertEquals("[\"{}\"]", set.getJSONArray("maps").toString());
            // Sources are paths relative to sources/. The directory deep comes before deep/a.txt,
            // and .hidden is left out.
            assertEquals("[deep true, deep/a.txt false]", sources(set).toString());
        }
    }

    @Test
    public void lastFrameCoversTheNextBootUntilTheLibraryShows() throws Exception {
        leave(launch());

        MainActivity.bootShown = false;
        // Only create() runs here, so the cover is up while the library view is still empty.
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).create();
        assertTrue(BootSnap.showing());
        assertEquals("", shown(next));
        next.start().resume().visible();
        await(() -> MainActivity.bootShown);
        assertFalse(BootSnap.showing());
        assertTrue(shown(next).startsWith("{\"sets\""));
    }

    @Test
    public void noCoverOnFirstLaunchNorForAnotherTheme() throws Exception {
        // A first launch has no saved frame, so no cover is shown.
        Robolectric.buildActivity(MainActivity.class).create();
        assertFalse(BootSnap.showing());
        leave(launch());

        // The saved frame came from the day theme, so a night boot shows no cover.
        RuntimeEnvironment.setQualifiers("+night");
        Robolectric.buildActivity(MainActivity.class).create();
        assertFalse(BootSnap.showing());
    }

    @Test
    public void stalePrefetchIsWalkedAgain() throws Exception {
        LibraryIndex.prefetch(ctx());
        // The pause lets the prefetch's walk finish. Advancing the clock by 8 s then makes its
        // result stale, so the set written afterwards must appear only through a fresh walk inside
        // take().
        Thread.sleep(100);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(8));
        write(new File(library(), "late/.set.json"), "{}");
        assertTrue(LibraryIndex.take(ctx()).contains("\"id\":\"late\""));
    }

    @Test
    public void prefetchesThatFillThePoolStillFinish() throws Exception {
        write(new File(library(), "a/.set.json"), "{}");
        // Eight prefetches are queued at once before anyone takes the result.
        for (int i = 0; i < 8; i++) LibraryIndex.prefetch(ctx());
        // take() runs on its own thread with a 5 s limit, so a stuck pool fails the test instead
        // of hanging it.
        FutureTask<String> take = new FutureTask<>(() -> LibraryIndex.take(ctx()));
        new Thread(take).start();
        assertTrue(take.get(5, TimeUnit.SECONDS).contains("\"id\":\"a\""));
    }

    @Test
    public void sourcesDeeperThanTheCapAreLeftOut() throws Exception {
        write(new File(library(), "s/.set.json"), "{}");
        // The cut falls between directories 7 and 8. Directory 7 and its file f are listed, while
        // nothing under 8, nor 8 itself, appears.
        write(new File(library(), "s/sources/0/1/2/3/4/5/6/7/8/9/f"), "");
        write(new File(library(), "s/sources/0/1/2/3/4/5/6/7/f"), "");
        JSONObject set = new JSONObject(LibraryIndex.take(ctx())).getJSONArray("sets").getJSONObject(0);
        List<String> sources = sources(set);
        assertTrue(sources.contains("0/1/2/3/4/5/6/7 true"));
        assertTrue(sources.contains("0/1/2/3/4/5/6/7/f false"));
        assertFalse(sources.toString().contains("7/8"));
    }
}
