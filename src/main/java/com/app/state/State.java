/*
 * The contract for a slice of state that updates itself in place from any action a Store hands it.
 */
package com.app.state;

public interface State {
    /**
     * Applies one action; true when the state changed, so the store's listeners are told.
     */
    boolean reduce(Object action);
}
