/*
 * Runs the storage settings screen: a per-account cloud backup switch, cloud backup and restore,
 * local zip export and import, and the result handling for system document pickers. Long tasks are
 * handed to CloudBackup, which reports progress and completion through the Listener callbacks
 * while this activity is attached between onStart and onStop. Pre-checks run on a single
 * background executor and post their outcome back with runOnUiThread. Each outcome is dropped if
 * the activity is finishing or destroyed. A single loading dialog is shared by every task, and all
 * prompts go through one dialog builder. Picker results come back by request code into
 * onActivityResult, where the auto-backup code is handled before the others.
 */
package com.daldenia.cn;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Implements CloudBackup.Listener so that backup, restore, export and import tasks can update the
 * loading dialog and the status line.
 */
public class StorageSettingsActivity extends AppCompatActivity implements CloudBackup.Listener {
  /**
   * When true, onCreate shows the fallback page from showUnavailable and returns before any view
   * lookup, so every view field bound in onCreate stays null.
   */
  private static final boolean TEMPORARILY_UNAVAILABLE = false;
  private static final boolean SHOW_EXTRA_SECTIONS = false;
  /**
   * These request codes tell the picker results apart in onActivityResult; they must differ from
   * each other and from REQUEST_AUTO_BACKUP, which is checked first.
   */
  private static final int REQUEST_STORAGE_DIRECTORY = 610;
  private static final int REQUEST_LOCAL_EXPORT = 611;
  private static final int REQUEST_LOCAL_IMPORT = 612;

