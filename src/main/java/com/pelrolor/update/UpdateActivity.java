/*
 * Checks for a newer build of this app, then downloads and installs it before the game starts.
 * check runs on a worker thread and asks the server named in this activity's meta-data. If a
 * higher version code comes back, pickDelta hashes the installed APK to find a patch that starts
 * from it, and the player chooses in a panel. beginUpdate then rebuilds the APK through Fetch and
 * Delta, or downloads it whole, and install hands it to a PackageInstaller session whose status
 * arrives at listen's receiver. Worker threads fill offer, delta, ownSha and apk, and every screen
 * change goes back through runOnUiThread. The "pending" preference lets Replaced reopen the
 * updater once the package has been replaced.
 */
package com.pelrolor.update;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher: asks the update server for a newer version, downloads it (as a patch against the
 * installed APK when one fits, otherwise in full), checks its SHA-256 and installs it through a
 * PackageInstaller session.
 *
 * <p>When there is no update, or anything goes wrong, the game starts. Only an update the server
 * marks required keeps the player here, and then the cause is shown.
 */
public class UpdateActivity extends Activity {

    /**
     * Action of the status intent the install session reports to. commitSession aims the
     * PendingIntent at it and listen filters on it, so both sides must use this same value.
     */
    private static final String ACTION_STATUS = "com.pelrolor.update.INSTALL_STATUS";
    /**
     * These two timeouts apply only to the version query in get(); Fetch sets its own 10 s connect
     * and 30 s read timeouts for the large files.
     */
    private static final int CONNECT_TIMEOUT_MS = 4000;
    private static final int READ_TIMEOUT_MS = 5000;

    /** Colours of the progress bar fill and the primary button border. */
    private static final int CRIMSON = 0xFFC8102E;
    /**
     * Left end of the Bar fill gradient, which runs to CRIMSON at the right end of the filled
     * part.
     */
    private static final int CRIMSON_DARK = 0xFF6E0A17;

    /**
     * Holds statusBox and at most one panel at a time; setPanel and clearPanel keep it that way.
     */
    private FrameLayout root;
    private LinearLayout statusBox;
    private TextView status;
    private TextView progressText;
    /**
     * progressText and progressBar are non-null only while a progress panel is on screen.
     * showPanel clears them so the next showProgress builds a new frame.
     */
    private Bar progressBar;
    /**
     * The panel currently attached to root, or null. A progress panel stores its title in its tag.
     */
    private View panel;
    /**
     * Both stay null when the asset is missing or cannot be decoded, and then frame and button
     * draw plain GradientDrawables.
     */
    private Bitmap panelArt;
    private Bitmap buttonArt;
    /**
     * Set once by startGame, so a second call from another button or callback does nothing.
     */
    private boolean launched;
    /**
     * True only when the meta-data channel equals the one string tested in onCreate. It changes
     * the body text colour and the colour of the background glow.
     */
    private boolean ogLook;

    /**
     * The server's answer, set only when its code is higher than the installed one and its url
     * starts with "http". While it is null, failed and skipAfterFailure treat the update as
     * optional.
     */
    private JSONObject offer;
    /**
     * The "deltas" entry whose "from" hash matches this APK. It becomes null when the patch turns
     * out unusable, so later retries go straight to the full download.
     */
    private JSONObject delta;
    /**
     * Hex SHA-256 of the installed APK, computed in pickDelta and passed to Delta.apply as the
     * expected old hash.
     */
    private String ownSha;
    /**
     * Written on the UI thread just before install(); commitSession's thread reads it.
     */
    private File apk;
    private BroadcastReceiver receiver;
    /**
     * Set just before the unknown-sources settings screen opens, so that onResume retries the
     * install when the player comes back.
     */
    private boolean waitingForPermission;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // When this activity is not the root of its task it finishes at once, without checking or
        // starting anything.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        // The art has to be loaded before any panel exists, because frame and button read these
        // fields when they build one.
        panelArt = art("panel.png");
        buttonArt = art("button.png");
        try {
            // ogLook must be known before background() runs below, because the glow colour depends
            // on it. Missing meta-data leaves it false.
            ogLook = "emulator-og".equals(meta().getString("tg.update.channel", ""));
        } catch (Exception ignored) {
        }
        root = new FrameLayout(this);
        root.setBackground(background());

        // While checking, only the icon and one status line are shown. A panel appears once
        // there is something to decide.
        statusBox = new LinearLayout(this);
        statusBox.setOrientation(LinearLayout.VERTICAL);
        statusBox.setGravity(Gravity.CENTER);
        try {
            ImageView ico = new ImageView(this);
            // An icon that cannot be loaded is skipped, and the status line still shows.
            ico.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
            statusBox.addView(ico, new LinearLayout.LayoutParams(dp(88), dp(88)));
        } catch (Exception ignored) {
        }
        status = text(15, 0xFFD9D4D5, false);
        status.setPadding(dp(24), dp(18), dp(24), 0);
        status.setShadowLayer(dp(3), 0, 0, 0xFF000000);
        status.setText("Checking for updates…");
        statusBox.addView(status);
        // -1 is MATCH_PARENT in both directions, so the icon and the text are centred on the whole
        // screen.
        root.addView(statusBox, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);

