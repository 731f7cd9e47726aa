/*
 * Checks the forecast dialog that a tile click opens. It is first drawn from saved preferences and
 * then redrawn once the download's result arrives. The dialog's unit and icon helpers are held to
 * the tile's rules at each range boundary.
 */
package com.lorrerel.weatherquicktile;

import static com.lorrerel.weatherquicktile.TileHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.TextView;

import com.lorrerel.weatherquicktile.util.ForecastDialog;
import com.lorrerel.weatherquicktile.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ForecastDialogTest {

    private static String text(ForecastDialog dialog, int viewId) {
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }

    @Test
    public void clickShowsSavedForecastAndRefreshesItAfterDownload() throws Exception {
        TileHost.startWeatherServer();
        TileHost.addWidget(WidgetProvider.class);
        TileHost.setLocation(59.91, 10.75);
        Preferences preferences = Preferences.getInstance(app());
        // With the default provider and unit, 30.0 rounds to 30.0 and loses its ".0", giving 30℃.
        // Code 500 falls in the rain range 500 to 531.
        preferences.putDouble("forecastTemp_0", 30.0);
        preferences.putDouble("forecastTempMin_1", 5);
        preferences.putDouble("forecastTempMax_1", 15);
        preferences.putInt("forecastIconOWM_1", 500);

        CustomTileService service = TileHost.bindTile();
        service.onClick();
        // onClick creates and shows the dialog before it starts the download, so here its views
        // still hold the saved values.
        ForecastDialog dialog = service.forecastDialog;
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        assertEquals("30℃", text(dialog, R.id.forecast_today_temp));
        assertEquals("15℃", text(dialog, R.id.forecast_first_temp_max));
        assertEquals("5℃", text(dialog, R.id.forecast_first_temp_min));
        assertEquals(R.drawable.rain, shadowOf(((ImageView) dialog.findViewById(R.id.forecast_first_icon)).getDrawable()).getCreatedFromResId());

        TileHost.awaitDownloads();
        // The download overwrote the saved today temperature, and the dialog shows the new value
        // by the same rule, so it was redrawn without a second click.
        assertNotEquals(30.0, preferences.getDouble("forecastTemp_0", 30.0), 0);
        assertEquals(String.valueOf(Math.round(preferences.getDouble("forecastTemp_0", 0) * 10) / 10.0).replace(".0", "") + "℃", text(dialog, R.id.forecast_today_temp));
    }

    @Test
    public void helpersFollowTheTileRules() {
        // 21.4℃ gives 9/5 × 21.4 + 32 = 70.52, which rounds to 71. 70℉ gives 5/9 × 38 ≈ 21.1,
        // which rounds to 21. −40 is the same in both units.
        assertEquals(71, ForecastDialog.celsiusToFahrenheit(21.4), 0);
        assertEquals(21, ForecastDialog.fahrenheitToCelsius(70), 0);
        assertEquals(-40, ForecastDialog.fahrenheitToCelsius(ForecastDialog.celsiusToFahrenheit(-40)), 0);

        // The pairs sit on range edges. 202 and 203 split the thunderstorm icons, 740 and 741 show
        // that fog is tested before the wider atmosphere range, and 800 and 0 fall outside every
        // range.
        int[][] codes = {{202, R.drawable.thunderstorm_rain}, {203, R.drawable.thunderstorm}, {321, R.drawable.drizzle},
                {531, R.drawable.rain}, {612, R.drawable.snow}, {613, R.drawable.snow_rain}, {740, R.drawable.atmosphere},
                {741, R.drawable.fog}, {781, R.drawable.atmosphere}, {800, R.drawable.clear}, {802, R.drawable.clouds_partly},
                {804, R.drawable.clouds}, {905, R.drawable.extreme}, {906, R.drawable.hail}, {962, R.drawable.atmosphere},
                {0, R.drawable.clear}};
        for (int[] code : codes) {
            assertEquals("code " + code[0], code[1], ForecastDialog.getWeatherIconForCode(code[0]));
        }

        // clear-day has no case of its own, and clear_day is the default that updateViews reads
        // with; both end in the clear icon.
        String[] names = {"clear-day", "clear-night", "sleet", "wind", "cloudy", "partly-cloudy-night", "tornado", "clear_day"};
        int[] icons = {R.drawable.clear, R.drawable.night, R.drawable.snow_rain, R.drawable.atmosphere, R.drawable.clouds,
                R.drawable.night_clouds, R.drawable.extreme, R.drawable.clear};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], icons[i], ForecastDialog.getWeatherIconForIconName(names[i]));
        }
    }
}
