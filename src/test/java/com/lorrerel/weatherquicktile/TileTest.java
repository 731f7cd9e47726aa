/*
 * Checks what the tile and its updater make of weather: fresh downloads for a last known location,
 * a custom city or Dark Sky, and the failed state when no location can be used. It also checks the
 * label and icon redrawn from saved values, and the next three days picked out of a forecast list.
 * Each test starts with a freshly added widget, and results are read only after
 * TileHost.awaitDownloads has run.
 */
package com.lorrerel.weatherquicktile;

import static com.lorrerel.weatherquicktile.TileHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.service.quicksettings.Tile;
import android.widget.TextView;

import com.lorrerel.weatherquicktile.util.Preferences;
import com.lorrerel.weatherquicktile.util.TileUpdater;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TileTest {

    private Preferences preferences;
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        TileHost.startWeatherServer();
        preferences = Preferences.getInstance(app());
        // TileUpdater's broadcast updates the saved widget id, which must exist.
        widgetId = TileHost.addWidget(WidgetProvider.class);
    }

    private static String todayText(int widgetId) {
        return ((TextView) shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId)
                .findViewById(R.id.forecast_today_temp)).getText().toString();
    }

    @Test
    public void tileShowsWeatherForLastKnownLocation() throws Exception {
        TileHost.setLocation(51.51, -0.13);
        CustomTileService service = TileHost.bindTile();
        service.onStartListening();
        TileHost.awaitDownloads();

        Tile tile = service.getQsTile();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        // The default 1000 makes a missing temperature fail. The tile label puts a space before
        // the unit and the widget's text has none, hence the replace below.
        String temperature = String.valueOf(Math.round(preferences.getDouble("temp", 1000) * 10.0) / 10.0).replace(".0", "") + " ℃";
        assertTrue(tile.getLabel().toString(), tile.getLabel().toString().endsWith(", " + temperature));
        assertNotNull(tile.getIcon());
        assertFalse(preferences.getBoolean("error", true));
        // The defaults 1000 and −1000 make a missing minimum or maximum fail the ordering check.
        for (int day = 1; day <= 3; day++) {
            assertNotEquals(0, preferences.getInt("forecastIconOWM_" + day, 0));
            assertTrue(preferences.getDouble("forecastTempMin_" + day, 1000) <= preferences.getDouble("forecastTempMax_" + day, -1000));
        }
        // Handed on to the widgets.
        assertEquals(temperature.replace(" ", ""), todayText(widgetId));
    }

    @Test
    public void tileUsesTheCustomCityWithoutLocation() throws Exception {
        // No location is set, so the download goes ahead only because the provider is
        // OpenWeatherMap and customLocation is on; the task then runs without coordinates.
        preferences.putBoolean("customLocation", true);
        preferences.putString("location", "Paris");
        CustomTileService service = TileHost.bindTile();
        service.onStartListening();
        TileHost.awaitDownloads();
        assertEquals(Tile.STATE_ACTIVE, service.getQsTile().getState());
        assertFalse(preferences.getBoolean("error", true));

        // A city the service does not know fails the update.
        preferences.putString("location", "Atlantis");
        service.onStartListening();
        TileHost.awaitDownloads();
        assertEquals(Tile.STATE_INACTIVE, service.getQsTile().getState());
        assertEquals(app().getString(R.string.update_failed), service.getQsTile().getLabel().toString());
    }

    @Test
    public void tileShowsDarkSkyWeatherInFahrenheit() throws Exception {
        preferences.putInt("weatherProvider", 1);
        preferences.putString("tempUnit", "F");
        TileHost.setLocation(35.68, 139.69);
        CustomTileService service = TileHost.bindTile();
        service.onStartListening();
        TileHost.awaitDownloads();

        Tile tile = service.getQsTile();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        // Dark Sky saves Fahrenheit, so with the F unit the saved temperature is shown
        // unconverted, rounded to one place.
        assertTrue(tile.getLabel().toString(), tile.getLabel().toString().endsWith(
                String.valueOf(Math.round(preferences.getDouble("temp", 1000) * 10.0) / 10.0).replace(".0", "") + " ℉"));
        for (int day = 0; day <= 3; day++) {
            // Dark Sky keeps condition names, lowercase with hyphens, for each of days 0 to 3.
            assertTrue(preferences.getString("forecastIcon_" + day, "").matches("[a-z-]+"));
        }
    }

    @Test
    public void tileShowsFailedStateWithoutLocation() {
        // Dark Sky always needs coordinates; so does OpenWeatherMap without a custom city.
        for (int provider = 0; provider <= 1; provider++) {
            preferences.putInt("weatherProvider", provider);
            // error is cleared and the tile is set active first, so the assertions show that the
            // failure path itself sets both.
            preferences.putBoolean("error", false);
            CustomTileService service = TileHost.bindTile();
            service.getQsTile().setState(Tile.STATE_ACTIVE);
            // No await is needed: without a usable location, downloadWeather hands null to
            // onWeatherReceived at once and starts no task.
            service.onStartListening();

            Tile tile = service.getQsTile();
            assertEquals(Tile.STATE_INACTIVE, tile.getState());
            assertEquals(app().getString(R.string.update_failed), tile.getLabel().toString());
            assertEquals(R.drawable.ic_update_failed, tile.getIcon().getResId());
            assertTrue(preferences.getBoolean("error", false));
        }
    }

    @Test
    public void tileRedrawsSavedWeatherWhenItStartsListening() throws Exception {
        preferences.putDouble("temp", 21.4);
        preferences.putInt("weatherId", 500);
        TileHost.setLocation(51.51, -0.13);
        CustomTileService service = TileHost.bindTile();
        service.getQsTile().setState(Tile.STATE_ACTIVE);
        service.onStartListening();
        // The download's result is not delivered yet.
        assertEquals("Rain, 21.4 ℃", service.getQsTile().getLabel().toString());
        assertEquals(R.drawable.rain, service.getQsTile().getIcon().getResId());
        TileHost.awaitDownloads();
    }

    /**
     * Each condition gives its icon and word; the description setting and the unit shape the label.
     */
    @Test
    public void savedConditionsAndUnitsGiveLabelAndIcon() {
        CustomTileService service = TileHost.bindTile();
        Tile tile = service.getQsTile();
        tile.setState(Tile.STATE_ACTIVE);
        // One updater on the same tile is reused, so each updateOffline redraws from whatever the
        // preferences hold at that moment.
        TileUpdater tileUpdater = new TileUpdater(tile, service);
        preferences.putDouble("temp", 21.4);
        // 613 pairs the snow_rain icon with the Snow word, and 951 gets the atmosphere icon with
        // no word, so its label is the temperature alone.
        Object[][] codes = {
                {202, R.drawable.thunderstorm_rain, "Thunderstorm, "}, {203, R.drawable.thunderstorm, "Thunderstorm, "},
                {321, R.drawable.drizzle, "Drizzle, "}, {612, R.drawable.snow, "Snow, "}, {613, R.drawable.snow_rain, "Snow, "},
                {740, R.drawable.atmosphere, "Wind, "}, {741, R.drawable.fog, "Foggy, "}, {905, R.drawable.extreme, "Extreme, "},
                {906, R.drawable.hail, "Hail, "}, {951, R.drawable.atmosphere, ""}};
        for (Object[] code : codes) {
            preferences.putInt("weatherId", (Integer) code[0]);
            tileUpdater.updateOffline();
            assertEquals(code[2] + "21.4 ℃", tile.getLabel().toString());
            assertEquals(code[1], tile.getIcon().getResId());
        }
        // A code outside every range leaves the tile with no icon, whereas the dialog's helper
        // falls back to the clear icon.
        preferences.putInt("weatherId", 0);
        tileUpdater.updateOffline();
        assertNull(tile.getIcon());

        preferences.putInt("weatherId", 500);
        preferences.putBoolean("description", false);
        preferences.putString("tempUnit", "F");
        tileUpdater.updateOffline();
        // 21.4℃ is 70.52℉, which rounds to 71. With the description off, the label is the
        // converted value alone, with no space before the unit.
        assertEquals("71℉", tile.getLabel().toString());

        // Dark Sky saves Fahrenheit and condition names.
        preferences.putInt("weatherProvider", 1);
        preferences.putBoolean("description", true);
        preferences.putDouble("temp", 70);
        preferences.putString("weatherCondition", "sleet");
        tileUpdater.updateOffline();
        // The saved 70 is shown unconverted as 70 ℉, and sleet gives the Snow word with the
        // snow_rain icon.
        assertEquals("Snow, 70 ℉", tile.getLabel().toString());
        assertEquals(R.drawable.snow_rain, tile.getIcon().getResId());
        preferences.putString("tempUnit", "C");
        preferences.putString("weatherCondition", "tornado");
        tileUpdater.updateOffline();
        // Converted to Celsius, 5/9 × (70 − 32) ≈ 21.1 rounds to 21, again with no space before
        // the unit.
        assertEquals("Extreme, 21℃", tile.getLabel().toString());
        assertEquals(R.drawable.extreme, tile.getIcon().getResId());
    }

    /**
     * Each of the next three days gets its lowest and highest temperature, from its own entries
     * alone, and the condition of its last three-hour entry.
     */
    @Test
    public void forecastSavesTheNextThreeDays() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        // Entries start at today's midnight, three hours apart, so indexes 0 to 7 are today and
        // each following eight belong to the next day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        JSONArray list = new JSONArray();
        int[] lastCodes = {800, 500, 600, 200, 800, 800};
        for (int entry = 0; entry < 6 * 8; entry++) {
            int day = entry / 8;
            int hour = entry % 8 * 3;
            // Each day's lowest is −10 − day at midnight and its highest 10 − day at 15:00, with 5
            // elsewhere, so day 1 runs from −11 to 9.
            double temp = hour == 0 ? -10 - day : hour == 15 ? 10 - day : 5;
            // Only the 21:00 entry carries the day's code from lastCodes. Every earlier entry has
            // 801, so a day that picked any entry but its last would save 801.
            list.put(new JSONObject()
                    .put("dt_txt", format.format(calendar.getTime()))
                    .put("main", new JSONObject().put("temp", temp))
                    .put("weather", new JSONArray().put(new JSONObject().put("id", hour == 21 ? lastCodes[day] : 801))));
            calendar.add(Calendar.HOUR_OF_DAY, 3);
        }
        JSONObject current = new JSONObject().put("main", new JSONObject().put("temp", 4.0))
                .put("weather", new JSONArray().put(new JSONObject().put("id", 800)));

        CustomTileService service = TileHost.bindTile();
        // The current weather and the forecast list go straight to onWeatherReceived, with no
        // download.
        new TileUpdater(service.getQsTile(), service).onWeatherReceived(new JSONObject[]{current, new JSONObject().put("list", list)});

        // Mixing in neighbouring days would change the result: today's maximum 10 is above day 1's
        // 9, and day 4's minimum −14 is below day 3's −13.
        for (int day = 1; day <= 3; day++) {
            assertEquals(-10 - day, preferences.getDouble("forecastTempMin_" + day, 1000), 0);
            assertEquals(10 - day, preferences.getDouble("forecastTempMax_" + day, 1000), 0);
            assertEquals(lastCodes[day], preferences.getInt("forecastIconOWM_" + day, 0));
        }
    }
}
