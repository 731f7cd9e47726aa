package com.lorrerel.weatherquicktile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.service.quicksettings.IQSService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import weatherservice.WeatherServer;

/**
 * Does the host's part under Robolectric: System UI binding the tile, the launcher adding widgets,
 * the device's last known location, and the weather stand-in the app is pointed at.
 */
class TileHost {

    private static WeatherServer weatherServer;

    static synchronized void startWeatherServer() throws Exception {
        if (weatherServer == null) {
            weatherServer = new WeatherServer(0);
            System.setProperty("openWeatherMapBaseUrl", weatherServer.getBaseUrl());
            System.setProperty("darkSkyBaseUrl", weatherServer.getBaseUrl());
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Binds the tile service with the extras System UI gives: its IQSService and a token.
     */
    static CustomTileService bindTile() {
        Binder qsService = new Binder();
        qsService.attachInterface(new IQSService.Default(), "android.service.quicksettings.IQSService");
        Bundle extras = new Bundle();
        extras.putBinder("service", qsService);
        extras.putBinder("token", new Binder());
        Intent intent = new Intent(app(), CustomTileService.class).putExtras(extras);
        return Robolectric.buildService(CustomTileService.class, intent).create().bind().get();
    }

    static void setLocation(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    static int addWidget(Class<? extends AppWidgetProvider> provider) {
        return shadowOf(AppWidgetManager.getInstance(app())).createWidget(provider, R.layout.widget_forecast);
    }

    /**
     * Waits for the downloads started so far, which run one after another, then delivers their
     * results on the main thread.
     */
    static void awaitDownloads() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
        if (!latch.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("download did not finish");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
