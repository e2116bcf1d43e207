/*
 * Turns group-room data into display text, using the room's info JSON and each message's event
 * JSON. It produces member names and role labels, system-notice sentences, one-line conversation
 * previews, media labels, mute durations and mention checks. Each member lookup scans the
 * "members" array in order, matches on "user_id", and falls back to generic wording when info is
 * null or nothing matches. notice and preview both go through nameOf, byName and body, so a change
 * there shows up in both.
 */
package com.daldenia.cn;

import org.json.JSONArray;
import org.json.JSONObject;

final class GroupRoomText {
  private GroupRoomText() { }

  /**
   * The viewer's own id resolves to the "you" text before any lookup, but only for positive ids,
   * so an event with no user id (0) never reads as "you". A matching entry without "name" and a
   * missing entry both give the members-title text.
   */
  static String nameOf(JSONObject info, long id, long self) {
    if (id > 0 && id == self) return UiText.s(R.string.group_event_you);
    JSONArray members = info == null ? null : info.optJSONArray("members");
    if (members != null) {
      for (int i = 0; i < members.length(); i++) {
        JSONObject member = members.optJSONObject(i);
        if (member != null && member.optLong("user_id") == id) return member.optString("name", UiText.s(R.string.group_members_title));
      }
    }
    return UiText.s(R.string.group_members_title);
  }

  /**
   * A matching entry without "role" counts as "member", but an id that is not listed, or null
   * info, gives an empty string. Callers can therefore tell "not found" apart from "plain member".
   */
  static String roleOf(JSONObject info, long id) {
    JSONArray members = info == null ? null : info.optJSONArray("members");
    if (members != null) {
      for (int i = 0; i < members.length(); i++) {
        JSONObject member = members.optJSONObject(i);
        if (member != null && member.optLong("user_id") == id) return member.optString("role", "member");
      }
    }
    return "";
  }

  /**
   * Only owner and admin get a label; any other role returns an empty string, and byName then
   * drops the tag and its space.
   */
  static String roleLabel(String role) {
    if ("owner".equals(role)) return UiText.s(R.string.group_event_role_owner);
    if ("admin".equals(role)) return UiText.s(R.string.group_event_role_admin);
    return "";
  }

  static String notice(GroupRoomStore.Msg message, JSONObject info, long self) {
    JSONObject event = message.eventJson();
    // A "gap" message always shows the expiry text, whatever its event holds.
    if ("gap".equals(message.kind)) return UiText.s(R.string.group_event_message_expired);
    String type = event.optString("name");
    long userId = event.optLong("user_id");
    // The event's own "user_name" wins, and the members list is used only when that key is absent.
    String name = userId > 0 && userId == self ? UiText.s(R.string.group_event_you) : event.optString("user_name", nameOf(info, userId, self));
    // An event flagged "admin" shows the admin label as the actor; otherwise byName resolves the
    // numeric "by" id.
    String by = event.optBoolean("admin") ? UiText.s(R.string.group_event_role_admin) : byName(event, info, self);
    switch (type) {
      case "group_created": return UiText.f(R.string.group_event_created, name);
      case "member_joined": return UiText.f(R.string.group_event_joined_by_scan, name);
      case "member_left": return UiText.f(R.string.group_event_left, name);
      case "member_kicked": return UiText.f(R.string.group_event_removed_by, name, by);
      case "group_banned": return UiText.s(R.string.group_event_banned);
      case "group_unbanned": return UiText.s(R.string.group_event_unbanned);
      case "dissolved": return event.optBoolean("admin") ? UiText.s(R.string.group_event_dissolved_by_platform) : UiText.s(R.string.group_event_dissolved_by_owner);
      case "recalled":
        // Recalls by the viewer get their own sentence. Other recalls put the actor text first,
        // then pick one of two suffixes from the event's "self" flag.
        if (event.optLong("by") == self) return UiText.s(R.string.group_event_you_recalled);
        return by + UiText.s(event.optBoolean("self") ? R.string.group_event_recalled : R.string.group_event_recalled_member);
      case "all_muted": return UiText.f(R.string.group_event_all_muted_on, by);
      case "all_unmuted": return UiText.f(R.string.group_event_all_muted_off, by);
      case "member_muted": return UiText.f(R.string.group_event_member_muted, name, duration(event.optInt("minutes")));
      case "member_unmuted": return UiText.f(R.string.group_event_member_unmuted, name);
      case "admin_set": return UiText.f(R.string.group_event_admin_added, name);
      case "admin_unset": return UiText.f(R.string.group_event_admin_removed, name);
      case "group_updated": return updated(event, by);
      case "invite_reset": return UiText.f(R.string.group_event_qr_reset, by);
      case "character_added":
        // The inviter is the character's owner, shown as "you" when that owner is the viewer.
        long owner = event.optLong("owner_uid");
        return UiText.f(R.string.group_event_character_invited,
                owner == self ? UiText.s(R.string.group_event_you) : nameOf(info, owner, self),
                event.optString("character_name"));
      case "character_removed": return UiText.f(R.string.group_event_character_removed, event.optString("character_name"));
      case "character_muted": return UiText.f(R.string.group_event_character_paused, event.optString("character_name"), duration(event.optInt("minutes")));
      case "character_unmuted": return UiText.f(R.string.group_event_character_resumed, event.optString("character_name"));
      // Any unknown event name, including a missing one (optString gives ""), falls back to the
      // generic profile-updated text.
      default: return UiText.s(R.string.group_event_profile_updated);
    }
  }

