/*
 * Supplies the widget's hourly forecast list. It creates a ForecastFactory bound to the hourly
 * "next" tap list and turns each entry of the stored hourly forecast into a row with the time,
 * icon and temperature in the chosen unit. The 12/24-hour choice comes from AppUtils, not from the
 * provider's timeFormat.
 */
package solvoza.radarapp.weather.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import solvoza.radarapp.weather.models.weather.Currently;
import solvoza.radarapp.weather.models.weather.WeatherEntity;
import solvoza.radarapp.weather.utils.AppUtils;
import solvoza.radarapp.weather.widgets.WidgetHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The widget's hourly list: hour, icon and temperature of the stored hourly forecast.
 */
public class WidgetHourlyService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ForecastFactory(getApplicationContext(), intent, WidgetHelper.hourlyNextWidgetIds) {
            @Override
            protected List<RemoteViews> createRows(WeatherEntity weatherEntity) {
                List<RemoteViews> rows = new ArrayList<>();
                if (weatherEntity.getHourly() != null) {
                    // The pattern is chosen once per reload, so a change in the clock setting
                    // shows at the next onDataSetChanged.
                    String pattern = AppUtils.is12HourFormat(ctx) ? "hh:mm a" : "HH:mm";
                    for (Currently hour : weatherEntity.getHourly().getData()) {
                        // Hourly entries reuse the Currently model, and each gives its own time in
                        // seconds, icon and °F temperature.
                        rows.add(createRow(weatherEntity, hour.getTime(), pattern, hour.getIcon(), WidgetHelper.formatTemperature(ctx, hour.getTemperature())));
                    }
                }
                return rows;
            }
        };
    }
}
