/*
 * Routes incoming intents. Push links with the paths /open, /dm or /moments are forwarded to the
 * matching screen, while invite tokens are previewed and then joined. handle runs at creation and
 * on every new intent: it takes the token from the extra or the data URI, requires sign-in, and
 * asks the server for a join preview that render turns into a card with a join or enter button.
 * join submits the token, records the room locally and opens it through open, the page's exit into
 * the group room.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/** 处理群邀请链接与推送跳转；登录后先预览群信息，用户确认后才加入群聊。 */
public class GroupJoinActivity extends AppCompatActivity {
    static final String EXTRA_TOKEN = "token";
    private String token;
    private LinearLayout body;
    private boolean busy;

    static Intent intentFor(Context context, String token) {
        return new Intent(context, GroupJoinActivity.class).putExtra(EXTRA_TOKEN, token);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        body = GroupRoomViews.scrollPage(this, UiText.s(R.string.group_join_title), null);
        handle(getIntent());
    }

    /**
     * Returns false for any other path, so handle goes on to treat the URI as an invite link. A
     * signed-out user is sent to login and this page closes.
     */
    private boolean openFromPush(Uri link) {
        String path = link.getPath() == null ? "" : link.getPath();
        if (!"/open".equals(path) && !"/dm".equals(path) && !"/moments".equals(path)) return false;
        if (!AuthSession.isSignedIn(this)) {
            startActivity(new Intent(this, AuthActivity.class)); finish(); return true;
        }
        GroupRoomSync.start(this);
        long gid = 0, postId = 0;
        // A missing or malformed parameter leaves 0, since Long.parseLong throws on null or
        // non-numeric text.
        try { gid = Long.parseLong(link.getQueryParameter("gid")); } catch (Exception ignored) {}
        String characterId = link.getQueryParameter("character_id");
        try { postId = Long.parseLong(link.getQueryParameter("post_id")); }
        catch (Exception ignored) {}
        // /dm with a character id opens the conversation, and /moments with a positive post id
        // opens the main screen at that post. Anything else, including /dm or /moments with
        // missing parameters, opens the group room when gid is positive and the main screen
        // otherwise.
        Intent next = "/dm".equals(path) && characterId != null && !characterId.isEmpty()
                ? ConversationActivity.intentFor(this, characterId, "", null) :
                "/moments".equals(path) && postId > 0
                        ? new Intent(this, MainActivity.class)
                        .putExtra("moments_post_id", postId)
                        : gid > 0 ? GroupRoomActivity.intentFor(this, gid)
                        : new Intent(this, MainActivity.class);
        startActivity(next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish(); return true;
    }

    /**
     * setIntent makes later getIntent calls see the new link before handle re-runs the routing.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent); setIntent(intent); handle(intent);
    }

    private void handle(Intent intent) {
        String extra = intent.getStringExtra(EXTRA_TOKEN);
        Uri data = intent.getData();
        if (data != null && openFromPush(data)) return;
        // An extra that already passes valid is used as is. Otherwise a token is parsed from the
        // extra, or from the data URI only when there is no extra.
        token = GroupRoomLinks.valid(extra) ? extra : GroupRoomLinks.token(extra == null
                ? data == null ? null : data.toString() : extra);
        if (token == null) {
            UiKit.toast(this, getString(R.string.group_join_invalid_qr), false);
            finish();
            return;
        }
        // Sign-in is checked after token parsing, so an invalid code is reported even to a
        // signed-out user.
        if (!AuthSession.isSignedIn(this)) {
            UiKit.toast(this, getString(R.string.group_join_login_first), false);
            startActivity(new Intent(this, AuthActivity.class)); finish(); return;
        }
        body.removeAllViews();
        body.addView(UiKit.loadingRow(this, UiText.s(R.string.group_join_loading)),
                GroupRoomViews.cardParams(this, 60));
        GroupRoomApi.call(this, "join_preview", GroupRoomApi.obj("token", token),
                new GroupRoomApi.Callback() {
                    @Override public void onSuccess(JSONObject result) {
                        if (isFinishing() || isDestroyed()) return;
                        render(result);
                    }

                    @Override public void onFailure(GroupRoomApi.Result result) {
                        if (isFinishing() || isDestroyed()) return;
                        // A group_disabled failure gets its own message; other failures use the
                        // generic description.
                        showError(result.is("group_disabled")
                                ? UiText.s(R.string.group_join_not_open)
                                : GroupRoomApi.describe(result));
                    }
                });
    }

    private void render(JSONObject preview) {
        body.removeAllViews();
        LinearLayout card = UiKit.groupCard(this);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(GroupRoomViews.dp(this, 20), GroupRoomViews.dp(this, 28),
                GroupRoomViews.dp(this, 20), GroupRoomViews.dp(this, 24));
        String name = preview.optString("name");
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(
                GroupRoomViews.dp(this, 72), GroupRoomViews.dp(this, 72));
        avatarParams.gravity = Gravity.CENTER_HORIZONTAL;
        ImageView avatar = GroupAvatars.circle(this);
        GroupAvatars.bindGroup(this, avatar, preview.optString("avatar_url"));
        card.addView(avatar, avatarParams);
        TextView title = CatViews.text(this, name, 18, R.color.text_primary, true);
        title.setGravity(Gravity.CENTER); card.addView(title, GroupRoomViews.cardParams(this, 14));
        TextView members = Rows.text(this, UiText.f(R.string.group_buy_size_count,
                preview.optInt("member_count")), 13, R.color.text_secondary);
        members.setGravity(Gravity.CENTER); card.addView(members, GroupRoomViews.cardParams(this, 4));
        body.addView(card, GroupRoomViews.cardParams(this, 24));
        // Existing members get a button that opens the room directly. Others see the cost note
        // first, and the button margin shrinks to 8dp because the note already supplies the gap.
        boolean already = preview.optBoolean("already_member");
        long gid = preview.optLong("gid");
        TextView join = UiKit.primaryButton(this, UiText.s(already ? R.string.group_join_enter
                : R.string.group_join_title));
        LinearLayout.LayoutParams joinParams = new LinearLayout.LayoutParams(-1,
                GroupRoomViews.dp(this, 46));
        joinParams.topMargin = GroupRoomViews.dp(this, 24);
        if (!already) {
            TextView note = Rows.text(this, UiText.s(R.string.group_join_cost_note), 12,
                    R.color.text_secondary);
            note.setGravity(Gravity.CENTER);
            body.addView(note, GroupRoomViews.cardParams(this, 24));
            joinParams.topMargin = GroupRoomViews.dp(this, 8);
        }
        body.addView(join, joinParams);
        join.setOnClickListener(v -> {
            if (already) open(gid);
            else join(join);
        });
    }

    /**
     * busy and the disabled button block double submission. On success neither is reset, because
     * open finishes the page.
     */
    private void join(View button) {
        if (busy) return;
        busy = true;
        button.setEnabled(false);
        GroupRoomApi.call(this, "join", GroupRoomApi.obj("token", token), new GroupRoomApi.Callback() {
            @Override public void onSuccess(JSONObject result) {
                if (isFinishing() || isDestroyed()) return;
                // The room is recorded locally before opening. Sync restarts only after feature
                // flags have refreshed.
                GroupRoomSync.roomAdded(GroupJoinActivity.this, result);
                FeatureFlags.refresh(GroupJoinActivity.this, () ->
                        GroupRoomSync.start(GroupJoinActivity.this));
                open(result.optLong("gid"));
            }

            @Override public void onFailure(GroupRoomApi.Result result) {
                if (isFinishing() || isDestroyed()) return;
                busy = false; button.setEnabled(true);
                // An already_member failure that carries a positive gid opens that room instead of
                // showing a toast.
                if (result.is("already_member") && result.body.optLong("gid") > 0) {
                    open(result.body.optLong("gid"));
                } else UiKit.toast(GroupJoinActivity.this, GroupRoomApi.describe(result), false);
            }
        });
    }

    /**
     * A non-positive gid is ignored and the page stays open.
     */
    private void open(long gid) {
        if (gid <= 0) return;
        GroupRoomSync.refreshInfo(this, gid);
        startActivity(GroupRoomActivity.intentFor(this, gid)); finish();
    }

    /**
     * Replaces the whole page with a centred message; no retry control is added.
     */
    private void showError(String message) {
        body.removeAllViews();
        TextView error = Rows.text(this, message, 15, R.color.text_secondary);
        error.setGravity(Gravity.CENTER); body.addView(error, GroupRoomViews.cardParams(this, 80));
    }
}
