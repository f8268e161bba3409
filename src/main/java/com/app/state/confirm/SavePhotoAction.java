/*
 * Asks for the current frame to be saved; the callback later receives the saved file's path on the
 * GL thread.
 */
package com.app.state.confirm;

import com.app.common.ResultCallback;

public class SavePhotoAction {
    public final ResultCallback<String> callback;

    public SavePhotoAction(ResultCallback<String> callback) {
        this.callback = callback;
    }
}
