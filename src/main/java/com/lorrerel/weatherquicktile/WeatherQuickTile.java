/*
 * Application subclass that builds one licenseChecker at construction, from this application and a
 * callback whose a() returns a fixed string, and exposes it to activities.
 */
package com.lorrerel.weatherquicktile;

import a.a.a.a.e;

import android.app.Activity;
import android.app.Application;

public class WeatherQuickTile extends Application {
    private final e licenseChecker = new e(this, new e.c() {
        @Override
        public String a() {
            return ("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvU8FHNLahdxd7"
                    + "Ecbc98ef/J4stObLb2mzYT/fH7nsOSvNXdtBw/p94t8JTL9PEH"
                    + "JnTezhipyh0j21P03JRewwoVNYtA5DR9UFZlFOMuT/4wVIP150"
                    + "ix+jQpPX2G+UI87meJOtBSjkkjjFf5PLMHXR7aomesQrvoxQPf"
                    + "VNvO9ZGbjmian9riMHvcZ4VL0Hv9OiFtzV3hgmXJQWxStu0d1k"
                    + "cu+UXkTKfCHaOjoW1ZbbJGD4yDtUqiPmmCTtPNW4juC9lNQNPo"
                    + "Yo2y7ZEOsFy6n5Gfgiq1rz4T1SrfN4Jk7W/FJjR2Hd3+3o/0Zx"
                    + "AppGrBio+6DIf0cInqgt0ytBrH0jwIDAQAB");
        }
    });

    /**
     * The cast only succeeds when this class is the app's Application; otherwise it throws
     * ClassCastException.
     */
    public static WeatherQuickTile fromActivity(Activity activity) {
        return (WeatherQuickTile) activity.getApplication();
    }

    public e getLicenseChecker() {
        return licenseChecker;
    }
}
