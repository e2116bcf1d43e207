package com.daldenia.cn;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base for the plaza tabs. Each panel is written like an activity: the hosting PlazaActivity
 * drives onCreate/onRestart/onDestroy, and the activity calls below forward to it.
 */
abstract class PlazaPanel {
    final AppCompatActivity activity;
    private View root;
    private View action;
    private boolean created;
    private boolean destroyed;

    PlazaPanel(AppCompatActivity activity) {
        this.activity = activity;
    }

    /** onCreate runs at most once per panel. */
    final void create(Bundle savedInstanceState) {
        if (created) return;
        created = true;
        onCreate(savedInstanceState);
    }

    /** onDestroy runs once, and only for a created panel. */
    final void destroy() {
        if (!created || destroyed) return;
        destroyed = true;
        onDestroy();
    }

    final boolean isCreated() {
        return created;
    }

    protected void onCreate(Bundle savedInstanceState) {
    }

    /** The host came back to the foreground from another screen. */
    protected void onRestart() {
    }

    protected void onDestroy() {
    }

    /** Null until onCreate has called setContentView. */
    final View root() {
        return root;
    }

    /** The view shown at the end of the host's top bar while this panel is current, or null. */
    final View action() {
        return action;
    }

    final void setContentView(View view) {
        root = view;
    }

    final void setAction(View view) {
        action = view;
    }

    final String getString(int id) {
        return activity.getString(id);
    }

    final String getString(int id, Object... values) {
        return activity.getString(id, values);
    }

    final int getColor(int id) {
        return activity.getColor(id);
    }

    final Resources getResources() {
        return activity.getResources();
    }

    final ContentResolver getContentResolver() {
        return activity.getContentResolver();
    }

    final Intent getIntent() {
        return activity.getIntent();
    }

    final void startActivity(Intent intent) {
        activity.startActivity(intent);
    }

    final void runOnUiThread(Runnable action) {
        activity.runOnUiThread(action);
    }

    final boolean isFinishing() {
        return activity.isFinishing();
    }

    /** True once this panel was closed, even while the host lives on. */
    final boolean isDestroyed() {
        return destroyed || activity.isDestroyed();
    }

    /** Closes this panel: the host drops its tab, or closes when no other tab is left. */
    final void finish() {
        if (activity instanceof PlazaActivity) {
            ((PlazaActivity) activity).close(this);
        } else {
            activity.finish();
        }
    }
}
