package a.a.a.a;

import android.content.Context;

/**
 * Stand-in for the licence checker of an obfuscated outside library that no registry serves. It
 * holds no key of its own and checks nothing: it only keeps what WeatherQuickTile hands it, so that
 * the application can be created.
 */
public class e {

    private final Context context;
    private final c keyProvider;

    public e(Context context, c keyProvider) {
        this.context = context;
        this.keyProvider = keyProvider;
    }

    /**
     * Hands the checker the app's public key.
     */
    public interface c {
        String a();
    }
}
