package com.daldenia.cn;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 群消息的系统通知（渠道 group_room）：每个群一条，叠最近几行；按群的通知方式过滤，
 * 点开经 daldenia://grouproom/open 进群。
 */
final class GroupRoomNotifier {
    private static final int MAX_LINES = 6;
    /** 和 GroupPush 的群公告通知错开。 */
    private static final int ID_OFFSET = 0x67200000;
    private static final Map<Long, List<String>> LINES = new ConcurrentHashMap<>();

    private GroupRoomNotifier() {
    }

    /**
     * 新消息提醒。通知方式为 off 不提醒，mention 时只提醒 @我 或回复我的。
     */
    static void onMessage(Context context, GroupRoomStore.Room room, String line, boolean mention, boolean reply) {
        if (room == null || room.removed || "off".equals(room.notify)) return;
        if ("mention".equals(room.notify) && !mention && !reply) return;
        Context app = context.getApplicationContext();
        if (!AppNotificationSettings.canPostMessageNotifications(app)) return;
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        ensureChannel(manager);
        String shown = (mention ? "[有人@我] " : reply ? "[有人回复我] " : "") + line;
        List<String> lines = LINES.computeIfAbsent(room.gid, key -> new ArrayList<>());
        String all;
        synchronized (lines) {
            lines.add(shown);
            while (lines.size() > MAX_LINES) lines.remove(0);
            all = String.join("\n", lines);
        }
        String name = room.name.isEmpty() ? UiText.s(R.string.group_notify_channel_group) : room.name;
        String title = room.unread > 1 ? name + "（" + room.unread + " 条）" : name;
        int id = notificationId(room.gid);
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("daldenia://grouproom/open?gid=" + room.gid))
                .setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent intent = PendingIntent.getActivity(app, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, GroupPush.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_daldenia)
                .setColor(ContextCompat.getColor(app, R.color.brand_green))
                .setContentTitle(title)
                .setContentText(shown)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(all))
                .setContentIntent(intent)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE);
        try {
            manager.notify(id, builder.build());
        } catch (SecurityException ignored) {
        }
    }

    /** 收起这个群的通知（已读、进群、被移出时）。 */
    static void clear(Context context, long gid) {
        LINES.remove(gid);
        NotificationManager manager = (NotificationManager) context.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(notificationId(gid));
    }

    private static int notificationId(long gid) {
        return (int) gid ^ ID_OFFSET;
    }

    private static void ensureChannel(NotificationManager manager) {
        if (manager.getNotificationChannel(GroupPush.CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(GroupPush.CHANNEL_ID,
                UiText.s(R.string.group_notify_channel_name), NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(UiText.s(R.string.group_notify_channel_desc));
        manager.createNotificationChannel(channel);
    }
}
