/*
 * Shows three radio groups preset from the stored temperature, time format and wind speed choices,
 * writes each change straight to preferences, then asks the hosting MainActivity to redraw and
 * refreshes the app. The wind speed rows are built in code from WindSpeed.values(), and the
 * checked row's position maps back to the enum. Presets are applied before the listeners are set,
 * so opening the dialog saves nothing.
 */
package solvoza.radarapp.weather.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.utility.SharedPreference;

import solvoza.radarapp.weather.MainActivity;
import solvoza.radarapp.weather.R;
import solvoza.radarapp.weather.database.PreferenceHelper;
import solvoza.radarapp.weather.models.WindSpeed;
import solvoza.radarapp.weather.utils.AppUtils;

import java.util.List;

/**
 * The drawer's unit settings: temperature, wind speed and time format. A choice is saved at once,
 * under the keys the first-run settings use, and the home and the widgets are redrawn with it.
 */
public class UnitSettingsDialogFragment extends DialogFragment {

  public static UnitSettingsDialogFragment newInstance() {
    return new UnitSettingsDialogFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.dialog_unit_settings, container, false);
    RadioGroup rgTemperature = view.findViewById(R.id.rg_temperature);
    RadioGroup rgWindSpeed = view.findViewById(R.id.rg_wind_speed);
    RadioGroup rgTimeFormat = view.findViewById(R.id.rg_time_format);

    rgTemperature.check(AppUtils.isFahrenheit(getContext()) ? R.id.rb_fahrenheit : R.id.rb_celsius);
    rgTimeFormat.check(AppUtils.is12HourFormat(getContext()) ? R.id.rb_12h : R.id.rb_24h);
    // One row per WindSpeed value, in the order of values(), so a row's index is its ordinal.
    String windSpeed = SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
    List<String> labels = WindSpeed.getList(getContext());
    // windSpeed reads as Kmh when nothing is stored; a stored value matching no unit leaves every
    // row unchecked.
    for (WindSpeed unit : WindSpeed.values()) {
      RadioButton radioButton = new RadioButton(getContext());
      radioButton.setText(labels.get(unit.ordinal()));
      rgWindSpeed.addView(radioButton);
      // The button is added before being checked because RadioGroup gives a child without an id a
      // generated one when it joins the group, and check needs that id.
      if (unit.toString().equals(windSpeed)) {
        rgWindSpeed.check(radioButton.getId());
      }
    }

    rgTemperature.setOnCheckedChangeListener((group, checkedId) -> {
      // Stored as the string "true" or "false", the form the SPR helpers read.
      PreferenceHelper.saveStringSPR("KEY_TEMPERATURE_F", String.valueOf(checkedId == R.id.rb_fahrenheit), getContext());
      onUnitChanged();
    });
    rgWindSpeed.setOnCheckedChangeListener((group, checkedId) -> {
      WindSpeed unit = WindSpeed.values()[group.indexOfChild(group.findViewById(checkedId))];
      SharedPreference.setString(getContext(), "WIND_SPEED_UNIT", unit.toString());
      onUnitChanged();
    });
    rgTimeFormat.setOnCheckedChangeListener((group, checkedId) -> {
      PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", String.valueOf(checkedId == R.id.rb_12h), getContext());
      onUnitChanged();
    });
    // Every choice is already saved, so Done only dismisses.
    view.findViewById(R.id.btn_unit_done).setOnClickListener(v -> dismiss());
    return view;
  }

  /**
   * Assumes the host activity is MainActivity, as the cast fails otherwise; the home is redrawn
   * before the app refresh.
   */
  private void onUnitChanged() {
    ((MainActivity) getActivity()).refreshSettings();
    AppUtils.refreshApp(getContext());
  }
}
