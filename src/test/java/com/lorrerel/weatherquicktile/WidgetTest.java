/*
 * Checks the text and colours that the two widget kinds draw from saved forecast values as soon as
 * they are added, across themes and providers.
 */
package com.lorrerel.weatherquicktile;

import static com.lorrerel.weatherquicktile.TileHost.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.widget.TextView;

import com.lorrerel.weatherquicktile.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private Preferences preferences;

    @Before
    public void setUp() {
        preferences = Preferences.getInstance(app());
        // 18.66 shows as 18.7 because Math.round(186.6) = 187, divided by 10. That value keeps its
        // decimal, while 15 and 5 lose their ".0".
        preferences.putDouble("forecastTemp_0", 18.66);
        preferences.putDouble("forecastTempMin_1", 5);
        preferences.putDouble("forecastTempMax_1", 15);
    }

    private static TextView text(int widgetId, int viewId) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId).findViewById(viewId);
    }

    @Test
    public void colouredWidgetShowsHighAndLowInThemeColours() {
        int light = app().getColor(R.color.forecast_light_element);
        int dark = app().getColor(R.color.forecast_dark_element);
        // Themes 0 and 3 expect the light element colour, and theme 2 the dark one.
        int[][] themeColours = {{0, light}, {2, dark}, {3, light}};
        for (int[] themeColour : themeColours) {
            preferences.putInt("theme", themeColour[0]);
            // A new widget is added for each theme, so each is drawn with that theme from the
            // start.
            int widgetId = TileHost.addWidget(WidgetProvider.class);
            assertEquals("18.7℃", text(widgetId, R.id.forecast_today_temp).getText().toString());
            assertEquals("15℃", text(widgetId, R.id.forecast_first_temp_max).getText().toString());
            assertEquals("5℃", text(widgetId, R.id.forecast_first_temp_min).getText().toString());
            assertEquals(themeColour[1], text(widgetId, R.id.forecast_first_title).getCurrentTextColor());
            assertEquals(themeColour[1], text(widgetId, R.id.forecast_first_temp_max).getCurrentTextColor());
        }
    }

    @Test
    public void transparentWidgetShowsDarkSkyHighAndLow() {
        preferences.putInt("weatherProvider", 1);
        preferences.putString("tempUnit", "F");
        preferences.putInt("theme", 2);
        // Dark Sky values are saved in Fahrenheit, so with F the widget shows 15 and 5 unchanged.
        int widgetId = TileHost.addWidget(TransparentWidgetProvider.class);
        assertEquals("15℉", text(widgetId, R.id.forecast_first_temp_max).getText().toString());
        assertEquals("5℉", text(widgetId, R.id.forecast_first_temp_min).getText().toString());
        // The coloured widget uses the dark colour under theme 2, but the transparent one expects
        // the light colour here.
        assertEquals(app().getColor(R.color.forecast_light_element), text(widgetId, R.id.forecast_first_title).getCurrentTextColor());
    }
}
