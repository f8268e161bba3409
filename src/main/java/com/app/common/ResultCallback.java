/*
 * Receives one finished result, such as a captured frame or a saved file's path.
 */
package com.app.common;

public interface ResultCallback<T> {
    void onResult(T result);
}
