/*
 * Carries a PreviewState whose three choices other states copy into their own.
 */
package com.app.state.preview;

public class PreviewAction {
    public final PreviewState state;

    public PreviewAction(PreviewState state) {
        this.state = state;
    }
}
