/*
 * Drives the whole app once: preferences set on the command line, then a tile bind, start and
 * click, then finished downloads. It then prints the tile's label, state and icon, and the text of
 * the dialog and both widgets.
 */
package com.lorrerel.weatherquicktile;

import static com.lorrerel.weatherquicktile.TileHost.app;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.os.SystemClock;
import android.service.quicksettings.Tile;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrerel.weatherquicktile.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app in its host, Robolectric, as System UI and the launcher would, against the weather
 * stand-in, and prints what a person would see. Not part of the default test run; it asserts
 * nothing. Settings come as -D options: weatherProvider, tempUnit, customLocation, location,
 * description, theme.
 */
@RunWith(RobolectricTestRunner.class)
public class RunWeatherQuickTile {

    @Test
    public void run() throws Exception {
        TileHost.startWeatherServer();
        Preferences preferences = Preferences.getInstance(app());
        // Each group is parsed by the type its keys are stored as. A property left unset keeps
        // whatever the preferences already hold, and a non-number for an int key throws
        // NumberFormatException.
        for (String key : new String[]{"weatherProvider", "theme"}) {
            if (System.getProperty(key) != null) preferences.putInt(key, Integer.parseInt(System.getProperty(key)));
        }
        for (String key : new String[]{"customLocation", "description"}) {
            if (System.getProperty(key) != null) preferences.putBoolean(key, Boolean.parseBoolean(System.getProperty(key)));
        }
        for (String key : new String[]{"tempUnit", "location"}) {
            if (System.getProperty(key) != null) preferences.putString(key, System.getProperty(key));
        }

        // The device's clock shows today, not Robolectric's start of 1970.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        TileHost.setLocation(51.51, -0.13);
        int coloredWidget = TileHost.addWidget(WidgetProvider.class);
        int transparentWidget = TileHost.addWidget(TransparentWidgetProvider.class);

        CustomTileService service = TileHost.bindTile();
        // onStartListening and onClick each queue a download; awaitDownloads waits for both, since
        // they run one after another, and then delivers their results.
        service.onStartListening();
        service.onClick();
        TileHost.awaitDownloads();

        Tile tile = service.getQsTile();
        System.out.println("Tile: " + tile.getLabel() + " | state " + (tile.getState() == Tile.STATE_ACTIVE ? "active" : "inactive")
                + " | icon " + (tile.getIcon() == null ? "none" : app().getResources().getResourceEntryName(tile.getIcon().getResId())));
        // forecastDialog was set by the onClick above.
        System.out.println("Dialog: " + texts(service.forecastDialog.findViewById(R.id.forecast_layout), new ArrayList<>()));
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app());
        System.out.println("Widget: " + texts(shadowOf(appWidgetManager).getViewFor(coloredWidget), new ArrayList<>()));
        System.out.println("Transparent widget: " + texts(shadowOf(appWidgetManager).getViewFor(transparentWidget), new ArrayList<>()));
    }

    /**
     * Walks the view tree depth first and adds each TextView's text, in layout order, to the given
     * list; other leaf views add nothing.
     */
    private static List<String> texts(View view, List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }
}
