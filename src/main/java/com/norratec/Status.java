/*
 * Outcomes returned by AsyncTaskManager's startTask and cancelTask methods.
 */
package com.norratec;

public enum Status {
    STARTED,
    ALREADY_RUNNING,
    CANCELLED,
    ALREADY_CANCELLED
}
