/*
 * Lists one group's media messages from the local GroupRoomStore under files, photos and voice
 * tabs. The whole list is rebuilt on tab changes, on resume, and when messages for this group
 * change. A tap opens the local file, or downloads it on a single-thread executor and opens it
 * once it arrives; in-flight and failed ids are tracked in memory. A long press deletes only the
 * local copy after a confirmation and clears the stored path. Voice items play through
 * VoicePlayer, whose state callbacks set playingKey and redraw the play or pause mark.
 */
package com.daldenia.cn;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

// 群文件页：本机群消息里带媒体的，按文件 / 图片 / 语音分开，新的在前；点了下载并打开，长按删掉本机副本。
public class GroupFilesActivity extends AppCompatActivity implements GroupRoomSync.Listener {

    static final String EXTRA_GID = "gid";
    private static final int TAB_FILES = 0;
    private static final int TAB_PHOTOS = 1;
    private static final int TAB_VOICE = 2;
    /**
     * Caps how many stored messages one render reads from the store.
     */
    private static final int SCAN_LIMIT = 5000;

    /**
     * One thread, so downloads run one after another.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Set<Long> downloading = new HashSet<>();
    /**
     * Failed downloads are remembered only while this activity lives, so reopening the page lets
     * the user try again.
     */
    private final Set<Long> expired = new HashSet<>();

    private GroupRoomStore store;
    private GroupRoomStore.Room room;
    private long gid;
    private long myUid;
    private int tab = TAB_FILES;
    private LinearLayout listArea;
    private VoicePlayer player;
    /**
     * Key ("f" + message id) of the voice item currently playing, or empty when nothing plays.
     */
    private String playingKey = "";

    static Intent intentFor(Context context, long gid) {
        return new Intent(context, GroupFilesActivity.class).putExtra(EXTRA_GID, gid);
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
        player = new VoicePlayer(this);
        player.setListener(new PlayerListener());
        LinearLayout page = GroupRoomViews.scrollPage(this, UiText.s(R.string.group_files_title), null);
        page.addView(UiKit.footnote(this, UiText.s(R.string.group_files_intro)), GroupRoomViews.cardParams(this, 8));
        CharSequence[] tabs = {UiText.s(R.string.group_chat_media_file), UiText.s(R.string.group_files_tab_photos),
                UiText.s(R.string.group_files_tab_voice)};
        // Switching tabs stops any playback before rebuilding the list.
        page.addView(UiKit.segmentedControl(this, tabs, tab, index -> {
            tab = index;
            player.stop();
            render();
        }), GroupRoomViews.cardParams(this, 12));
        listArea = new LinearLayout(this);
        listArea.setOrientation(LinearLayout.VERTICAL);
        page.addView(listArea, new LinearLayout.LayoutParams(-1, -2));
        render();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (store == null) return;
        GroupRoomSync.addListener(this);
        // Re-rendering here picks up changes that arrived while the listener was removed.
        render();
    }

