/*
 * Sends weather lookups for a coordinate pair to the server through AuthApi.post. Every call
 * shares its own single-thread executor and a 15-second read timeout, so weather requests queue
 * behind each other rather than behind other traffic. lookupCity takes raw doubles and formats
 * them, while current forwards coordinate strings unchanged.
 */
package com.daldenia.cn;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WeatherApi {
    private static final int READ_TIMEOUT_MS = 15000;
    private static final ExecutorService WEATHER_EXECUTOR = Executors.newSingleThreadExecutor();

    private WeatherApi() {
    }

    public static void lookupCity(
            String sessionToken,
            double latitude,
            double longitude,
            AuthApi.Callback callback
    ) {
        // Coordinates are rounded to two decimals before sending.
        post("weather_city.php", sessionToken, coordinate(latitude), coordinate(longitude), callback);
    }

    public static void current(
            String sessionToken,
            String latitude,
            String longitude,
            AuthApi.Callback callback
    ) {
        // Strings are sent as given, such as the ones WeatherStore.City holds.
        post("weather_current.php", sessionToken, latitude, longitude, callback);
    }

    private static void post(
            String endpoint,
            String sessionToken,
            String latitude,
            String longitude,
            AuthApi.Callback callback
    ) {
        AuthApi.post(
                endpoint,
                AuthApi.payload(
                        "session_token", sessionToken,
                        "latitude", latitude,
                        "longitude", longitude
                ),
                callback,
                READ_TIMEOUT_MS,
                WEATHER_EXECUTOR
        );
    }

    private static String coordinate(double value) {
        // The US locale keeps a dot as the separator under any device locale, so 31.2345 becomes
        // "31.23".
        return String.format(java.util.Locale.US, "%.2f", value);
    }
}
