package com.daldenia.cn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Round avatars of the characters chosen in CharacterFloatSettings, floating over other apps while
 * this app is in the background. Dragging moves one; a tap brings the app back. Needs the
 * draw-over-other-apps permission and does nothing without it.
 */
final class CharacterFloats {
    private static final int MAX_FLOATS = 3;
    private static final int SIZE_DP = 52;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService DECODER = Executors.newSingleThreadExecutor();
    private static final List<View> SHOWN = new ArrayList<>();
    /** Bumped on every show and hide, so a late avatar decode cannot touch a removed float. */
    private static int generation;

    private CharacterFloats() {
    }

    static void onAppForeground() {
        generation++;
        removeAll();
    }

    static void onAppBackground(Activity activity) {
        if (activity == null) return;
        Context app = activity.getApplicationContext();
        generation++;
        removeAll();
        if (!AuthSession.isSignedIn(app) || !Settings.canDrawOverlays(app)) return;
        java.util.Set<String> ids = CharacterFloatSettings.enabledIds(app);
        if (ids.isEmpty()) return;
        WindowManager windows = app.getSystemService(WindowManager.class);
        if (windows == null) return;
        int index = 0;
        for (CharacterStore.CharacterSummary character : CharacterStore.getAll(app)) {
            if (index >= MAX_FLOATS) break;
            if (!ids.contains(character.id)) continue;
            View view = bubble(app, windows, character, generation);
            try {
                windows.addView(view, layout(app, index));
                SHOWN.add(view);
                index++;
            } catch (RuntimeException ignored) {
                // The permission can be revoked between the check and the add.
            }
        }
    }

    private static void removeAll() {
        if (SHOWN.isEmpty()) return;
        for (View view : SHOWN) {
            WindowManager windows = view.getContext().getSystemService(WindowManager.class);
            try {
                if (windows != null) windows.removeViewImmediate(view);
            } catch (RuntimeException ignored) {
            }
        }
        SHOWN.clear();
    }

    private static WindowManager.LayoutParams layout(Context context, int index) {
        int size = dp(context, SIZE_DP);
        int type = Build.VERSION.SDK_INT >= 26
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        // Stacked along the right edge, below the status bar area.
        params.x = context.getResources().getDisplayMetrics().widthPixels - size - dp(context, 10);
        params.y = dp(context, 180) + index * (size + dp(context, 12));
        return params;
    }

    @SuppressLint("ClickableViewAccessibility")
    private static View bubble(Context app, WindowManager windows,
                               CharacterStore.CharacterSummary character, int shownGeneration) {
        ImageView view = new ImageView(app);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setImageResource(R.drawable.default_avatar_mascot);
        view.setContentDescription("打开与" + character.name + "的聊天");
        view.setElevation(dp(app, 6));
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setOval(0, 0, v.getWidth(), v.getHeight());
            }
        });
        view.setClipToOutline(true);
        int touchSlop = dp(app, 6);
        view.setOnTouchListener(new View.OnTouchListener() {
            private float downX, downY;
            private int startX, startY;
            private boolean dragged;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) v.getLayoutParams();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        startX = params.x;
                        startY = params.y;
                        dragged = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - downX;
                        float dy = event.getRawY() - downY;
                        if (!dragged && Math.hypot(dx, dy) < touchSlop) return true;
                        dragged = true;
                        params.x = startX + Math.round(dx);
                        params.y = Math.max(0, startY + Math.round(dy));
                        try {
                            windows.updateViewLayout(v, params);
                        } catch (RuntimeException ignored) {
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (!dragged) openApp(app);
                        return true;
                    default:
                        return false;
                }
            }
        });
        String avatar = character.avatarUri;
        if (avatar != null && !avatar.isEmpty()) {
            DECODER.execute(() -> {
                Bitmap bitmap = null;
                try {
                    bitmap = GroupRoomViews.decode(app, Uri.parse(avatar), dp(app, SIZE_DP) * 2);
                } catch (RuntimeException ignored) {
                }
                if (bitmap == null) return;
                Bitmap decoded = bitmap;
                MAIN.post(() -> {
                    if (shownGeneration == generation) view.setImageBitmap(decoded);
                });
            });
        }
        return view;
    }

    private static void openApp(Context app) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) intent = new Intent(app, AuthActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            app.startActivity(intent);
        } catch (RuntimeException ignored) {
        }
    }

    private static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
