package com.symelio.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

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
            TextView status = new TextView(this);
            status.setText("Game not found: " + id);
            status.setTextColor(0xffffffff);
            status.setBackgroundColor(0xff000000);
            status.setGravity(android.view.Gravity.CENTER);
            status.setTextSize(18f);
            setContentView(status);
            return;
        }
        startActivity(new Intent(Intent.ACTION_MAIN).setClassName(game.id, game.launchActivity));
        finish();
    }
}
