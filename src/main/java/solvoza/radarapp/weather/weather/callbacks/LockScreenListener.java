/*
 * A callback for lock screen setting changes that carries the new state and its origin.
 */
package solvoza.radarapp.weather.weather.callbacks;

/**
 * Told when the lock screen setting changes; source names where the change came from.
 */
public interface LockScreenListener {

    void onLockScreenChanged(boolean isLockScreen, String source);
}
