package com.daldenia.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.daldenia.stub.Backend;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Voice in the chat: voice bubbles, hold-to-talk, the call history and a call without a voice. */
public class VoiceTest extends ChatScreens {

    @Test
    public void voiceReplyPlaysAndPauses() throws Exception {
        createCharacter();
        VoicePack.save(app, character.id, new VoicePack(1, "温柔女声", "Chinese", 1f, ""));
        openChat();
        send("给我唱首歌 #voice");
        awaitReplies(1);
        ChatStore.Message voice = messages(ChatStore.DIRECTION_INCOMING).get(0);
        assertTrue(voice.isVoice());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.parse(voice.content).getPath()),
                new ShadowMediaPlayer.MediaInfo(4000, 0));

        waitFor(() -> shows("") && byDescription(screen(), "播放") != null, 30_000);
        byDescription(screen(), "播放").performClick();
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

        hold(talk, 0, 0);
        waitFor(() -> ChatStore.getMessages(app, character.id).size() >= 2
                && !ConversationDeliveryService.isReplying(character.id), 30_000);
        ChatStore.Message sent = messages(ChatStore.DIRECTION_OUTGOING).get(0);
        assertTrue(sent.isVoice());
        assertTrue(new File(Uri.parse(sent.content).getPath()).length() > 0);
        Backend.Request heard = backend.lastRequest("speech_to_text.php");
        String words = heard.response.getJSONObject("data").getString("text");
        assertEquals(words, ChatStore.findMessage(app, character.id, sent.id).transcript);
        assertTrue(lastUserContent(backend.lastRequest("chat_completions.php")).contains(words));

        View decor = screen();
        hold(talk, decor.getWidth() * 3 / 4f, 1f);
        waitFor(() -> backend.requests("speech_to_text.php").size() == 2
                && !((EditText) chat.findViewById(R.id.conversationInput)).getText().toString().isEmpty(), 30_000);
        String typed = backend.lastRequest("speech_to_text.php").response.getJSONObject("data").getString("text");
        assertEquals(typed, ((EditText) chat.findViewById(R.id.conversationInput)).getText().toString());
        assertEquals(1, messages(ChatStore.DIRECTION_OUTGOING).size());
    }

    @Test
    public void finishedCallOpensFromTheChatWithItsTranscript() throws Exception {
        createCharacter();
        long start = System.currentTimeMillis() - 90_000;
        VoiceCallStore.append(app, character.id, "call1", "l1", "晚上好，在忙吗", false, start, start + 5_000);
        VoiceCallStore.append(app, character.id, "call1", "l2", "刚画完一张海", true, start, start + 9_000);
        VoiceCallStore.finish(app, character.id, "call1", start, start + 80_000, 80_000, "");
        openChat();
        waitFor(() -> shows("查看记录"), 30_000);
        click(screen(), "查看记录");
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
        assertEquals("请先在角色资料里给 Ta 设置声音", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(chat).getNextStartedActivity());
        assertTrue(backend.requests("voice_call.php").isEmpty());
    }

    /**
     * Presses the talk button, lets the microphone fill the recording for 1.1 s, then lifts the
     * finger at (x, y) on screen, or where it went down when x is 0.
     */
    private void hold(View button, float x, float y) throws Exception {
        File[] before = app.getCacheDir().listFiles();
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        File recording = null;
        for (File file : app.getCacheDir().listFiles()) {
            if (file.getName().startsWith("voice_") && (before == null || !java.util.Arrays.asList(before).contains(file))) recording = file;
        }
        assertNotNull(recording);
        byte[] audio = new byte[6000];
        new Random(recording.getName().hashCode()).nextBytes(audio);
        Files.write(recording.toPath(), audio);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(1100);
        float upX = x == 0 ? at[0] + 5 : x;
        float upY = x == 0 ? at[1] + 5 : y;
        long up = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_MOVE, upX, upY, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, upX, upY, 0));
    }

    private static View byDescription(View view, String description) {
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
