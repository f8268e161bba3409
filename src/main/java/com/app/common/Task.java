/*
 * A unit of work that CameraRenderer runs on its GL thread once per frame until it reports done.
 */
package com.app.common;

/**
 * A unit of work for a queue: execute returns true when it is done, false to run again later.
 */
public interface Task {
    Boolean execute();
}
