/*
 * An abstract FrameLayout base for radar-type lists; subclasses build their list in
 * setupRecyclerView.
 */
package solvoza.radarapp.weather.radar.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A view that lists radar types and reports the one tapped.
 */
public abstract class RadarTypeNotifier extends FrameLayout {

    public RadarTypeNotifier(Context context) {
        super(context);
    }

    protected abstract void setupRecyclerView();
}
