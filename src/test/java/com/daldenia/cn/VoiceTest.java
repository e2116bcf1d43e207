/*
 * Exercises voice features in the chat screen that ChatScreens sets up. The cases are playing a
 * voice reply, hold-to-talk sent as a voice message or as typed text, a transcript arriving after
 * the chat closed, opening a finished call's transcript, refusing a call without a voice pack,
 * calls on a personal key, and cloning the user's own voice. The talk button is driven with raw
 * touch events by hold, which fills the recording file it finds with random bytes. openPack
 * reaches the voice pack screen through the chat settings. Most checks read the backend's recorded
 * voice.php, speech_to_text.php and voice_call.php requests.
 */
package com.daldenia.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.daldenia.stub.Backend;
import com.daldenia.stub.Json;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Voice in the chat: voice bubbles, hold-to-talk, the call history and a call without a voice. */
public class VoiceTest extends ChatScreens {

    @Test
    public void voiceReplyPlaysAndPauses() throws Exception {
        createCharacter();
        // The character gets a voice pack, the message carries #voice, and the first incoming
        // message is then checked to be a voice message.
        VoicePack.save(app, character.id, new VoicePack(1, "温柔女声", "Chinese", 1f, ""));
        openChat();
        send("给我唱首歌 #voice");
        awaitReplies(1);
        ChatStore.Message voice = messages(ChatStore.DIRECTION_INCOMING).get(0);
        assertTrue(voice.isVoice());
        // Registers a 4000 ms clip for the reply file's path so ShadowMediaPlayer has media info
        // for that data source when playing it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.parse(voice.content).getPath()),
                new ShadowMediaPlayer.MediaInfo(4000, 0));