    @Override
    protected void onPause() {
        if (store != null) {
            GroupRoomSync.removeListener(this);
            player.stop();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Queued downloads may still finish after this; their UI callback returns early once the
        // activity is finishing or destroyed.
        io.shutdown();
        super.onDestroy();
    }

    @Override
    public void onRoomsChanged() {
        // The room is only refreshed here for sender names; the page closes if the group is gone.
        GroupRoomStore.Room current = store.room(gid);
        if (current == null) {
            finish();
            return;
        }
        room = current;
    }

    @Override
    public void onMessages(long changed) {
        if (changed == gid) render();
    }

    /** 这一栏的媒体消息，新的在前（撤回的、还没发出去的不算）。 */
    private List<GroupRoomStore.Msg> items() {
        List<GroupRoomStore.Msg> out = new ArrayList<>();
        for (GroupRoomStore.Msg msg : store.page(gid, 0, SCAN_LIMIT)) {
            // Unsent messages (seq 0 or below), recalled ones and ones without media are skipped
            // on every tab.
            if (msg.seq <= 0 || msg.recalled || !msg.hasMedia()) continue;
            boolean photo = "image".equals(msg.kind);
            boolean voice = "voice".equals(msg.kind);
            // The files tab takes every other media kind, video included, but never stickers.
            boolean file = !photo && !voice && !"sticker".equals(msg.kind);
            if ((tab == TAB_PHOTOS && photo) || (tab == TAB_VOICE && voice) || (tab == TAB_FILES && file)) out.add(msg);
        }
        Collections.reverse(out);
        return out;
    }

    private void render() {
        if (listArea == null) return;
        // Every render rebuilds all rows from scratch.
        listArea.removeAllViews();
        List<GroupRoomStore.Msg> items = items();
        if (items.isEmpty()) {
            LinearLayout card = UiKit.groupCard(this);
            card.addView(Rows.state(this, UiText.s(R.string.group_files_empty)));
            listArea.addView(card, GroupRoomViews.cardParams(this, 14));
            return;
        }
        if (tab == TAB_PHOTOS) {
            listArea.addView(photoGrid(items), GroupRoomViews.cardParams(this, 14));
            return;
        }
        LinearLayout card = UiKit.groupCard(this);
        for (GroupRoomStore.Msg msg : items) {
            // Dividers go only between rows, never before the first one.
            if (card.getChildCount() > 0) card.addView(Rows.divider(this));
            card.addView(tab == TAB_VOICE ? voiceRow(msg) : fileRow(msg), new LinearLayout.LayoutParams(-1, -2));
        }
        listArea.addView(card, GroupRoomViews.cardParams(this, 14));
    }

    private View fileRow(GroupRoomStore.Msg msg) {
        JSONObject media = media(msg);
        // Label used when the media has no file name.
        String label = UiText.s("video".equals(msg.kind) ? R.string.group_chat_media_video : R.string.group_chat_media_file);
        String name = media.optString("name");
        long size = media.optLong("size");
        String detail = sender(msg) + " · " + ChatStore.formatListTime(msg.ts)
                + (size > 0 ? " · " + ChatApi.formatBytes(size) : "");
        return row(msg, name.isEmpty() ? label : name, detail);
    }

    private View voiceRow(GroupRoomStore.Msg msg) {
        JSONObject media = media(msg);
        // Same key that show passes to player.toggle, so the row's mark matches the item actually
        // playing.
        boolean playing = ("f" + msg.id).equals(playingKey);
        String length = MediaLibrary.formatDuration(media.optLong("duration_ms"));
        String title = (playing ? "❚❚ " : "▶ ") + UiText.f(R.string.group_files_voice_item, length);
        // Empty transcription shows the not-recognised label.
        String said = msg.mediaText.isEmpty() ? UiText.s(R.string.group_files_state_not_recognized) : msg.mediaText;
        return row(msg, title, sender(msg) + " · " + ChatStore.formatListTime(msg.ts) + "\n" + said);
    }

    private View row(GroupRoomStore.Msg msg, String title, String detail) {
        LinearLayout row = CatViews.row(this);
        row.setBackgroundResource(R.drawable.background_list_row);
        row.setPadding(dp(16), dp(12), dp(14), dp(12));
        LinearLayout labels = new LinearLayout(this);
        labels.setOrientation(LinearLayout.VERTICAL);
        TextView name = Rows.text(this, title, 15, R.color.text_primary);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        labels.addView(name);
        TextView sub = Rows.text(this, detail, 12, R.color.text_secondary);
        sub.setMaxLines(3);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(sub, GroupRoomViews.cardParams(this, 2));
        row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        // The state text turns green once a local file exists.
        TextView state = Rows.text(this, state(msg), 12,
                local(msg) != null ? R.color.brand_green_deep : R.color.text_secondary);
        LinearLayout.LayoutParams stateParams = new LinearLayout.LayoutParams(-2, -2);
        stateParams.setMarginStart(dp(10));
        row.addView(state, stateParams);
        row.setOnClickListener(v -> open(msg));
        row.setOnLongClickListener(v -> {
            delete(msg);
            return true;
        });
        return row;
    }

    private View photoGrid(List<GroupRoomStore.Msg> items) {
        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        // Three columns across the reference width, minus 32 dp of side padding and 12 dp for the
        // two 6 dp gaps. With a 360 dp width that is (360 − 32 − 12) / 3 = 105 dp per cell.
        int cell = (UiKit.refWidth(getResources()) - dp(32) - dp(12)) / 3;
        LinearLayout line = null;
        for (int i = 0; i < items.size(); i++) {
            // A new horizontal line starts at every third item.
            if (i % 3 == 0) {
                line = new LinearLayout(this);
                line.setOrientation(LinearLayout.HORIZONTAL);
                // Line height equals the cell width, so the cells come out roughly square.
                LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(-1, cell);
                if (i > 0) lineParams.topMargin = dp(6);
                grid.addView(line, lineParams);
            }
            GroupRoomStore.Msg msg = items.get(i);
            FrameLayout frame = new FrameLayout(this);
            frame.setBackground(CatViews.round(this, ContextCompat.getColor(this, R.color.placeholder_default), 8,
                    Color.TRANSPARENT, 0));
            frame.setClipToOutline(true);
            File file = local(msg);
            if (file != null) {
                ImageView image = new ImageView(this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setContentDescription(UiText.s(R.string.group_event_preview_image));
                MediaViews.loadImage(image, Uri.fromFile(file).toString(), cell);
                frame.addView(image, new FrameLayout.LayoutParams(-1, -1));
            } else {
                TextView state = Rows.text(this, state(msg), 12, R.color.text_secondary);
                state.setGravity(Gravity.CENTER);
                frame.addView(state, new FrameLayout.LayoutParams(-1, -1));
            }
            frame.setOnClickListener(v -> open(msg));
            frame.setOnLongClickListener(v -> {
                delete(msg);
                return true;
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1);
            // Every column except the first gets the 6 dp gap.
            if (i % 3 > 0) params.setMarginStart(dp(6));
            line.addView(frame, params);
        }
        // Pads the last line with blank weighted views so its cells keep the same width. For
        // example, 7 items leave 1 in the last line and add 2 fillers, while 6 items add none.
        for (int i = items.size() % 3; line != null && i != 0 && i < 3; i++) {
            LinearLayout.LayoutParams filler = new LinearLayout.LayoutParams(0, 1, 1);
            filler.setMarginStart(dp(6));
            line.addView(new View(this), filler);
        }
        return grid;
    }

    private String state(GroupRoomStore.Msg msg) {
        // Checked in this order, so an existing local file wins over any download state.
        if (local(msg) != null) return UiText.s(R.string.group_files_state_downloaded);
        if (downloading.contains(msg.id)) return UiText.s(R.string.group_files_state_downloading);
        if (expired.contains(msg.id)) return UiText.s(R.string.group_files_state_expired);
        return UiText.s(R.string.group_files_state_tap_download);
    }

    /** 有本机文件就打开；没有就下载，下好了再打开。 */
    private void open(GroupRoomStore.Msg msg) {
        File file = local(msg);
        if (file != null) {
            show(msg, file);
            return;
        }
        if (expired.contains(msg.id)) {
            UiKit.toast(this, UiText.s(R.string.group_files_expired), false);
            return;
        }
        // add returns false when a download for this id is already running, so repeat taps are
        // ignored.
        if (!downloading.add(msg.id)) return;
        // Re-renders to show the downloading state before the work starts.
        render();
        Context app = getApplicationContext();
        io.execute(() -> {
            File got = GroupRoomMedia.download(app, msg);
            // The local path is saved on the worker thread before the UI callback runs.
            if (got != null) store.setLocalPath(msg.id, got.getAbsolutePath());
            runOnUiThread(() -> {
                // The in-memory sets are updated before the finishing check so they stay correct
                // even if no render follows.
                downloading.remove(msg.id);
                // Any failed download, whatever its cause, is marked expired, and further taps
                // only toast.
                if (got == null) expired.add(msg.id);
                if (isFinishing() || isDestroyed()) return;
                render();
                if (got == null) UiKit.toast(this, UiText.s(R.string.group_files_expired), false);
                else show(msg, got);
            });
        });
    }

    private void show(GroupRoomStore.Msg msg, File file) {
        String uri = Uri.fromFile(file).toString();
        if ("image".equals(msg.kind)) {
            ImageViewerActivity.open(this, uri);
        } else if ("voice".equals(msg.kind)) {
            // Voice files toggle play and pause under the same key that voiceRow checks.
            player.toggle("f" + msg.id, uri);
        } else {
            JSONObject media = media(msg);
            // Falls back to the local file name when the media has no name.
            MediaViews.openDocument(this, uri, media.optString("name", file.getName()), media.optString("mime"));
        }
    }

    /** 只删本机副本，群里的消息不动。 */
    private void delete(GroupRoomStore.Msg msg) {
        File file = local(msg);
        // Without a local file a long press does nothing.
        if (file == null) return;
        UiKit.confirmAction(this, UiText.s(R.string.group_files_delete_confirm),
                UiText.s(R.string.group_files_delete_message), UiText.s(R.string.group_files_delete), true, () -> {
                    player.stop();
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                    store.setLocalPath(msg.id, "");
                    UiKit.toast(this, UiText.s(R.string.group_files_deleted), true);
                    GroupRoomSync.notifyLocal(gid);
                    render();
                });
    }

    private String sender(GroupRoomStore.Msg msg) {
        // Shows the current user first, then the name stored on the message, then a name looked up
        // from the group info.
        if (msg.fromUser(myUid)) return UiText.s(R.string.group_chat_me);
        if (!msg.senderName.isEmpty()) return msg.senderName;
        return GroupRoomText.nameOf(room == null ? null : room.info, msg.senderId, myUid);
    }

    private static JSONObject media(GroupRoomStore.Msg msg) {
        JSONObject media = msg.mediaJson();
        // An empty object lets callers use opt lookups without null checks.
        return media == null ? new JSONObject() : media;
    }

    private static File local(GroupRoomStore.Msg msg) {
        // A stored path whose file no longer exists counts as not downloaded.
        if (msg.localPath.isEmpty()) return null;
        File file = new File(msg.localPath);
        return file.isFile() ? file : null;
    }

    private int dp(float value) {
        return UiKit.dp(this, value);
    }

    private final class PlayerListener implements VoicePlayer.Listener {
        @Override
        public void onProgress(String key, float progress, int currentMs, int totalMs) {
        }

        @Override
        public void onStateChanged(String key, boolean playing) {
            // The list is rebuilt only when the playing key actually changes, because render
            // redraws every row.
            String next = playing ? key : "";
            if (next.equals(playingKey)) return;
            playingKey = next;
            render();
        }

        @Override
        public void onError(String key) {
            UiKit.toast(GroupFilesActivity.this, UiText.s(R.string.group_chat_play_failed), false);
        }
    }
}
