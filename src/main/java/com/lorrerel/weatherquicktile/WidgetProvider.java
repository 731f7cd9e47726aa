/*
 * Draws the forecast widget in a user-chosen theme. The theme preference picks a background
 * drawable and, for theme 2, dark instead of light text and icon colours. onUpdate reads the theme
 * once, then for each widget id builds a RemoteViews for today plus three following days from
 * forecast values in Preferences, following the weatherProvider and tempUnit settings, and pushes
 * it through AppWidgetManager. It writes choseColored=true and the last drawn id into the same
 * keys that TransparentWidgetProvider writes with false. drawableToBitmap turns icon drawables
 * into bitmaps, and getThemeBackgroundRes maps the theme number to a background.
 */
package com.lorrerel.weatherquicktile;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.icu.util.Calendar;
import android.widget.RemoteViews;

import com.lorrerel.weatherquicktile.util.ForecastDialog;
import com.lorrerel.weatherquicktile.util.Preferences;

import java.text.SimpleDateFormat;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Maps themes 0..3 to a background drawable. Any other value, such as 5 or -1, falls back to
     * blue grey like theme 0, so an unexpected stored number still draws.
     */
    private int getThemeBackgroundRes(int choosenTheme) {
        int backgroundRes = R.drawable.corners_blue_grey;
        switch (choosenTheme) {
            case 0:
                // Bluegrey
                backgroundRes = R.drawable.corners_blue_grey;
                break;
            case 1:
                //Material Grey
                backgroundRes = R.drawable.corners_grey;

                break;
            case 2:
                //White
                backgroundRes = R.drawable.corners_white;
                break;
            case 3:
                //Black
                backgroundRes = R.drawable.corners_black;
                break;
            default:
                backgroundRes = R.drawable.corners_blue_grey;
                break;
        }
        return backgroundRes;
    }

    /**
     * Draws the drawable at its intrinsic width and height into a new ARGB_8888 bitmap. A drawable
     * with no intrinsic size reports -1, and createBitmap then throws IllegalArgumentException.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Read once before the loop, so every id in one call gets the same theme; the default 0 is
        // blue grey.
        int choosenTheme = Preferences.getInstance(context).getInt("theme", 0);

        // Set before the loop, so it is written even for an empty id array.
        Preferences.getInstance(context).putBoolean("choseColored", true);


        for (int appWidgetId : appWidgetIds) {
            // Only the last id in appWidgetIds remains in this key after the loop.
            Preferences.getInstance(context).putInt("widget", appWidgetId);

            // Get the layout for the App Widget
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_forecast);

            Calendar c = Calendar.getInstance();

            // Position i pairs each view with the preference suffix _i, with 0 as today. Both
            // temperature arrays hold forecast_today_temp at 0, so today shows a single value.
            int[] forecast_icon_ids = new int[]{R.id.forecast_today_icon, R.id.forecast_first_icon, R.id.forecast_second_icon, R.id.forecast_third_icon};
            int[] forecast_temp_max_ids = new int[]{R.id.forecast_today_temp, R.id.forecast_first_temp_max, R.id.forecast_second_temp_max, R.id.forecast_third_temp_max};
            int[] forecast_temp_min_ids = new int[]{R.id.forecast_today_temp, R.id.forecast_first_temp_min, R.id.forecast_second_temp_min, R.id.forecast_third_temp_min};

            for (int forecast_title : new int[]{R.id.forecast_first_title, R.id.forecast_second_title, R.id.forecast_third_title}) {
                // Moved forward before formatting, so the first title is tomorrow: on a Monday the
                // titles read Tue, Wed, Thu as short weekday names in the default locale.
                c.add(Calendar.DAY_OF_WEEK, 1);
                SimpleDateFormat format = new SimpleDateFormat("EEE");
                views.setTextViewText(forecast_title, format.format(c.getTime()));
                // Only theme 2 (white) uses the dark element colour, and the others use the light
                // one. The same rule is repeated for every text and icon below.
                views.setInt(forecast_title, "setTextColor", choosenTheme == 2 ? context.getColor(R.color.forecast_dark_element) : context.getColor(R.color.forecast_light_element));

            }

            // Set forecast
            if (Preferences.getInstance(context).getInt("weatherProvider", 0) == 0) {
                // OpenWeatherMap data: the stored numbers appear directly under ℃ and go through
                // celsiusToFahrenheit for ℉.
                for (int i = 0; i <= 3; i++) {
                    // Set foreground color

                    views.setInt(forecast_temp_max_ids[i], "setTextColor", choosenTheme == 2 ? context.getColor(R.color.forecast_dark_element) : context.getColor(R.color.forecast_light_element));
                    views.setInt(forecast_temp_min_ids[i], "setTextColor", choosenTheme == 2 ? context.getColor(R.color.forecast_dark_element) : context.getColor(R.color.forecast_light_element));

                    // Set temp
                    if (Preferences.getInstance(context).getString("tempUnit", "C").equals("C")) {
                        if (i == 0) {
                            // Only the max view is written for today, because at index 0 the min
                            // view is the same one. Worked rounding: -3.04 → round(-30.4) = -30 →
                            // -3.0 → '-3.0' → '-3℃'.
                            views.setTextViewText(forecast_temp_max_ids[i], String.format("%s℃", String.valueOf(Math.round(Preferences.getInstance(context).getDouble("forecastTemp_" + i, 0) * 10) / 10.0).replace(".0", "")));
                        } else {
                            views.setTextViewText(forecast_temp_max_ids[i], String.format("%s℃", String.valueOf(Math.round(Preferences.getInstance(context).getDouble("forecastTempMax_" + i, 0) * 10) / 10.0).replace(".0", "")));
                            views.setTextViewText(forecast_temp_min_ids[i], String.format("%s℃", String.valueOf(Math.round(Preferences.getInstance(context).getDouble("forecastTempMin_" + i, 0) * 10) / 10.0).replace(".0", "")));
                        }
                    } else {
                        if (i == 0) {
                            // The converted value is not rounded here; the text keeps the digits
                            // celsiusToFahrenheit yields, minus a '.0'.
                            views.setTextViewText(forecast_temp_max_ids[i], String.format("%s℉", String.valueOf(ForecastDialog.celsiusToFahrenheit(Preferences.getInstance(context).getDouble("forecastTemp_" + i, 0))).replace(".0", "")));

                        } else {
                            views.setTextViewText(forecast_temp_max_ids[i], String.format("%s℉", String.valueOf(ForecastDialog.celsiusToFahrenheit(Preferences.getInstance(context).getDouble("forecastTempMax_" + i, 0))).replace(".0", "")));
                            views.setTextViewText(forecast_temp_min_ids[i], String.format("%s℉", String.valueOf(ForecastDialog.celsiusToFahrenheit(Preferences.getInstance(context).getDouble("forecastTempMin_" + i, 0))).replace(".0", "")));

                        }
                    }
                    // Set icon
                    if (forecast_icon_ids[i] != 0) {

                        // The icon comes from the integer code under forecastIconOWM_i (default 0)
                        // via getWeatherIconForCode. It is sent as a bitmap and tinted with the
                        // same theme-based colour as the text.
                        views.setImageViewBitmap(forecast_icon_ids[i], drawableToBitmap(context.getDrawable(ForecastDialog.getWeatherIconForCode(Preferences.getInstance(context).getInt("forecastIconOWM_" + i, 0)))));
                        views.setInt(forecast_icon_ids[i], "setColorFilter", choosenTheme == 2 ? context.getColor(R.color.forecast_dark_element) : context.getColor(R.color.forecast_light_element));

                    }
                }

            } else {

                // Dark sky
                for (int i = 0; i <= 3; i++) {
                    // Set foreground color

                    views.setInt(forecast_temp_max_ids[i], "setTextColor", choosenTheme == 2 ? context.getColor(R.color.forecast_dark_element) : context.getColor(R.color.forecast_light_element));
                    views.setInt(forecast_temp_min_ids[i], "setTextColor", choosenTheme == 2 ? context.getColor(R.color.forecast_dark_element) : context.getColor(R.color.forecast_light_element));

                    // Set temp

                    if (!Preferences.getInstance(context).getString("tempUnit", "C").equals("C")) {
                        if (i == 0) {
                            views.setTextViewText(forecast_temp_max_ids[i], String.format("%s℉", String.valueOf(Math.round(Preferences.getInstance(context).getDouble("forecastTemp_" + i, 0) * 10) / 10.0).replace(".0", "")));
                        } else {
                            views.setTextViewText(forecast_temp_max_ids[i], String.format("%s℉", String.valueOf(Math.round(Preferences.getInstance(context).getDouble("forecastTempMax_" + i, 0) * 10) / 10.0).replace(".0", "")));
                            // For example, 71.96 → round(719.6) = 720 → 72.0 → '72℉'.
                            views.setTextViewText(forecast_temp_min_ids[i], String.format("%s℉", String.valueOf(Math.round(Preferences.getInstance(context).getDouble("forecastTempMin_" + i, 0) * 10) / 10.0).replace(".0", "")));
                        }
                    } else {
                        if (i == 0) {
                            views.setTextViewText(forecast_temp_max_ids[i], String.format("%s℃", String.valueOf(ForecastDialog.fahrenheitToCelsius(Preferences.getInstance(context).getDouble("forecastTemp_" + i, 0))).replace(".0", "")));
                        } else {
                            views.setTextViewText(forecast_temp_max_ids[i], String.format("%s℃", String.valueOf(ForecastDialog.fahrenheitToCelsius(Preferences.getInstance(context).getDouble("forecastTempMax_" + i, 0))).replace(".0", "")));
                            views.setTextViewText(forecast_temp_min_ids[i], String.format("%s℃", String.valueOf(ForecastDialog.fahrenheitToCelsius(Preferences.getInstance(context).getDouble("forecastTempMin_" + i, 0))).replace(".0", "")));
                        }

                    }

                    // Set icon
                    if (forecast_icon_ids[i] != 0) {

                        // The icon is chosen by the name stored under forecastIcon_i and defaults
                        // to clear_day.
                        views.setImageViewBitmap(forecast_icon_ids[i], drawableToBitmap(context.getDrawable(ForecastDialog.getWeatherIconForIconName(Preferences.getInstance(context).getString("forecastIcon_" + i, "clear_day")))));
                        views.setInt(forecast_icon_ids[i], "setColorFilter", choosenTheme == 2 ? context.getColor(R.color.forecast_dark_element) : context.getColor(R.color.forecast_light_element));

                    }
                }
            }


            // Theme 3 gives corners_black, and an unknown theme number gives the blue-grey
            // default.
            views.setInt(R.id.forecast_layout, "setBackgroundResource", getThemeBackgroundRes(choosenTheme));


            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);

        }

    }
}