        // The network query must not run on the UI thread. check posts every screen change back
        // with runOnUiThread.
        new Thread(this::check, "update-check").start();
    }

    /**
     * The query is joined to the url with "?", or with "&" when the url already has a query. For
     * example, version code 41 on SDK 34 adds "code=41&sdk=34&delta=1" after the encoded channel.
     * Every exception, including a bad HTTP status or malformed JSON, ends in startGame.
     */
    private void check() {
        try {
            Bundle m = meta();
            String url = m.getString("tg.update.url", "");
            // An empty url means no update server is configured, so the game starts without any
            // network access.
            if (url.isEmpty()) {
                runOnUiThread(this::startGame);
                return;
            }
            long code = versionCode();
            String query = (url.contains("?") ? "&" : "?")
                    + "channel=" + Uri.encode(m.getString("tg.update.channel", ""))
                    + "&code=" + code
                    + "&sdk=" + Build.VERSION.SDK_INT
                    + "&delta=1";
            // get() reads at most about 64 KiB. The body is decoded as UTF-8 and parsed as one
            // JSON object.
            JSONObject o = new JSONObject(new String(get(url + query), "UTF-8"));
            // Only a strictly higher code counts. With 41 installed, an answer of code 41 or lower
            // starts the game, and so does a url that does not begin with "http".
            if (o.optLong("code", 0) > code && o.optString("url", "").startsWith("http")) {
                offer = o;
                // pickDelta hashes the whole installed APK, so it runs here on the worker thread
                // before the panel is posted.
                pickDelta();
                runOnUiThread(this::askToUpdate);
                return;
            }
        } catch (Exception ignored) {
            // Any failure while checking simply starts the game.
        }
        runOnUiThread(this::startGame);
    }

    /** Picks the delta that starts from the APK currently on this device, or none. */
    private void pickDelta() {
        try {
            JSONArray deltas = offer.optJSONArray("deltas");
            if (deltas == null || deltas.length() == 0 || offer.optString("sha256", "").isEmpty()) {
                return;
            }
            // getPackageCodePath() is the installed APK file. Its hash is compared with each
            // "from" value, ignoring case.
            ownSha = hash(new File(getPackageCodePath()));
            for (int i = 0; i < deltas.length(); i++) {
                JSONObject d = deltas.optJSONObject(i);
                // An entry qualifies only if it starts from exactly this APK, has an http url and
                // has a positive size. That size is used for the download length check and for the
                // size shown in the panel.
                if (d != null && ownSha.equalsIgnoreCase(d.optString("from", ""))
                        && d.optString("url", "").startsWith("http")
                        && d.optLong("size", 0) > 0) {
                    delta = d;
                    return;
                }
            }
        } catch (Exception e) {
            // No usable delta is never fatal: the full APK always works.
            delta = null;
        }
    }

    /**
     * The size shown is the patch size when a delta was chosen, otherwise the full APK size. For
     * example, 5,767,168 bytes is 5.5 MB and "%.0f" prints "6 MB". A size of zero or a missing
     * size leaves the size out.
     */
    private void askToUpdate() {
        if (isFinishing()) {
            return;
        }
        // required decides the left button. Close finishes without starting the game, while Later
        // starts it.
        boolean required = offer.optBoolean("required", false);
        long size = delta != null ? delta.optLong("size", 0) : offer.optLong("size", 0);
        StringBuilder msg = new StringBuilder();
        msg.append("Version ").append(offer.optString("name", "?")).append(" is ready");
        if (size > 0) {
            msg.append(String.format(Locale.US, " (%.0f MB)", size / 1048576.0));
        }
        msg.append(".");
        String notes = offer.optString("notes", "").trim();
        if (!notes.isEmpty()) {
            msg.append("\n\n").append(notes);
        }
        if (required) {
            msg.append("\n\nThis version is needed to keep playing.");
        }
        msg.append("\n\nYour progress and downloaded data are kept.");
        if (required) {
            showPanel("Update available", msg.toString(),
                    "Close", this::finish,
                    "Update", this::beginUpdate);
        } else {
            showPanel("Update available", msg.toString(),
                    "Later", this::startGame,
                    "Update", this::beginUpdate);
        }
    }

    /**
     * Runs on the UI thread and is also the "Try again" action. The work moves to its own thread,
     * and every screen update is posted back.
     */
    private void beginUpdate() {
        showProgress("Downloading update", "Connecting…", 0);
        new Thread(() -> {
            try {
                // Stays null when there is no delta or the patch failed, which is what sends the
                // code into the full download below.
                File f = null;
                if (delta != null) {
                    try {
                        f = viaDelta();
                    } catch (PatchBad e) {
                        // Anything wrong with the patch - a failed download or check, or a phone
                        // that ran out of room - means we download the full APK instead.
                        log("patch unusable, downloading the full APK: " + e.getMessage());
                        // Clearing delta also makes any later "Try again" skip the patch.
                        delta = null;
                        // The patch phase may have left the "Preparing update" heading and
                        // percentage on screen, so the download panel is shown again from zero.
                        runOnUiThread(() -> showProgress("Downloading update", "Connecting…", 0));
                    }
                }
                if (f == null) {
                    // The size and hash come from the offer. An empty hash makes download() skip
                    // the check.
                    f = download(offer.getString("url"), offer.optLong("size", 0),
                            offer.optString("sha256", ""), apkFile());
                }
                // Effectively final copy, so the lambda can capture it.
                File done = f;
                runOnUiThread(() -> {
                    // apk is set on the UI thread just before install(), which reads it (directly
                    // or through commitSession's thread).
                    apk = done;
                    install();
                });
            } catch (Exception e) {
                // The cause goes to the log and to the screen.
                String why = delta != null ? "patch" : "full";
                log(why + " download failed: " + e);
                runOnUiThread(() -> failed("The download failed: " + e.getMessage()));
            }
        }, "update-download").start();
    }

    /** Writes to the system log; never throws. */
    private static void log(String s) {
        try {
            android.util.Log.i("TgUpdate", s);
        } catch (Throwable ignored) {
        }
    }

    /** True when the file could not be written because the storage is full. */
    static boolean noSpace(Throwable e) {
        String m = String.valueOf(e.getMessage());
        return m.contains("ENOSPC") || m.toLowerCase(Locale.US).contains("no space");
    }

    /** The external cache directory, or the internal one when there is none. */
    private File cacheDir() {
        // Every call also deletes old files, and it needs offer to be set. With offer code 42 the
        // kept prefix is "update-42.", so update-42.apk, .delta and .part stay while update-41.apk
        // is deleted. The trailing dot also removes "update-420.apk".
        File base = getExternalCacheDir();
        File d = base != null ? base : getCacheDir();
        // Files left over from earlier updates are deleted; only those of the offered version
        // stay.
        String keep = "update-" + offer.optLong("code") + ".";
        File[] old = d.listFiles();
        if (old != null) {
            for (File f : old) {
                if (f.getName().startsWith("update-") && !f.getName().startsWith(keep)) {
                    f.delete();
                }
            }
        }
        return d;
    }

    /**
     * The full download and the rebuilt patch share this one target name, so a finished file from
     * either path is reused by the other.
     */
    private File apkFile() {
        return new File(cacheDir(), "update-" + offer.optLong("code") + ".apk");
    }

    /** Downloads the small delta and rebuilds the APK from it and the APK already on the phone. */
    private File viaDelta() throws Exception {
        // Comparing the length first avoids hashing a file that is plainly incomplete.
        File out = apkFile();
        String sha = offer.getString("sha256");
        long size = offer.optLong("size", 0);
        // An APK already rebuilt by an earlier attempt is reused.
        if (out.length() == size && sha.equalsIgnoreCase(hash(out))) {
            return out;
        }
        // The patch, the rebuild in progress and the finished APK carry the same version prefix,
        // so cacheDir() keeps all three and removes those of older offers.
        File df = new File(cacheDir(), "update-" + offer.optLong("code") + ".delta");
        final File part = new File(cacheDir(), "update-" + offer.optLong("code") + ".part");
        try {
            // Four tries with a 1500 ms base pause, so the waits are 1.5 s, 3 s and 4.5 s. After
            // any other failure the partial .delta stays, so the next attempt resumes it.
            Fetch.withRetry(delta.getString("url"), delta.optLong("size", 0), df, 4, 1500,
                    this::downloadProgress,
                    (attempt, error) -> {
                        log("patch download attempt " + attempt + " failed, retrying: " + error);
                        runOnUiThread(() -> showProgress("Downloading update",
                                String.format(Locale.US, "Connection lost, retrying… (%d)", attempt),
                                -1));
                    });
        } catch (IOException e) {
            // A patch that cannot be fetched is given up for the full download; with no room for
            // it, it is also dropped.
            if (noSpace(e)) {
                df.delete();
                throw new PatchBad("no space for the patch: " + e.getMessage());
            }
            throw new PatchBad("patch download failed: " + e.getMessage());
        }
        try {
            runOnUiThread(() -> showProgress("Preparing update", "Building the new version…", 0));
            // Progress is reported once per percent. The rebuild writes to .part, which becomes
            // the APK only when it is complete.
            final int[] shown = { -1 };
            // apply checks the installed APK against ownSha and the result against the offer's
            // size and hash. Any failure there deletes part.
            Delta.apply(new File(getPackageCodePath()), df, part, ownSha, sha, size,
                    (done, total) -> {
                        // For example, 3,000,000 of 12,000,000 bytes gives 25. When newSize is 0
                        // the bar is hidden with -1.
                        int pct = total > 0 ? (int) (100L * done / total) : -1;
                        if (pct == shown[0]) {
                            return;
                        }
                        shown[0] = pct;
                        runOnUiThread(() -> showProgress("Preparing update",
                                String.format(Locale.US, "Building the new version…   %d%%", pct), pct));
                    });
            // The APK appears only when it is whole, so a crash never leaves apkFile() looking
            // complete.
            if (!part.renameTo(out)) {
                throw new PatchBad("could not save the rebuilt update");
            }
            return out;
        } catch (PatchBad e) {
            // The patch is deleted after a failed rebuild. Otherwise Fetch.once would find a file
            // of the expected length and reuse the same bad patch.
            df.delete();
            throw e;
        } catch (Exception e) {
            df.delete();
            // Any other failure makes the patch unusable; a full disk is named in the message.
            throw new PatchBad((noSpace(e) ? "no space: " : "") + e);
        } finally {
            // The partial file never outlives this attempt.
            part.delete();
        }
    }

    /** A delta problem that the full download can still solve. */
    static final class PatchBad extends IOException {
        PatchBad(String m) {
            super(m);
        }
    }

    /**
     * Called from Fetch on the download thread. For example, 3,145,728 of 10,485,760 bytes shows
     * "30%   ·   3.0 / 10.0 MB". An unknown total gives -1, which hides the bar and shows only the
     * megabytes.
     */
    private void downloadProgress(long done, long total) {
        int pct = total > 0 ? (int) (100 * done / total) : -1;
        String s = total > 0
                ? String.format(Locale.US, "%d%%   ·   %.1f / %.1f MB", pct, done / 1048576.0, total / 1048576.0)
                : String.format(Locale.US, "%.1f MB", done / 1048576.0);
        runOnUiThread(() -> showProgress("Downloading update", s, pct));
    }

    /**
     * Reuse needs a non-empty file of exactly the expected length, so a size of 0 (unknown) never
     * reuses an earlier file. Fetch resumes any shorter partial file.
     */
    private File download(String url, long size, String sha256, File out) throws Exception {
        // A file that is already complete and matches the hash is reused.
        if (out.length() > 0 && out.length() == size
                && (sha256.isEmpty() || sha256.equalsIgnoreCase(hash(out)))) {
            return out;
        }
        Fetch.withRetry(url, size, out, 4, 1500, this::downloadProgress, (attempt, error) -> {
            log("APK download attempt " + attempt + " failed, retrying: " + error);
            runOnUiThread(() -> showProgress("Downloading update",
                    String.format(Locale.US, "Connection lost, retrying… (%d)", attempt), -1));
        });
        // Without a hash there is nothing to verify.
        if (sha256.isEmpty()) {
            return out;
        }
        runOnUiThread(() -> showProgress("Downloading update", "Checking the file…", 100));
        // A file that fails the hash check is deleted, so the next try starts from zero instead of
        // resuming damaged data.
        if (!sha256.equalsIgnoreCase(hash(out))) {
            out.delete();
            log("APK download damaged (SHA-256 mismatch), deleted");
            throw new IOException("the file is damaged, try again");
        }
        return out;
    }

    /**
     * canRequestPackageInstalls() reports whether this app may install packages. Without that
     * permission a panel explains the settings step, and "Not now" goes through skipAfterFailure.
     * If the settings screen cannot be opened, the session is committed anyway.
     */
    private void install() {
        if (!getPackageManager().canRequestPackageInstalls()) {
            showPanel("Allow updates",
                    "Android asks once for permission to let Re:Birth Revival install its own updates."
                            + "\n\nOn the next screen turn on \"Allow from this source\", then come back.",
                    "Not now", this::skipAfterFailure,
                    "Open settings", () -> {
                        waitingForPermission = true;
                        try {
                            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + getPackageName())));
                        } catch (Exception e) {
                            waitingForPermission = false;
                            commitSession();
                        }
                    });
            return;
        }
        commitSession();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (waitingForPermission) {
            waitingForPermission = false;
            install();
        }
    }

    /** Hands the APK to PackageInstaller; the result comes back through a broadcast. */
    private void commitSession() {
        // -1 hides the bar, because the install has no byte progress to show.
        showProgress("Installing update", "Confirm the installation when Android asks.", -1);
        new Thread(() -> {
            PackageInstaller.Session session = null;
            try {
                PackageInstaller pi = getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams p =
                        new PackageInstaller.SessionParams(
                                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                // Marks the session as an install of this app's own package.
                p.setAppPackageName(getPackageName());
                // The declared size matches the number of bytes written below, and openWrite
                // receives the same length.
                p.setSize(apk.length());
                int id = pi.createSession(p);
                session = pi.openSession(id);
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                    byte[] buf = new byte[65536];
                    int read;
                    while ((read = in.read(buf)) > 0) {
                        out.write(buf, 0, read);
                    }
                    // fsync makes sure the written bytes are stored before the session is
                    // committed.
                    session.fsync(out);
                }
                // listen() registers at most one receiver, so repeated install attempts reuse it.
                runOnUiThread(this::listen);
                // Remembered before the install replaces this process, so that Replaced can
                // reopen the updater afterwards.
                getSharedPreferences("tg_update", MODE_PRIVATE).edit()
                        .putBoolean("pending", true).commit();
                Intent cb = new Intent(ACTION_STATUS).setPackage(getPackageName());
                // The installer fills in the status extras, so on Android 12+ the intent has to
                // be mutable.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                // The session id is the request code, so each session gets its own PendingIntent.
                // FLAG_UPDATE_CURRENT refreshes the extras of one with the same id.
                PendingIntent pie = PendingIntent.getBroadcast(this, id, cb, flags);
                session.commit(pie.getIntentSender());
                // Closes only this process's handle. The committed session carries on in the
                // system installer.
                session.close();
            } catch (Exception e) {
                // The session and its staged data are not left behind.
                if (session != null) {
                    session.abandon();
                }
                runOnUiThread(() -> failed("The update could not be installed: " + e.getMessage()));
            }
        }, "update-install").start();
    }

    /**
     * The status defaults to STATUS_FAILURE when the extra is missing. PENDING_USER_ACTION opens
     * the system confirmation screen carried in EXTRA_INTENT, SUCCESS only changes the progress
     * text, and other outcomes clear "pending" before reporting.
     */
    private void listen() {
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS,
                        PackageInstaller.STATUS_FAILURE);
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent ask = i.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (ask != null) {
                        startActivity(ask);
                    }
                } else if (status == PackageInstaller.STATUS_SUCCESS) {
                    // The game is not started here. With "pending" set, Replaced reopens the
                    // updater after the package has been replaced.
                    showProgress("Installing update", "Done. Starting the new version…", 100);
                } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
                    // Slots into skipAfterFailure: a required update reports the cancellation,
                    // an optional one starts the game.
                    getSharedPreferences("tg_update", MODE_PRIVATE).edit()
                            .putBoolean("pending", false).apply();
                    skipAfterFailure();
                } else {
                    getSharedPreferences("tg_update", MODE_PRIVATE).edit()
                            .putBoolean("pending", false).apply();
                    String msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                    failed("The update could not be installed" + (msg != null ? ": " + msg : "."));
                }
            }
        };
        IntentFilter f = new IntentFilter(ACTION_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 the receiver is registered as not exported, so only this app's own
            // broadcasts reach it.
            registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Only this app holds the signature permission, so no other app's broadcast gets in.
            registerReceiver(receiver, f, getPackageName() + ".INSTALL_STATUS", null);
        }
    }

    /**
     * Does nothing once the activity is finishing. A required offer gives Close, which ends
     * without the game, and an optional one gives "Play now". Both offer "Try again", which reruns
     * beginUpdate.
     */
    private void failed(String reason) {
        if (isFinishing()) {
            return;
        }
        boolean required = offer != null && offer.optBoolean("required", false);
        String msg = reason + "\n\nYou can also get the new version from the website.";
        if (required) {
            showPanel("Update failed", msg,
                    "Close", this::finish,
                    "Try again", this::beginUpdate);
        } else {
            showPanel("Update failed", msg,
                    "Play now", this::startGame,
                    "Try again", this::beginUpdate);
        }
    }

    /**
     * Used when the player declines the permission or cancels the install. Only a required offer
     * keeps them here, with the cancellation as the reason.
     */
    private void skipAfterFailure() {
        if (offer != null && offer.optBoolean("required", false)) {
            failed("The update was cancelled.");
        } else {
            startGame();
        }
    }

    /**
     * Opens the activity whose class name is in the "tg.update.next" meta-data and passes on the
     * extras from this activity's launch intent. The flag and the checks make repeated calls safe
     * from a double launch.
     */
    private void startGame() {
        if (launched || isFinishing()) {
            return;
        }
        launched = true;
        try {
            String next = meta().getString("tg.update.next");
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setClassName(this, next);
            if (getIntent().getExtras() != null) {
                i.putExtras(getIntent().getExtras());
            }
            // This flag and overridePendingTransition(0, 0) below remove the transition animation
            // on both sides of the handover.
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
        } catch (Exception e) {
            // Show why the game could not be started instead of closing.
            clearPanel();
            // clearPanel has made the status line visible again, so the reason shows there and the
            // activity stays open.
            status.setText("Could not start the game: " + e.getMessage());
            return;
        }
        // Finishing this activity means Back from the game does not return to the updater.
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        // The receiver exists only after listen(). Errors while unregistering are ignored so that
        // onDestroy always reaches super.
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
        }
        super.onDestroy();
    }

    // --- UI: panels drawn from 9-slice art, with a plain fallback. ---

    private void showPanel(String title, String body, String left, Runnable onLeft,
                           String right, Runnable onRight) {
        if (isFinishing()) {
            return;
        }
        LinearLayout p = frame();
        p.addView(titleView(title));
        TextView t = text(15, ogLook ? 0xFF333333 : 0xFF2B2B2B, false);
        t.setText(body);
        t.setLineSpacing(0, 1.15f);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(-1, -2);
        tl.topMargin = dp(10);
        p.addView(t, tl);

        // Two buttons side by side with a fixed gap.
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        row.addView(button(left, onLeft, false));
        // An empty spacer 14 dp wide and 1 px high.
        row.addView(new View(this), new LinearLayout.LayoutParams(dp(14), 1));
        row.addView(button(right, onRight, true));
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(-1, -2);
        rl.topMargin = dp(18);
        p.addView(row, rl);
        setPanel(p);
        progressText = null;
        progressBar = null;
    }

    /**
     * Builds the progress panel once and then only updates it, so frequent progress calls cost no
     * layout rebuild. pct -1 hides the bar.
     */
    private void showProgress(String title, String line, int pct) {
        if (isFinishing()) {
            return;
        }
        if (progressText == null) {
            LinearLayout p = frame();
            p.addView(titleView(title));
            progressBar = new Bar(this);
            LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(-1, dp(12));
            l.topMargin = dp(16);
            p.addView(progressBar, l);
            progressText = text(14, 0xFF2B2B2B, false);
            LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(-1, -2);
            tl.topMargin = dp(10);
            p.addView(progressText, tl);
            setPanel(p);
            // The title in the tag lets later calls notice a change of phase.
            p.setTag(title);
        } else if (!title.equals(panel.getTag())) {
            // From "Downloading" to "Installing": the heading has to change with the phase.
            ((TextView) ((LinearLayout) panel).getChildAt(0)).setText(title);
            panel.setTag(title);
        }
        progressText.setText(line);
        progressBar.setVisibility(pct < 0 ? View.GONE : View.VISIBLE);
        // Bar.set clamps its value, so -1 becomes 0 while the bar is hidden.
        progressBar.set(pct);
    }

    /**
     * Panel width is the screen width minus 32 dp, capped at 460 dp. At density 2.75 on a 1080 px
     * screen, 1080 − 88 = 992 px, which is below 1265, so 992 px is used.
     */
    private void setPanel(View p) {
        clearPanel();
        statusBox.setVisibility(View.GONE);
        int v = Math.min(getResources().getDisplayMetrics().widthPixels - dp(32), dp(460));
        root.addView(p, new FrameLayout.LayoutParams(v, -2, Gravity.CENTER));
        p.setAlpha(0f);
        p.setScaleX(0.96f);
        p.setScaleY(0.96f);
        // Fades and grows from 96 % to full size over 160 ms.
        p.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(160).start();
        panel = p;
    }

    /**
     * Also makes statusBox visible again, which startGame relies on to show its error in the
     * status line.
     */
    private void clearPanel() {
        if (panel != null) {
            root.removeView(panel);
        }
        panel = null;
        statusBox.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the same width rule as setPanel, so the art's scale matches the panel's real width.
     */
    private LinearLayout frame() {
        LinearLayout p = new LinearLayout(this);
        p.setOrientation(LinearLayout.VERTICAL);
        int w = Math.min(getResources().getDisplayMetrics().widthPixels - dp(32), dp(460));
        if (panelArt != null) {
            // Scaled to fit the panel width, at most 0.9 dp per art pixel.
            float s = Math.min(w / (float) panelArt.getWidth(), dp(1) * 0.9f);
            p.setBackground(new NineSlice(panelArt, 300, 64, 300, 64, s));
            // Keeps the content inside the art's border.
            p.setPadding(dp(10) + Math.round(46 * s), dp(4) + Math.round(40 * s),
                    dp(10) + Math.round(46 * s), dp(2) + Math.round(40 * s));
        } else {
            GradientDrawable g = new GradientDrawable();
            g.setColor(0xFFCFCFCF);
            g.setStroke(dp(3), 0xFF1A1A1A);
            g.setCornerRadius(dp(6));
            p.setBackground(g);
            p.setPadding(dp(24), dp(20), dp(24), dp(18));
        }
        // Elevation gives the panel a shadow over the background.
        p.setElevation(dp(12));
        return p;
    }

    private TextView titleView(String s) {
        TextView t = text(19, 0xFF141414, true);
        t.setText(s);
        t.setLetterSpacing(0.04f);
        return t;
    }

    /**
     * The primary button uses the full art, and the other one draws it at alpha 170 of 255.
     * Without art, the primary button gets the crimson border.
     */
    private View button(String label, Runnable action, boolean primary) {
        TextView b = text(15, 0xFFFFFFFF, true);
        b.setText(label);
        b.setShadowLayer(dp(2), 0, dp(1), 0xFF000000);
        b.setMinWidth(dp(128));
        b.setMinHeight(dp(44));
        b.setPadding(dp(22), 0, dp(22), 0);
        if (buttonArt != null) {
            // The fixed-width left and right caps keep their shape whatever the length of the
            // label; the art is scaled to the button height.
            NineSlice bg = new NineSlice(buttonArt, 20, 0, 20, 0,
                    (float) dp(44) / buttonArt.getHeight());
            if (!primary) {
                bg.setAlpha(170);
            }
            b.setBackground(bg);
        } else {
            GradientDrawable g = new GradientDrawable();
            g.setColor(primary ? 0xFF2E2E2E : 0xFF4A4A4A);
            g.setStroke(dp(2), primary ? CRIMSON : 0xFF9A9A9A);
            g.setCornerRadius(dp(4));
            b.setBackground(g);
        }
        b.setClickable(true);
        b.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                v.animate().scaleX(0.95f).scaleY(0.95f).setDuration(60).start();
            } else if (e.getAction() == MotionEvent.ACTION_UP
                    || e.getAction() == MotionEvent.ACTION_CANCEL) {
                v.animate().scaleX(1f).scaleY(1f).setDuration(80).start();
            }
            // Returning false leaves the touch to the view itself, so the click listener below
            // still fires.
            return false;
        });
        b.setOnClickListener(v -> action.run());
        return b;
    }

    /**
     * All text is centred, sized in sp so it follows the user's font scale, and drawn in the
     * sans-serif typeface.
     */
    private TextView text(int sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        t.setTypeface(Typeface.create(Typeface.SANS_SERIF,
                bold ? Typeface.BOLD : Typeface.NORMAL));
        return t;
    }

    /**
     * Draws three layers, bottom to top: the tiled lattice art (or a dark gradient when the art is
     * missing), a radial glow, and a vignette that darkens the top and bottom edges.
     */
    private Drawable background() {
        Bitmap map = art("lattice.png");
        Drawable base;
        if (map != null) {
            // Without filtering, the tile keeps its hard pixel edges when scaled up to 48 dp.
            Bitmap big = Bitmap.createScaledBitmap(map, dp(48), dp(48), false);
            android.graphics.drawable.BitmapDrawable tile =
                    new android.graphics.drawable.BitmapDrawable(getResources(), big);
            tile.setTileModeXY(android.graphics.Shader.TileMode.REPEAT,
                    android.graphics.Shader.TileMode.REPEAT);
            base = tile;
        } else {
            base = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFF101010, 0xFF050505});
        }
        // A soft radial glow in the upper middle, under a dark vignette.
        GradientDrawable light = new GradientDrawable();
        light.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        light.setGradientCenter(0.5f, 0.35f);
        // The glow radius is 55 % of the screen height, measured in pixels.
        light.setGradientRadius(getResources().getDisplayMetrics().heightPixels * 0.55f);
        light.setColors(new int[]{ogLook ? 0x30FFFFFF : 0x55C8102E, 0});
        GradientDrawable vignette = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x99000000, 0, 0, 0xCC000000});
        return new LayerDrawable(new Drawable[]{base, light, vignette});
    }

    // --- Helpers. ---

    private Bitmap art(String name) {
        try (InputStream in = getAssets().open("tg_update/" + name)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** Nine-slice drawable: the borders keep their scaled size, edges and centre stretch. */
    static final class NineSlice extends Drawable {
        private final Bitmap bitmap;
        private final int left, top, right, bottom;
        private final float scale;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        private final android.graphics.Rect src = new android.graphics.Rect();
        private final android.graphics.Rect dst = new android.graphics.Rect();

        NineSlice(Bitmap bitmap, int left, int top, int right, int bottom, float scale) {
            this.bitmap = bitmap;
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.scale = scale;
        }

        @Override
        public void draw(Canvas canvas) {
            android.graphics.Rect d = getBounds();
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();

            // The borders are drawn at their scaled size; when both no longer fit the bounds,
            // they shrink in proportion.
            float dl = left * scale, dr = right * scale;
            float dt = top * scale, db = bottom * scale;
            if (dl + dr > d.width()) {
                float k = d.width() / (dl + dr);
                dl *= k;
                dr *= k;
            }
            if (dt + db > d.height()) {
                float k = d.height() / (dt + db);
                dt *= k;
                db *= k;
            }
            // Cut positions in the bitmap (sx, sy) and on screen (dx, dy). Cell (i, j) maps the
            // source cell onto the destination cell.
            int[] sx = {0, left, w - right, w};
            int[] sy = {0, top, h - bottom, h};
            int[] dx = {d.left, d.left + Math.round(dl), d.right - Math.round(dr), d.right};
            int[] dy = {d.top, d.top + Math.round(dt), d.bottom - Math.round(db), d.bottom};
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    // Empty cells are skipped. The button art uses top = bottom = 0, which leaves
                    // only its middle row to draw.
                    if (sx[i + 1] > sx[i] && sy[j + 1] > sy[j]
                            && dx[i + 1] > dx[i] && dy[j + 1] > dy[j]) {
                        src.set(sx[i], sy[j], sx[i + 1], sy[j + 1]);
                        dst.set(dx[i], dy[j], dx[i + 1], dy[j + 1]);
                        canvas.drawBitmap(bitmap, src, dst, paint);
                    }
                }
            }
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(android.graphics.ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Translucent, because the art may contain transparent pixels.
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }

    /**
     * Rounds to whole pixels. At density 2.75, dp(44) gives 121 and dp(1) gives 3.
     */
    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Reads this activity's own meta-data, not the application's. An empty Bundle stands in when
     * there is none, so the getString defaults apply.
     */
    private Bundle meta() throws PackageManager.NameNotFoundException {
        ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(),
                PackageManager.GET_META_DATA);
        return ai.metaData != null ? ai.metaData : new Bundle();
    }

    /**
     * From Android 9 the long version code is used. Before that, the int versionCode field is the
     * only one available.
     */
    private long versionCode() throws PackageManager.NameNotFoundException {
        PackageInfo p = getPackageManager().getPackageInfo(getPackageName(), 0);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? p.getLongVersionCode() : p.versionCode;
    }

    /**
     * Reading stops at end of stream or once the buffer holds 65536 bytes or more. Only a 200
     * status returns data.
     */
    private static byte[] get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(CONNECT_TIMEOUT_MS);
        c.setReadTimeout(READ_TIMEOUT_MS);
        try (InputStream in = c.getInputStream()) {
            if (c.getResponseCode() != 200) {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0 && out.size() < 65536) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    /**
     * Streams the file in 64 KiB pieces, so the whole APK never sits in memory. The result is
     * lowercase hex, and callers compare it ignoring case.
     */
    static String hash(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        }
        return hex(md.digest());
    }

    /**
     * Formatter treats a negative byte as unsigned, so byte -1 gives "ff". A 32-byte digest gives
     * 64 characters.
     */
    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** Rounded progress bar with a gradient fill and a highlight stripe. */
    static final class Bar extends View {
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private int pct;

        Bar(Context c) {
            super(c);
            track.setColor(0xFF2A2A2A);
            edge.setColor(0x55FFFFFF);
        }

        void set(int percent) {
            pct = Math.max(0, Math.min(100, percent));
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float h = getHeight();
            float w = getWidth();
            float r = h / 2f;
            rect.set(0, 0, w, h);
            canvas.drawRoundRect(rect, r, r, track);
            float fw = w * pct / 100f;
            // For example, 900 px wide and 33 px high: 3 % gives 27 px, so only the track is
            // drawn, and 4 % gives 36 px. This keeps the rounded fill from being narrower than its
            // own caps.
            if (fw < h) {
                return;
            }
            fill.setShader(new android.graphics.LinearGradient(0, 0, fw, 0,
                    CRIMSON_DARK, CRIMSON, android.graphics.Shader.TileMode.CLAMP));
            rect.set(0, 0, fw, h);
            canvas.drawRoundRect(rect, r, r, fill);
            // The highlight is inset by half the corner radius and covers 15 % to 32 % of the
            // height.
            rect.set(r / 2f, h * 0.15f, fw - r / 2f, h * 0.32f);
            canvas.drawRoundRect(rect, h * 0.1f, h * 0.1f, edge);
        }
    }

    /** Reopens the updater after an update it installed itself has replaced the package. */
    public static class Replaced extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent i) {
            if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(i.getAction())) {
                return;
            }
            // Only when the updater installed the new version: the same broadcast is sent for
            // any install made by hand.
            if (!c.getSharedPreferences("tg_update", MODE_PRIVATE).getBoolean("pending", false)) {
                return;
            }
            c.getSharedPreferences("tg_update", MODE_PRIVATE).edit().putBoolean("pending", false).apply();
            try {
                // NEW_TASK is needed because the activity is started from a receiver's Context
                // rather than from an activity.
                c.startActivity(new Intent(c, UpdateActivity.class)
                        .setAction(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Downloads an update file, resuming a partial one with an HTTP Range request. Verifying
     * the content is left to the caller, because only the caller knows what a valid file is.
     */
    static final class Fetch {
        /** Told about each failed attempt before the next one. */
        interface Retry { void at(int attempt, IOException error); }

        /**
         * Receives the bytes so far and the total, once per whole-percent change. When the total
         * is unknown, the percentage stays at -1, so only the first chunk is reported.
         */
        interface Progress {
            void at(long done, long total);
        }

        /**
         * Tries {@link #once} up to {@code tries} times, keeping the partial file between
         * attempts so the next one resumes it, and waiting longer after each failure. A full
         * disk is never retried.
         */
        static void withRetry(String url, long expected, File out, int tries, long pauseMs,
                Progress progress, Retry retry) throws IOException {
            // With tries = 4, failed attempts 1–3 are reported and retried, and a failed 4th
            // attempt rethrows its error. An interrupted wait rethrows the last error.
            for (int attempt = 1; ; attempt++) {
                try {
                    once(url, expected, out, progress);
                    return;
                } catch (IOException e) {
                    if (attempt >= tries || UpdateActivity.noSpace(e)) {
                        throw e;
                    }
                    if (retry != null) {
                        retry.at(attempt, e);
                    }
                    try {
                        // The wait grows with the attempts.
                        Thread.sleep(pauseMs * attempt);
                    } catch (InterruptedException ignored) {
                        throw e;
                    }
                }
            }
        }

        /**
         * A single attempt. A file that already has {@code expected} bytes counts as done; a
         * shorter one is resumed, anything else is started over. Throws IOException when the
         * server fails or the result does not have the expected length.
         */
        static void once(String url, long expected, File out, Progress progress) throws IOException {
            // For example, with expected 1000: a 400-byte file asks for "bytes=400-" and appends,
            // while a 1200-byte file is deleted and fetched again. With expected 0, any non-empty
            // file is resumed.
            if (expected > 0 && out.length() == expected) {
                return;
            }
            long have = out.length() > 0 && (expected == 0 || out.length() < expected) ? out.length() : 0;
            if (have == 0) {
                out.delete();
            }
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            if (have > 0) {
                c.setRequestProperty("Range", "bytes=" + have + "-");
            }
            try {
                int rc = c.getResponseCode();
                // A 200 answer resets have to 0, so the output stream below opens without append
                // and overwrites the file.
                if (rc == 200) {
                    // The server ignored the Range: the file is written from the start.
                    have = 0;
                } else if (rc == 416 && (expected == 0 || out.length() == expected)) {
                    // The Range begins past the end because the file is already complete (with
                    // no size given, the caller's hash check tells).
                    return;
                } else if (rc != 206) {
                    throw new IOException("server answered " + rc);
                }
                // With no expected size, the total is the remaining length plus what is already on
                // disk. For example, 400 bytes held plus a Content-Length of 600 gives 1000.
                long total = expected > 0 ? expected : Math.max(0, c.getContentLength()) + have;
                try (InputStream in = c.getInputStream();
                     OutputStream sink = new FileOutputStream(out, have > 0)) {
                    byte[] buf = new byte[65536];
                    int n;
                    // Starting at -2 makes the first chunk report even when the percentage is -1.
                    int last = -2;
                    while ((n = in.read(buf)) > 0) {
                        sink.write(buf, 0, n);
                        have += n;
                        int pct = total > 0 ? (int) (100 * have / total) : -1;
                        if (pct != last && progress != null) {
                            last = pct;
                            progress.at(have, total);
                        }
                    }
                }
                if (expected > 0 && out.length() > expected) {
                    // More data than expected: the file cannot be trusted.
                    out.delete();
                    throw new IOException("file too long");
                }
                if (expected > 0 && out.length() != expected) {
                    // A cut-off transfer; the partial file stays for the next attempt.
                    throw new IOException("incomplete file, try again");
                }
            } finally {
                c.disconnect();
            }
        }
    }

    /**
     * Reconstructs the new APK from the APK already on the phone plus a delta.
     *
     * <p>Delta format:
     *
     * <pre>
     *   'TGAPKDL1' magic, u64 old size, 32-byte old SHA-256, u64 new size, 32-byte new SHA-256,
     *   u64, u32 (not used here)
     *   then deflated operations:
     *     0  end
     *     1  u64 old offset, u32 length: copy from the installed APK
     *     2  u32 length, bytes: literal data
     *     3  u64 old offset, u32 length, bytes: old bytes XOR these bytes
     * </pre>
     */
    static final class Delta {
        /**
         * MAX_DATA (1 MiB) is both the size of the working buffer and the upper limit for DATA and
         * XOR lengths.
         */
        static final int OP_END = 0, OP_COPY = 1, OP_DATA = 2, OP_XOR = 3;
        static final int MAX_DATA = 1 << 20;

        /**
         * Called after every operation with the bytes written so far and the expected new size.
         */
        interface Progress {
            void at(long done, long total);
        }

        /**
         * Rebuilds the APK in {@code out} and checks its size and SHA-256; {@code out} is
         * deleted when anything fails.
         */
        static void apply(File old, File delta, File out, String oldSha, String newSha, long newSize,
                          Progress progress) throws Exception {
            try (DataInputStream input = new DataInputStream(
                    new BufferedInputStream(new FileInputStream(delta), 65536))) {
                try (RandomAccessFile base = new RandomAccessFile(old, "r");
                     OutputStream os = new BufferedOutputStream(new FileOutputStream(out), 65536)) {
                    byte[] magic = new byte[8];
                    input.readFully(magic);
                    if (!"TGAPKDL1".equals(new String(magic, "ISO-8859-1"))) {
                        throw new IOException("not an update patch");
                    }
                    long oldSize = input.readLong();
                    byte[] oldHash = new byte[32];
                    input.readFully(oldHash);
                    long size = input.readLong();
                    byte[] newHash = new byte[32];
                    input.readFully(newHash);
                    // The last two header fields are read and discarded, so the deflate stream
                    // starts at byte 100.
                    input.readLong();
                    input.readInt();

                    // Before the first instruction: a patch aimed at another version is rejected
                    // without having written anything.
                    if (base.length() != oldSize
                            || (oldSha != null && !UpdateActivity.hex(oldHash).equalsIgnoreCase(oldSha))) {
                        throw new IOException("patch is for another installed version");
                    }
                    if (size != newSize || !UpdateActivity.hex(newHash).equalsIgnoreCase(newSha)) {
                        throw new IOException("patch is for another update");
                    }

                    // Everything after the header is one deflate stream, read through its own
                    // buffer.
                    DataInputStream ops = new DataInputStream(
                            new BufferedInputStream(new InflaterInputStream(input), 65536));
                    // Hash of the bytes as they are written; it must match the expected one at
                    // the end.
                    MessageDigest md = MessageDigest.getInstance("SHA-256");
                    byte[] buf = new byte[MAX_DATA];
                    long done = 0;
                    while (true) {
                        int op = ops.readUnsignedByte();
                        if (op == OP_END) {
                            break;
                        }
                        if (op == OP_COPY) {
                            long off = ops.readLong();
                            // The length is unsigned, so an int of -1 reads as 4,294,967,295.
                            long len = ops.readInt() & 0xFFFFFFFFL;
                            // For example, oldSize 1000, off 900 and len 200 give 1100, which is
                            // past the end and rejected.
                            if (off < 0 || off + len > oldSize) {
                                throw new IOException("bad patch (copy)");
                            }
                            base.seek(off);
                            // A copy can be large, so it is streamed in buffer-sized pieces.
                            while (len > 0) {
                                // Each piece is at most MAX_DATA bytes, which is the size of buf.
                                int n = (int) Math.min(len, buf.length);
                                base.readFully(buf, 0, n);
                                os.write(buf, 0, n);
                                md.update(buf, 0, n);
                                len -= n;
                                done += n;
                            }
                        } else if (op == OP_DATA) {
                            // This length is read signed, so a negative value is rejected together
                            // with anything over MAX_DATA.
                            int n = ops.readInt();
                            if (n < 0 || n > MAX_DATA) {
                                throw new IOException("bad patch (data)");
                            }
                            ops.readFully(buf, 0, n);
                            os.write(buf, 0, n);
                            md.update(buf, 0, n);
                            done += n;
                        } else if (op == OP_XOR) {
                            long off = ops.readLong();
                            int n = ops.readInt();
                            if (n < 0 || n > MAX_DATA || off < 0 || off + n > oldSize) {
                                throw new IOException("bad patch (xor)");
                            }
                            base.seek(off);
                            base.readFully(buf, 0, n);
                            // For example, an old byte 0x0F with key byte 0xFF gives 0xF0. The key
                            // array is allocated for each operation.
                            byte[] key = new byte[n];
                            ops.readFully(key, 0, n);
                            for (int i = 0; i < n; i++) {
                                buf[i] ^= key[i];
                            }
                            os.write(buf, 0, n);
                            md.update(buf, 0, n);
                            done += n;
                        } else {
                            throw new IOException("bad patch (op " + op + ")");
                        }
                        // Checked after each operation. A patch that runs past newSize fails, and
                        // the catch below deletes out.
                        if (done > newSize) {
                            throw new IOException("bad patch (too long)");
                        }
                        if (progress != null) {
                            progress.at(done, newSize);
                        }
                    }
                    os.flush();
                    // Both the number of bytes written and the digest of exactly those bytes must
                    // match the update.
                    if (done != newSize || !UpdateActivity.hex(md.digest()).equalsIgnoreCase(newSha)) {
                        throw new IOException("patched file does not match the update");
                    }
                }
            } catch (Exception e) {
                // Removes the incomplete output on any failure, including a wrong header, before
                // the exception is rethrown.
                out.delete();
                throw e;
            }
        }
    }
}
