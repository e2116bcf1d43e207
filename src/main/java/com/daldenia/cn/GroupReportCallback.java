/*
 * Callback for a group chat report request that tells the user the outcome in a toast on the given
 * activity.
 */
package com.daldenia.cn;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

class GroupReportCallback implements GroupRoomApi.Callback {
    final AppCompatActivity activity;

    GroupReportCallback(AppCompatActivity activity) { this.activity = activity; }

    @Override
    public void onSuccess(JSONObject data) {
        if (!activity.isFinishing()) UiKit.toast(activity, activity.getString(R.string.group_chat_report_submitted), true);
    }

    @Override
    public void onFailure(GroupRoomApi.Result error) {
        // Both paths skip the toast once the activity is finishing; failures show GroupRoomApi's
        // description of the error.
        if (!activity.isFinishing()) UiKit.toast(activity, GroupRoomApi.describe(error), false);
    }
}
