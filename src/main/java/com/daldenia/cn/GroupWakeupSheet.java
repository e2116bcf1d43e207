/*
 * Fetches a group character's wakeups from the server with the "wakeups" call and shows them in a
 * dialog sheet, one row per wakeup giving its schedule, action, note, who set it and a status
 * text. Rows still pending open a confirm dialog that sends "wakeup_cancel". On success the sheet
 * is dismissed and show runs again, so the list is refetched and rebuilt. Every server callback
 * checks isFinishing before it touches the UI.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class GroupWakeupSheet {
  private GroupWakeupSheet() {
  }

  static void show(Activity activity, long groupId, long characterId, String roleName) {
    // Passes no character JSON, so the sheet is shown without an avatar.
    show(activity, groupId, characterId, roleName, null);
  }

  static void show(Activity activity, long groupId, long characterId, String roleName, JSONObject character) {
    GroupRoomApi.call(activity, "wakeups", GroupRoomApi.obj("gid", groupId, "gc_id", characterId), new GroupRoomApi.Callback() {
      @Override
      public void onSuccess(JSONObject data) {
        // The reply arrives asynchronously, so nothing is drawn once the activity is finishing.
        if (!activity.isFinishing()) {
          render(activity, groupId, characterId, roleName, data.optJSONArray("wakeups"), character);
        }
      }

      @Override
      public void onFailure(GroupRoomApi.Result failure) {
        if (!activity.isFinishing()) {
          UiKit.toast(activity, GroupRoomApi.describe(failure), false);
        }
      }
    });
  }

  private static void addAvatar(Activity activity, LinearLayout parent, JSONObject character,
      long characterId, String roleName) {
    // An avatar is added only when the character JSON is given; the id and name alone do not add
    // one.
    if (character != null) {
      ImageView avatar = GroupAvatars.circle(activity);
      GroupAvatars.bindCharacter(activity, avatar, character, characterId, roleName);
      UiKit.addTitleIcon(parent, avatar);
    }
  }

  /**
   * Repeat text after the prefix is shown as is: "daily@08:00" gives "08:00", and "weekly@1@08:00"
   * gives "1 08:00". Any other repeat value shows due_at, read as epoch milliseconds and formatted
   * as month-day hour:minute in the device time zone.
   */
  private static String when(JSONObject item) {
    String repeat = item.optString("repeat");
    String absolute = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(item.optLong("due_at")));
    if (repeat.startsWith("daily@")) {
      return UiText.f(R.string.group_wakeup_daily_at, repeat.substring(6));
    }
    if (repeat.startsWith("weekly@")) {
      return UiText.f(R.string.group_wakeup_weekly_at, repeat.substring(7).replace("@", " "));
    }
    return absolute;
  }

  /**
   * Status is checked first, and the pending, fired and cancelled cases return from inside the
   * first switch. Any other status, including a missing one, falls through to the reason switch.
   * optString returns "" for missing keys, so neither switch ever sees null. An unknown reason is
   * shown raw inside the generic skip text.
   */
  private static String result(JSONObject item) {
    String status = item.optString("status");
    String reason = item.optString("result");
    switch (status) {
      case "pending":
        if ("quiet_delayed".equals(reason)) {
          return UiText.s(R.string.group_wakeup_waiting_quiet);
        }
        if ("judge_delayed".equals(reason)) {
          return UiText.s(R.string.group_wakeup_waiting_delayed);
        }
        return UiText.s(R.string.group_wakeup_waiting);
      case "fired":
        if ("posted".equals(reason)) {
          return UiText.s(R.string.group_wakeup_spoke);
        }
        if ("empty".equals(reason)) {
          return UiText.s(R.string.group_wakeup_chose_silent);
        }
        // Any fired reason with the "dm_" prefix maps to the same hand-off text.
        if (reason.startsWith("dm_")) {
          return UiText.s(R.string.group_wakeup_handed_to_private);
        }
        return UiText.s(R.string.group_wakeup_fired);
      case "cancelled":
        return "replaced".equals(reason)
            ? UiText.s(R.string.group_wakeup_replaced) : UiText.s(R.string.group_files_deleted);
      default:
        break;
    }
    switch (reason) {
      case "payer_insufficient":
        return UiText.s(R.string.group_wakeup_skip_no_fish);
      case "character_cap":
        return UiText.s(R.string.group_wakeup_skip_daily_limit);
      case "offline":
        return UiText.s(R.string.group_wakeup_skip_offline);
      case "missed":
        return UiText.s(R.string.group_wakeup_skip_missed);
      case "chain_limit":
        return UiText.s(R.string.group_wakeup_skip_no_reply);
      case "daily_limit":
        return UiText.s(R.string.group_wakeup_skip_too_many);
      case "judge_skip":
        return UiText.s(R.string.group_wakeup_skip_not_suitable);
      default:
        return UiText.f(R.string.group_wakeup_skip_reason, reason);
    }
  }

  private static void render(Activity activity, long groupId, long characterId, String roleName,
      JSONArray rows, JSONObject character) {
    Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    LinearLayout content = UiKit.sheetContent(activity,
        UiText.f(R.string.group_wakeup_title, roleName), null);
    addAvatar(activity, content, character, characterId, roleName);
    LinearLayout card = UiKit.groupCard(activity);
    // A null array is treated as empty.
    int count = rows == null ? 0 : rows.length();
    for (int index = 0; index < count; index++) {
      JSONObject item = rows.optJSONObject(index);
      // Entries that are not objects get no row.
      if (item == null) {
        continue;
      }
      // The card starts empty, so dividers go only between rows and never above the first one.
      if (card.getChildCount() > 0) {
        card.addView(Rows.divider(activity));
      }
      String action = UiText.s("owner_dm".equals(item.optString("action"))
          ? R.string.group_wakeup_action_private : R.string.group_wakeup_action_group);
      String source = UiText.s("reply".equals(item.optString("source"))
          ? R.string.group_wakeup_set_by_role : R.string.group_wakeup_set_by_you);
      boolean pending = "pending".equals(item.optString("status"));
      String title = when(item) + " · " + action;
      String note = item.optString("note").isEmpty()
          ? UiText.s(R.string.group_wakeup_no_note) : item.optString("note");
      String subtitle = source + " · " + result(item);
      // Only pending rows get a click handler; other rows pass null.
      View.OnClickListener openDeleteDialog = pending ? new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          UiKit.confirmAction(activity, UiText.s(R.string.group_wakeup_delete_title),
              UiText.s(R.string.group_wakeup_delete_message), UiText.s(R.string.group_files_delete), true,
              () -> GroupRoomApi.call(activity, "wakeup_cancel", GroupRoomApi.obj("gid", groupId, "id", item.optLong("id")), new GroupRoomApi.Callback() {
                @Override
                public void onSuccess(JSONObject response) {
                  // The old sheet is dismissed before show refetches, so the rebuilt sheet
                  // reflects the cancellation.
                  dialog.dismiss();
                  if (!activity.isFinishing()) {
                    show(activity, groupId, characterId, roleName, character);
                  }
                }

                @Override
                public void onFailure(GroupRoomApi.Result failure) {
                  if (!activity.isFinishing()) {
                    UiKit.toast(activity, GroupRoomApi.describe(failure), false);
                  }
                }
              }));
        }
      } : null;
      card.addView(Rows.entry(activity, title, note, subtitle, 2, openDeleteDialog));
    }
    // Shows a single empty-state row when the server returned no wakeups.
    if (count == 0) {
      card.addView(Rows.state(activity, UiText.s(R.string.group_wakeup_empty)));
    }
    ScrollView scroller = new ScrollView(activity);
    scroller.addView(card);
    // The height allows 72dp per row plus 8dp, counts at least one row, and is capped at 360dp.
    // For example, 3 rows give 224dp, while 5 rows give 368dp, which is capped to 360dp.
    content.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        Math.min(UiKit.dp(activity, 360f), UiKit.dp(activity, 72f) * Math.max(1, count) + UiKit.dp(activity, 8f))));
    dialog.setContentView(content);
    UiKit.prepareSheet(dialog);
    dialog.show();
    UiKit.layoutSheet(dialog);
  }
}
