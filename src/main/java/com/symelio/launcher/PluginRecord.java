/*
 * Immutable value that PluginStore.record builds for one stored game: the package id, the APK
 * file, and the first activity that the APK declares.
 */
package com.symelio.launcher;

import java.io.File;

/** A game kept in the {@link PluginStore}. */
final class PluginRecord {
    /** The game's package name. */
    final String id;
    /** The stored APK. */
    final File apk;
    /** The launch activity named in the stored APK. */
    final String launchActivity;

    PluginRecord(String id, File apk, String launchActivity) {
        this.id = id;
        this.apk = apk;
        this.launchActivity = launchActivity;
    }
}
