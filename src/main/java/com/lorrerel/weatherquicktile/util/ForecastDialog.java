package com.lorrerel.weatherquicktile.util;

import android.app.Dialog;
import android.content.Context;
import android.icu.util.Calendar;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrerel.weatherquicktile.R;

import java.text.SimpleDateFormat;

/**
 * Shows today's weather and the next three days from the saved preferences, by the same rules as
 * the widgets. Also holds the unit and icon helpers that the widgets use.
 */
public class ForecastDialog extends Dialog {

    /**
     * Null until the views exist, so TileUpdater refreshes only a dialog that has built them.
     */
    public ImageView todayIcon;

    private final int[] forecastTitleIds = new int[]{R.id.forecast_first_title, R.id.forecast_second_title, R.id.forecast_third_title};
    // Index 0 is today, which has one temperature view, as in the widgets.
    private final int[] forecastIconIds = new int[]{R.id.forecast_today_icon, R.id.forecast_first_icon, R.id.forecast_second_icon, R.id.forecast_third_icon};
    private final int[] forecastTempMaxIds = new int[]{R.id.forecast_today_temp, R.id.forecast_first_temp_max, R.id.forecast_second_temp_max, R.id.forecast_third_temp_max};
    private final int[] forecastTempMinIds = new int[]{R.id.forecast_today_temp, R.id.forecast_first_temp_min, R.id.forecast_second_temp_min, R.id.forecast_third_temp_min};

    public ForecastDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widget_forecast);
        todayIcon = findViewById(R.id.forecast_today_icon);
        updateViews();
    }

    public void updateViews() {
        Preferences preferences = Preferences.getInstance(getContext());

        Calendar c = Calendar.getInstance();
        SimpleDateFormat format = new SimpleDateFormat("EEE");
        for (int forecastTitle : forecastTitleIds) {
            c.add(Calendar.DAY_OF_WEEK, 1);
            ((TextView) findViewById(forecastTitle)).setText(format.format(c.getTime()));
        }

        for (int i = 0; i <= 3; i++) {
            if (i == 0) {
                ((TextView) findViewById(forecastTempMaxIds[i])).setText(formatTemp(preferences.getDouble("forecastTemp_" + i, 0)));
            } else {
                ((TextView) findViewById(forecastTempMaxIds[i])).setText(formatTemp(preferences.getDouble("forecastTempMax_" + i, 0)));
                ((TextView) findViewById(forecastTempMinIds[i])).setText(formatTemp(preferences.getDouble("forecastTempMin_" + i, 0)));
            }
            int icon = preferences.getInt("weatherProvider", 0) == 0
                    ? getWeatherIconForCode(preferences.getInt("forecastIconOWM_" + i, 0))
                    : getWeatherIconForIconName(preferences.getString("forecastIcon_" + i, "clear_day"));
            ((ImageView) findViewById(forecastIconIds[i])).setImageResource(icon);
        }
    }

    /**
     * OpenWeatherMap temperatures are saved in Celsius and Dark Sky ones in Fahrenheit; each is
     * converted only when the other unit is chosen.
     */
    private String formatTemp(double temp) {
        Preferences preferences = Preferences.getInstance(getContext());
        boolean celsius = preferences.getString("tempUnit", "C").equals("C");
        if (preferences.getInt("weatherProvider", 0) == 0) {
            return celsius
                    ? String.format("%s℃", String.valueOf(Math.round(temp * 10) / 10.0).replace(".0", ""))
                    : String.format("%s℉", String.valueOf(celsiusToFahrenheit(temp)).replace(".0", ""));
        }
        return celsius
                ? String.format("%s℃", String.valueOf(fahrenheitToCelsius(temp)).replace(".0", ""))
                : String.format("%s℉", String.valueOf(Math.round(temp * 10) / 10.0).replace(".0", ""));
    }

    /**
     * Whole degrees, as TileUpdater's toFahrenheit.
     */
    public static double celsiusToFahrenheit(double celsius) {
        return Math.round(((9.0 / 5.0 * celsius) + 32.0) * 10.0 / 10.0);
    }

    /**
     * Whole degrees, as TileUpdater's toCelsius.
     */
    public static double fahrenheitToCelsius(double fahrenheit) {
        return Math.round((5.0 / 9.0 * (fahrenheit - 32.0)) * 10.0 / 10.0);
    }

    /**
     * The day icon for an OpenWeatherMap condition code, by the ranges of
     * TileUpdater.applyConditionCode. A code outside every range gives the clear icon.
     */
    public static int getWeatherIconForCode(int conditionCode) {
        if (conditionCode >= 200 && conditionCode <= 202) return R.drawable.thunderstorm_rain;
        if (conditionCode > 202 && conditionCode <= 232) return R.drawable.thunderstorm;
        if (conditionCode >= 300 && conditionCode <= 321) return R.drawable.drizzle;
        if (conditionCode >= 500 && conditionCode <= 531) return R.drawable.rain;
        if (conditionCode >= 600 && conditionCode <= 612) return R.drawable.snow;
        if (conditionCode > 612 && conditionCode <= 622) return R.drawable.snow_rain;
        if (conditionCode == 741) return R.drawable.fog;
        if (conditionCode >= 701 && conditionCode <= 781) return R.drawable.atmosphere;
        if (conditionCode >= 801 && conditionCode <= 802) return R.drawable.clouds_partly;
        if (conditionCode >= 803 && conditionCode <= 804) return R.drawable.clouds;
        if (conditionCode >= 900 && conditionCode <= 905) return R.drawable.extreme;
        if (conditionCode == 906) return R.drawable.hail;
        if (conditionCode >= 951 && conditionCode <= 962) return R.drawable.atmosphere;
        return R.drawable.clear;
    }

    /**
     * The icon for a Dark Sky icon name, as TileUpdater.applyConditionName. An unknown name gives
     * the clear icon.
     */
    public static int getWeatherIconForIconName(String condition) {
        switch (condition) {
            case "clear-night":
                return R.drawable.night;
            case "rain":
                return R.drawable.rain;
            case "snow":
                return R.drawable.snow;
            case "sleet":
                return R.drawable.snow_rain;
            case "wind":
                return R.drawable.atmosphere;
            case "fog":
                return R.drawable.fog;
            case "cloudy":
                return R.drawable.clouds;
            case "partly-cloudy-day":
                return R.drawable.clouds_partly;
            case "partly-cloudy-night":
                return R.drawable.night_clouds;
            case "hail":
                return R.drawable.hail;
            case "thunderstorm":
                return R.drawable.thunderstorm;
            case "tornado":
                return R.drawable.extreme;
            default:
                return R.drawable.clear;
        }
    }
}
