package app.caltania.mobile;

import android.content.Context;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the library file index (set folders, cards, maps, sources) as JSON on
 * background threads, so it can be prefetched before it is needed. Set folders
 * are read four-wide.
 */
final class LibraryIndex {

    /**
     * Per-set reads. At most four tasks run at once.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4);

    /** Whole walks wait on POOL, so they run here and never hold its threads. */
    private static final ExecutorService WALKS = Executors.newCachedThreadPool();

    private static Future<String> pending;
    private static long pendingAt;

    /** Start the walk early so it overlaps other work. */
    static synchronized void prefetch(Context ctx) {
        File root = new File(ctx.getFilesDir(), "Library");
        // Age is measured from submission, not from when the walk completes.
        pendingAt = SystemClock.uptimeMillis();
        pending = WALKS.submit(() -> read(root));
    }

    /** One-shot: take the prefetched walk if it is under 8 s old, or walk
        fresh when nothing usable was prefetched. */
    static String take(Context ctx) {
        Future<String> p = null;
        synchronized (LibraryIndex.class) {
            // A prefetch 8 s old or older is discarded. pending is cleared either way, so each
            // prefetch is taken at most once.
            if (pending != null && SystemClock.uptimeMillis() - pendingAt < 8000) p = pending;
            pending = null;
        }
        try {
            // Blocks until the walk finishes. Any exception, including one from a single set's
            // read, yields "" instead of partial JSON.
            return p != null ? p.get() : read(new File(ctx.getFilesDir(), "Library"));
        } catch (Exception e) {
            return "";
        }
    }

    private static String read(File root) throws Exception {
        File[] children = root.listFiles();
        List<Future<JSONObject>> jobs = new ArrayList<>();
        if (children != null) {
            for (File dir : children) {
                String name = dir.getName();
                // Hidden folders and "skills" are never treated as sets.
                if (!dir.isDirectory() || name.startsWith(".") || name.equals("skills")) continue;
                jobs.add(POOL.submit(() -> readSet(dir)));
            }
        }
        JSONArray sets = new JSONArray();
        // Results are joined in submission order, so sets keep listFiles() order, which File
        // leaves unspecified.
        for (Future<JSONObject> j : jobs) {
            JSONObject set = j.get();
            if (set != null) sets.put(set);
        }
        return new JSONObject().put("sets", sets).toString();
    }

    /** Null = not a set (no .set.json). Missing subfolders give empty lists. */
    private static JSONObject readSet(File dir) throws Exception {
        File meta = new File(dir, ".set.json");
        if (!meta.isFile()) return null;
        JSONObject set = new JSONObject();
        set.put("id", dir.getName());
        set.put("meta", text(meta));
        set.put("cards", texts(new File(dir, "cards"), ".md"));
        set.put("maps", texts(new File(dir, "maps"), ".map.json"));
        JSONArray sources = new JSONArray();
        walk(new File(dir, "sources"), "", 0, sources);
        set.put("sources", sources);
        return set;
    }

    /** Contents of matching files as one array. Unreadable files are skipped. */
    private static JSONArray texts(File dir, String suffix) {
        JSONArray out = new JSONArray();
        File[] children = dir.listFiles();
        if (children == null) return out;
        for (File f : children) {
            if (f.isDirectory() || !f.getName().endsWith(suffix)) continue;
            // An unreadable file drops only itself, not the whole list.
            try { out.put(text(f)); } catch (Exception e) { /* skip */ }
        }
        return out;
    }

    /** Depth-capped walk, hidden entries skipped, each dir entry listed before
        its contents, rel path "/"-joined. */
    private static void walk(File dir, String prefix, int depth, JSONArray out)
            throws Exception {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File f : children) {
            String name = f.getName();
            if (name.startsWith(".")) continue;
            String rel = prefix.isEmpty() ? name : prefix + "/" + name;
            if (f.isDirectory()) {
                // Directories at depth 8 are neither listed nor entered. Root entries are depth 0,
                // so file paths have at most 9 segments.
                if (depth >= 8) continue;
                out.put(new JSONObject().put("path", rel).put("dir", true));
                walk(f, rel, depth + 1, out);
            } else {
                out.put(new JSONObject().put("path", rel).put("dir", false));
            }
        }
    }

    private static String text(File f) throws Exception {
        // The buffer is sized from length() at open. Growth after that is cut off, and a shrunk
        // file stops at EOF.
        byte[] buf = new byte[(int) f.length()];
        int off = 0;
        try (FileInputStream in = new FileInputStream(f)) {
            while (off < buf.length) {
                int n = in.read(buf, off, buf.length - off);
                if (n < 0) break;
                off += n;
            }
        }
        // Only the bytes actually read are decoded.
        return new String(buf, 0, off, StandardCharsets.UTF_8);
    }
}
