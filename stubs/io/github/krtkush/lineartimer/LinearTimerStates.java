/*
 * Stand-in for the LinearTimer library's states (not served by a registry): built, running,
 * paused, and run to the end.
 */
package io.github.krtkush.lineartimer;

public enum LinearTimerStates {
    INITIALIZED, ACTIVE, PAUSED, FINISHED
}
