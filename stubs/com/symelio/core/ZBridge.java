package com.symelio.core;

import java.util.ArrayDeque;

/**
 * Stand-in for the native bridge into the game engine. The real bridge hooks the game's
 * libil2cpp.so and Unity; this one keeps the same state in plain Java, so that the launcher's code
 * runs without the engine. {@link #onClickDisp} plays the engine's side: the game's click
 * dispatcher called with an argument.
 */
public final class ZBridge {
    private static String hookedLibrary;
    private static int minArgument;
    private static final ArrayDeque<Integer> queued = new ArrayDeque<>();
    private static long swaps;
    private static int targetFrameRate = 30;

    private ZBridge() {}

    /**
     * Hooks the dispatcher at {@code offset} in {@code library} (whose first instruction word is
     * {@code firstWord}): from then on, arguments from {@code minArgument} up are queued for
     * {@link #takeHookArgument} instead of reaching the game.
     */
    public static synchronized boolean hookIntArgument(String library, int offset, int firstWord,
                                                       int minArgument) {
        hookedLibrary = library;
        ZBridge.minArgument = minArgument;
        return true;
    }

    /** The next queued click code, or -1 when none is queued. */
    public static synchronized int takeHookArgument() {
        Integer arg = queued.poll();
        return arg != null ? arg : -1;
    }

    /** Frames swapped so far; each call counts one. */
    public static synchronized long eglSwapCount() {
        return ++swaps;
    }

    /** Unity's Application.targetFrameRate. */
    public static synchronized int getTargetFrameRate() {
        return targetFrameRate;
    }

    public static synchronized boolean setTargetFrameRate(int fps) {
        targetFrameRate = fps;
        return true;
    }

    /** The game's click dispatcher: a hooked call's argument is queued for the launcher. */
    public static synchronized void onClickDisp(int arg) {
        if (hookedLibrary != null && arg >= minArgument) queued.add(arg);
    }
}
