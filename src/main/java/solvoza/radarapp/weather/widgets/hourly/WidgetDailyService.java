/*
 * Supplies the widget's daily forecast list. It creates a ForecastFactory bound to the daily
 * "next" tap list and turns each day of the stored daily forecast into a row. Each row shows the
 * weekday and date, the day's icon, and the highest and lowest temperatures in the chosen unit.
 */
package solvoza.radarapp.weather.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import solvoza.radarapp.weather.models.weather.DataDay;
import solvoza.radarapp.weather.models.weather.WeatherEntity;
import solvoza.radarapp.weather.widgets.WidgetHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The widget's daily list: day, icon and highest / lowest temperature of the stored daily forecast.
 */
public class WidgetDailyService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ForecastFactory(getApplicationContext(), intent, WidgetHelper.dailyNextWidgetIds) {
            @Override
            protected List<RemoteViews> createRows(WeatherEntity weatherEntity) {
                List<RemoteViews> rows = new ArrayList<>();
                // With no daily block, the list is empty and the factory shows no rows.
                if (weatherEntity.getDaily() != null) {
                    for (DataDay day : weatherEntity.getDaily().getData()) {
                        String temperature = WidgetHelper.formatTemperature(ctx, day.getTemperatureMax()) + " / " + WidgetHelper.formatTemperature(ctx, day.getTemperatureMin());
                        // "EEE dd" prints a day like "Mon 05" in the device locale. The
                        // temperature text reads e.g. "23°C / 14°C", highest first.
                        rows.add(createRow(weatherEntity, day.getTime(), "EEE dd", day.getIcon(), temperature));
                    }
                }
                return rows;
            }
        };
    }
}