  /**
   * The checks run in order: a removed room shows its reason (or the not-member text), an empty
   * room shows no-messages, and a notice is rendered as a notice. A status-2 message shows its raw
   * clipped text. Only then is the body used. Messages from others get a sender prefix with a
   * full-width colon. The stored senderName is preferred to a member lookup.
   */
  static String preview(GroupRoomStore.Room room, long self) {
    if (room.removed) return room.removedReason.isEmpty() ? UiText.s(R.string.group_chat_not_member) : room.removedReason;
    GroupRoomStore.Msg last = room.last;
    if (last == null) return UiText.s(R.string.group_event_no_messages);
    if (last.notice()) return notice(last, room.info, self);
    // This branch uses the raw text, not body(), so media labels never appear in a status-2
    // preview.
    if (last.status == 2) return UiText.f(R.string.group_event_preview_failed, GroupRoomLinks.clip(last.text, 40));
    String content = last.recalled ? UiText.s(R.string.group_event_recalled) : GroupRoomLinks.clip(body(last), 40);
    if (last.fromUser(self)) return content;
    String sender = last.senderName == null || last.senderName.isEmpty() ? nameOf(room.info, last.senderId, self) : last.senderName;
    return sender + "：" + content;
  }

  /**
   * A message without media returns its text unchanged. A sticker returns a fixed label with no
   * caption. Image, voice and video use fixed labels. Any other media kind is treated as a file,
   * with its name inserted after a space, or nothing when there is no name. A trimmed non-empty
   * caption is appended, e.g. an image with " hi " gives label + " hi".
   */
  static String body(GroupRoomStore.Msg message) {
    if (!message.hasMedia()) return message.text;
    String label;
    if ("sticker".equals(message.kind)) return UiText.s(R.string.group_notify_sticker);
    switch (message.kind) {
      case "image":
        label = UiText.s(R.string.group_event_preview_image);
        break;
      case "voice":
        label = UiText.s(R.string.group_notify_voice);
        break;
      case "video":
        label = UiText.s(R.string.group_event_preview_video);
        break;
      default:
        JSONObject media = message.mediaJson();
        label = UiText.f(R.string.group_event_preview_file, media == null || media.optString("name").isEmpty() ? "" : " " + media.optString("name"));
        break;
    }
    return message.text == null || message.text.trim().isEmpty() ? label : label + " " + message.text.trim();
  }

  /**
   * Returns true at the first "all" mention or the first "user" mention whose id equals self.
   * Non-object entries are skipped, and an empty array gives false.
   */
  static boolean mentionsMe(GroupRoomStore.Msg message, long self) {
    JSONArray mentions = message.mentionsJson();
    for (int i = 0; i < mentions.length(); i++) {
      JSONObject item = mentions.optJSONObject(i);
      if (item == null) continue;
      if ("all".equals(item.optString("type"))) return true;
      if ("user".equals(item.optString("type")) && item.optLong("id") == self) return true;
    }
    return false;
  }

  /**
   * A negative value means forever and zero gives empty text. Whole days are preferred to hours,
   * and hours to minutes: 2880 gives 2 days, 120 gives 2 hours, 90 gives 90 minutes.
   */
  static String duration(int minutes) {
    if (minutes < 0) return UiText.s(R.string.group_event_duration_forever);
    if (minutes <= 0) return "";
    if (minutes % (24 * 60) == 0) return UiText.f(R.string.group_event_duration_days, minutes / (24 * 60));
    if (minutes % 60 == 0) return UiText.f(R.string.group_event_duration_hours, minutes / 60);
    return UiText.f(R.string.group_event_duration_minutes, minutes);
  }

  /**
   * A missing or non-numeric "by" falls back to the admin label. For another member the result is
   * the optional role tag, the name and a trailing space, so it can be put in front of a sentence.
   */
  private static String byName(JSONObject event, JSONObject info, long self) {
    Object by = event.opt("by");
    if (!(by instanceof Number)) return UiText.s(R.string.group_event_role_admin);
    long id = ((Number) by).longValue();
    if (id == self) return UiText.s(R.string.group_event_you);
    String tag = roleLabel(roleOf(info, id));
    return (tag.isEmpty() ? "" : tag + " ") + nameOf(info, id, self) + " ";
  }

  /**
   * Labels for the known fields (name, avatar, announcement, settings) are joined in array order
   * with a full-width comma, and unknown fields are skipped. With no recognised field, or no array
   * at all, the generic info-changed text is used. The actor text always comes first.
   */
  private static String updated(JSONObject event, String by) {
    JSONArray fields = event.optJSONArray("fields");
    StringBuilder text = new StringBuilder();
    for (int i = 0; fields != null && i < fields.length(); i++) {
      String field = fields.optString(i);
      String item = "";
      if ("name".equals(field)) item = UiText.f(R.string.group_event_renamed, event.optString("group_name"));
      else if ("avatar".equals(field)) item = UiText.s(R.string.group_event_avatar_changed);
      else if ("announcement".equals(field)) item = UiText.s(R.string.group_event_notice_updated);
      else if ("settings".equals(field)) item = UiText.s(R.string.group_event_settings_changed);
      if (!item.isEmpty()) {
        if (text.length() > 0) text.append("，");
        text.append(item);
      }
    }
    return by + (text.length() == 0 ? UiText.s(R.string.group_event_info_changed) : text.toString());
  }
}
