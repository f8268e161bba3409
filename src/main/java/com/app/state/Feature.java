/*
 * Wraps one store built around the given state, so AppState can expose it as a field.
 */
package com.app.state;

public class Feature<S extends State> {
    public final Store<S> store;

    public Feature(S state) {
        this.store = new Store<>(state);
    }
}
