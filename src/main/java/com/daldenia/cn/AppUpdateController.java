/*
 * Drives update checks and the update dialog for both automatic and user-started checks. check
 * calls AppUpdateApi and, on the reply, chooses between a forced dialog, a queued turn through
 * LaunchPopups, a toast or nothing, taking a stored skipped version code into account. showUpdate
 * keeps one dialog at a time in showing, wires it to AppUpdateDownloader for progress and
 * completion, and removes that wiring on dismiss or when its activity is destroyed. install hands
 * the APK to the system installer through a FileProvider URI, first sending the user to the
 * unknown-sources setting when needed and retrying once they come back.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

/** 更新检查与更新弹窗：自动检查和手动检查都从这里进。 */
final class AppUpdateController {

    private static final String PREFS = "app_update";
    private static final String KEY_SKIPPED = "skipped_version_code";
    /**
     * The update dialog currently on screen; a dismiss listener clears it only if it still holds
     * that same dialog.
     */
    private static Dialog showing;
    /**
     * Foreground entry count at the last automatic check; -1 means the next autoCheck always runs.
     */
    private static int lastAutoCheckEntry = -1;

    static boolean isShowing() {
        return showing != null && showing.isShowing();
    }

    private AppUpdateController() {
    }

    /** 自动检查：每进入一次前台只查一次。 */
    static void autoCheck(Activity activity) {
        int entry = DaldeniaApplication.foregroundEntryCount();
        // A call that sees the same count as the previous one is skipped, so repeated calls during
        // one foreground stay reach the network only once.
        if (entry == lastAutoCheckEntry) {
            return;
        }
        lastAutoCheckEntry = entry;
        check(activity, false);
    }

