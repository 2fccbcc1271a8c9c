/*
 * Reads a game id from its launching intent, looks the game up with PluginStore.find, and starts
 * that game's first activity by explicit package and class name, then finishes itself. intent()
 * builds the matching launch intent. When the id is missing or unknown, it stays open and shows
 * the error on the status line instead.
 */
package com.symelio.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Starts a stored game: its launch activity, by package and class, which the plugin engine runs.
 */
public class PluginSwitchActivity extends Activity {

    private static final String EXTRA_ID = "plugin.id";

    static Intent intent(Context c, String id) {
        return new Intent(c, PluginSwitchActivity.class).putExtra(EXTRA_ID, id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = getIntent().getStringExtra(EXTRA_ID);
        PluginRecord game = id != null ? PluginStore.find(this, id) : null;
        if (game == null) {
            BootstrapActivity.statusLine(this).setText("Game not found: " + id);
            return;
        }
        startActivity(new Intent(Intent.ACTION_MAIN).setClassName(game.id, game.launchActivity));
        finish();
    }
}
