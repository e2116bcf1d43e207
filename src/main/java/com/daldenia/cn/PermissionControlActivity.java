/*
 * Shows the app's permission and system-setting states as tappable rows and lets the user turn
 * each one on or off. Each SwitchCompat mirrors a live check (runtime grant, app flag,
 * notification setting or battery-optimization exemption) and is hidden behind a text status label
 * created by statusRow. Turning a switch on requests the permission or opens a system screen;
 * turning it off clears an app flag or opens system settings. refreshSwitches re-reads real state
 * under the changingState guard so listeners ignore programmatic changes, and it runs after every
 * request, permission result, activity result and onResume.
 */
package com.daldenia.cn;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class PermissionControlActivity extends AppCompatActivity {

    /**
     * Request codes let onRequestPermissionsResult and onActivityResult tell which row a result
     * belongs to.
     */
    private static final int REQUEST_ALBUM_PERMISSION = 510;
    private static final int REQUEST_STORAGE_DIRECTORY = 511;
    private static final int REQUEST_LOCATION_PERMISSION = 512;
    private static final int REQUEST_MICROPHONE_PERMISSION = 513;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 514;
    private static final int REQUEST_CAMERA_PERMISSION = 515;


    /**
     * The storage switch is disabled and its row hidden in onCreate, but refreshSwitches still
     * sets it from AppStorage.
     */
    private SwitchCompat storageSwitch;
    private SwitchCompat albumSwitch;
    private SwitchCompat locationSwitch;
    private SwitchCompat microphoneSwitch;
    private SwitchCompat cameraSwitch;
    private SwitchCompat notificationSwitch;
    private SwitchCompat batterySwitch;
    /**
     * LinkedHashMap keeps statusRow call order, so refreshStatus walks the rows top to bottom;
     * only switches passed to statusRow (not storage) get an entry.
     */
    private final Map<SwitchCompat, TextView> statusViews = new LinkedHashMap<>();
    /**
     * True only while refreshSwitches sets checked values, so the listeners return early instead
     * of firing new requests.
     */
    private boolean changingState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_control);
        UiKit.applyPageChrome(this);
        int[] summaryIds = {
                R.id.foldPermissionNotificationSummary, R.id.foldPermissionBatterySummary,
                R.id.foldPermissionStorageSummary, R.id.foldPermissionAlbumSummary,
                R.id.foldPermissionLocationSummary, R.id.foldPermissionMicrophoneSummary,
                R.id.foldPermissionCameraSummary
        };
        for (int id : summaryIds) findViewById(id).setVisibility(android.view.View.GONE);
        storageSwitch = findViewById(R.id.storagePermissionSwitch);
        storageSwitch.setEnabled(false);
        if (storageSwitch.getParent() instanceof android.view.View) {
            ((android.view.View) storageSwitch.getParent()).setVisibility(android.view.View.GONE);
        }
        albumSwitch = findViewById(R.id.albumPermissionSwitch);
        locationSwitch = findViewById(R.id.locationPermissionSwitch);
        microphoneSwitch = findViewById(R.id.microphonePermissionSwitch);
        cameraSwitch = findViewById(R.id.cameraPermissionSwitch);
        notificationSwitch = findViewById(R.id.notificationPermissionSwitch);
        batterySwitch = findViewById(R.id.batteryOptimizationSwitch);
        findViewById(R.id.permissionBackButton).setOnClickListener(view -> finish());

        // Runs before any listener is attached, so the initial checked values cannot trigger
        // requests; statusViews is still empty here, hence the second refreshStatus at the end.
        refreshSwitches();

        storageSwitch.setOnCheckedChangeListener((button, checked) -> {
            if (changingState) return;
            if (checked) requestStorageDirectory();
            else releaseStorageDirectory();
        });
        albumSwitch.setOnCheckedChangeListener((button, checked) -> {
            if (changingState) return;
            if (checked) requestAlbumPermission();
            else disableAlbumPermission();
        });
        locationSwitch.setOnCheckedChangeListener((button, checked) -> {
            if (changingState) return;
            // Both location grants are requested together; refreshSwitches treats the switch as on
            // if either one is granted.
            if (checked) requestPermissions(new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, REQUEST_LOCATION_PERMISSION);
            else changeRuntimePermission(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_LOCATION_PERMISSION, false);
        });
        microphoneSwitch.setOnCheckedChangeListener((button, checked) -> {
            if (!changingState) changeRuntimePermission(Manifest.permission.RECORD_AUDIO, REQUEST_MICROPHONE_PERMISSION, checked);
        });
        cameraSwitch.setOnCheckedChangeListener((button, checked) -> {
            if (!changingState) changeRuntimePermission(Manifest.permission.CAMERA, REQUEST_CAMERA_PERMISSION, checked);
        });
        notificationSwitch.setOnCheckedChangeListener((button, checked) -> {
            if (changingState) return;
            if (checked) requestNotificationPermission();
            else { AppNotificationSettings.setMessageNotificationsEnabled(this, false); refreshSwitches(); }
        });
        batterySwitch.setOnCheckedChangeListener((button, checked) -> {
            if (changingState) return;
            if (checked) requestIgnoreBatteryOptimizations();
            else openBatteryOptimizationSettings(true);
        });
        // Row order here is the order refreshStatus updates labels in.
        statusRow(notificationSwitch, R.string.permission_notification);
        statusRow(batterySwitch, R.string.permission_battery);
        statusRow(albumSwitch, R.string.permission_album);
        statusRow(locationSwitch, R.string.permission_location);
        statusRow(microphoneSwitch, R.string.permission_microphone);
        statusRow(cameraSwitch, R.string.permission_camera);
        // Paints labels now that statusViews is filled.
        refreshStatus();
    }

    // Replaces the visible switch with a status label; tapping the row toggles the hidden switch.
    private void statusRow(SwitchCompat item, int titleRes) {
        // If the parent is not a ViewGroup, the switch stays visible and gets no status label.
        if (!(item.getParent() instanceof android.view.ViewGroup)) return;
        android.view.ViewGroup row = (android.view.ViewGroup) item.getParent();
        TextView status = new TextView(this);
        status.setTextSize(13);
        status.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        status.setImportantForAccessibility(android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Inserted at the switch's current index so the label takes the switch's place in the row.
        row.addView(status, row.indexOfChild(item), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        item.setVisibility(android.view.View.GONE);
        // End padding of 16dp replaces the space the hidden switch used to take.
        row.setPaddingRelative(row.getPaddingStart(), row.getPaddingTop(),
                UiKit.dp(this, 16), row.getPaddingBottom());
        statusViews.put(item, status);
        String title = getString(titleRes);
        // Tapping an off row sets the switch on, which fires its listener and starts the request;
        // tapping an on row first asks for confirmation, then sets it off to run the off path.
        row.setOnClickListener(view -> {
            if (!item.isChecked()) item.setChecked(true);
            else UiKit.confirmAction(this, getString(R.string.permission_off_title, title),
                    getString(R.string.permission_off_message), getString(R.string.permission_off_confirm),
                    true, () -> item.setChecked(false));
        });
        UiKit.pressFeedback(row);
    }

    private void refreshStatus() {
        for (Map.Entry<SwitchCompat, TextView> entry : statusViews.entrySet()) {
            boolean checked = entry.getKey().isChecked();
            TextView status = entry.getValue();
            // Checked shows the "allowed" text in secondary color; unchecked shows the "go" prompt
            // in brand green.
            status.setText(checked ? R.string.permission_allowed : R.string.permission_go);
            status.setTextColor(ContextCompat.getColor(this, checked ? R.color.text_secondary : R.color.brand_green_deep));
            android.view.View row = (android.view.View) status.getParent();
            // The label itself is hidden from accessibility, so the row carries the same text as
            // its description.
            if (row != null) row.setContentDescription(getString(checked ? R.string.permission_allowed : R.string.permission_go));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads state on return, picking up changes the user made in system settings screens
        // opened from here.
        if (albumSwitch != null) refreshSwitches();
        EmergencyLocation.onAppEntered(this);
    }

    private void refreshSwitches() {
        // Guard must be cleared before refreshStatus and before any user tap, or later toggles
        // would be ignored.
        changingState = true;
        storageSwitch.setChecked(AppStorage.hasSelectedStorage(this));
        // Album counts as on only when the OS grant exists and the app's own album flag is set.
        albumSwitch.setChecked(hasAlbumPermission() && ProfileStore.isAlbumAccessEnabled(this));
        locationSwitch.setChecked(hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                || hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
        microphoneSwitch.setChecked(hasPermission(Manifest.permission.RECORD_AUDIO));
        cameraSwitch.setChecked(hasPermission(Manifest.permission.CAMERA));
        notificationSwitch.setChecked(AppNotificationSettings.canPostMessageNotifications(this));
        batterySwitch.setChecked(isIgnoringBatteryOptimizations());
        changingState = false;
        refreshStatus();
    }

    private void requestStorageDirectory() {
        // Shows the same message as releaseStorageDirectory; refreshSwitches then sets the switch
        // back to the stored state.
        UiKit.toast(this, getString(R.string.storage_external_removed), false);
        refreshSwitches();
    }

    private void requestStorageDirectoryRemoved() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_STORAGE_DIRECTORY);
    }

    private void releaseStorageDirectory() {
        UiKit.toast(this, getString(R.string.storage_external_removed), false);
        refreshSwitches();
    }

    private void requestAlbumPermission() {
        // From API 33 image access uses READ_MEDIA_IMAGES instead of READ_EXTERNAL_STORAGE;
        // hasAlbumPermission uses the same choice.
        String permission = Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        requestPermissions(new String[]{permission}, REQUEST_ALBUM_PERMISSION);
    }

    private void disableAlbumPermission() {
        // Clearing the flag makes the switch read off even while the OS grant remains; the details
        // screen lets the user revoke it there.
        ProfileStore.setAlbumAccessEnabled(this, false);
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
        refreshSwitches();
    }

    private boolean hasAlbumPermission() {
        String permission = Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.READ_MEDIA_IMAGES
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Used for microphone and camera on and off, and for location off.
     */
    private void changeRuntimePermission(String permission, int requestCode, boolean requested) {
        if (requested) requestPermissions(new String[]{permission}, requestCode);
        else startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
    }

    private void requestNotificationPermission() {
        // Below API 33, or when the system permission is already held, only the app's message flag
        // is turned on.
        if (Build.VERSION.SDK_INT >= 33 && !AppNotificationSettings.hasSystemNotificationPermission(this)) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATION_PERMISSION);
        } else {
            AppNotificationSettings.setMessageNotificationsEnabled(this, true);
            refreshSwitches();
        }
    }

    private boolean isIgnoringBatteryOptimizations() {
        PowerManager powerManager = getSystemService(PowerManager.class);
        // A missing PowerManager counts as not exempt.
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(getPackageName());
    }

    private void requestIgnoreBatteryOptimizations() {
        // Already exempt: nothing to ask, just resync the switch.
        if (isIgnoringBatteryOptimizations()) {
            refreshSwitches();
            return;
        }
        Intent direct = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getPackageName()));
        try {
            startActivity(direct);
        } catch (Exception exception) {
            openBatteryOptimizationSettings(false);
        }
        // Runs right after launching the screen, so the switch shows the old state until onResume
        // refreshes it.
        refreshSwitches();
    }

    private void openBatteryOptimizationSettings(boolean showTip) {
        try {
            startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            // The hint is shown only when the settings screen actually started.
            if (showTip) UiKit.toast(this, getString(R.string.permission_battery_disable_hint), false);
        } catch (Exception exception) {
            UiKit.toast(this, getString(R.string.permission_battery_unsupported), false);
        }
        refreshSwitches();
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_ALBUM_PERMISSION) {
            // Only one permission was requested, so grantResults[0] decides; an empty result
            // (request interrupted) counts as denied and clears the flag.
            ProfileStore.setAlbumAccessEnabled(this, grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            refreshSwitches();
        }
        // These rows keep no app flag, so re-reading the OS grants is enough.
        if (requestCode == REQUEST_LOCATION_PERMISSION || requestCode == REQUEST_MICROPHONE_PERMISSION
                || requestCode == REQUEST_CAMERA_PERMISSION) {
            refreshSwitches();
        }
        if (requestCode == REQUEST_NOTIFICATION_PERMISSION) {
            // The message flag follows the answer, so a denial also turns app notifications off.
            AppNotificationSettings.setMessageNotificationsEnabled(this, grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            refreshSwitches();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, a cancelled picker or a result without a URI just resyncs the
        // switches.
        if (requestCode != REQUEST_STORAGE_DIRECTORY || resultCode != RESULT_OK
                || data == null || data.getData() == null) {
            refreshSwitches();
            return;
        }
        Uri treeUri = data.getData();
        // Keeps only the read and write bits from the returned intent, the ones
        // takePersistableUriPermission accepts.
        int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
            // Migration runs on a new single-thread executor off the main thread; a non-null
            // result URI is saved as the avatar URI and errors are dropped.
            Executors.newSingleThreadExecutor().execute(() -> {
                try {
                    Uri migrated = AppStorage.migratePrivateData(this, treeUri);
                    if (migrated != null) ProfileStore.saveAvatarUri(this, migrated.toString());
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ignored) {
        }
        // Runs at once without waiting for the migration to finish.
        refreshSwitches();
    }
}
