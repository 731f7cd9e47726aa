/*
 * Draws the weather quick-settings tile either from freshly fetched JSON or from values saved
 * earlier in Preferences, and stores those values for later offline redraws. onWeatherReceived
 * saves the current temperature, the condition and a three-day forecast, sets the tile label and
 * state, and then broadcasts a widget update. updateOffline rebuilds the tile from the saved
 * values alone. The int preference "weatherProvider" picks the path: 0 means numeric condition ids
 * handled by applyConditionCode, and any other value means named icons handled by
 * applyConditionName. Both condition methods put a description in front of the label that is
 * already there, so the temperature label must be written first.
 */
package com.lorrerel.weatherquicktile.util;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;
import android.util.Log;

import com.lorrerel.weatherquicktile.CustomTileService;
import com.lorrerel.weatherquicktile.R;
import com.lorrerel.weatherquicktile.TransparentWidgetProvider;
import com.lorrerel.weatherquicktile.WidgetProvider;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TileUpdater {

    /**
     * Tile being drawn. onWeatherReceived checks it for null and then skips all drawing while
     * still saving data; updateOffline and the two condition methods use it directly.
     */
    private Tile tile;
    /**
     * Used as the Context for Preferences, resources and the widget broadcast. Its forecastDialog
     * is refreshed after new data is saved.
     */
    private CustomTileService service;

    public TileUpdater(Tile tile, CustomTileService service) {
        this.tile = tile;
        this.service = service;
    }


    /**
     * Maps a numeric condition id to an icon. When the "description" preference is on (default
     * true), it also puts a localized description in front of the current label. The id ranges do
     * not overlap, so at most one branch sets the icon. An id outside all of them, such as 0 or
     * 850, leaves icon null and the label unchanged.
     */
    private void applyConditionCode(int conditionCode) {
        Log.d("Tile", "Weather Condition: " + conditionCode);

        boolean showDescription = Preferences.getInstance(service).getBoolean("description", true);

        Icon icon = null;
        if (conditionCode >= 200 && conditionCode <= 202) {
            icon = Icon.createWithResource(service, R.drawable.thunderstorm_rain);
            if (showDescription)
                tile.setLabel(service.getString(R.string.thunderstorm) + tile.getLabel());

        }
        // Ids 203–232 get the plain thunderstorm icon, while 200–202 get the rain variant; both
        // use the same description.
        if (conditionCode > 202 && conditionCode <= 232) {
            icon = Icon.createWithResource(service, R.drawable.thunderstorm);
            if (showDescription)
                tile.setLabel(service.getString(R.string.thunderstorm) + tile.getLabel());

        }
        if (conditionCode >= 300 && conditionCode <= 321) {
            icon = Icon.createWithResource(service, R.drawable.drizzle);
            if (showDescription)
                tile.setLabel(service.getString(R.string.drizzle) + tile.getLabel());

        }
        if (conditionCode >= 500 && conditionCode <= 531) {
            icon = Icon.createWithResource(service, R.drawable.rain);
            if (showDescription)
                tile.setLabel(service.getString(R.string.rain) + tile.getLabel());
        }

        if (conditionCode >= 600 && conditionCode <= 612) {
            icon = Icon.createWithResource(service, R.drawable.snow);
            if (showDescription)
                tile.setLabel(service.getString(R.string.snow) + tile.getLabel());

        }
        if (conditionCode > 612 && conditionCode <= 622) {
            icon = Icon.createWithResource(service, R.drawable.snow_rain);
            if (showDescription)
                tile.setLabel(service.getString(R.string.snow) + tile.getLabel());

        }
        // 741 has its own fog branch, so the atmosphere icon covers 701–740 and 742–781, and both
        // of those ranges are described as wind.
        if (conditionCode >= 701 && conditionCode <= 740) {
            icon = Icon.createWithResource(service, R.drawable.atmosphere);
            if (showDescription)
                tile.setLabel(service.getString(R.string.wind) + tile.getLabel());

        }
        if (conditionCode == 741) {
            icon = Icon.createWithResource(service, R.drawable.fog);
            if (showDescription)
                tile.setLabel(service.getString(R.string.foggy) + tile.getLabel());

        }
        if (conditionCode > 741 && conditionCode <= 781) {
            icon = Icon.createWithResource(service, R.drawable.atmosphere);
            if (showDescription)
                tile.setLabel(service.getString(R.string.wind) + tile.getLabel());

        }
        if (conditionCode == 800) {
            icon = Icon.createWithResource(service, R.drawable.clear);
            // Night runs from hour 20 through hour 6 inclusive. At 06:59 the hour is 6, so the
            // night icon is used; at 07:00 the hour is 7, so the day icon stays. Each check reads
            // the clock again through Calendar.getInstance.
            if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 20 || Calendar.getInstance().get(Calendar.HOUR_OF_DAY) <= 6)
                icon = Icon.createWithResource(service, R.drawable.night);
            if (showDescription)
                tile.setLabel(service.getString(R.string.clear) + tile.getLabel());

        }
        if (conditionCode >= 801 && conditionCode <= 802) {
            icon = Icon.createWithResource(service, R.drawable.clouds_partly);
            if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 20 || Calendar.getInstance().get(Calendar.HOUR_OF_DAY) <= 6)
                icon = Icon.createWithResource(service, R.drawable.night_clouds);
            if (showDescription)
                tile.setLabel(service.getString(R.string.partly_cloudy) + tile.getLabel());

        }
        if (conditionCode >= 803 && conditionCode <= 804) {
            icon = Icon.createWithResource(service, R.drawable.clouds);
            if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 20 || Calendar.getInstance().get(Calendar.HOUR_OF_DAY) <= 6)
                icon = Icon.createWithResource(service, R.drawable.night_clouds);
            if (showDescription)
                tile.setLabel(service.getString(R.string.cloudy) + tile.getLabel());

        }
        if (conditionCode >= 900 && conditionCode <= 905) {
            icon = Icon.createWithResource(service, R.drawable.extreme);
            if (showDescription)
                tile.setLabel(service.getString(R.string.extreme) + tile.getLabel());

        }
        if (conditionCode == 906) {
            icon = Icon.createWithResource(service, R.drawable.hail);
            if (showDescription)
                tile.setLabel(service.getString(R.string.hail) + tile.getLabel());

        }

        // Ids 951–962 only change the icon; no description is added to the label.
        if (conditionCode >= 951 && conditionCode <= 962) {
            icon = Icon.createWithResource(service, R.drawable.atmosphere);
        }

        // Pushes the icon together with whatever label the caller set before this method ran.
        tile.setIcon(icon);
        tile.updateTile();
    }

    /**
     * Does the same job as applyConditionCode for the provider that reports named icon strings. A
     * switch on a null String throws NullPointerException. A name not listed leaves icon null and
     * the label unchanged.
     */
    private void applyConditionName(String condition) {
        Log.d("Tile", "Weather Condition: " + condition);

        boolean showDescription = Preferences.getInstance(service).getBoolean("description", true);

        Icon icon = null;

        switch (condition) {
            case "clear-day":
                icon = Icon.createWithResource(service, R.drawable.clear);
                if (showDescription)
                    tile.setLabel(service.getString(R.string.clear) + tile.getLabel());
                break;
            case "clear-night":
                icon = Icon.createWithResource(service, R.drawable.night);
                if (showDescription)
                    tile.setLabel(service.getString(R.string.clear) + tile.getLabel());
                break;
            case "rain":
                icon = Icon.createWithResource(service, R.drawable.rain);
                if (showDescription)
                    tile.setLabel(service.getString(R.string.rain) + tile.getLabel());
                break;
            case "snow":
                icon = Icon.createWithResource(service, R.drawable.snow);
                if (showDescription)
                    tile.setLabel(service.getString(R.string.snow) + tile.getLabel());
                break;
            case "sleet":
                icon = Icon.createWithResource(service, R.drawable.snow_rain);
                if (showDescription)
                    tile.setLabel(service.getString(R.string.snow) + tile.getLabel());
                break;
            case "wind":
                icon = Icon.createWithResource(service, R.drawable.atmosphere);
                if (showDescription)
                    tile.setLabel(service.getString(R.string.wind) + tile.getLabel());
                break;
            case "fog":
                icon = Icon.createWithResource(service, R.drawable.fog);
                if (showDescription)
                    tile.setLabel(service.getString(R.string.foggy) + tile.getLabel());
                break;
            case "cloudy":
                // The clear and partly-cloudy names carry day or night in the name itself, but
                // "cloudy" picks its icon from the clock. Hours 7 to 19 give the day icon and all
                // other hours the night icon, which matches the night window in
                // applyConditionCode.
                icon = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 20 && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) > 6 ? Icon.createWithResource(service, R.drawable.clouds) : Icon.createWithResource(service, R.drawable.night_clouds);
                if (showDescription)
                    tile.setLabel(service.getString(R.string.cloudy) + tile.getLabel());
                break;
            // Both partly-cloudy names use the cloudy description, not the partly-cloudy text that
            // numeric ids 801–802 get.
            case "partly-cloudy-day":
                icon = Icon.createWithResource(service, R.drawable.clouds_partly);
                if (showDescription)
                    tile.setLabel(service.getString(R.string.cloudy) + tile.getLabel());
                break;
            case "partly-cloudy-night":
                icon = Icon.createWithResource(service, R.drawable.night_clouds);
                if (showDescription)
                    tile.setLabel(service.getString(R.string.cloudy) + tile.getLabel());
                break;
            case "hail":
                icon = Icon.createWithResource(service, R.drawable.hail);
                if (showDescription)
                    tile.setLabel(service.getString(R.string.hail) + tile.getLabel());
                break;
            case "thunderstorm":
                icon = Icon.createWithResource(service, R.drawable.thunderstorm);
                if (showDescription)
                    tile.setLabel(service.getString(R.string.thunderstorm) + tile.getLabel());
                break;
            case "tornado":
                icon = Icon.createWithResource(service, R.drawable.extreme);
                if (showDescription)
                    tile.setLabel(service.getString(R.string.extreme) + tile.getLabel());
                break;
        }

        tile.setIcon(icon);
        tile.updateTile();
    }

    /**
     * Copies days 1 to 3 of daily.data into forecastIcon_N, forecastTempMin_N and
     * forecastTempMax_N. Index 0 is skipped because the _0 keys are written from the current
     * conditions in onWeatherReceived. If the array has fewer than four entries or a field is
     * missing, the JSONException ends the loop. Days already written keep their new values and the
     * rest keep their older ones.
     */
    private void saveDailyForecast(JSONObject weather) {
        try {
            JSONArray days = weather.getJSONObject("daily").getJSONArray("data");
            for (int i = 1; i <= 3; i++) {
                JSONObject currentDay = days.getJSONObject(i);
                Preferences.getInstance(service).putString("forecastIcon_" + i, currentDay.getString("icon"));
                Preferences.getInstance(service).putDouble("forecastTempMin_" + i, currentDay.getDouble("temperatureMin"));
                Preferences.getInstance(service).putDouble("forecastTempMax_" + i, currentDay.getDouble("temperatureMax"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rounds to a whole degree, because the multiply and divide by 10 inside Math.round cancel
     * each other. For example, 70 °F gives 21.11, so the method returns 21.0, which callers show
     * as "21" after stripping ".0".
     */
    private double toCelsius(double fahrenheit) {
        return Math.round((5.0 / 9.0 * (fahrenheit - 32.0)) * 10.0 / 10.0);
    }

    /**
     * Rounds to a whole degree in the same way. For example, 21.4 °C gives 70.52, so the method
     * returns 71.0, shown as "71".
     */
    private double toFahrenheit(double celsius) {
        return Math.round(((9.0 / 5.0 * celsius) + 32.0) * 10.0 / 10.0);
    }

    /**
     * Turns a time-ordered list of forecast entries into one summary for each of the next three
     * days. Each entry has a "dt_txt" string that starts with a yyyy-MM-dd date. For each day it
     * stores the lowest and highest main.temp of the entries dated that day, plus the weather id
     * of that day's last entry. These go under forecastTempMin_N, forecastTempMax_N and
     * forecastIconOWM_N.
     */
    private void saveThreeDayForecast(JSONObject forecast) {
        Log.d("Weather", forecast.toString());
        try {
            // Starts at midnight tomorrow; each pass of the outer loop moves forward one day.
            Calendar forecastDay = Calendar.getInstance();
            forecastDay.set(Calendar.HOUR_OF_DAY, 0);
            forecastDay.set(Calendar.MINUTE, 0);
            forecastDay.set(Calendar.SECOND, 0);
            forecastDay.add(Calendar.DATE, 1);

            // Only the date part of dt_txt is parsed, so every entry becomes local midnight of its
            // day and compares with forecastDay day by day.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

            // Index into list that is shared across the three days, so each day continues from
            // where the previous day stopped.
            int current = 0;
            JSONArray list = forecast.getJSONArray("list");
            for (int i = 1; i <= 3; i++) {
                JSONObject currentEntry = list.getJSONObject(current);
                Date currentEntryDate = simpleDateFormat.parse(currentEntry.getString("dt_txt").split(" ")[0]);
                // Starting values for the comparisons. If no entry falls on the day, 1000 and
                // -1000 are stored unchanged.
                double minTemp = 1000;
                double maxTemp = -1000;
                String forecastDayText = simpleDateFormat.format(forecastDay.getTime());

                // Walk the entries until the next day begins, tracking min and max temperature
                // of the entries dated on this day
                while (!currentEntryDate.after(forecastDay.getTime())) {
                    // The entry at the starting index is never measured; measuring begins with the
                    // next one. Take entries every 3 hours: list[0] is today 21:00, list[1..8] are
                    // tomorrow 00:00 to 21:00, and list[9] is the day after. For day 1 the loop
                    // measures list[1..8] and stops once current is 9, because that entry's date
                    // is after tomorrow.
                    current++;
                    // Stepping past the end of list throws JSONException. That abandons the
                    // remaining days, while days already stored keep their values.
                    currentEntry = list.getJSONObject(current);
                    // Only entries whose date text matches the day count toward min and max.
                    // Earlier entries that are passed over while catching up, such as a second
                    // entry for today, are ignored.
                    boolean onDay = currentEntry.getString("dt_txt").startsWith(forecastDayText);

                    if (onDay && minTemp > currentEntry.getJSONObject("main").getDouble("temp")) {
                        minTemp = currentEntry.getJSONObject("main").getDouble("temp");
                    }

                    if (onDay && maxTemp < currentEntry.getJSONObject("main").getDouble("temp")) {
                        maxTemp = currentEntry.getJSONObject("main").getDouble("temp");
                    }

                    currentEntryDate = simpleDateFormat.parse(currentEntry.getString("dt_txt").split(" ")[0]);

                    Log.d("Date", "Low: " + minTemp);
                    Log.d("Date", "Highest: " + maxTemp);
                    Log.d("Date", "Days Temp: " + currentEntry.getJSONObject("main").getDouble("temp"));
                    Log.d("Date", "Current: " + forecastDay.getTime().toString());
                    Log.d("Date", "Future: " + currentEntryDate.toString());
                    Log.d("Date", "----------------------------------------------------");
                }

                // Steps back to the last entry of the finished day (list[8] in the example) to
                // read the icon. The next day starts from this index; its date is not after the
                // new forecastDay, so the inner loop runs and moves forward again.
                current = current - 1;

                Log.d("Index", "Using index " + current);
                currentEntry = list.getJSONObject(current);

                // Stored as a numeric id so applyConditionCode-style mapping can be applied to it
                // later.
                Preferences.getInstance(service).putInt("forecastIconOWM_" + i, currentEntry.getJSONArray("weather").getJSONObject(0).getInt("id"));
                Preferences.getInstance(service).putDouble("forecastTempMin_" + i, minTemp);
                Preferences.getInstance(service).putDouble("forecastTempMax_" + i, maxTemp);

                forecastDay.add(Calendar.DATE, 1);
            }
        } catch (JSONException | ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws the tile from saved Preferences only, with no network data. stateActive is set
     * whatever the tile state is, but the label and icon are rewritten only while the tile is
     * STATE_ACTIVE.
     */
    public void updateOffline() {
        Log.d("Active", "updateOffline");
        Preferences.getInstance(service).putBoolean("stateActive", true);
        if (tile.getState() == Tile.STATE_ACTIVE) {
            if (Preferences.getInstance(service).getInt("weatherProvider", 0) == 0) {
                if (Preferences.getInstance(service).getString("tempUnit", "C").equals("C")) {
                    // Provider 0 temperatures are treated as Celsius here, so only Fahrenheit
                    // needs converting.
                    tile.setLabel(String.valueOf(Math.round(Preferences.getInstance(service).getDouble("temp", 0) * 10.0) / 10.0).replace(".0", "") + " ℃");
                } else {
                    // Converted labels use the whole-degree converter with no space before the
                    // sign. Native labels are rounded to one decimal with a space. For example, a
                    // saved 21.46 shows as "21.5 ℃" or as "71℉".
                    tile.setLabel(String.valueOf(toFahrenheit(Preferences.getInstance(service).getDouble("temp", 0))).replace(".0", "") + "℉");
                }
                // Called after the label is set because it adds the description in front of it.
                // The default 0 matches no id range, so a missing value leaves the icon null and
                // adds no description.
                applyConditionCode(Preferences.getInstance(service).getInt("weatherId", 0));
            } else {
                // For the other provider the saved temperature is shown unchanged as Fahrenheit,
                // and only Celsius goes through toCelsius.
                if (!Preferences.getInstance(service).getString("tempUnit", "C").equals("C")) {
                    tile.setLabel(String.valueOf(Math.round(Preferences.getInstance(service).getDouble("temp", 0) * 10.0) / 10.0).replace(".0", "") + " ℉");
                } else {
                    tile.setLabel(String.valueOf(toCelsius(Preferences.getInstance(service).getDouble("temp", 0))).replace(".0", "") + "℃");
                }
                // With no saved condition, the tile falls back to "clear-day".
                applyConditionName(Preferences.getInstance(service).getString("weatherCondition", "clear-day"));
            }
            tile.updateTile();
        }

    }

    /**
     * Handles the result of a fetch. A null results array is treated as a failed update. For
     * provider 0, results[0] holds the current conditions and results[1] the forecast list. For
     * the other provider, results[0] holds both the current conditions and the daily forecast. The
     * widget broadcast at the end runs after success, failure and JSON errors alike.
     */
    public void onWeatherReceived(JSONObject[] results) {
        Log.d("Active", "updateTile");
        Preferences.getInstance(service).putBoolean("stateActive", true);
        if (results != null) {

            if (Preferences.getInstance(service).getInt("weatherProvider", 0) == 0) {
                JSONObject weather = null;
                try {
                    // A JSONException anywhere in this block skips every later step in it:
                    // clearing the error flag, saving the forecast and refreshing the dialog.
                    weather = results[0].getJSONObject("main");
                    Preferences.getInstance(service).putDouble("temp", weather.getDouble("temp"));
                    // The current temperature also serves as day 0 of the forecast, next to days
                    // 1–3 written by saveThreeDayForecast.
                    Preferences.getInstance(service).putDouble("forecastTemp_0", weather.getDouble("temp"));
                    if (tile != null) {
                        if (Preferences.getInstance(service).getString("tempUnit", "C").equals("C")) {
                            tile.setLabel(String.valueOf(Math.round(weather.getDouble("temp") * 10.0) / 10.0).replace(".0", "") + " ℃");

                            Preferences.getInstance(service).putDouble("temp", weather.getDouble("temp"));
                        } else {
                            tile.setLabel(String.valueOf(toFahrenheit(weather.getDouble("temp"))).replace(".0", "") + "℉");
                            Preferences.getInstance(service).putDouble("temp", weather.getDouble("temp"));
                        }
                        // The label is drawn and pushed first; applyConditionCode then adds the
                        // description and pushes again.
                        tile.setState(Tile.STATE_ACTIVE);
                        tile.updateTile();
                        // Milliseconds since the epoch for this successful draw; it is written
                        // only when a tile exists.
                        Preferences.getInstance(service).putLong("timestamp", android.icu.util.Calendar.getInstance().getTimeInMillis());
                        applyConditionCode(results[0].getJSONArray("weather").getJSONObject(0).getInt("id"));
                    }
                    Preferences.getInstance(service).putInt("weatherId", results[0].getJSONArray("weather").getJSONObject(0).getInt("id"));
                    // Pairs with the forecastIconOWM_1 to _3 ids written by saveThreeDayForecast.
                    Preferences.getInstance(service).putInt("forecastIconOWM_0", results[0].getJSONArray("weather").getJSONObject(0).getInt("id"));
                    Preferences.getInstance(service).putBoolean("error", false);
                    saveThreeDayForecast(results[1]);
                    if (service != null) {
                        // The dialog is refreshed only when both the dialog and its todayIcon are
                        // present.
                        if (service.forecastDialog != null) {
                            if (service.forecastDialog.todayIcon != null) {
                                service.forecastDialog.updateViews();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                JSONObject weather = null;
                try {
                    // This provider nests the current conditions under "currently", with a
                    // "temperature" value and a named "icon".
                    weather = results[0].getJSONObject("currently");

                    Preferences.getInstance(service).putDouble("temp", weather.getDouble("temperature"));
                    Preferences.getInstance(service).putDouble("forecastTemp_0", weather.getDouble("temperature"));
                    if (tile != null) {
                        Log.d("Temp", "Temp: " + weather.getDouble("temperature"));
                        // The provider's temperature is shown unchanged when the unit is not "C",
                        // and converted otherwise.
                        if (!Preferences.getInstance(service).getString("tempUnit", "C").equals("C")) {
                            tile.setLabel(String.valueOf(Math.round(weather.getDouble("temperature") * 10.0) / 10.0).replace(".0", "") + " ℉");
                        } else {
                            tile.setLabel(String.valueOf(toCelsius(weather.getDouble("temperature"))).replace(".0", "") + "℃");
                        }
                        tile.setState(Tile.STATE_ACTIVE);
                        tile.updateTile();
                        Preferences.getInstance(service).putLong("timestamp", android.icu.util.Calendar.getInstance().getTimeInMillis());
                        applyConditionName(weather.getString("icon"));
                    }
                    // The icon name is saved both as forecast day 0 and as the condition that
                    // updateOffline reads back.
                    Preferences.getInstance(service).putString("forecastIcon_0", weather.getString("icon"));
                    Preferences.getInstance(service).putString("weatherCondition", weather.getString("icon"));
                    Preferences.getInstance(service).putBoolean("error", false);
                    // Days 1–3 come from the same response as the current conditions.
                    saveDailyForecast(results[0]);
                    if (service != null) {
                        if (service.forecastDialog != null) {
                            if (service.forecastDialog.todayIcon != null) {
                                service.forecastDialog.updateViews();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Weather response was null
            if (tile != null) {
                // Sets the failure state: failure label and icon, inactive tile, and the error
                // flag. If tile is null none of this runs, so the error flag keeps its previous
                // value.
                tile.setLabel(service.getString(R.string.update_failed));
                tile.setState(Tile.STATE_INACTIVE);
                tile.setIcon(Icon.createWithResource(service, R.drawable.ic_update_failed));
                tile.updateTile();
                Preferences.getInstance(service).putBoolean("error", true);
                Log.d("Tile", "Weather is null");
            }
        }

        // Update widget
        Intent updateIntent = new Intent(service, Preferences.getInstance(service).getBoolean("choseColored", true) ? WidgetProvider.class : TransparentWidgetProvider.class);
        // The target class was chosen from "choseColored" (default true picks WidgetProvider). The
        // standard update action sends this broadcast to that provider's update handling.
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Only the single id saved under "widget" is refreshed; if none was saved, id 0 is sent.
        int[] ids = new int[]{Preferences.getInstance(service).getInt("widget", 0)};
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        service.sendBroadcast(updateIntent);
    }
}
