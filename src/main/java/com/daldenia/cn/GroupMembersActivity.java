package com.daldenia.cn;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// 群成员页：全部成员与角色标记、搜索；群主/管理员点成员可设管理员、禁言、移出（群主可管所有人，管理员只管普通成员）。
public class GroupMembersActivity extends AppCompatActivity implements GroupRoomSync.Listener {

    static final String EXTRA_GID = "gid";
    private static final int[] MUTE_MINUTES = {10, 60, 24 * 60, -1};
    private static final int[] MUTE_LABELS = {R.string.group_members_mute_10m, R.string.group_members_mute_1h,
            R.string.group_members_mute_1d, R.string.group_members_mute_forever};

    private GroupRoomStore store;
    private GroupRoomStore.Room room;
    private long gid;
    private long myUid;
    private String query = "";
    private LinearLayout listArea;

    static Intent intentFor(Context context, long gid) {
        return new Intent(context, GroupMembersActivity.class).putExtra(EXTRA_GID, gid);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gid = getIntent().getLongExtra(EXTRA_GID, 0L);
        store = GroupRoomStore.get(this);
        room = store.room(gid);
        if (room == null) {
            finish();
            return;
        }
        myUid = GroupRoomSync.myUid(this);
        LinearLayout page = GroupRoomViews.scrollPage(this, UiText.s(R.string.group_members_title), null);
        EditText search = new EditText(this);
        search.setHint(UiText.s(R.string.group_members_search_hint));
        search.setSingleLine(true);
        search.setTextSize(15);
        search.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        search.setHintTextColor(ContextCompat.getColor(this, R.color.text_hint));
        search.setBackgroundResource(R.drawable.background_search_field);
        search.setPadding(dp(14), dp(9), dp(14), dp(9));
        search.addTextChangedListener(new QueryWatcher());
        page.addView(search, GroupRoomViews.cardParams(this, 8));
        listArea = new LinearLayout(this);
        listArea.setOrientation(LinearLayout.VERTICAL);
        page.addView(listArea, new LinearLayout.LayoutParams(-1, -2));
        render();
        GroupRoomSync.refreshInfo(this, gid);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (store == null) return;
        GroupRoomSync.addListener(this);
        onRoomsChanged();
    }

    @Override
    protected void onPause() {
        GroupRoomSync.removeListener(this);
        super.onPause();
    }

    @Override
    public void onRoomsChanged() {
        GroupRoomStore.Room current = store.room(gid);
        if (current == null) {
            finish();
            return;
        }
        room = current;
        render();
    }

    private void render() {
        listArea.removeAllViews();
        JSONObject info = room.info;
        JSONArray members = info == null ? null : info.optJSONArray("members");
        if (members == null || members.length() == 0) {
            LinearLayout card = UiKit.groupCard(this);
            card.addView(Rows.state(this, UiText.s(R.string.group_members_loading)));
            listArea.addView(card, GroupRoomViews.cardParams(this, 14));
            return;
        }
        List<JSONObject> matched = new ArrayList<>();
        String needle = query.toLowerCase(Locale.ROOT);
        for (int i = 0; i < members.length(); i++) {
            JSONObject member = members.optJSONObject(i);
            if (member == null) continue;
            if (!needle.isEmpty() && !member.optString("name").toLowerCase(Locale.ROOT).contains(needle)) continue;
            matched.add(member);
        }
        // 群主、管理员在前，其余按原顺序。
        matched.sort((a, b) -> Integer.compare(rank(a.optString("role")), rank(b.optString("role"))));
        listArea.addView(UiKit.sectionLabel(this, UiText.f(R.string.group_members_section_count, members.length())),
                GroupRoomViews.cardParams(this, 18));
        LinearLayout card = UiKit.groupCard(this);
        if (matched.isEmpty()) {
            card.addView(Rows.state(this, UiText.s(R.string.group_members_not_found)));
        }
        for (JSONObject member : matched) {
            if (card.getChildCount() > 0) card.addView(Rows.divider(this));
            card.addView(memberRow(member), new LinearLayout.LayoutParams(-1, -2));
        }
        listArea.addView(card, GroupRoomViews.cardParams(this, 8));
    }

    private static int rank(String role) {
        if ("owner".equals(role)) return 0;
        if ("admin".equals(role)) return 1;
        return 2;
    }

