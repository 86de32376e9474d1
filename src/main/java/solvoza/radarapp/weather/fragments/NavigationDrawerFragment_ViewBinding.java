/*
 * Looks up the fragment's required views in its root view, casts and stores them in its fields,
 * and attaches a debounced click that calls onViewClicked; unbind clears those fields and the
 * listener so the fragment no longer holds the views.
 */
package solvoza.radarapp.weather.fragments;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import solvoza.radarapp.weather.R;

/**
 * Assigns NavigationDrawerFragment's four bound views and its full version click; created by
 * ButterKnife.bind(this, rootView) in onCreateView.
 */
public class NavigationDrawerFragment_ViewBinding implements Unbinder {
  private NavigationDrawerFragment target;

  private View viewGetFullVersion;

  public NavigationDrawerFragment_ViewBinding(final NavigationDrawerFragment target, View source) {
    this.target = target;

    View view;
    // Each lookup throws when the id is missing from the layout or the view has another type,
    // naming the field in the message.
    target.tgShareLocationData = Utils.findRequiredViewAsType(source, R.id.tg_share_location_data, "field 'tgShareLocationData'", ToggleButton.class);
    target.rlShareLocationData = Utils.findRequiredViewAsType(source, R.id.rl_share_location_data, "field 'rlShareLocationData'", RelativeLayout.class);
    target.llAutoStartManager = Utils.findRequiredViewAsType(source, R.id.ll_auto_start_manager, "field 'llAutoStartManager'", LinearLayout.class);
    target.rlAutoStartManager = Utils.findRequiredViewAsType(source, R.id.rl_auto_start_manager, "field 'rlAutoStartManager'", RelativeLayout.class);
    // This view has no field, only a listener, so it is kept solely for unbind.
    view = Utils.findRequiredView(source, R.id.rl_get_full_version, "method 'onViewClicked'");
    viewGetFullVersion = view;
    // The debouncing listener ignores a repeat tap that comes before the first is handled, so
    // rapid taps call onViewClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @Override
  public void unbind() {
    NavigationDrawerFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before anything else so a second unbind throws rather than clearing twice.
    this.target = null;

    target.tgShareLocationData = null;
    target.rlShareLocationData = null;
    target.llAutoStartManager = null;
    target.rlAutoStartManager = null;

    viewGetFullVersion.setOnClickListener(null);
    viewGetFullVersion = null;
  }
}
