/*
 * Drives a home-screen TextView that shows the current city and temperature. A refresh with a
 * stored city only fetches the temperature. Without one it gets location permission, checks that
 * location is on, and finds a fix: either a recent cached one or live updates with a timeout. It
 * then looks up and saves the city and fetches the temperature. Every path ends in finish, which
 * records the foreground entry count so onHostResume refreshes at most once per entry into the
 * foreground. The host must forward permission results and call release; after release every
 * callback does nothing.
 */
package com.daldenia.cn;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

final class HomeWeatherController {
  static final int REQUEST_LOCATION_PERMISSION = 7002;

  /**
   * Longest wait for a live fix before the newest cached fix is used instead.
   */
  private static final long LOCATION_TIMEOUT_MS = 15_000L;
  /**
   * A cached fix no older than ten minutes is used at once, without starting live updates.
   */
  private static final long FRESH_LOCATION_AGE_MS = 10L * 60L * 1000L;
  /**
   * Holding either of these permissions is enough to locate.
   */
  private static final String[] LOCATION_PERMISSIONS = {
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION
  };

  private final Activity activity;
  private final TextView statusView;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final List<LocationListener> locationListeners = new ArrayList<>();
  /**
   * One Runnable instance is kept so that removeCallbacks cancels the same object that was posted.
   */
  private final Runnable locationTimeout = this::onLocationTimeout;

  /**
   * True while a locate or network step runs; refresh is ignored meanwhile.
   */
  private boolean busy;
  private boolean manualRequest;
  /**
   * Cleared by the first call to onLocated, so a late fix or timeout after it is ignored.
   */
  private boolean locating;
  /**
   * Set from the moment a permission request is made, including a deferred one, until its result
   * or resumption; it blocks refresh and takes priority in render when no city is stored.
   */
  private boolean awaitingPermission;
  private boolean promptPending;
  private boolean promptBlocked;
  private boolean released;
  /**
   * Foreground entry count captured when a request starts, and stored by finish.
   */
  private int requestEntry;
  /**
   * Newest cached fix, used when the timeout fires or when no provider could be registered.
   */
  private Location fallbackLocation;
  private Issue issue = Issue.NONE;

  private enum Issue {
    NONE, PERMISSION, LOCATION_DISABLED, LOCATE_FAILED, CITY_FAILED, TEMPERATURE_FAILED
  }

  HomeWeatherController(Activity activity, TextView statusView) {
    this.activity = activity;
    this.statusView = statusView;
    // A tap is a manual refresh, which may re-prompt, open settings or show failure toasts.
    statusView.setOnClickListener(view -> refresh(true));
    render();
  }

  void onHostResume() {
    // Equal counts mean this foreground entry already finished a refresh, so the view is only
    // redrawn.
    if (DaldeniaApplication.foregroundEntryCount() != WeatherStore.refreshedForegroundEntry()) {
      refresh(false);
    } else {
      render();
    }
  }

  /**
   * When prompts are unblocked, a deferred request is retried. Permission may have been granted
   * meanwhile, in which case locating starts without a dialog.
   */
  void setPermissionPromptBlocked(boolean blocked) {
    promptBlocked = blocked;
    if (!blocked && promptPending && !released) {
      promptPending = false;
      awaitingPermission = false;
      if (hasLocationPermission()) {
        resolveCity();
      } else {
        requestLocationPermission();
      }
    }
  }

  void onRequestPermissionsResult(int requestCode, int[] results) {
    if (requestCode != REQUEST_LOCATION_PERMISSION || released) {
      return;
    }
    awaitingPermission = false;
    requestEntry = DaldeniaApplication.foregroundEntryCount();
    // An empty result means the request was interrupted. The prompted flag is reset so a later
    // automatic refresh asks again.
    if (results.length == 0) {
      WeatherStore.setLocationPrompted(activity, false);
      finish(Issue.PERMISSION);
      return;
    }
    if (hasLocationPermission()) {
      resolveCity();
      return;
    }
    finish(Issue.PERMISSION);
  }

  void release() {
    // Also stops listeners and the timeout; network replies still in flight see released and
    // return.
    released = true;
    locating = false;
    stopLocationUpdates();
  }

  private void refresh(boolean manual) {
    // Repeated taps during a request, or while waiting on permission, do not start a second one.
    if (released || busy || awaitingPermission) {
      return;
    }
    manualRequest = manual;
    requestEntry = DaldeniaApplication.foregroundEntryCount();
    WeatherStore.City city = WeatherStore.city(activity);
    if (city != null) {
      loadTemperature(city);
    } else {
      resolveCity();
    }
  }

