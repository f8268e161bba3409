/*
 * Owns one mutable state object and its listeners. dispatch runs the reducer and, only when it
 * reports a change, calls every listener synchronously.
 */
package com.app.state;

import java.util.ArrayList;
import java.util.List;

public class Store<S extends State> {
    private final S state;
    /**
     * Listeners run in subscription order. Nothing removes them, and one added twice runs twice.
     */
    private final List<Runnable> listeners = new ArrayList<>();

    public Store(S state) {
        this.state = state;
    }

    /**
     * Returns the live object, so a listener reads the state exactly as this action left it.
     */
    public S get() {
        return state;
    }

    /**
     * The listener runs after each action that changed the state.
     */
    public void subscribe(Runnable listener) {
        listeners.add(listener);
    }

    public void dispatch(Object action) {
        if (state.reduce(action)) {
            for (Runnable listener : listeners) {
                listener.run();
            }
        }
    }
}