    private static long skippedVersion(Activity activity) {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_SKIPPED, 0);
    }

    private static void rememberSkipped(Activity activity, long code) {
        // Zero or negative codes are never stored, so a version without a code can't be skipped;
        // check shows such versions anyway.
        if (code <= 0) {
            return;
        }
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putLong(KEY_SKIPPED, code).apply();
    }

    static void manualCheck(Activity activity) {
        check(activity, true);
    }

    private static void check(Activity activity, boolean manual) {
        Dialog loading = manual ? showLoading(activity) : null;
        // Automatic checks take a ticket from LaunchPopups.expect and hand it back through done in
        // both the success and the failure callback; manual checks take none.
        int ticket = manual ? 0 : LaunchPopups.expect(0);
        AppUpdateApi.check(activity, new AuthApi.Callback() {
            @Override
            public void onSuccess(JSONObject json) {
                if (loading != null) {
                    loading.dismiss();
                }
                // 自动检查无论结果如何都归还票据。
                if (!manual) {
                    LaunchPopups.done(0, ticket);
                }
                // The ticket is returned before this check, so a finished activity still releases
                // it.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                AppUpdateApi.Version version = AppUpdateApi.parse(json);
                // A forced update from an automatic check skips both the onboarding block and the
                // skip record.
                if (version != null && !manual && version.force) {
                    // 强更直接占用弹窗位。
                    LaunchPopups.request(0);
                    showUpdate(activity, version);
                    return;
                }
                // 新手指引没走完时不弹，下次回到前台再查。
                if (version != null && !manual && OnboardingGuide.blocksPopups(activity)) {
                    // Resetting to -1 defeats the once-per-entry guard in autoCheck, so the next
                    // automatic check runs again.
                    lastAutoCheckEntry = -1;
                    return;
                }
                // Passes for manual checks, a null version, forced updates, versions without a
                // code, or a code above the skipped one. Example: with 40 skipped, an optional
                // code 42 is offered, while an optional code 40 is dropped silently.
                if (version == null || manual || version.force || version.code <= 0
                        || skippedVersion(activity) < version.code) {
                    if (version != null && !manual) {
                        // 自动检查发现的新版排队等弹窗位。
                        LaunchPopups.offer(1, () -> {
                            // 轮到时页面已结束就放弃。
                            if (activity.isFinishing() || activity.isDestroyed()) {
                                return false;
                            }
                            showUpdate(activity, version);
                            return true;
                        }, null);
                        return;
                    }
                    // Manual checks show the dialog directly, even for a version the user skipped;
                    // a null version from a manual check means already up to date.
                    if (version != null) {
                        showUpdate(activity, version);
                    } else if (manual) {
                        UiKit.toast(activity, activity.getString(R.string.app_update_latest), true);
                    }
                }
            }

            @Override
            public void onFailure(String message) {
                if (loading != null) {
                    loading.dismiss();
                }
                if (!manual) {
                    LaunchPopups.done(0, ticket);
                }
                // Automatic failures stay silent; only manual checks report them, and only while
                // the activity is not finishing.
                if (manual && !activity.isFinishing()) {
                    UiKit.toast(activity, activity.getString(R.string.app_update_failed), false);
                }
            }
        });
    }

    private static void openBrowser(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUpdateApi.downloadUrl())));
        } catch (Exception ignored) {
            UiKit.toast(activity, activity.getString(R.string.app_update_no_browser), false);
        }
    }

    /**
     * Negative byte counts are clamped to 0; for example, 5,242,880 bytes gives "5.0". Locale.ROOT
     * keeps the decimal separator a dot.
     */
    private static String megabytes(long bytes) {
        // 按 MiB 换算。
        return String.format(Locale.ROOT, "%.1f", Math.max(0, bytes) / (1024d * 1024d));
    }

    /** 安装 APK；没有安装未知来源应用的权限时先引导去授权，回到前台后再试一次。 */
    static void install(Activity activity, File apk) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()
                || apk == null || !apk.isFile()) {
            return;
        }
        // From API 26 on, installing needs the per-app unknown-sources grant, which
        // canRequestPackageInstalls reports.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !activity.getPackageManager().canRequestPackageInstalls()) {
            UiKit.toast(activity, activity.getString(R.string.app_update_need_permission), false);
            // The resume hook is registered before the settings page opens, so the return from
            // that page is not missed.
            awaitInstallPermission(activity, apk);
            try {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (Exception ignored) {
                // 打不开授权页时改走浏览器下载。
                openBrowser(activity);
            }
            return;
        }
        try {
            // The authority must match a FileProvider declared as the package name plus
            // .fileprovider, or getUriForFile throws and the install-failed toast is shown.
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider", apk);
            activity.startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    // 授予安装器读取该文件的权限。
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            UiKit.toast(activity, activity.getString(R.string.app_update_install_failed), false);
        }
    }

    private static void awaitInstallPermission(Activity activity, File apk) {
        Application application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Set once the activity pauses, so only a resume after it has actually left counts as
            // the return from settings.
            private boolean left;

            @Override
            public void onActivityPaused(Activity paused) {
                if (paused == activity) {
                    left = true;
                }
            }

            @Override
            public void onActivityResumed(Activity resumed) {
                if (resumed != activity || !left) {
                    return;
                }
                // The hook removes itself on the first qualifying resume, so each prompt retries
                // once; if install still finds no permission, it registers a new hook and opens
                // settings again.
                application.unregisterActivityLifecycleCallbacks(this);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && activity.getPackageManager().canRequestPackageInstalls()) {
                    install(activity, apk);
                } else {
                    UiKit.toast(activity, activity.getString(R.string.app_update_permission_denied), false);
                }
            }

            @Override
            public void onActivityDestroyed(Activity destroyed) {
                if (destroyed == activity) {
                    // Removing the hook on destroy stops the application from keeping this
                    // activity reachable after it is gone.
                    application.unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityCreated(Activity created, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity started) {
            }

            @Override
            public void onActivityStopped(Activity stopped) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity saved, Bundle bundle) {
            }
        });
    }

    /** 手动检查时的加载框。 */
    private static Dialog showLoading(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_auth_loading);
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.loadingDialogMessage)).setText(R.string.app_update_checking);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        UiKit.prepareDialog(dialog, 0);
        dialog.show();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    private static void showUpdate(Activity activity, AppUpdateApi.Version version) {
        // An update dialog already open on the same activity is kept and this request dropped; a
        // dialog on another activity is dismissed first.
        if (showing != null && showing.isShowing()) {
            if (showing.getOwnerActivity() == activity) {
                return;
            }
            try {
                showing.dismiss();
            } catch (Exception ignored) {
            }
        }
        Dialog dialog = new Dialog(activity);
        dialog.setOwnerActivity(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_app_update, null, false);
        ((TextView) view.findViewById(R.id.updateDialogTitle))
                .setText(activity.getString(R.string.app_update_title, version.name));
        ((TextView) view.findViewById(R.id.updateDialogTime)).setText(version.publishedAt);
        ((TextView) view.findViewById(R.id.updateDialogContent)).setText(version.content);
        DialogScroll.cap(view.findViewById(R.id.updateDialogContent));
        TextView cancel = view.findViewById(R.id.updateDialogCancel);
        if (version.force) {
            cancel.setVisibility(View.GONE);
        } else {
            cancel.setVisibility(View.VISIBLE);
            cancel.setText(R.string.app_update_skip);
            // Skip stores this code, so later automatic checks hide this version and any lower
            // optional one until a higher code arrives.
            cancel.setOnClickListener(v -> {
                rememberSkipped(activity, version.code);
                dialog.dismiss();
            });
        }
        dialog.setOnDismissListener(d -> {
            if (showing == d) {
                showing = null;
            }
        });
        // A one-element array lets the dismiss listener, set further down, reach this dialog's
        // download listener.
        final AppUpdateDownloader.Listener[] listenerRef = new AppUpdateDownloader.Listener[1];
        TextView confirm = view.findViewById(R.id.updateDialogConfirm);
        View progressBlock = view.findViewById(R.id.updateDialogProgressBlock);
        ProgressBar progressBar = view.findViewById(R.id.updateDialogProgress);
        TextView progressText = view.findViewById(R.id.updateDialogProgressText);
        view.findViewById(R.id.updateDialogBrowser).setOnClickListener(v -> openBrowser(activity));
        AppUpdateDownloader.Listener listener = new AppUpdateDownloader.Listener() {
            @Override
            public void onProgress(long done, long total) {
                progressBlock.setVisibility(View.VISIBLE);
                confirm.setEnabled(false);
                confirm.setAlpha(0.6f);
                if (total > 0) {
                    // The bar uses a 0–1000 scale while the text uses whole percent; e.g. 3 MiB of
                    // 12 MiB gives 250 on the bar and 25%.
                    int percent = (int) Math.min(100, done * 100 / total);
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress((int) Math.min(1000, done * 1000 / total));
                    confirm.setText(activity.getString(R.string.app_update_downloading_percent, percent));
                    progressText.setText(activity.getString(R.string.app_update_progress,
                            megabytes(done), megabytes(total), percent));
                } else {
                    // A total of zero or less means the size is unknown, so the bar turns
                    // indeterminate and only the downloaded amount is shown.
                    progressBar.setIndeterminate(true);
                    confirm.setText(R.string.app_update_downloading);
                    progressText.setText(activity.getString(R.string.app_update_progress_unknown, megabytes(done)));
                }
            }

            @Override
            public void onFinished(File apk) {
                progressBlock.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(false);
                progressBar.setProgress(1000);
                progressText.setText(R.string.app_update_download_done);
                confirm.setEnabled(true);
                confirm.setAlpha(1f);
                confirm.setText(R.string.app_update_install);
                // The button now installs the finished file, so the user can start the install
                // again from the dialog.
                confirm.setOnClickListener(v -> install(activity, apk));
                // 下载完成后直接拉起安装。
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    install(activity, apk);
                }
            }

            @Override
            public void onFailed(String message) {
                progressBlock.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(false);
                progressText.setText(message);
                // The confirm button keeps its download click handler, so pressing retry starts a
                // new download for this version code.
                confirm.setEnabled(true);
                confirm.setAlpha(1f);
                confirm.setText(R.string.app_update_retry);
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    UiKit.toast(activity, message, false);
                }
            }
        };
        confirm.setOnClickListener(v -> {
            File ready = AppUpdateDownloader.ready(activity, version.code);
            if (ready != null) {
                // 该版本已下载好，直接进入安装。
                listener.onFinished(ready);
                return;
            }
            AppUpdateDownloader.start(activity, version.code, listener);
            // Shows the indeterminate downloading state at once, before the first real progress
            // event arrives.
            listener.onProgress(0, -1);
        });
        // 下载仍在进行时接上进度回调。
        if (AppUpdateDownloader.isRunning()) {
            // Attaching only while a download is running connects a reopened dialog to the
            // transfer that is still in progress.
            AppUpdateDownloader.attach(listener);
        }
        listenerRef[0] = listener;
        Application application = activity.getApplication();
        Application.ActivityLifecycleCallbacks cleanup = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity destroyed) {
                if (destroyed == activity) {
                    // The page may go away with the dialog still open; dismissing it runs the
                    // dismiss listener's cleanup.
                    dialog.dismiss();
                }
            }

            @Override
            public void onActivityCreated(Activity created, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity started) {
            }

            @Override
            public void onActivityResumed(Activity resumed) {
            }

            @Override
            public void onActivityPaused(Activity paused) {
            }

            @Override
            public void onActivityStopped(Activity stopped) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity saved, Bundle bundle) {
            }
        };
        application.registerActivityLifecycleCallbacks(cleanup);
        // Besides clearing showing, this detaches the download listener and removes the lifecycle
        // hook, so neither outlives the dialog.
        dialog.setOnDismissListener(d -> {
            if (showing == d) {
                showing = null;
            }
            AppUpdateDownloader.detach(listenerRef[0]);
            application.unregisterActivityLifecycleCallbacks(cleanup);
        });
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams p = window.getAttributes();
            // Dims the page behind the dialog to 32% while it is up.
            p.dimAmount = 0.32f;
            window.setAttributes(p);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        // A forced update uses the decision dialog setup with confirm marked as the primary action
        // and has no skip button; other updates use the ordinary dialog setup.
        if (version.force) {
            UiKit.prepareDecisionDialog(dialog);
            UiKit.setPrimary(dialog, view.findViewById(R.id.updateDialogConfirm));
        } else {
            UiKit.prepareDialog(dialog, 2);
        }
        // Recorded as the current dialog so that later showUpdate calls can find it and keep it or
        // replace it.
        showing = dialog;
        dialog.show();
        if (window != null) {
            // Width is 80% of UiKit.refWidth and is set after show; the height wraps the content.
            window.setLayout((int) (UiKit.refWidth(activity.getResources()) * 0.8f),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