  private TextView locationValue;
  private TextView cloudBackupStatus;
  private Dialog loadingDialog;
  /**
   * One background thread is shared by the export, import, import-manifest and restore pre-checks,
   * so queued checks run one at a time in submission order; it is shut down in onDestroy.
   */
  private final ExecutorService cloudCheckExecutor = Executors.newSingleThreadExecutor();
  private SwitchCompat cloudBackupSwitch;
  /**
   * True only while setCloudSwitch changes the switch from code, so the change listener ignores
   * that change instead of prompting or writing the preference.
   */
  private boolean updatingCloudSwitch;
  /**
   * Last known cloud backup record, read for its backed_up_at and size_bytes fields, or null when
   * none is known; it is replaced by status fetches, restore checks and successful finish
   * callbacks.
   */
  private JSONObject cloudBackup;
  /**
   * Set once any status attempt has completed; after that, renderCloudStatus stops showing the
   * loading text.
   */
  private boolean cloudStatusLoaded;
  /**
   * Only read when loaded with no known record: true gives the failed text, false gives the
   * no-backup text.
   */
  private boolean cloudStatusFailed;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The fallback page replaces the whole layout, so none of the listeners below are installed.
    if (TEMPORARILY_UNAVAILABLE) {
      showUnavailable();
      return;
    }
    setContentView(R.layout.activity_storage_settings);
    UiKit.applyPageChrome(this);
    locationValue = findViewById(R.id.storageLocationValue);
    cloudBackupStatus = findViewById(R.id.cloudBackupStatus);
    findViewById(R.id.storageBackButton).setOnClickListener(view -> finish());
    // The choose-storage button gets the rescue label and a click handler but is hidden further
    // down, and the migrate button is hidden too; their handlers stay attached.
    View rescueButton = findViewById(R.id.chooseStorageButton);
    if (rescueButton instanceof TextView) {
      ((TextView) rescueButton).setText(R.string.storage_rescue_button);
    }
    findViewById(R.id.migratePrivateButton).setVisibility(View.GONE);
    findViewById(R.id.chooseStorageButton).setOnClickListener(view -> chooseDirectory());
    findViewById(R.id.migratePrivateButton).setOnClickListener(view -> confirmMigrateToPrivate());
    UiKit.pressFeedback(findViewById(R.id.migratePrivateButton));
    findViewById(R.id.cloudBackupButton).setOnClickListener(view -> confirmBackup());
    findViewById(R.id.cloudRestoreButton).setOnClickListener(view -> checkRestore());
    UiKit.pressFeedback(findViewById(R.id.cloudBackupButton));
    UiKit.pressFeedback(findViewById(R.id.cloudRestoreButton));
    findViewById(R.id.localExportButton).setOnClickListener(view -> checkLocalExport());
    findViewById(R.id.localImportButton).setOnClickListener(view -> checkLocalImport());
    UiKit.pressFeedback(findViewById(R.id.localImportButton));
    findViewById(R.id.chooseStorageButton).setVisibility(View.GONE);
    UiKit.pressFeedback(findViewById(R.id.localExportButton));
    cloudBackupSwitch = findViewById(R.id.cloudBackupSwitch);
    // Turning the switch on does not enable backup yet: the switch is snapped back off without
    // firing this listener, and only the confirmation action enables it. Turning it off disables
    // at once.
    cloudBackupSwitch.setOnCheckedChangeListener((buttonView, checked) -> {
      if (updatingCloudSwitch) return;
      if (checked) {
        setCloudSwitch(false);
        showConfirmation(R.string.cloud_backup_section, getString(R.string.cloud_backup_notice),
            R.string.cloud_backup_enable, () -> setCloudBackupEnabled(true));
      } else {
        setCloudBackupEnabled(false);
      }
    });
    // Re-applying the stored flag syncs the switch and the card visibility, and starts the first
    // status fetch when backup is enabled.
    updateLocation();
    setCloudBackupEnabled(isCloudBackupEnabled());
    // The group holding the location text is hidden, although updateLocation still fills that text
    // and the external-storage warning.
    View localBackupGroup = (View) locationValue.getParent();
    if (localBackupGroup != null) localBackupGroup.setVisibility(View.GONE);
  }

  /**
   * Every cloud backup flag lives in this one private preferences file.
   */
  private SharedPreferences cloudPreferences() {
    return getSharedPreferences("cloud_backup", MODE_PRIVATE);
  }

  /**
   * The key is per account, for example user id 42 reads "enabled_42", so each account starts at
   * false until it opts in.
   */
  private boolean isCloudBackupEnabled() {
    return cloudPreferences().getBoolean("enabled_" + AuthSession.getUserId(this), false);
  }

  /**
   * Order matters: persist the flag, set the switch without triggering the listener, then show or
   * hide the card. A status fetch starts only while no earlier attempt has completed.
   */
  private void setCloudBackupEnabled(boolean enabled) {
    cloudPreferences().edit().putBoolean("enabled_" + AuthSession.getUserId(this), enabled).apply();
    setCloudSwitch(enabled);
    findViewById(R.id.cloudBackupCard).setVisibility(enabled ? View.VISIBLE : View.GONE);
    if (enabled && !cloudStatusLoaded) refreshCloudStatus();
  }

  /**
   * setChecked calls the change listener synchronously, so the flag must be set around it to make
   * the listener return early; it is cleared right after.
   */
  private void setCloudSwitch(boolean checked) {
    updatingCloudSwitch = true;
    cloudBackupSwitch.setChecked(checked);
    updatingCloudSwitch = false;
  }

  /**
   * Builds the fallback page in code: a 56dp navigation bar whose back action finishes, then a
   * body with weight 1 that fills the rest, holding a centred bold title and a secondary note.
   */
  private void showUnavailable() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(ContextCompat.getColor(this, R.color.page_background));
    root.addView(UiKit.navBar(this, UiText.s(R.string.storage_nav_title),
        v -> finish(), null), new LinearLayout.LayoutParams(-1, UiKit.dp(this, 56)));
    LinearLayout body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setGravity(Gravity.CENTER);
    body.setPadding(UiKit.dp(this, 32), UiKit.dp(this, 32), UiKit.dp(this, 32), UiKit.dp(this, 32));
    TextView title = new TextView(this);
    title.setText(getString(R.string.storage_unavailable));
    title.setTextSize(17);
    title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    title.setGravity(Gravity.CENTER);
    title.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
    body.addView(title, new LinearLayout.LayoutParams(-1, -2));
    TextView note = new TextView(this);
    note.setText(UiText.s(R.string.storage_sync_notice));
    note.setTextSize(13);
    note.setLineSpacing(0, 1.25f);
    note.setGravity(Gravity.CENTER);
    note.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
    LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(-1, -2);
    noteParams.topMargin = UiKit.dp(this, 10);
    body.addView(note, noteParams);
    root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
    setContentView(root);
    UiKit.applyPageChrome(this);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Registers for CloudBackup callbacks only while started, so progress and finish updates reach
    // this screen only between onStart and onStop.
    CloudBackup.attach(this);
  }

  @Override
  protected void onStop() {
    CloudBackup.detach(this);
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    // Dismisses the loading dialog before teardown. shutdown lets queued checks finish but accepts
    // no new ones, and their UI posts stop at the isFinishing or isDestroyed guard.
    hideLoading();
    cloudCheckExecutor.shutdown();
    super.onDestroy();
  }

  private void chooseDirectory() {
    // Refused while a cloud task runs. Otherwise it opens the system folder picker, and the
    // persistable flag lets the returned grant be kept.
    if (CloudBackup.isRunning()) {
      UiKit.toast(this, getString(R.string.cloud_backup_busy), false);
      return;
    }
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
    startActivityForResult(intent, REQUEST_STORAGE_DIRECTORY);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Results are routed in order: the auto-backup folder, then local export or import files, then
    // the storage folder. Canceled or empty results for those last three are ignored.
    if (handleAutoBackupResult(requestCode, resultCode, data)) return;
    if ((requestCode == REQUEST_LOCAL_EXPORT || requestCode == REQUEST_LOCAL_IMPORT)
        && resultCode == RESULT_OK && data != null && data.getData() != null) {
      if (requestCode == REQUEST_LOCAL_EXPORT) startLocalExport(data.getData());
      else confirmLocalImport(data.getData());
      return;
    }
    if (requestCode != REQUEST_STORAGE_DIRECTORY || resultCode != RESULT_OK
        || data == null || data.getData() == null) return;
    Uri uri = data.getData();
    // Only the read and write bits of the returned flags are passed, because
    // takePersistableUriPermission takes only those. A SecurityException ends the flow with the
    // failure message.
    int grantFlags = data.getFlags()
        & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    try {
      getContentResolver().takePersistableUriPermission(uri, grantFlags);
    } catch (SecurityException error) {
      showMessage(R.string.storage_title, getString(R.string.storage_migration_failed));
      return;
    }
    rescueFrom(uri);
  }

  /**
   * The chosen tree must already hold account data, otherwise a wrong-folder message is shown. On
   * confirm, storage is pointed at the tree and the data is copied back to private storage on a
   * one-off thread.
   */
  private void rescueFrom(Uri treeUri) {
    if (!AppStorage.treeHasAccountData(this, treeUri)) {
      showMessage(R.string.storage_title, getString(R.string.storage_rescue_wrong_folder));
      return;
    }
    showConfirmation(R.string.storage_rescue_confirm_title,
        getString(R.string.storage_rescue_confirm),
        R.string.storage_rescue_confirm_ok, () -> {
          AppStorage.useTreeForRescue(this, treeUri);
          showLoading(null);
          ExecutorService rescueExecutor = Executors.newSingleThreadExecutor();
          rescueExecutor.execute(() -> {
            try {
              AppStorage.migrateToPrivateData(getApplicationContext());
              ProfileStore.refreshFromDurableStorage(getApplicationContext());
              // Characters are reloaded first, and their result is passed into the chat summary
              // refresh so that summaries are rebuilt against the reloaded characters.
              ChatStore.refreshSummariesFromDurableStorage(getApplicationContext(),
                  CharacterStore.refreshFromDurableStorage(getApplicationContext()));
              runOnUiThread(() -> {
                hideLoading();
                // The sticker cache is cleared only after a successful rescue, on the UI thread.
                StickerStore.invalidateCache();
                updateLocation();
                UiKit.toast(this, getString(R.string.storage_rescue_done), true);
              });
            } catch (Exception error) {
              runOnUiThread(() -> {
                hideLoading();
                updateLocation();
                showMessage(R.string.storage_title, getString(R.string.storage_migration_failed));
              });
            }
          });
          // shutdown right after submitting lets the single queued task finish, then ends the
          // thread.
          rescueExecutor.shutdown();
        });
  }

  private void migrateData(Uri treeUri) {
    showLoading(null);
    Executors.newSingleThreadExecutor().execute(() -> {
      try {
        Uri avatarUri = AppStorage.migratePrivateData(this, treeUri);
        runOnUiThread(() -> {
          hideLoading();
          if (avatarUri != null) ProfileStore.saveAvatarUri(this, avatarUri.toString());
          updateLocation();
        });
      } catch (IOException error) {
        runOnUiThread(() -> {
          hideLoading();
          showMessage(R.string.storage_title, getString(R.string.storage_migration_failed));
        });
      }
    });
  }

  /**
   * Needs no running cloud task and a selected external tree. Without a tree it only refreshes the
   * location text and shows no prompt.
   */
  private void confirmMigrateToPrivate() {
    if (CloudBackup.isRunning()) {
      UiKit.toast(this, getString(R.string.cloud_backup_busy), false);
      return;
    }
    if (!AppStorage.hasSelectedStorage(this)) {
      updateLocation();
      return;
    }
    showConfirmation(R.string.storage_migrate_private,
        getString(R.string.storage_migrate_private_confirm),
        R.string.storage_migrate_private_action, this::migrateToPrivate);
  }

  private void migrateToPrivate() {
    showLoading(getString(R.string.storage_migrating));
    // The background work uses the application context for all store calls.
    Context appContext = getApplicationContext();
    ExecutorService migrateExecutor = Executors.newSingleThreadExecutor();
    migrateExecutor.execute(() -> {
      String failureDetail = null;
      try {
        AppStorage.migrateToPrivateData(appContext);
        // 迁移后按新位置重读内存中的数据。
        ProfileStore.refreshFromDurableStorage(appContext);
        ChatStore.refreshSummariesFromDurableStorage(appContext,
            CharacterStore.refreshFromDurableStorage(appContext));
        StickerStore.invalidateCache();
        // After the move, the avatar URI is re-saved from its new private location when one is
        // stored.
        android.net.Uri avatar = AppStorage.getStoredProfileAvatarUri(appContext);
        if (avatar != null) {
          ProfileStore.saveAvatarUri(appContext, avatar.toString());
        }
      } catch (IOException error) {
        // When the exception has no message, its class simple name is used instead, so a bare
        // IOException shows "IOException" in the failure text.
        failureDetail = error.getMessage() == null ? error.getClass().getSimpleName() : error.getMessage();
      }
      final String failure = failureDetail;
      runOnUiThread(() -> {
        if (isFinishing() || isDestroyed()) return;
        hideLoading();
        updateLocation();
        if (failure == null) {
          UiKit.toast(this, getString(R.string.storage_migrate_private_done), true);
        } else {
          showMessage(R.string.storage_migrate_private,
              getString(R.string.storage_migrate_private_failed, failure));
        }
      });
    });
    migrateExecutor.shutdown();
  }

  /**
   * First checks off the main thread that the account has data, treating a read error as no data.
   * Only then does it open a create-document picker for a zip with a suggested name.
   */
  private void checkLocalExport() {
    if (CloudBackup.isRunning()) {
      UiKit.toast(this, getString(R.string.local_backup_busy), false);
      return;
    }
    Context appContext = getApplicationContext();
    cloudCheckExecutor.execute(() -> {
      boolean hasData = false;
      try { hasData = AppStorage.hasAccountUserData(appContext); } catch (IOException ignored) { }
      final boolean finalHasData = hasData;
      runOnUiThread(() -> {
        if (isFinishing() || isDestroyed()) return;
        if (!finalHasData) {
          showMessage(R.string.local_backup_export_title, getString(R.string.cloud_backup_nothing));
          return;
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/zip")
            .putExtra(Intent.EXTRA_TITLE, CloudBackup.suggestedFileName());
        // The picker launch is guarded because a device may have no app that handles the intent;
        // in that case only a toast appears.
        try { startActivityForResult(intent, REQUEST_LOCAL_EXPORT); }
        catch (Exception error) { UiKit.toast(this, getString(R.string.appearance_no_file_app), false); }
      });
    });
  }

  /**
   * startExport returns false when another task already holds CloudBackup, and the loading dialog
   * appears only when the export started.
   */
  private void startLocalExport(Uri target) {
    if (CloudBackup.startExport(this, target)) {
      showLoading(getString(R.string.local_backup_exporting));
    } else {
      UiKit.toast(this, getString(R.string.local_backup_busy), false);
    }
  }

  /**
   * Import is allowed only when no local records exist, and a failed check is reported separately
   * from the conflict. The loading dialog covers the check.
   */
  private void checkLocalImport() {
    if (CloudBackup.isRunning()) {
      UiKit.toast(this, getString(R.string.local_backup_busy), false);
      return;
    }
    Context appContext = getApplicationContext();
    showLoading(getString(R.string.cloud_restore_checking));
    cloudCheckExecutor.execute(() -> {
      boolean hasOld = false;
      boolean failed = false;
      try { hasOld = MigrationExtras.hasLocalRecords(appContext); } catch (IOException error) { failed = true; }
      final boolean finalHasOld = hasOld;
      final boolean finalFailed = failed;
      runOnUiThread(() -> {
        if (isFinishing() || isDestroyed()) return;
        hideLoading();
        if (finalFailed) {
          showMessage(R.string.local_backup_import_title, getString(R.string.local_import_failed,
              getString(R.string.cloud_backup_local_error)));
          return;
        }
        if (finalHasOld) {
          showMessage(R.string.local_backup_import_title, getString(R.string.local_import_conflict));
          return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "application/zip", "application/x-zip-compressed", "application/octet-stream"});
        try { startActivityForResult(intent, REQUEST_LOCAL_IMPORT); }
        catch (Exception error) { UiKit.toast(this, getString(R.string.appearance_no_file_app), false); }
      });
    });
  }

  private void confirmLocalImport(Uri source) {
    Context appContext = getApplicationContext();
    showLoading(getString(R.string.local_import_reading));
    cloudCheckExecutor.execute(() -> {
      // The manifest and the file size are both read on the background thread; a null manifest
      // means the file is not a readable backup.
      JSONObject parsed = CloudBackup.peekManifest(appContext, source);
      long size = documentSize(appContext, source);
      runOnUiThread(() -> {
        if (isFinishing() || isDestroyed()) return;
        hideLoading();
        if (parsed == null) {
          showMessage(R.string.local_backup_import_title, getString(R.string.local_import_invalid));
          return;
        }
        // A positive created_at is formatted as a millisecond time, yyyy-MM-dd HH:mm in the
        // default locale and zone. A missing or zero value gives the unknown-time text.
        long createdAt = parsed.optLong("created_at", 0);
        String createdText = createdAt > 0
            ? new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(createdAt))
            : getString(R.string.local_import_unknown_time);
        // Sizes of zero or below, including the -1 from documentSize, show as a dash.
        String sizeText = size > 0 ? Formatter.formatShortFileSize(this, size) : "—";
        String message = getString(R.string.local_import_confirm_message, createdText, sizeText);
        int sourceUserId = parsed.optInt("user_id", 0);
        // The other-account warning is added only when the backup carries a positive user id that
        // differs from the current one; a missing id, read as 0, is not flagged.
        if (sourceUserId > 0 && sourceUserId != AuthSession.getUserId(this)) {
          message = message + "\n" + getString(R.string.local_import_confirm_other_account);
        }
        // The inventory section is appended only when at least one counter is positive.
        String inventory = inventoryText(parsed.optJSONObject("inventory"));
        if (!inventory.isEmpty()) {
          message = message + "\n\n" + getString(R.string.local_import_inventory, inventory);
        }
        showConfirmation(R.string.local_backup_import_title, message,
            R.string.local_import_action, () -> {
              // startImport checks again for a busy task, because one may have started while the
              // dialog was open.
              if (CloudBackup.startImport(this, source)) {
                showLoading(getString(R.string.local_import_reading));
              } else {
                UiKit.toast(this, getString(R.string.local_backup_busy), false);
              }
            });
      });
    });
  }

  /**
   * Each row pairs a count with its format string. For counts characters 3, messages 0 and
   * media_files 5, two phrases are joined with "、". Missing keys read as 0 and are skipped, and a
   * null or all-zero inventory gives "".
   */
  private String inventoryText(JSONObject inventory) {
    if (inventory == null) return "";
    List<String> parts = new ArrayList<>();
    int[][] counters = {
        {inventory.optInt("characters"), R.string.local_import_inventory_item_characters},
        {inventory.optInt("messages"), R.string.local_import_inventory_item_messages},
        {inventory.optInt("media_files"), R.string.local_import_inventory_item_media},
        {inventory.optInt("memory_files"), R.string.local_import_inventory_item_memory},
        {inventory.optInt("wiki_pages"), R.string.local_import_inventory_item_wiki},
        {inventory.optInt("decor_packs"), R.string.local_import_inventory_item_decor},
    };
    for (int[] counter : counters) {
      if (counter[0] > 0) parts.add(getString(counter[1], counter[0]));
    }
    return TextUtils.join("、", parts);
  }

  /**
   * Queries only the SIZE column and returns -1 when there is no cursor or row, when the size is
   * null, or on any exception; try-with-resources closes the cursor.
   */
  private static long documentSize(Context context, Uri uri) {
    try (Cursor cursor = context.getContentResolver().query(
        uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
      if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) return cursor.getLong(0);
    } catch (Exception ignored) { }
    return -1;
  }

  /**
   * With no session token it skips the network and marks the status as loaded and failed. Both
   * callbacks ignore results that arrive after the activity ends.
   */
  private void refreshCloudStatus() {
    String token = AuthSession.getSessionToken(this);
    if (token.isEmpty()) {
      cloudStatusLoaded = true;
      cloudStatusFailed = true;
      renderCloudStatus();
      return;
    }
    CloudBackupApi.status(token, new AuthApi.Callback() {
      @Override public void onSuccess(JSONObject response) {
        if (isFinishing() || isDestroyed()) return;
        JSONObject data = response.optJSONObject("data");
        cloudBackup = data == null ? null : data.optJSONObject("backup");
        cloudStatusLoaded = true;
        cloudStatusFailed = false;
        renderCloudStatus();
      }

      @Override public void onFailure(String message) {
        if (isFinishing() || isDestroyed()) return;
        cloudStatusLoaded = true;
        // A failed fetch keeps any earlier record, so the status line counts as failed only when
        // nothing was ever known and otherwise keeps showing the old backup.
        cloudStatusFailed = cloudBackup == null;
        renderCloudStatus();
      }
    });
  }

  /**
   * Display priority: a known record with its time and size, then loading, then failed or none.
   */
  private void renderCloudStatus() {
    if (cloudBackup != null) {
      cloudBackupStatus.setText(getString(R.string.cloud_backup_status_value,
          backupTime(cloudBackup), backupSize(cloudBackup)));
      return;
    }
    if (!cloudStatusLoaded) {
      cloudBackupStatus.setText(R.string.cloud_backup_status_loading);
      return;
    }
    cloudBackupStatus.setText(cloudStatusFailed
        ? R.string.cloud_backup_status_failed : R.string.cloud_backup_status_none);
  }

  private void confirmBackup() {
    if (CloudBackup.isRunning()) {
      UiKit.toast(this, getString(R.string.cloud_backup_busy), false);
      return;
    }
    String message = getString(R.string.cloud_backup_confirm_message);
    // When a cloud backup already exists, the prompt adds a replace notice with that backup's
    // time.
    if (cloudBackup != null) {
      message += "\n" + getString(R.string.cloud_backup_confirm_replace, backupTime(cloudBackup));
    }
    showConfirmation(R.string.cloud_backup_title, message, R.string.cloud_backup_action, () -> {
      // The result of startBackup is rechecked, since another task may have started while the
      // dialog was open.
      if (CloudBackup.startBackup(this)) showLoading(getString(R.string.cloud_backup_packing));
      else UiKit.toast(this, getString(R.string.cloud_backup_busy), false);
    });
  }

  /**
   * Needs a session token. On the executor, local data is checked first, and the cloud is queried
   * only when none exists. An API error shows its own message, while a local read error shows a
   * generic local-error text.
   */
  private void checkRestore() {
    if (CloudBackup.isRunning()) {
      UiKit.toast(this, getString(R.string.cloud_backup_busy), false);
      return;
    }
    String token = AuthSession.getSessionToken(this);
    if (token.isEmpty()) {
      showMessage(R.string.cloud_restore_title, getString(R.string.cloud_backup_login_required));
      return;
    }
    Context appContext = getApplicationContext();
    showLoading(getString(R.string.cloud_restore_checking));
    cloudCheckExecutor.execute(() -> {
      boolean hasLocal = false;
      JSONObject backup = null;
      String error = null;
      try {
        hasLocal = AppStorage.hasAccountUserData(appContext);
        if (!hasLocal) backup = CloudBackupApi.currentBackup(token);
      } catch (AuthApi.ApiException networkError) {
        error = networkError.getMessage();
      } catch (IOException localError) {
        error = appContext.getString(R.string.cloud_backup_local_error);
      }
      boolean finalHasLocal = hasLocal;
      JSONObject finalBackup = backup;
      String finalError = error;
      runOnUiThread(() -> {
        if (isFinishing() || isDestroyed()) return;
        hideLoading();
        if (finalError != null) {
          showMessage(R.string.cloud_restore_title, getString(R.string.cloud_restore_failed, finalError));
          return;
        }
        if (finalHasLocal) {
          showMessage(R.string.cloud_restore_title, getString(R.string.cloud_restore_conflict));
          return;
        }
        // A successful check also refreshes the status line; a null backup means the server has
        // none, so the empty message is shown.
        cloudBackup = finalBackup;
        cloudStatusLoaded = true;
        cloudStatusFailed = false;
        renderCloudStatus();
        if (finalBackup == null) {
          showMessage(R.string.cloud_restore_title, getString(R.string.cloud_restore_empty));
          return;
        }
        confirmRestore(finalBackup);
      });
    });
  }

  private void confirmRestore(JSONObject backup) {
    showConfirmation(R.string.cloud_restore_title,
        getString(R.string.cloud_restore_confirm_message, backupTime(backup), backupSize(backup)),
        R.string.cloud_restore_action, () -> {
          if (CloudBackup.startRestore(this)) showLoading(getString(R.string.cloud_restore_preparing));
          else UiKit.toast(this, getString(R.string.cloud_backup_busy), false);
        });
  }

  /**
   * Progress text reuses the loading dialog, creating one when none is showing.
   */
  @Override public void onCloudBackupProgress(CharSequence message) {
    showLoading(message);
  }

  @Override public void onCloudBackupFinished(int type, boolean success,
      CharSequence message, JSONObject backup) {
    hideLoading();
    // 2 为本地导出，3 为本地导入，1 为云端恢复
    boolean localTransfer = type == 2 || type == 3;
    if (success) {
      // Only results that carry a backup record update the status line, but every success shows
      // the message as a toast.
      if (backup != null) {
        cloudBackup = backup;
        cloudStatusLoaded = true;
        cloudStatusFailed = false;
        renderCloudStatus();
      }
      UiKit.toast(this, message, true);
      return;
    }
    int title = type == 2 ? R.string.local_backup_export_title
        : type == 3 ? R.string.local_backup_import_title
        : type == 1 ? R.string.cloud_restore_title
        : R.string.cloud_backup_title;
    showMessage(title, message);
    // The cloud status is fetched again only after failed cloud operations, not after failed local
    // transfers.
    if (!localTransfer) refreshCloudStatus();
  }

  /**
   * Keeps at most the first 16 characters of backed_up_at; shorter values, including the empty
   * default, are returned unchanged.
   */
  private static String backupTime(JSONObject backup) {
    String value = backup.optString("backed_up_at", "");
    return value.length() >= 16 ? value.substring(0, 16) : value;
  }

  /**
   * A negative or missing size_bytes is clamped to 0 before formatting.
   */
  private String backupSize(JSONObject backup) {
    long size = Math.max(0, backup.optLong("size_bytes", 0));
    return Formatter.formatShortFileSize(this, size);
  }

  /**
   * A dialog that is already showing is reused and only its text is changed. A null message leaves
   * the text as it is. The window size is set after show because the layout is applied to the
   * shown window.
   */
  private void showLoading(CharSequence message) {
    if (isFinishing() || isDestroyed()) return;
    if (loadingDialog == null || !loadingDialog.isShowing()) {
      loadingDialog = new Dialog(this);
      loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      loadingDialog.setContentView(R.layout.dialog_auth_loading);
      Window window = loadingDialog.getWindow();
      if (window != null) window.setBackgroundDrawable(new ColorDrawable(0));
      UiKit.prepareDialog(loadingDialog, 0);
      loadingDialog.show();
      if (window != null) window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
          WindowManager.LayoutParams.WRAP_CONTENT);
    }
    if (message != null) {
      TextView messageText = loadingDialog.findViewById(R.id.loadingDialogMessage);
      if (messageText != null) messageText.setText(message);
    }
  }

  /**
   * Dropping the reference makes the next showLoading build a fresh dialog.
   */
  private void hideLoading() {
    if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
    loadingDialog = null;
  }

  private void showMessage(int title, CharSequence message) {
    showDialog(title, message, 0, null);
  }

  private void showConfirmation(int title, CharSequence message, int action, Runnable confirmed) {
    showDialog(title, message, action, confirmed);
  }

  /**
   * Does nothing while finishing. With no action it shows one button with the auth_confirm text
   * that only dismisses. Otherwise Cancel dismisses, and Confirm dismisses before it runs the
   * action. The width is 80 percent of the reference width.
   */
  private void showDialog(int title, CharSequence message, int action, Runnable confirmed) {
    if (isFinishing() || isDestroyed()) return;
    Dialog dialog = new Dialog(this);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    View layout = LayoutInflater.from(this).inflate(R.layout.dialog_action_confirmation, null, false);
    ((TextView) layout.findViewById(R.id.actionDialogTitle)).setText(title);
    ((TextView) layout.findViewById(R.id.actionDialogMessage)).setText(message);
    View cancel = layout.findViewById(R.id.actionDialogCancel);
    TextView confirm = layout.findViewById(R.id.actionDialogConfirm);
    if (confirmed == null) {
      cancel.setVisibility(View.GONE);
      confirm.setText(R.string.auth_confirm);
      confirm.setOnClickListener(v -> dialog.dismiss());
    } else {
      cancel.setOnClickListener(v -> dialog.dismiss());
      confirm.setText(action);
      confirm.setOnClickListener(v -> { dialog.dismiss(); confirmed.run(); });
    }
    dialog.setContentView(layout);
    Window window = dialog.getWindow();
    if (window != null) window.setBackgroundDrawable(new ColorDrawable(0));
    UiKit.prepareDialog(dialog);
    dialog.show();
    if (window != null) window.setLayout((int) (UiKit.refWidth(getResources()) * 0.80f),
        WindowManager.LayoutParams.WRAP_CONTENT);
  }

  /**
   * An empty tree URI means private storage, so the warning is hidden and the private label is
   * shown. Otherwise the folder display name is shown, falling back to the raw URI string when the
   * tree or its name is unavailable.
   */
  private void updateLocation() {
    String configuredTree = AppStorage.getStorageTreeUri(this);
    findViewById(R.id.storageExternalWarning).setVisibility(
        configuredTree.isEmpty() ? View.GONE : View.VISIBLE);
    if (configuredTree.isEmpty()) {
      locationValue.setText(R.string.storage_private_location);
      return;
    }
    DocumentFile tree = DocumentFile.fromTreeUri(this, Uri.parse(configuredTree));
    String name = tree == null ? configuredTree : tree.getName();
    locationValue.setText(name == null ? configuredTree : name);
  }

  /**
   * Stays null until the auto-backup section is built; renderAutoBackupSection does nothing while
   * it is null.
   */
  private LinearLayout autoBackupCard;

  private void addAutoBackupSection() {
    View reference = findViewById(R.id.chooseStorageButton);
    if (reference == null || !(reference.getParent() instanceof ViewGroup)) return;
    ViewGroup parent = (ViewGroup) reference.getParent();
    int index = parent.indexOfChild(reference);
    TextView label = new TextView(this);
    label.setText(R.string.auto_backup_row_title);
    label.setTextSize(13);
    label.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
    label.setPadding(UiKit.dp(this, 4), 0, UiKit.dp(this, 4), 0);
    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, -2);
    labelParams.topMargin = UiKit.dp(this, 22);
    parent.addView(label, index + 1, labelParams);

    autoBackupCard = new LinearLayout(this);
    autoBackupCard.setOrientation(LinearLayout.VERTICAL);
    autoBackupCard.setBackgroundResource(R.drawable.background_card_group);
    autoBackupCard.setPadding(UiKit.dp(this, 16), UiKit.dp(this, 14),
        UiKit.dp(this, 16), UiKit.dp(this, 16));
    LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
    cardParams.topMargin = UiKit.dp(this, 10);
    parent.addView(autoBackupCard, index + 2, cardParams);
    renderAutoBackupSection();
  }

  private void updateAutoBackupSummary() {
    renderAutoBackupSection();
  }

  /**
   * Rebuilds the card from scratch each time with removeAllViews, so repeated refreshes never
   * duplicate rows. The layout depends on whether a backup directory is configured.
   */
  private void renderAutoBackupSection() {
    if (autoBackupCard == null) return;
    autoBackupCard.removeAllViews();
    boolean enabled = AutoBackup.isConfigured(this);

    // 状态行：彩色点 + 标题
    LinearLayout statusRow = new LinearLayout(this);
    statusRow.setGravity(Gravity.CENTER_VERTICAL);
    View dot = new View(this);
    GradientDrawable dotShape = new GradientDrawable();
    dotShape.setShape(GradientDrawable.OVAL);
    dotShape.setColor(ContextCompat.getColor(this,
        enabled ? R.color.brand_green : R.color.text_hint));
    dot.setBackground(dotShape);
    statusRow.addView(dot, new LinearLayout.LayoutParams(
        UiKit.dp(this, 8), UiKit.dp(this, 8)));
    TextView title = new TextView(this);
    title.setText(getString(enabled ? R.string.storage_backup_on_hourly : R.string.storage_backup_off));
    title.setTextSize(15);
    title.setTypeface(Typeface.DEFAULT_BOLD);
    title.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-2, -2);
    titleParams.setMarginStart(UiKit.dp(this, 8));
    statusRow.addView(title, titleParams);
    autoBackupCard.addView(statusRow);

    // 详情
    TextView detail = new TextView(this);
    detail.setTextSize(13);
    detail.setLineSpacing(0, 1.2f);
    detail.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
    if (enabled) {
      // A last-success time of zero or below shows the never text; otherwise it is formatted as
      // MM-dd HH:mm.
      long last = AutoBackup.lastSuccess(this);
      String lastText = last <= 0 ? getString(R.string.auto_backup_row_never)
          : DateFormat.format("MM-dd HH:mm", last).toString();
      String text = getString(R.string.auto_backup_row_on,
          AutoBackup.directoryName(this), lastText);
      String error = AutoBackup.lastError(this);
      // A non-empty last error is appended on its own line under the status detail.
      if (!error.isEmpty()) text += "\n" + getString(R.string.auto_backup_failed, error);
      detail.setText(text);
    } else {
      detail.setText(R.string.auto_backup_row_off);
    }
    LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(-1, -2);
    detailParams.topMargin = UiKit.dp(this, 6);
    autoBackupCard.addView(detail, detailParams);

    if (!enabled) {
      TextView choose = new TextView(this);
      choose.setText(R.string.auto_backup_choose);
      UiKit.styleButton(choose, true);
      choose.setOnClickListener(view -> pickAutoBackupDirectory());
      LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
          -1, UiKit.dp(this, 46));
      buttonParams.topMargin = UiKit.dp(this, 14);
      autoBackupCard.addView(choose, buttonParams);
    } else {
      LinearLayout actions = new LinearLayout(this);
      TextView runNow = new TextView(this);
      runNow.setText(R.string.auto_backup_now);
      UiKit.styleButton(runNow, true);
      runNow.setOnClickListener(view -> {
        UiKit.toast(this, getString(R.string.auto_backup_started), true);
        // The run-now callback hops to the UI thread and re-renders only if the activity is still
        // alive.
        AutoBackup.runNow(this, () -> runOnUiThread(() -> {
          if (!isFinishing() && !isDestroyed()) renderAutoBackupSection();
        }));
      });
      actions.addView(runNow, new LinearLayout.LayoutParams(0, UiKit.dp(this, 46), 1));
      TextView change = new TextView(this);
      change.setText(R.string.auto_backup_change);
      UiKit.styleButton(change, false);
      change.setOnClickListener(view -> pickAutoBackupDirectory());
      LinearLayout.LayoutParams changeParams = new LinearLayout.LayoutParams(
          0, UiKit.dp(this, 46), 1);
      changeParams.setMarginStart(UiKit.dp(this, 10));
      actions.addView(change, changeParams);
      LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
      actionParams.topMargin = UiKit.dp(this, 14);
      autoBackupCard.addView(actions, actionParams);

      TextView disable = new TextView(this);
      disable.setText(R.string.auto_backup_disable);
      disable.setTextSize(15);
      disable.setGravity(Gravity.CENTER);
      disable.setTextColor(ContextCompat.getColor(this, R.color.danger_red));
      disable.setPadding(0, UiKit.dp(this, 10), 0, 0);
      // Disabling re-renders at once, so the card switches back to the choose-folder button.
      disable.setOnClickListener(view -> {
        AutoBackup.disable(this);
        renderAutoBackupSection();
        UiKit.toast(this, getString(R.string.auto_backup_disabled), true);
      });
      autoBackupCard.addView(disable, new LinearLayout.LayoutParams(-1, -2));
    }
  }

  /**
   * This request code is checked in handleAutoBackupResult before every other code.
   */
  private static final int REQUEST_AUTO_BACKUP = 7102;

  private void pickAutoBackupDirectory() {
    // Unlike the storage folder picker, this request does not ask for prefix permission. A device
    // with no picker app gets a toast.
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    try {
      startActivityForResult(intent, REQUEST_AUTO_BACKUP);
    } catch (Exception error) {
      UiKit.toast(this, getString(R.string.appearance_no_file_app), false);
    }
  }

  // 处理自动备份目录的选择结果；不属于自动备份的请求返回 false。
  private boolean handleAutoBackupResult(int requestCode, int resultCode, Intent data) {
    // Any other code returns false, so onActivityResult goes on to its own cases.
    if (requestCode != REQUEST_AUTO_BACKUP) return false;
    if (resultCode == RESULT_OK && data != null && data.getData() != null) {
      Uri uri = data.getData();
      // A failure to persist the grant is ignored; the directory is still saved and marked as
      // prompted.
      try {
        getContentResolver().takePersistableUriPermission(uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      } catch (Exception ignored) { }
      AutoBackup.markPrompted(this);
      AutoBackup.setDirectory(this, uri);
      UiKit.toast(this, getString(R.string.auto_backup_enabled), true);
      // 稍后再刷新一次摘要。
      locationValue.postDelayed(this::updateAutoBackupSummary, 1500);
    }
    // Runs for every auto-backup result, including a canceled one, so the card always reflects the
    // stored state.
    updateAutoBackupSummary();
    return true;
  }
}