    private View memberRow(JSONObject member) {
        long uid = member.optLong("user_id");
        boolean me = uid == myUid;
        String name = member.optString("name");
        LinearLayout row = CatViews.row(this);
        row.setBackgroundResource(R.drawable.background_list_row);
        row.setPadding(dp(16), dp(12), dp(12), dp(12));
        ImageView avatar = GroupAvatars.circle(this);
        if (me) GroupAvatars.bindMe(this, avatar);
        else GroupAvatars.bindMember(this, avatar, member, uid, name);
        row.addView(avatar, new LinearLayout.LayoutParams(dp(44), dp(44)));

        LinearLayout labels = new LinearLayout(this);
        labels.setOrientation(LinearLayout.VERTICAL);
        TextView title = Rows.text(this, me ? name + UiText.s(R.string.group_members_me_suffix) : name,
                15, R.color.text_primary);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(title);
        List<String> tags = new ArrayList<>();
        String role = GroupRoomText.roleLabel(member.optString("role"));
        if (!role.isEmpty()) tags.add(role);
        if (muted(member)) tags.add(UiText.s(R.string.group_members_muted_badge));
        if (!tags.isEmpty()) {
            labels.addView(Rows.text(this, TextUtils.join(" · ", tags), 12, R.color.text_secondary));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.setMarginStart(dp(12));
        row.addView(labels, params);
        if (room.manager() && !me && !room.removed) {
            row.addView(UiKit.chevron(this));
            row.setOnClickListener(v -> manage(member));
        }
        return row;
    }

    private static boolean muted(JSONObject member) {
        long until = member.optLong("muted_until");
        return until == -1 || until > System.currentTimeMillis();
    }

    /** 群主可管所有人；管理员只能管普通成员。 */
    private boolean canManage(JSONObject member) {
        String role = member.optString("role");
        if ("owner".equals(role)) return false;
        return "owner".equals(room.role) || ("admin".equals(room.role) && !"admin".equals(role));
    }

    private void manage(JSONObject member) {
        if (!canManage(member)) {
            UiKit.toast(this, UiText.s(R.string.group_members_no_permission), false);
            return;
        }
        long uid = member.optLong("user_id");
        String name = member.optString("name");
        boolean admin = "admin".equals(member.optString("role"));
        boolean muted = muted(member);
        List<UiKit.Choice> choices = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        if ("owner".equals(room.role)) {
            choices.add(new UiKit.Choice(UiText.s(admin ? R.string.group_members_remove_admin
                    : R.string.group_members_make_admin), null));
            actions.add(() -> act("set_admin", GroupRoomApi.obj("user_id", uid, "on", !admin)));
        }
        choices.add(new UiKit.Choice(UiText.s(muted ? R.string.group_members_edit_mute : R.string.group_members_mute), null));
        actions.add(() -> chooseMute(uid));
        if (muted) {
            choices.add(new UiKit.Choice(UiText.s(R.string.group_members_unmute), null));
            actions.add(() -> act("mute_member", GroupRoomApi.obj("user_id", uid, "minutes", 0)));
        }
        choices.add(new UiKit.Choice(UiText.s(R.string.group_role_remove), null));
        actions.add(() -> UiKit.confirmAction(this, UiText.s(R.string.group_role_remove),
                UiText.f(R.string.group_members_remove_confirm, name),
                UiText.s(R.string.group_role_remove), true,
                () -> act("remove_member", GroupRoomApi.obj("user_id", uid))));
        UiKit.showChoiceSheet(this, name, choices, -1, index -> actions.get(index).run());
    }

    private void chooseMute(long uid) {
        List<UiKit.Choice> choices = new ArrayList<>();
        for (int label : MUTE_LABELS) choices.add(new UiKit.Choice(UiText.s(label), null));
        UiKit.showChoiceSheet(this, UiText.s(R.string.group_members_mute_duration), choices, -1,
                index -> act("mute_member", GroupRoomApi.obj("user_id", uid, "minutes", MUTE_MINUTES[index])));
    }

    /** 管理动作：应答带回群资料，存下后重画。 */
    private void act(String action, JSONObject body) {
        try {
            body.put("gid", gid);
        } catch (Exception ignored) {
        }
        GroupRoomApi.call(this, action, body, new Saved());
    }

    private int dp(float value) {
        return UiKit.dp(this, value);
    }

    private final class Saved implements GroupRoomApi.Callback {
        @Override
        public void onSuccess(JSONObject data) {
            if (data.optLong("gid") == gid) store.saveInfo(data);
            else GroupRoomSync.refreshInfo(GroupMembersActivity.this, gid);
            if (isFinishing() || isDestroyed()) return;
            UiKit.toast(GroupMembersActivity.this, UiText.s(R.string.group_role_sheet_saved), true);
            onRoomsChanged();
        }

        @Override
        public void onFailure(GroupRoomApi.Result result) {
            if (isFinishing() || isDestroyed()) return;
            UiKit.toast(GroupMembersActivity.this, GroupRoomApi.describe(result), false);
        }
    }

    private final class QueryWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            query = s.toString().trim();
            render();
        }
    }
}
