/*
 * Loads the three saved choices straight into the preview store's state, then saves all three
 * again after each change of that store.
 */
package com.app.state.preview;

import android.content.Context;
import android.content.SharedPreferences;

import com.app.state.Store;
import com.dorronia.feelm.natura.FeelmApp;

/**
 * Keeps the flash, timer and ratio choices in the app's preferences: they are read into the
 * state here, for MainActivity's first PreviewAction, and written whenever they change.
 */
public class PreviewBinder {
    public PreviewBinder(final Store<PreviewState> previewStore) {
        final SharedPreferences preferences = FeelmApp.getInstance().getSharedPreferences("preview", Context.MODE_PRIVATE);
        // Writing the fields directly, without a dispatch, runs no listener, so nothing is saved
        // back and the other stores keep their defaults until a PreviewAction brings them these
        // values.
        final PreviewState state = previewStore.get();
        state.flashOn = preferences.getBoolean("flash", false);
        state.timerOn = preferences.getBoolean("timer", false);
        state.squareRatio = preferences.getBoolean("square", false);
        previewStore.subscribe(new Runnable() {
            @Override
            public void run() {
                // apply writes in the background, and all three keys are written together even
                // when only one changed.
                preferences.edit()
                        .putBoolean("flash", state.flashOn)
                        .putBoolean("timer", state.timerOn)
                        .putBoolean("square", state.squareRatio)
                        .apply();
            }
        });
    }
}
