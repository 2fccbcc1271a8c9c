package org.example.bundledgame;

import android.app.Activity;

/** The stand-in game's launch activity, loaded in the tests by a class loader of its own. */
public class GameActivity extends Activity {}
