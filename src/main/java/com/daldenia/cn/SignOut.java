package com.daldenia.cn;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

/**
 * 退出登录：确认后让服务器注销这个会话，清掉本机会话，回到登录页。本机的聊天数据按账号分开存放，保留不动。
 */
final class SignOut {
    private SignOut() {
    }

    static void confirm(Activity activity) {
        UiKit.confirmAction(activity, "退出登录？", "退出后需要重新登录才能收到角色的新消息，本机的聊天记录会保留。",
                "退出登录", true, () -> signOut(activity));
    }

    static void signOut(Activity activity) {
        String token = AuthSession.getSessionToken(activity);
        // 注销请求不等结果：服务器没收到时，这个令牌也已不在本机。
        if (!token.isEmpty()) {
            AuthApi.logout(token, new AuthApi.Callback() {
                @Override
                public void onSuccess(JSONObject response) {
                }

                @Override
                public void onFailure(String message) {
                }
            });
        }
        AuthSession.clear(activity);
        activity.startActivity(new Intent(activity, AuthActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
    }
}
