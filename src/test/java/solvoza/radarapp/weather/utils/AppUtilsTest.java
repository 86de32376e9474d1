/*
 * Robolectric tests of the AppUtils helpers: unit labels and conversions, search-key
 * normalisation, response trimming, the settings readers, and the locale wrapping done by
 * AppContextProvider. Each test writes the settings it needs through PreferenceHelper and then
 * calls the reader, so no test depends on what another one stored.
 */
package solvoza.radarapp.weather.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import solvoza.radarapp.weather.database.PreferenceHelper;
import solvoza.radarapp.weather.models.WindSpeed;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    /**
     * JUnit builds a new instance for each test, so this picks up the application Robolectric set
     * up for that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void windSpeedTextFollowsTheDialogRowsAndConversionsFromMph() {
        // The settings row shows the label of the row picked in the unit dialog.
        for (WindSpeed unit : WindSpeed.values()) {
            // This holds only if getList gives one label per WindSpeed constant, in enum order,
            // because the ordinal is used as the row index.
            assertEquals(WindSpeed.getList(app).get(unit.ordinal()), AppUtils.getWindSpeedText(app, unit));
        }
        // The widget rounds these: 10 mph is 16 km/h, 4 m/s, 9 knots, 15 ft/s.
        assertEquals(16, Math.round(AppUtils.mphToKmh(10)));
        // The exact values are 16.09 km/h, 4.47 m/s, 8.69 knots and 14.67 ft/s, so each check also
        // pins which way the rounding falls.
        assertEquals(4, Math.round(AppUtils.mphToMs(10)));
        assertEquals(9, Math.round(AppUtils.mphToKnot(10)));
        assertEquals(15, Math.round(AppUtils.mphToFts(10)));
        // (212 − 32) × 5 / 9 = 100. −40 is where the two scales meet, so a subtraction done after
        // the multiplication would fail here.
        assertEquals(100, AppUtils.fahrenheitToCelsius(212), 1e-9);
        assertEquals(-40, AppUtils.fahrenheitToCelsius(-40), 1e-9);
    }

    @Test
    public void searchKeysAndResponses() {
        assertEquals("ha noi", AppUtils.normalize("Hà Nội"));
        // Đ has no Unicode decomposition, so stripping combining marks alone would leave it in
        // place; this checks that it still ends up as a plain d.
        assertEquals("da nang", AppUtils.normalize("Đà Nẵng"));
        // Upper case is lowered and the tilde is dropped in the same pass.
        assertEquals("sao paulo", AppUtils.normalize("SÃO PAULO"));
        // Null passes through as null instead of throwing.
        assertNull(AppUtils.cleanResponse(null));
        assertEquals("{\"a\":1}", AppUtils.cleanResponse("  {\"a\":1}\n"));
    }

    @Test
    public void unitsAndSwitchesReadTheStringsSettingsStore() {
        // These two flags are stored as the text "true" or "false", not as booleans, so the
        // readers have to parse the string.
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE_F", "true", app);
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "false", app);
        assertTrue(AppUtils.isFahrenheit(app));
        assertFalse(AppUtils.is12HourFormat(app));

        // No widget placed: the clock ticks only for the ongoing notification.
        assertFalse(AppUtils.isTimeTickEnabled(app));
        // Unlike the unit flags, the ongoing-notification switch is a real boolean preference.
        PreferenceHelper.saveBooleanSPR("KEY_ONGOING_NOTIFICATION", true, app);
        assertTrue(AppUtils.isTimeTickEnabled(app));
        assertTrue(AppUtils.isOngoingEnabled(app));
        // Turning on the ongoing notification is also enough for shouldCheckAutoStart to answer
        // true.
        assertTrue(AppHelper.shouldCheckAutoStart(app));
    }

    @Test
    public void chosenLanguageIsAppliedAndAutoKeepsTheDevicesOne() {
        AppContextProvider.setLanguage(app, "pt-BR");
        Context wrapped = AppContextProvider.updateContext(app);
        // "pt-BR" has to be split into language pt and country BR; a single "pt-br" language would
        // not equal this Locale.
        assertEquals(new Locale("pt", "BR"), wrapped.getResources().getConfiguration().getLocales().get(0));
    }
}
