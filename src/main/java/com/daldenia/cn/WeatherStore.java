/*
 * Keeps the home weather state in two places. SharedPreferences hold the chosen city and whether
 * the location prompt was shown. Static fields hold the temperature text and an entry id, which
 * live only as long as the process. saveCity validates a server response before writing the city,
 * and city reads it back only when all three parts are present.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class WeatherStore {
    private static final String PREFERENCES_NAME = "home_weather";
    private static final String KEY_CITY_NAME = "city_name";
    private static final String KEY_CITY_LATITUDE = "city_latitude";
    private static final String KEY_CITY_LONGITUDE = "city_longitude";
    private static final String KEY_CITY_LOCATION_ID = "city_location_id";
    private static final String KEY_LOCATION_PROMPTED = "location_permission_prompted";

    /**
     * In memory only, and never null because the setter turns null into an empty string.
     */
    private static String temperatureText = "";
    /**
     * Starts at 0 and is never persisted.
     */
    private static int refreshedForegroundEntry;

    private WeatherStore() {
    }

    /**
     * Returns null unless name, latitude and longitude are all stored and non-empty.
     */
    static City city(Context context) {
        SharedPreferences preferences = preferences(context);
        String name = preferences.getString(KEY_CITY_NAME, "");
        String latitude = preferences.getString(KEY_CITY_LATITUDE, "");
        String longitude = preferences.getString(KEY_CITY_LONGITUDE, "");
        if (name.isEmpty() || latitude.isEmpty() || longitude.isEmpty()) {
            return null;
        }
        return new City(name, latitude, longitude);
    }

    /**
     * Values are trimmed, and a response missing any of the three required fields saves nothing
     * and returns null.
     */
    static City saveCity(Context context, JSONObject response) {
        if (response == null) {
            return null;
        }
        String name = response.optString("name", "").trim();
        String latitude = response.optString("latitude", "").trim();
        String longitude = response.optString("longitude", "").trim();
        if (name.isEmpty() || latitude.isEmpty() || longitude.isEmpty()) {
            return null;
        }
        // location_id is stored, or an empty string when absent, but it is not part of the
        // returned City.
        preferences(context).edit()
                .putString(KEY_CITY_NAME, name)
                .putString(KEY_CITY_LATITUDE, latitude)
                .putString(KEY_CITY_LONGITUDE, longitude)
                .putString(KEY_CITY_LOCATION_ID, response.optString("location_id", ""))
                .apply();
        return new City(name, latitude, longitude);
    }

    static boolean wasLocationPrompted(Context context) {
        return preferences(context).getBoolean(KEY_LOCATION_PROMPTED, false);
    }

    static void setLocationPrompted(Context context, boolean prompted) {
        preferences(context).edit().putBoolean(KEY_LOCATION_PROMPTED, prompted).apply();
    }

    static String temperatureText() {
        return temperatureText;
    }

    static void setTemperatureText(String value) {
        temperatureText = value == null ? "" : value;
    }

    static int refreshedForegroundEntry() {
        return refreshedForegroundEntry;
    }

    static void setRefreshedForegroundEntry(int entryId) {
        refreshedForegroundEntry = entryId;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Immutable holder whose coordinates stay as strings, so they pass straight to
     * WeatherApi.current.
     */
    static final class City {
        final String name;
        final String latitude;
        final String longitude;

        City(String name, String latitude, String longitude) {
            this.name = name;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }
}
