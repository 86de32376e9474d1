/*
 * Keeps one view reference between attachView and release; getView returns null before attaching
 * and after release.
 */
package solvoza.radarapp.weather.radar.base;

/**
 * Holds the attached view until release.
 */
public class BasePresenter<V extends RadarCallbacks> {
    private V view;

    public void attachView(V view) {
        this.view = view;
    }

    public V getView() {
        return view;
    }

    public void release() {
        view = null;
    }
}
