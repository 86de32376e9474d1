/*
 * Adds nothing to the support library Fragment, so a subclass behaves as a plain Fragment.
 */
package solvoza.radarapp.weather.fragments;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
