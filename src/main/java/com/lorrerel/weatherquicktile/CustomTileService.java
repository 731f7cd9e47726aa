package com.lorrerel.weatherquicktile;

import android.location.Location;
import android.location.LocationManager;
import android.service.quicksettings.TileService;
import android.util.Log;

import com.lorrerel.weatherquicktile.util.ForecastDialog;
import com.lorrerel.weatherquicktile.util.Preferences;
import com.lorrerel.weatherquicktile.util.TileUpdater;

/**
 * The Quick Settings tile. System UI binds it when the user adds the tile; it redraws the tile
 * from the saved weather, downloads fresh weather, and shows the forecast dialog on a click.
 */
public class CustomTileService extends TileService {

    /**
     * The dialog shown by the last click. TileUpdater refreshes it when the weather arrives.
     */
    public ForecastDialog forecastDialog;

    @Override
    public void onStartListening() {
        super.onStartListening();
        new TileUpdater(getQsTile(), this).updateOffline();
        downloadWeather();
    }

    @Override
    public void onClick() {
        super.onClick();
        forecastDialog = new ForecastDialog(this);
        showDialog(forecastDialog);
        downloadWeather();
    }

    /**
     * Coordinates come from the last known location. Without one, only OpenWeatherMap with a
     * custom city can download, and otherwise the tile shows its failed state.
     */
    private void downloadWeather() {
        Location location = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location == null && (Preferences.getInstance(this).getInt("weatherProvider", 0) != 0 || !Preferences.getInstance(this).getBoolean("customLocation", false))) {
            Log.d("Location", "No last known location");
            new TileUpdater(getQsTile(), this).onWeatherReceived(null);
            return;
        }
        WeatherDownloadTask weatherDownloadTask = new WeatherDownloadTask(getQsTile(), this);
        if (location != null) {
            weatherDownloadTask.execute(location.getLatitude(), location.getLongitude());
        } else {
            weatherDownloadTask.execute();
        }
    }
}
