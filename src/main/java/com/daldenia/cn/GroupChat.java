/*
 * Opens the support group chat. It checks sign-in and both the group-chat and support-chat flags,
 * asks the server with the "support" action, then registers the returned group and launches its
 * room screen. A static flag drops repeated taps while a request is in flight; both callbacks
 * clear it.
 */
package com.daldenia.cn;

import android.app.Activity;

import org.json.JSONObject;

/** 客服群入口：登录页的「咨询客服」和首页都从这里进。服务器把当前账号拉进客服群并返回群资料。 */
final class GroupChat {
    /**
     * Static, so it is shared by every activity that calls open, not held per screen.
     */
    private static boolean opening;

    private GroupChat() {
    }

    static void open(Activity activity) {
        if (!AuthSession.isSignedIn(activity)) {
            UiKit.toast(activity, "登录后即可进入客服群咨询", false);
            return;
        }
        if (!FeatureFlags.groupChat(activity) || !FeatureFlags.supportChat(activity)) {
            UiKit.toast(activity, "客服群暂未开放", false);
            return;
        }
        if (opening) return;
        opening = true;
        GroupRoomApi.call(activity, "support", new JSONObject(), new GroupRoomApi.Callback() {
            @Override public void onSuccess(JSONObject data) {
                opening = false;
                long gid = data.optLong("gid");
                // The flag is already cleared, so with no usable gid or a closing activity nothing
                // opens and the next tap can try again.
                if (gid <= 0 || activity.isFinishing() || activity.isDestroyed()) return;
                GroupRoomSync.roomAdded(activity, data);
                activity.startActivity(GroupRoomActivity.intentFor(activity, gid));
            }

            @Override public void onFailure(GroupRoomApi.Result result) {
                opening = false;
                if (!activity.isFinishing()) UiKit.toast(activity, GroupRoomApi.describe(result), false);
            }
        });
    }
}
