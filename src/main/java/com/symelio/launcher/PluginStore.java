/*
 * Imports game APKs from content URIs into a private app directory and reads them back as
 * PluginRecords. importApk streams the URI into a temporary file and reads the package name from
 * that archive. It then renames the file to that name, so a game's id always comes from the APK
 * itself. find rebuilds a record from the file already on disk. Both go through record, which
 * returns null when the archive cannot be parsed or lists no activities.
 */
package com.symelio.launcher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The launcher's private store of game APKs, each kept under its id: the package name that the
 * APK itself declares.
 */
final class PluginStore {

    private static final String STORE = "plugins";

    private PluginStore() {}

    /** Copies the APK behind {@code uri} into the store, replacing an earlier copy of the same game. */
    static PluginRecord importApk(Context c, Uri uri) throws IOException {
        File dir = c.getDir(STORE, Context.MODE_PRIVATE);
        // Fixed temporary name; the finally block deletes it on every path, and after a successful
        // rename that delete finds nothing to remove.
        File tmp = new File(dir, "import.tmp");
        try {
            try (InputStream in = c.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(tmp)) {
                // openInputStream can return null. The check sits inside the try, so out is still
                // closed, and the empty tmp it created is removed by finally.
                if (in == null) throw new IOException("cannot read " + uri);
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            PackageInfo info = archiveInfo(c, tmp);
            if (info == null) throw new IOException("not an APK: " + uri);
            File apk = new File(dir, info.packageName + ".apk");
            // A failed rename surfaces as an IOException, and finally then discards the copied
            // bytes.
            if (!tmp.renameTo(apk)) throw new IOException("could not store " + info.packageName);
            return record(info.packageName, apk, info);
        } finally {
            tmp.delete();
        }
    }

    /** The stored game with this id, or null. */
    static PluginRecord find(Context c, String id) {
        File apk = new File(c.getDir(STORE, Context.MODE_PRIVATE), id + ".apk");
        // A missing path gives null info, and record turns that into a null result instead of
        // throwing.
        return record(id, apk, apk.isFile() ? archiveInfo(c, apk) : null);
    }

    /** The record of a stored APK, or null when it names no activity to launch. */
    private static PluginRecord record(String id, File apk, PackageInfo info) {
        if (info == null || info.activities == null || info.activities.length == 0) return null;
        // The first declared activity is taken as the launch activity: an APK listing GameActivity
        // before SettingsActivity launches GameActivity.
        return new PluginRecord(id, apk, info.activities[0].name);
    }

    private static PackageInfo archiveInfo(Context c, File apk) {
        return c.getPackageManager().getPackageArchiveInfo(apk.getPath(), PackageManager.GET_ACTIVITIES);
    }
}