        // The play button is found by its content description 播放. After a click it must offer 暂停,
        // and after pausing 播放 again.
        waitFor(() -> shows("") && byDescription(screen(), "播放") != null, 30_000);
        byDescription(screen(), "播放").performClick();
        // One second of looper time lets playback run; the null check shows no toast appeared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(ShadowToast.getTextOfLatestToast());
        byDescription(screen(), "暂停").performClick();
        assertNotNull(byDescription(screen(), "播放"));
    }

    @Test
    public void holdToTalkSendsVoiceThenText() throws Exception {
        createCharacter();
        shadowOf((Application) app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        openChat();
        View talk = chat.findViewById(R.id.conversationVoiceButton);

        // x of 0 lifts the finger where it went down, which sends the recording as a voice
        // message.
        hold(talk, 0, 0);
        // The round is over when two stored messages exist, the voice message and a reply, and no
        // reply is in progress.
        waitFor(() -> ChatStore.getMessages(app, character.id).size() >= 2
                && !ConversationDeliveryService.isReplying(character.id), 30_000);
        ChatStore.Message sent = messages(ChatStore.DIRECTION_OUTGOING).get(0);
        assertTrue(sent.isVoice());
        assertTrue(new File(Uri.parse(sent.content).getPath()).length() > 0);
        Backend.Request heard = backend.lastRequest("speech_to_text.php");
        String words = heard.response.getJSONObject("data").getString("text");
        // The transcript stored on the voice message equals the text speech_to_text.php returned.
        // The same words reach the chat request as user content.
        assertEquals(words, ChatStore.findMessage(app, character.id, sent.id).transcript);
        assertTrue(lastUserContent(backend.lastRequest("chat_completions.php")).contains(words));

        View decor = screen();
        // Lifting at three quarters of the screen width near the top instead puts the transcript
        // into the input field. The outgoing count staying at 1 shows no second voice message was
        // sent.
        hold(talk, decor.getWidth() * 3 / 4f, 1f);
        waitFor(() -> backend.requests("speech_to_text.php").size() == 2
                && !((EditText) chat.findViewById(R.id.conversationInput)).getText().toString().isEmpty(), 30_000);
        String typed = backend.lastRequest("speech_to_text.php").response.getJSONObject("data").getString("text");
        assertEquals(typed, ((EditText) chat.findViewById(R.id.conversationInput)).getText().toString());
        assertEquals(1, messages(ChatStore.DIRECTION_OUTGOING).size());
    }

    @Test
    public void voiceTranscribedAfterTheChatClosedStillGetsItsReply() throws Exception {
        createCharacter();
        shadowOf((Application) app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // heard marks the arrival of the transcription request. closed holds back its answer until
        // the chat is gone.
        CountDownLatch heard = new CountDownLatch(1);
        CountDownLatch closed = new CountDownLatch(1);
        // The transcript comes back only after the user has left the chat.
        backend.register("speech_to_text.php", request -> {
            heard.countDown();
            closed.await(10, TimeUnit.SECONDS);
            return Json.ok(Json.obj("text", "我到家了。", "duration_ms", 1100));
        });
        openChat();
        hold(chat.findViewById(R.id.conversationVoiceButton), 0, 0);
        waitFor(() -> heard.getCount() == 0, 30_000);
        // The chat is paused, stopped and destroyed while the transcript is still pending, and
        // only then is the answer released.
        controller.pause().stop().destroy();
        closed.countDown();
        // The reply must still arrive, the transcript must be stored on the message, and the
        // transcript must reach the chat request.
        awaitReplies(1);
        assertEquals("我到家了。", messages(ChatStore.DIRECTION_OUTGOING).get(0).transcript);
        assertTrue(lastUserContent(backend.lastRequest("chat_completions.php")).contains("我到家了。"));
    }

    @Test
    public void finishedCallOpensFromTheChatWithItsTranscript() throws Exception {
        createCharacter();
        // The call started 90 s ago and two lines are added. finish records 80 000 ms, which the
        // history must show as 1分20秒.
        long start = System.currentTimeMillis() - 90_000;
        VoiceCallStore.append(app, character.id, "call1", "l1", "晚上好，在忙吗", false, start, start + 5_000);
        VoiceCallStore.append(app, character.id, "call1", "l2", "刚画完一张海", true, start, start + 9_000);
        VoiceCallStore.finish(app, character.id, "call1", start, start + 80_000, 80_000, "");
        openChat();
        waitFor(() -> shows("查看记录"), 30_000);
        click(screen(), "查看记录");
        // The 查看记录 click starts the history with the call id as an extra, and the test builds the
        // activity from that intent.
        Intent opened = shadowOf(chat).getNextStartedActivity();
        assertEquals("call1", opened.getStringExtra("call_id"));
        VoiceCallHistoryActivity history = Robolectric.buildActivity(VoiceCallHistoryActivity.class, opened).setup().get();
        waitFor(() -> findText(history, "刚画完一张海") != null, 30_000);
        assertNotNull(findText(history, "晚上好，在忙吗"));
        assertNotNull(findText(history, "1分20秒"));
    }

    @Test
    public void callWithoutVoicePackIsRefused() throws Exception {
        createCharacter();
        openChat();
        chat.findViewById(R.id.conversationCallButton).performClick();
        // With no pack saved, the call button only shows a toast: nothing is started and no
        // voice_call.php request is sent.
        assertEquals("请先在角色资料里给 Ta 设置声音", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(chat).getNextStartedActivity());
        assertTrue(backend.requests("voice_call.php").isEmpty());
    }

    @Test
    public void callRunsOnTheImportedPersonalKey() throws Exception {
        createCharacter();
        shadowOf((Application) app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        openChat();
        VoicePackActivity pack = openPack();
        click(pack.getWindow().getDecorView(), "温柔女声");
        click(pack.getWindow().getDecorView(), "导入密钥");
        // The key dialog's input must mask its text as a password.
        assertTrue(editIn(dialog()).getTransformationMethod() instanceof PasswordTransformationMethod);
        enter("sk-personal-0123456789WXYZ");
        // After import, the pack screen shows the key's last four characters behind dots.
        waitFor(() -> findText(pack, "已导入 ····WXYZ") != null, 30_000);
        ((ViewGroup) findText(pack, "通话使用个人密钥").getParent()).getChildAt(1).performClick();
        // The switch is taken as the second child of the row holding 通话使用个人密钥. exact then finds
        // the label whose whole text is 保存.
        exact(pack.getWindow().getDecorView(), "保存").performClick();
        waitFor(pack::isFinishing, 30_000);
        assertTrue(VoicePack.read(app, character.id).personal);

        // Quiet, then 1.2 s of a loud tone, then quiet: one sentence for the character to answer.
        long[] reads = {0};
        // Same tone as the call test: reads 20 to 79, at 20 ms each, are loud, so speech spans
        // about 0.4 s to 1.6 s.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try { Thread.sleep(20); } catch (InterruptedException e) { return 0; }
                long n = reads[0]++;
                for (int i = 0; i < size; i++) data[offset + i] = n >= 20 && n < 80 ? (short) (Math.sin(i * 0.2) * 8000) : 0;
                return size;
            }
        });
        chat.findViewById(R.id.conversationCallButton).performClick();
        waitFor(() -> shadowOf(chat).peekNextStartedActivity() != null, 30_000);
        VoiceCallActivity call = next(chat, VoiceCallActivity.class);
        waitFor(() -> !backend.voice.spokenTexts.isEmpty(), 30_000);
        // The first open request must say personal and be answered with 200, and its tts data must
        // have no api_key field.
        Backend.Request open = backend.requests("voice_call.php").stream()
                .filter(r -> "open".equals(r.body.optString("action"))).findFirst().get();
        assertTrue(open.body.optBoolean("personal"));
        assertEquals(200, open.status);
        assertFalse(open.response.getJSONObject("data").getJSONObject("tts").has("api_key"));
        click(call.getWindow().getDecorView(), "挂断");

        VoicePackActivity again = openPack();
        // Removing the key asks for confirmation. After confirming, the screen shows 未导入 and
        // VoiceKeyLocal reports no key.
        click(again.getWindow().getDecorView(), "移除密钥");
        dialog().findViewById(R.id.actionDialogConfirm).performClick();
        waitFor(() -> findText(again, "未导入") != null, 30_000);
        assertFalse(VoiceKeyLocal.has(app));
    }

    @Test
    public void ownVoiceIsUploadedPreviewedKeptRenamedAndDeleted() throws Exception {
        createCharacter();
        // MainActivity is started so the feature flags load, and the clone flow waits until
        // voiceClone reads true.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> FeatureFlags.voiceClone(app), 30_000);
        openChat();
        VoicePackActivity pack = openPack();
        View screen = pack.getWindow().getDecorView();

        // A file that does not exist must end with the read-error toast and no upload_begin
        // request.
        File missing = new File(app.getCacheDir(), "gone.m4a");
        pickSample(pack, missing);
        assertEquals("无法读取语音文件", ShadowToast.getTextOfLatestToast());
        assertTrue(actions("upload_begin").isEmpty());

        File sample = new File(app.getCacheDir(), "sample.m4a");
        // 600 000 seeded random bytes, with an 8000 ms duration registered for the metadata
        // retriever. The upload goes out as three upload_part requests, the last with index 2.
        byte[] audio = new byte[600_000];
        new Random(7).nextBytes(audio);
        Files.write(sample.toPath(), audio);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(sample)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
        pickSample(pack, sample);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && findText(dialog(), "给这个声音起个名字") != null, 30_000);
        List<Backend.Request> parts = actions("upload_part");
        assertEquals(3, parts.size());
        assertEquals(2, parts.get(2).body.optInt("index"));
        // The name is sent in a preview with the upload's own upload_id, and the new voice then
        // shows as unbought at 30.
        enter("海边的我");
        waitFor(() -> findText(pack, "未购买 · 30 猫粮") != null, 30_000);
        Backend.Request preview = actions("preview").get(0);
        assertEquals(actions("upload_begin").get(0).response.getJSONObject("data").getString("upload_id"),
                preview.body.getString("upload_id"));
        assertEquals("海边的我", preview.body.getString("name"));

        // fish is the balance before 30 is granted. After buying, the balance equals it again, so
        // the purchase cost exactly 30.
        long fish = backend.shop.balance(backend.accounts.byUsername("小明")).longValue();
        backend.shop.grant(backend.accounts.byUsername("小明"), 30);
        click(screen, "海边的我");
        dialog().findViewById(R.id.actionDialogConfirm).performClick();
        waitFor(() -> findText(pack, "使用中") != null && findText(pack, "海边的我") != null, 30_000);
        assertEquals(fish, backend.shop.balance(backend.accounts.byUsername("小明")).longValue());

        // A long press opens the menu, and 重命名 takes the new name. The voice id from the rename
        // request must match the deleted field of the later delete response.
        longPress(findText(pack, "海边的我"));
        click(dialog(), "重命名");
        enter("晚风");
        waitFor(() -> findText(pack, "晚风") != null, 30_000);
        int voice = actions("rename").get(0).body.getInt("voice");

        longPress(findText(pack, "晚风"));
        click(dialog(), "删除");
        dialog().findViewById(R.id.actionDialogConfirm).performClick();
        // After deleting, 晚风 must be gone while 温柔女声 is still listed.
        waitFor(() -> findText(pack, "温柔女声") != null && findText(pack, "晚风") == null, 30_000);
        assertEquals(voice, actions("delete").get(0).response.getJSONObject("data").getInt("deleted"));
    }

    /** Opens 语音包 from the chat's settings and waits for its voices. */
    private VoicePackActivity openPack() {
        // The 语音包 click in the chat settings starts VoicePackActivity, and next gives the activity
        // started from settings.
        ConversationSettingsActivity settings = openSettings();
        click(settings.getWindow().getDecorView(), "语音包");
        VoicePackActivity pack = next(settings, VoicePackActivity.class);
        waitFor(() -> findText(pack, "温柔女声") != null, 30_000);
        return pack;
    }

    /** Taps 克隆我的声音 and answers the file picker with the file. */
    private static void pickSample(VoicePackActivity pack, File file) {
        click(pack.getWindow().getDecorView(), "克隆我的声音");
        // The picker must use ACTION_OPEN_DOCUMENT. Its result is sent straight back with the
        // file's Uri as data.
        Intent picker = shadowOf(pack).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(pack).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private List<Backend.Request> actions(String action) {
        // Keeps the voice.php requests whose action field matches, in recorded order; an empty
        // list means none was sent.
        List<Backend.Request> found = new ArrayList<>();
        for (Backend.Request request : backend.requests("voice.php")) {
            if (action.equals(request.body.optString("action"))) found.add(request);
        }
        return found;
    }

    private static void longPress(TextView text) {
        // The long press goes to the nearest ancestor that is long-clickable, starting with the
        // label itself and stopping at the root.
        View view = text;
        while (!view.isLongClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performLongClick();
    }

    /**
     * Presses the talk button, lets the microphone fill the recording for 1.1 s, then lifts the
     * finger at (x, y) on screen, or where it went down when x is 0.
     */
    private void hold(View button, float x, float y) throws Exception {
        // The listing taken before the press identifies the new recording file. listFiles can
        // return null, which the check below allows.
        File[] before = app.getCacheDir().listFiles();
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        long down = SystemClock.uptimeMillis();
        // The touch lands 5 px inside the button's top-left corner, in screen coordinates.
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        File recording = null;
        // A file counts as the recording when its name starts with voice_ and it was not there
        // before. If several match, the last one listed wins.
        for (File file : app.getCacheDir().listFiles()) {
            if (file.getName().startsWith("voice_") && (before == null || !java.util.Arrays.asList(before).contains(file))) recording = file;
        }
        assertNotNull(recording);
        byte[] audio = new byte[6000];
        // Fills the file with 6000 bytes seeded by the name's hash, so each recording has fixed,
        // non-empty contents.
        new Random(recording.getName().hashCode()).nextBytes(audio);
        Files.write(recording.toPath(), audio);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // 100 ms of looper time plus a real 1.1 s sleep set how long the button is held.
        Thread.sleep(1100);
        // When x is 0, both coordinates fall back to the press point and y is ignored.
        float upX = x == 0 ? at[0] + 5 : x;
        float upY = x == 0 ? at[1] + 5 : y;
        long up = SystemClock.uptimeMillis();
        // A move to the lift point comes before the up, so the button sees where the finger went
        // before it is lifted.
        button.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_MOVE, upX, upY, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, upX, upY, 0));
    }

    /**
     * Returns the first TextView, depth first, whose whole text equals text, or null.
     */
    private static View exact(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = exact(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View byDescription(View view, String description) {
        // String.valueOf turns a missing description into "null", so a view without one does not
        // match any description used here.
        if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = byDescription(((ViewGroup) view).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }
}