  private void resolveCity() {
    if (!hasLocationPermission()) {
      // The dialog is shown if the user was never prompted, or on a manual tap while the system
      // still offers a rationale. Otherwise a manual tap opens the app's settings page instead,
      // and an automatic refresh just ends with the permission issue.
      if (!WeatherStore.wasLocationPrompted(activity) || (manualRequest && canShowPermissionDialog())) {
        requestLocationPermission();
      } else {
        if (manualRequest) {
          openSettings(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
              Uri.parse("package:" + activity.getPackageName())));
        }
        finish(Issue.PERMISSION);
      }
      return;
    }
    if (!isLocationEnabled()) {
      if (manualRequest) {
        openSettings(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
      }
      finish(Issue.LOCATION_DISABLED);
      return;
    }
    // busy is set before locating so render shows the locating text and refresh stays blocked.
    busy = true;
    issue = Issue.NONE;
    render();
    locate();
  }

  private void requestLocationPermission() {
    awaitingPermission = true;
    // While prompts are blocked, the request is only marked pending;
    // setPermissionPromptBlocked(false) resumes it.
    if (promptBlocked) {
      promptPending = true;
      render();
      return;
    }
    WeatherStore.setLocationPrompted(activity, true);
    render();
    activity.requestPermissions(LOCATION_PERMISSIONS, REQUEST_LOCATION_PERMISSION);
  }

  private void locate() {
    locating = true;
    fallbackLocation = null;
    LocationManager manager = locationManager();
    // With no manager or a failing getProviders, the list stays empty and onLocated(null) ends in
    // LOCATE_FAILED.
    List<String> providers = Collections.emptyList();
    if (manager != null) {
      try {
        List<String> enabled = manager.getProviders(true);
        if (enabled != null) {
          providers = enabled;
        }
      } catch (RuntimeException ignored) {
      }
    }
    for (String provider : providers) {
      try {
        Location cached = manager.getLastKnownLocation(provider);
        // Keeps the newest cached fix across providers, compared by elapsed-realtime timestamp.
        if (cached != null && (fallbackLocation == null
            || cached.getElapsedRealtimeNanos() > fallbackLocation.getElapsedRealtimeNanos())) {
          fallbackLocation = cached;
        }
      } catch (RuntimeException ignored) {
      }
    }
    // For example, a cached fix 4 minutes old is used right away, while one 12 minutes old is only
    // kept as the fallback.
    if (fallbackLocation != null && ageMillis(fallbackLocation) <= FRESH_LOCATION_AGE_MS) {
      onLocated(fallbackLocation);
      return;
    }
    for (String provider : providers) {
      if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
        continue;
      }
      LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
          onLocated(location);
        }

        @Override
        public void onProviderEnabled(String name) {
        }

        @Override
        public void onProviderDisabled(String name) {
        }

