/*
 * Redraws each home-screen instance of the forecast widget with a transparent background and
 * light-coloured text and icons. onUpdate reads the weather provider, temperature unit and per-day
 * forecast values from the shared Preferences store. It fills today plus three following days into
 * a RemoteViews and pushes it through AppWidgetManager. drawableToBitmap rasterises each weather
 * icon so it can be sent as a bitmap. It also writes choseColored=false and the id being drawn
 * back into Preferences, and WidgetProvider writes the same keys with true.
 */
package com.lorrerel.weatherquicktile;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.icu.util.Calendar;
import android.widget.RemoteViews;

import com.lorrerel.weatherquicktile.util.ForecastDialog;
import com.lorrerel.weatherquicktile.util.Preferences;

import java.text.SimpleDateFormat;

public class TransparentWidgetProvider extends AppWidgetProvider {

    /**
     * Rasterises the drawable at its intrinsic size into a new ARGB_8888 bitmap and fills the
     * whole canvas. A drawable with no intrinsic size reports -1, and createBitmap then throws
     * IllegalArgumentException, so every icon resource passed here needs a fixed size.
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

        // Written once per call, before any widget is drawn, so it is set even when appWidgetIds
        // is empty.
        Preferences.getInstance(context).putBoolean("choseColored", false);


        for (int appWidgetId : appWidgetIds) {
            // Overwritten on each pass, so after the loop the key holds only the last id in
            // appWidgetIds.
            Preferences.getInstance(context).putInt("widget", appWidgetId);

            // Get the layout for the App Widget
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_forecast);

            // A fresh calendar per widget, starting at now; the title loop below moves it forward
            // three days.
            Calendar c = Calendar.getInstance();

            // Index 0 is today and 1..3 are the following days, matching the preference suffixes
            // _0.._3 read below. Today has one temperature view, so both the max and min arrays
            // hold forecast_today_temp at index 0.
            int[] forecast_icon_ids = new int[]{R.id.forecast_today_icon, R.id.forecast_first_icon, R.id.forecast_second_icon, R.id.forecast_third_icon};
            int[] forecast_temp_max_ids = new int[]{R.id.forecast_today_temp, R.id.forecast_first_temp_max, R.id.forecast_second_temp_max, R.id.forecast_third_temp_max};
            int[] forecast_temp_min_ids = new int[]{R.id.forecast_today_temp, R.id.forecast_first_temp_min, R.id.forecast_second_temp_min, R.id.forecast_third_temp_min};

            for (int forecast_title : new int[]{R.id.forecast_first_title, R.id.forecast_second_title, R.id.forecast_third_title}) {
                // Advancing before formatting makes the first title tomorrow: on a Friday the
                // three titles read Sat, Sun, Mon in the default locale's short weekday form.
                c.add(Calendar.DAY_OF_WEEK, 1);
                SimpleDateFormat format = new SimpleDateFormat("EEE");
                views.setTextViewText(forecast_title, format.format(c.getTime()));
                views.setInt(forecast_title, "setTextColor", context.getColor(R.color.forecast_light_element));

            }

            // Set forecast
            if (Preferences.getInstance(context).getInt("weatherProvider", 0 ) == 0) {
                // Provider 0 branch: the stored numbers appear directly under ℃ and go through
                // celsiusToFahrenheit for ℉, the reverse of the other branch.
                for (int i = 0; i <= 3; i++) {
                    // Set foreground color

                    views.setInt(forecast_temp_max_ids[i], "setTextColor", context.getColor(R.color.forecast_light_element));
                    views.setInt(forecast_temp_min_ids[i], "setTextColor", context.getColor(R.color.forecast_light_element));

                    // Set temp
                    if (Preferences.getInstance(context).getString("tempUnit", "C").equals("C")) {
                        if (i == 0) {
                            // Only one value is written for today, because for i == 0 the min id
                            // is this same view. Rounding to one decimal and then dropping '.0':
                            // 21.46 → round(214.6) = 215 → 21.5 → '21.5℃', while 20.0 → '20.0' →
                            // '20℃'.
                            views.setTextViewText(forecast_temp_max_ids[i], String.format("%s℃", String.valueOf(Math.round(Preferences.getInstance(context).getDouble("forecastTemp_" + i, 0) * 10) / 10.0).replace(".0", "")));
                        } else {
                            views.setTextViewText(forecast_temp_max_ids[i], String.format("%s℃", String.valueOf(Math.round(Preferences.getInstance(context).getDouble("forecastTempMax_" + i, 0) * 10) / 10.0).replace(".0", "")));
                            views.setTextViewText(forecast_temp_min_ids[i], String.format("%s℃", String.valueOf(Math.round(Preferences.getInstance(context).getDouble("forecastTempMin_" + i, 0) * 10) / 10.0).replace(".0", "")));
                        }
                    } else {
                        if (i == 0) {
                            // The converted value is not rounded here, so the text shows the
                            // digits celsiusToFahrenheit returns, minus any '.0'.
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
                        // light colour through setColorFilter.
                        views.setImageViewBitmap(forecast_icon_ids[i], drawableToBitmap(context.getDrawable(ForecastDialog.getWeatherIconForCode(Preferences.getInstance(context).getInt("forecastIconOWM_" + i, 0)))));
                        views.setInt(forecast_icon_ids[i], "setColorFilter", context.getColor(R.color.forecast_light_element));

                    }
                }

            } else {

                // Dark sky
                for (int i = 0; i <= 3; i++) {
                    // Set foreground color

                    views.setInt(forecast_temp_max_ids[i], "setTextColor", context.getColor(R.color.forecast_light_element));
                    views.setInt(forecast_temp_min_ids[i], "setTextColor", context.getColor(R.color.forecast_light_element));

                    // Set temp

                    if (!Preferences.getInstance(context).getString("tempUnit", "C").equals("C")) {
                        if (i == 0) {
                            // In this branch the stored number appears unconverted under ℉ and
                            // goes through fahrenheitToCelsius for ℃. Example: 68.04 →
                            // round(680.4) = 680 → 68.0 → '68℉'.
                            views.setTextViewText(forecast_temp_max_ids[i], String.format("%s℉", String.valueOf(Math.round(Preferences.getInstance(context).getDouble("forecastTemp_" + i, 0) * 10) / 10.0).replace(".0", "")));
                        } else {
                            views.setTextViewText(forecast_temp_max_ids[i], String.format("%s℉", String.valueOf(Math.round(Preferences.getInstance(context).getDouble("forecastTempMax_" + i, 0) * 10) / 10.0).replace(".0", "")));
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

                        // The icon is looked up by the name stored under forecastIcon_i and falls
                        // back to clear_day when nothing is stored.
                        views.setImageViewBitmap(forecast_icon_ids[i], drawableToBitmap(context.getDrawable(ForecastDialog.getWeatherIconForIconName(Preferences.getInstance(context).getString("forecastIcon_" + i, "clear_day")))));
                        views.setInt(forecast_icon_ids[i], "setColorFilter", context.getColor(R.color.forecast_light_element));

                    }
                }
            }


            // A fully transparent background, where WidgetProvider applies a theme-chosen
            // background drawable instead.
            views.setInt(R.id.forecast_layout, "setBackgroundColor", Color.TRANSPARENT);


            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);

        }

    }
}
