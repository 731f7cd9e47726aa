/*
 * Fetches weather JSON over HTTP on an AsyncTask worker thread, then hands it on the main thread
 * to a TileUpdater for the quick-settings tile. doInBackground delegates to fetchWeather, which
 * reads the weatherProvider preference. Provider 0 makes two OpenWeatherMap requests, current
 * weather and forecast, by coordinates or by a stored city, and returns both objects; any other
 * value makes one Dark Sky request by coordinates and returns one object. An IOException or
 * JSONException yields null. onPostExecute passes the result to deliverResult, which builds the
 * TileUpdater and sets stateActive.
 */
package com.lorrerel.weatherquicktile;

import android.os.AsyncTask;
import android.service.quicksettings.Tile;
import android.util.Log;

import com.lorrerel.weatherquicktile.util.Preferences;
import com.lorrerel.weatherquicktile.util.TileUpdater;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherDownloadTask extends AsyncTask<Double, Void, JSONObject[]> {

    /**
     * The services' base addresses. The system properties point them elsewhere, such as at the
     * stand-in server in stubs/.
     */
    private final String openWeatherMapBaseUrl = System.getProperty("openWeatherMapBaseUrl", "https://api.openweathermap.org");
    private final String darkSkyBaseUrl = System.getProperty("darkSkyBaseUrl", "https://api.forecast.io");

    /**
     * The OpenWeatherMap templates ask for units=metric, so temperatures arrive in Celsius. City
     * templates take one encoded name, and coordinate templates take latitude then longitude.
     */
    private final String currentWeatherUrlCity = openWeatherMapBaseUrl + "/data/2.5/weather?q=%s&units=metric";
    private final String forecastUrlCity = openWeatherMapBaseUrl + "/data/2.5/forecast?q=%s&units=metric";
    /**
     * Dark Sky takes the key in the path, followed by latitude,longitude. The exclude list drops
     * the hourly, minutely, alerts and flags blocks from the response.
     */
    private final String darkSkyUrl = darkSkyBaseUrl + "/forecast/%1$s/%2$s,%3$s?exclude=hourly,minutely,alerts,flags";
    private final String currentWeatherUrlCoords = openWeatherMapBaseUrl + "/data/2.5/weather?lat=%1$s&lon=%2$s&units=metric";
    private final String forecastUrlCoords = openWeatherMapBaseUrl + "/data/2.5/forecast?lat=%1$s&lon=%2$s&units=metric";
    private Tile tile;
    /**
     * Serves as the Context for Preferences and string resources and is also handed to
     * TileUpdater, so it must be non-null before execute is called.
     */
    private CustomTileService tileService;

    public WeatherDownloadTask(Tile tile, CustomTileService tileService) {
        this.tile = tile;
        this.tileService = tileService;
    }

    /**
     * Runs on the main thread via onPostExecute. result is null after a failed fetch; it is passed
     * on unchanged and stateActive is still set to true.
     */
    protected void deliverResult(JSONObject[] result) {
        super.onPostExecute(result);
        TileUpdater tileUpdater = new TileUpdater(tile, tileService);
        tileUpdater.onWeatherReceived(result);
        Preferences.getInstance(tileService).putBoolean("stateActive", true);
    }

    /**
     * Expects coordinates[0] as latitude and coordinates[1] as longitude. Dark Sky and OWM
     * autolocation need them, but city mode never reads them.
     */
    protected JSONObject[] fetchWeather(Double... coordinates) {

        try {
            if (Preferences.getInstance(tileService).getInt("weatherProvider", 0) == 0) {
                Log.d("Download", "Using OpenWeatherMap");
                URL currentWeatherUrl = null;
                URL forecastUrl = null;

                // customLocation false (the default) uses the coordinates. For example, 52.52 and
                // 13.4 give /data/2.5/weather?lat=52.52&lon=13.4&units=metric, since %s prints a
                // Double through Double.toString.
                if (!Preferences.getInstance(tileService).getBoolean("customLocation", false)) {
                    // Location mode: Autolocation
                    currentWeatherUrl = new URL(
                            String.format(currentWeatherUrlCoords, coordinates[0], coordinates[1])
                    );
                    forecastUrl = new URL(String.format(forecastUrlCoords, coordinates[0], coordinates[1]));
                    Log.d("Coordinates", "Lat: " + coordinates[0] + " Lng: " + coordinates[1]);
                } else {
                    // Location mode: City
                    currentWeatherUrl = new URL(
                            String.format(currentWeatherUrlCity, URLEncoder.encode(Preferences.getInstance(tileService).getString("location", "NULL"), "UTF-8"))
                    );
                    // The stored city is URL-encoded as UTF-8, so 'New York' is sent as New+York;
                    // if no location is stored, the literal NULL is sent.
                    forecastUrl = new URL(String.format(forecastUrlCity, URLEncoder.encode(Preferences.getInstance(tileService).getString("location", "NULL"), "UTF-8")));
                    Log.d("City", "City: " + Preferences.getInstance(tileService).getString("location", "NULL"));

                }


                HttpURLConnection weatherUrlConnection =
                        (HttpURLConnection) currentWeatherUrl.openConnection();
                HttpURLConnection forecastUrlConnection =
                        (HttpURLConnection) forecastUrl.openConnection();

                // OpenWeatherMap receives the key as a header, added separately to each of the two
                // connections.
                weatherUrlConnection.addRequestProperty(
                        "x-api-key",
                        tileService.getString(R.string.open_weather_map_key)
                );

                forecastUrlConnection.addRequestProperty(
                        "x-api-key",
                        tileService.getString(R.string.open_weather_map_key)
                );

                // getInputStream performs the request and throws IOException for an HTTP error
                // status such as 401 or 404, which reaches the catch below and gives a null
                // result.
                BufferedReader weatherReader = new BufferedReader(
                        new InputStreamReader(
                                weatherUrlConnection.getInputStream()
                        )
                );

                BufferedReader forecastReader = new BufferedReader(
                        new InputStreamReader(
                                forecastUrlConnection.getInputStream()
                        )
                );

                String line;
                StringBuilder builder = new StringBuilder(1024);

                // Each body is read to the end, one line at a time with its newline restored,
                // before the forecast body is read.
                while ((line = weatherReader.readLine()) != null) {
                    builder.append(line).append("\n");
                }

                weatherReader.close();

                StringBuilder forecastBuilder = new StringBuilder(1024);

                while ((line = forecastReader.readLine()) != null) {
                    forecastBuilder.append(line).append("\n");
                }

                forecastReader.close();

                JSONObject currentWeatherDataJsonObject = new JSONObject(builder.toString());
                JSONObject forecastDataJsonObject = new JSONObject(forecastBuilder.toString());

                // Index 0 is current weather and index 1 the forecast; the Dark Sky branch returns
                // a one-element array instead.
                return new JSONObject[]{currentWeatherDataJsonObject, forecastDataJsonObject};
            } else {
                Log.d("Download", "Using Dark Sky");

                URL forecastIO = new URL(
                        String.format(
                                darkSkyUrl,
                                tileService.getString(R.string.forecast_io_key),
                                coordinates[0], coordinates[1]
                        )
                );
                // No header is needed here because the key is already in the path.
                HttpURLConnection forecastIOConnection =
                        (HttpURLConnection) forecastIO.openConnection();

                BufferedReader forecastIOReader = new BufferedReader(
                        new InputStreamReader(
                                forecastIOConnection.getInputStream()
                        )
                );

                String line;
                StringBuilder builder = new StringBuilder(1024);

                while ((line = forecastIOReader.readLine()) != null) {
                    builder.append(line).append("\n");
                }

                forecastIOReader.close();


                JSONObject weatherDataJsonObject = new JSONObject(builder.toString());

                return new JSONObject[]{weatherDataJsonObject};


            }

        } catch (IOException | JSONException exception) {
            // The error is only printed; the caller receives null.
            exception.printStackTrace();
            return null;
        }

    }

    @Override
    protected JSONObject[] doInBackground(Double... doubles) {
        // Runs on the worker thread with the Double values given to execute.
        return this.fetchWeather(doubles);
    }

    @Override
    protected void onPostExecute(JSONObject[] result) {
        this.deliverResult(result);
    }

}
