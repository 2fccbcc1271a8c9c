/*
 * Drives UpdateActivity end to end under Robolectric against an update server run as a separate
 * java process on a free loopback port. Each test writes the updater's meta-data URL, launches the
 * activity with a level extra, and clicks through its screens with Screen. It then checks which
 * requests the server logged, what went into the package installer session, and which activity
 * starts next. The installer's asynchronous answer is simulated: HeldSession captures the status
 * receiver, and status() sends result intents through it.
 */
package com.pelrolor.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import com.symelio.launcher.Screen;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/** UpdateActivity against the update server stand-in (stubs/UpdateServer.java) on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateActivityTest.HeldSession.class)
public class UpdateActivityTest {

    /**
     * A session whose commit only keeps the status receiver, as the system installer does: the
     * test sends the installer's status through it. (Robolectric's own commit reports success at
     * once, without the status extras.)
     */
    @Implements(PackageInstaller.Session.class)
    public static class HeldSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static because Robolectric creates the shadow instances; installed() polls it to learn
         * that the updater has committed.
         */
        static IntentSender committed;

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            committed = statusReceiver;
        }
    }

    /**
     * Named by string rather than by class reference; startedNext compares the started component's
     * class name with it.
     */
    private static final String NEXT = "com.symelio.launcher.BootstrapActivity";

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Appended by the background reader thread and read by the test thread, hence the synchronized
     * StringBuffer.
     */
    private final StringBuffer served = new StringBuffer();
    private final List<Process> servers = new ArrayList<>();
    /**
     * The full APK bytes the server offers; set by server() and compared with what the updater
     * writes to disk.
     */
    private byte[] update;
    private String base;

    @Before
    public void noSession() {
        // committed is static, so a receiver left by the previous test would otherwise satisfy
        // installed() at once.
        HeldSession.committed = null;
        // Kept by Robolectric from one test to the next.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    @After
    public void stopServers() {
        // Kills every server started in the test, which also ends the reader thread when its
        // stream closes.
        servers.forEach(Process::destroy);
    }

    private static int freePort() throws IOException {
        // Binding port 0 lets the OS pick a free port, which is released on close for the server
        // to bind, or left unbound so connections to it fail.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Points tg.update.url at {@code url}. */
    private void pointAt(String url) {
        // Changes the meta-data of the UpdateActivity entry in the package info Robolectric holds,
        // so the next launch reads the new URL.
        for (ActivityInfo a : shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).activities)
            if (a.name.equals(UpdateActivity.class.getName())) a.metaData.putString("tg.update.url", url);
    }

    /**
     * Starts the server stand-in offering version {@code code}, an APK that differs from the
     * installed one in a byte and a tail, with a delta from the installed APK when {@code withDelta}.
     */
    private File server(int code, boolean required, boolean withDelta) throws Exception {
        // The update is the test app's own APK plus 5000 zero bytes, with the low bit of byte 100
        // flipped, so it differs from the installed file both inside and at the end.
        byte[] installed = Files.readAllBytes(new File(app.getPackageCodePath()).toPath());
        update = Arrays.copyOf(installed, installed.length + 5000);
        update[100] ^= 1;
        File apk = tmp.newFile("update.apk");
        Files.write(apk.toPath(), update);
        int port = freePort();
        // Server arguments: port, APK path, version code, version name such as 2.0, release notes,
        // required flag, and, with a delta, the installed APK to diff against.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java", "" + port,
                apk.getPath(), "" + code, code + ".0", "New levels.", "" + required));
        if (withDelta) cmd.add(app.getPackageCodePath());
        // stderr is merged so the same reader captures any server error output.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        servers.add(p);
        BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // Blocks until the server prints its ready line, so no request is sent before it listens;
        // null here means the process exited early.
        String first = out.readLine();
        assertTrue(first, first != null && first.startsWith("update server on"));
        // Remaining output, including the logged requests, is copied into served on its own thread
        // so the server never stalls on a full pipe.
        new Thread(() -> out.lines().forEach(l -> served.append(l).append('\n'))).start();
        base = "http://localhost:" + port;
        pointAt(base + "/check");
        return apk;
    }

    private ActivityController<UpdateActivity> launch() {
        // setup() runs create, start and resume; the level 3 extra must reach the started game
        // intact.
        return Robolectric.buildActivity(UpdateActivity.class,
                new Intent(app, UpdateActivity.class).putExtra("level", "3")).setup();
    }

    /** Taps Update on the offer that the launched updater shows. */
    private static Activity update(ActivityController<UpdateActivity> launched) {
        Activity a = launched.get();
        waitForText(a, "Update available");
        Screen.click(a, "Update");
        return a;
    }

    private static void waitForText(Activity a, String text) {
        // The failure message carries the whole screen text, so an unexpected state shows up in
        // the report.
        if (!Screen.waitFor(() -> Screen.text(a).contains(text))) fail(text + " not in:\n" + Screen.text(a));
    }

    private Intent startedNext(Activity a) {
        // The updater finishes itself when it hands off, and the next started activity must be
        // BootstrapActivity.
        if (!Screen.waitFor(a::isFinishing)) fail("still on:\n" + Screen.text(a));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(NEXT, next.getComponent().getClassName());
        return next;
    }

    private List<PackageInstaller.SessionInfo> sessions() {
        return app.getPackageManager().getPackageInstaller().getAllSessions();
    }

    /** Waits until the APK has been written into a committed session. */
    private void installed(Activity a) throws IOException {
        if (!Screen.waitFor(() -> HeldSession.committed != null)) fail("no session:\n" + Screen.text(a));
        // Expects exactly one session, a downloaded file identical to the offered APK, and the
        // pending flag set; the replaced-package test depends on that flag.
        assertEquals(1, sessions().size());
        assertArrayEquals(update, Files.readAllBytes(new File(app.getExternalCacheDir(), "update-2.apk").toPath()));
        assertTrue(app.getSharedPreferences("tg_update", Context.MODE_PRIVATE).getBoolean("pending", false));
    }

    /** The installer's answer, through the status receiver of the committed session. */
    private void status(Intent result) throws Exception {
        // Idling before flushes queued work; idling after lets the updater react to the status
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
        HeldSession.committed.sendIntent(app, 0, result, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void status(int status, String message) throws Exception {
        status(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message));
    }

    @Test
    public void noNewerVersionOrNoServerStartsTheGameWithTheLaunchExtras() throws Exception {
        // Nothing listens on this freshly freed port, so the check cannot connect, and the updater
        // must still start the game with level 3.
        pointAt("http://localhost:" + freePort() + "/check");
        assertEquals("3", startedNext(launch().get()).getStringExtra("level"));

        // Version code 1 gives no offer, so the game starts directly.
        server(1, false, false);
        assertEquals("3", startedNext(launch().get()).getStringExtra("level"));
    }

    @Test
    public void anOptionalUpdateIsOfferedAndLaterStartsTheGame() throws Exception {
        server(2, false, false);
        Activity a = launch().get();
        waitForText(a, "Update available");
        assertTrue(Screen.text(a).contains("Version 2.0 is ready (0 MB).\n\nNew levels."));
        Screen.click(a, "Later");
        startedNext(a);
    }

    @Test
    public void updateDownloadsChecksAndInstallsTheFullApk() throws Exception {
        server(2, false, false);
        // Granting install permission up front lets the updater go straight from download to
        // session commit.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Activity a = update(launch());
        installed(a);
        // With no delta offered, no /delta/ request may appear.
        assertFalse(served.toString(), served.toString().contains("/delta/"));
    }

    @Test
    public void aDamagedDownloadEndsInUpdateFailed() throws Exception {
        File apk = server(2, false, false);
        // The file on disk changes after the server started, so the served bytes no longer match
        // what it announced. The updater must reject them before opening any session.
        update[200] ^= 1;
        Files.write(apk.toPath(), update);
        Activity a = update(launch());
        waitForText(a, "Update failed");
        assertTrue(Screen.text(a).contains("the file is damaged"));
        assertTrue(Screen.text(a).contains("Play now"));
        assertTrue(sessions().isEmpty());
    }

    @Test
    public void aMatchingDeltaIsAppliedAndInstalled() throws Exception {
        // The server also offers a delta from the installed APK, which must be used instead of the
        // full download.
        server(2, false, true);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Activity a = update(launch());
        installed(a);
        assertTrue(served.toString(), served.toString().contains("GET /delta/0"));
        assertFalse(served.toString(), served.toString().contains("GET /update.apk"));
    }

    @Test
    public void aPatchForAnotherVersionFallsBackToTheFullDownload() throws Exception {
        File apk = server(2, false, true);
        // The old SHA-256 in the delta's header (after the magic and the old size) names another APK.
        File delta = new File(apk.getPath() + ".0.delta");
        byte[] patch = Files.readAllBytes(delta.toPath());
        // An 8-byte magic plus an 8-byte old size places the old hash at offset 16, so this flips
        // its first byte.
        patch[16] ^= 1;
        Files.write(delta.toPath(), patch);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Activity a = update(launch());
        installed(a);
        // Both requests appear: the delta is fetched and rejected, then the full APK is
        // downloaded.
        assertTrue(served.toString(), served.toString().contains("GET /delta/0"));
        assertTrue(served.toString(), served.toString().contains("GET /update.apk"));
    }

    @Test
    public void aPatchMissingOnTheServerFallsBackToTheFullDownload() throws Exception {
        File apk = server(2, false, true);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Activity a = launch().get();
        waitForText(a, "Update available");
        // Deleted after the offer is shown, so the check still advertised the delta but fetching
        // it fails.
        Files.delete(new File(apk.getPath() + ".0.delta").toPath());
        Screen.click(a, "Update");
        installed(a);
        assertTrue(served.toString(), served.toString().contains("GET /update.apk"));
    }

    @Test
    public void aPatchWhoseResultDoesNotMatchIsRejected() throws Exception {
        // Builds a delta by hand: magic, old size 4, old hash, new size 4, hash of the wanted
        // bytes, two zero fields, then deflated ops.
        File old = tmp.newFile();
        Files.write(old.toPath(), new byte[] {1, 2, 3, 4});
        byte[] want = {1, 2, 3, 5};
        File patch = tmp.newFile();
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(patch))) {
            out.writeBytes("TGAPKDL1");
            out.writeLong(4);
            out.write(sha.digest(Files.readAllBytes(old.toPath())));
            out.writeLong(4);
            out.write(sha.digest(want));
            out.writeLong(0);
            out.writeInt(0);
            DataOutputStream ops = new DataOutputStream(new DeflaterOutputStream(out));
            // Copying all 4 old bytes rebuilds 1,2,3,4, whose hash differs from that of 1,2,3,5,
            // so apply must fail after patching.
            ops.writeByte(UpdateActivity.Delta.OP_COPY);
            ops.writeLong(0);
            ops.writeInt(4);
            ops.writeByte(UpdateActivity.Delta.OP_END);
            ops.close();
        }
        File out = new File(tmp.getRoot(), "rebuilt.apk");
        IOException e = assertThrows(IOException.class, () -> UpdateActivity.Delta.apply(old, patch, out,
                UpdateActivity.hash(old), UpdateActivity.hex(sha.digest(want)), 4, null));
        assertEquals("patched file does not match the update", e.getMessage());
        // The rejected result must leave no output file behind.
        assertFalse(out.exists());
    }

    @Test
    public void fetchResumesWithRangeKeepsACompleteFileAndRewritesOnA200() throws Exception {
        server(2, false, false);
        File out = tmp.newFile();
        byte[] head = new byte[1000];
        Files.write(out.toPath(), head);
        // out already holds 1000 zero bytes, so the fetch resumes with a Range from byte 1000. The
        // file ends up as those zeros followed by the update from byte 1000 on, which is why want
        // copies head over the update's first 1000 bytes.
        UpdateActivity.Fetch.once(base + "/update.apk", update.length, out, null);
        byte[] want = update.clone();
        System.arraycopy(head, 0, want, 0, head.length);
        assertArrayEquals(want, Files.readAllBytes(out.toPath()));
        // Complete, with no size given: the Range past its end is answered 416 and the file kept.
        UpdateActivity.Fetch.once(base + "/update.apk", 0, out, null);
        assertArrayEquals(want, Files.readAllBytes(out.toPath()));

        // A server that ignores Range and always answers 200 with the whole body; the fetch must
        // then rewrite the file rather than append.
        HttpServer whole = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        whole.createContext("/", x -> {
            x.sendResponseHeaders(200, update.length);
            try (OutputStream body = x.getResponseBody()) {
                body.write(update);
            }
        });
        whole.start();
        try {
            // Restores the 1000-byte partial file so that appending would produce a wrong result.
            Files.write(out.toPath(), head);
            UpdateActivity.Fetch.once("http://localhost:" + whole.getAddress().getPort() + "/",
                    update.length, out, null);
            assertArrayEquals(update, Files.readAllBytes(out.toPath()));
        } finally {
            whole.stop(0);
        }
    }

    @Test
    public void installWaitsForPermissionThenReportsEachStatus() throws Exception {
        server(2, false, false);
        ActivityController<UpdateActivity> c = launch();
        Activity a = update(c);
        // Install permission was reset to false in noSession, so the updater must first ask for
        // it.
        waitForText(a, "Allow updates");
        Screen.click(a, "Open settings");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming after settings returns makes the updater check the permission again
        // and continue.
        c.pause().resume();
        installed(a);

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending user action carries the system's confirmation intent in EXTRA_INTENT, and the
        // updater must start it.
        status(new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(a).getNextStartedActivity().getAction());
        status(PackageInstaller.STATUS_SUCCESS, null);
        waitForText(a, "Done. Starting the new version…");

        // A failure is fed through the same receiver; its message is shown and the pending flag is
        // cleared.
        status(PackageInstaller.STATUS_FAILURE, "disk full");
        waitForText(a, "The update could not be installed: disk full");
        assertFalse(app.getSharedPreferences("tg_update", Context.MODE_PRIVATE).getBoolean("pending", true));

        // An aborted install of an optional update hands off to the game.
        status(PackageInstaller.STATUS_FAILURE_ABORTED, null);
        startedNext(a);
    }

    @Test
    public void aRequiredUpdateOffersCloseAndReportsACancelledInstall() throws Exception {
        server(2, true, false);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Activity a = launch().get();
        waitForText(a, "This version is needed to keep playing.");
        assertTrue(Screen.text(a).contains("Close"));
        Screen.click(a, "Update");
        installed(a);
        // For a required update, abort shows the cancelled text, and Close finishes without
        // starting anything.
        status(PackageInstaller.STATUS_FAILURE_ABORTED, null);
        waitForText(a, "The update was cancelled.");
        Screen.click(a, "Close");
        assertTrue(a.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void replacedReopensTheUpdaterOnlyWhenAnUpdateIsPending() {
        // The broadcast is limited to this package. Screen.waitFor with a true condition only
        // idles the looper once, so the receiver runs.
        Intent replaced = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName());
        app.sendBroadcast(replaced);
        Screen.waitFor(() -> true);
        assertNull(shadowOf(app).getNextStartedActivity());

        // commit writes synchronously, so the flag is in place before the second broadcast.
        app.getSharedPreferences("tg_update", Context.MODE_PRIVATE).edit().putBoolean("pending", true).commit();
        app.sendBroadcast(replaced);
        Screen.waitFor(() -> true);
        assertEquals(UpdateActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The receiver consumes the flag when it reopens the updater.
        assertFalse(app.getSharedPreferences("tg_update", Context.MODE_PRIVATE).getBoolean("pending", true));
    }
}
