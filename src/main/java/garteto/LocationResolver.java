/*
 * Reads the device's first configured locale and passes its locale string and English country name
 * to a callback. The work is synchronous, so the callback runs on the caller's thread before
 * request returns. Any exception is delivered as a null result with the error.
 */
package garteto;

import android.content.Context;

import java.util.Locale;

/** Tells the device's country and locale (AppMediator keeps them as the device description). */
public class LocationResolver {
    private final Context context;

    public interface LocationCallback {
        void onLocationResult(LocationResolver.LocationResult result, Exception error);
    }

    public static class LocationResult {
        public String localeName;
        public String countryName;
    }

    private LocationResolver(Context context) {
        this.context = context;
    }

    public static LocationResolver with(Context context) {
        return new LocationResolver(context);
    }

    public void request(LocationCallback callback) {
        try {
            Locale locale = context.getResources().getConfiguration().getLocales().get(0);
            LocationResult result = new LocationResult();
            result.localeName = locale.toString();
            // Locale.US makes the country name English, whatever the device language.
            result.countryName = locale.getDisplayCountry(Locale.US);
            callback.onLocationResult(result, null);
        } catch (Exception e) {
            // On failure the result is null, so callbacks must check error before reading it.
            callback.onLocationResult(null, e);
        }
    }
}