        @Override
        public void onStatusChanged(String name, int state, Bundle extras) {
        }
      };
      try {
        // A zero interval and zero distance deliver the first fix as soon as possible; onLocated
        // then removes every listener.
        manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
        locationListeners.add(listener);
      } catch (RuntimeException ignored) {
      }
    }
    // When no listener could be registered, the fallback is used at once, even if it is stale or
    // null.
    if (locationListeners.isEmpty()) {
      onLocated(fallbackLocation);
      return;
    }
    handler.postDelayed(locationTimeout, LOCATION_TIMEOUT_MS);
  }

  private void onLocationTimeout() {
    onLocated(fallbackLocation);
  }

  private void onLocated(Location location) {
    // Only the first of a live fix or the timeout proceeds.
    if (!locating) {
      return;
    }
    locating = false;
    // Updates are stopped before the released check, so listeners are removed even after release.
    stopLocationUpdates();
    if (released) {
      return;
    }
    if (location == null) {
      finish(Issue.LOCATE_FAILED);
      return;
    }
    EmergencyLocation.onFix(activity, location);
    WeatherApi.lookupCity(AuthSession.getSessionToken(activity),
        location.getLatitude(), location.getLongitude(), new AuthApi.Callback() {
          @Override
          public void onSuccess(JSONObject response) {
            if (released) {
              return;
            }
            JSONObject data = response.optJSONObject("data");
            WeatherStore.City city = WeatherStore.saveCity(activity,
                data == null ? null : data.optJSONObject("city"));
            // Without a usable city in the reply, the flow ends in CITY_FAILED and no temperature
            // request is made.
            if (city == null) {
              finish(Issue.CITY_FAILED);
            } else {
              loadTemperature(city);
            }
          }

          @Override
          public void onFailure(String message) {
            if (released) {
              return;
            }
            notifyFailure(message);
            finish(Issue.CITY_FAILED);
          }
        });
  }

  private void loadTemperature(WeatherStore.City city) {
    busy = true;
    issue = Issue.NONE;
    render();
    WeatherApi.current(AuthSession.getSessionToken(activity),
        city.latitude, city.longitude, new AuthApi.Callback() {
          @Override
          public void onSuccess(JSONObject response) {
            if (released) {
              return;
            }
            JSONObject data = response.optJSONObject("data");
            String text = data == null ? "" : data.optString("temperature_text", "").trim();
            // Blank temperature text counts as a failure, just like a network error.
            if (text.isEmpty()) {
              finish(Issue.TEMPERATURE_FAILED);
            } else {
              WeatherStore.setTemperatureText(text);
              finish(Issue.NONE);
            }
          }

          @Override
          public void onFailure(String message) {
            if (released) {
              return;
            }
            notifyFailure(message);
            finish(Issue.TEMPERATURE_FAILED);
          }
        });
  }

  /**
   * The entry count is recorded even on failure, so onHostResume does not retry until the app
   * enters the foreground again.
   */
  private void finish(Issue nextIssue) {
    busy = false;
    issue = nextIssue;
    WeatherStore.setRefreshedForegroundEntry(requestEntry);
    render();
  }

  /**
   * With a stored city, the text shows the city plus either the temperature, or a loading or retry
   * word when no temperature is stored. Without a city, a pending permission comes first, then an
   * active request, then the message for the last issue.
   */
  private void render() {
    if (released) {
      return;
    }
    WeatherStore.City city = WeatherStore.city(activity);
    String temperature = WeatherStore.temperatureText();
    String text;
    if (city != null) {
      String suffix = temperature.isEmpty() ? activity.getString(issue == Issue.NONE
          ? R.string.home_weather_loading : R.string.home_weather_retry) : temperature;
      text = activity.getString(R.string.home_weather_format, city.name, suffix);
    } else if (awaitingPermission) {
      text = activity.getString(R.string.home_weather_permission_pending);
    } else if (busy) {
      text = activity.getString(R.string.home_weather_locating);
    } else if (issue == Issue.PERMISSION) {
      text = activity.getString(R.string.home_weather_permission_needed);
    } else if (issue == Issue.LOCATION_DISABLED) {
      text = activity.getString(R.string.home_weather_location_disabled);
    } else if (issue == Issue.LOCATE_FAILED) {
      text = activity.getString(R.string.home_weather_locate_failed);
    } else if (issue == Issue.CITY_FAILED) {
      text = activity.getString(R.string.home_weather_city_failed);
    } else {
      text = activity.getString(R.string.home_weather_locating);
    }
    statusView.setText(text);
    // A temperature already on screen is dimmed to half while a refresh runs.
    statusView.setAlpha(busy && city != null && !temperature.isEmpty() ? 0.5f : 1f);
  }

  private void notifyFailure(String message) {
    // Failure toasts appear only for refreshes the user started.
    if (manualRequest && !activity.isFinishing()) {
      UiKit.toast(activity, activity.getString(R.string.home_weather_refresh_failed, message),
          false);
    }
  }

  private void stopLocationUpdates() {
    handler.removeCallbacks(locationTimeout);
    LocationManager manager = locationManager();
    for (LocationListener listener : locationListeners) {
      if (manager != null) {
        try {
          manager.removeUpdates(listener);
        } catch (RuntimeException ignored) {
        }
      }
    }
    locationListeners.clear();
  }

  private boolean hasLocationPermission() {
    for (String permission : LOCATION_PERMISSIONS) {
      if (ContextCompat.checkSelfPermission(activity, permission)
          == PackageManager.PERMISSION_GRANTED) {
        return true;
      }
    }
    return false;
  }

  private boolean canShowPermissionDialog() {
    for (String permission : LOCATION_PERMISSIONS) {
      if (activity.shouldShowRequestPermissionRationale(permission)) {
        return true;
      }
    }
    return false;
  }

  private boolean isLocationEnabled() {
    LocationManager manager = locationManager();
    if (manager == null) {
      return false;
    }
    try {
      // From Android P on, a single master switch is read; on older versions, either the network
      // or the GPS provider being on counts.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        return manager.isLocationEnabled();
      }
      return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
          || manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  private LocationManager locationManager() {
    return (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
  }

  private void openSettings(Intent intent) {
    // If no activity can handle the settings intent, the error is ignored.
    try {
      activity.startActivity(intent);
    } catch (RuntimeException ignored) {
    }
  }

  /**
   * Uses the elapsed-realtime clock, so wall-clock changes do not affect the result. For example,
   * 600,000,000,000 ns gives 600,000 ms, which is exactly ten minutes and still counts as fresh.
   */
  private static long ageMillis(Location location) {
    return (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1_000_000L;
  }
}
