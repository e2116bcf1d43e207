/*
 * Drives VoiceCallActivity and VoicePackActivity against the backend's voice endpoints. The cases
 * are a full call from microphone input to spoken reply and stored history, a busy first open that
 * is retried, a server that refuses calls, the voice pack editor, SpeechApi transcription, and a
 * hang-up before the open answers. Each call test saves a VoicePack for its own character id and
 * starts the activity with that id as the character_id extra. It then polls by idling the main
 * looper and sleeping, because results arrive asynchronously. The requests and responses recorded
 * by the backend are the main evidence checked.
 */
package com.daldenia.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldenia.stub.Accounts;
import com.daldenia.stub.Backend;
import com.daldenia.stub.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

/** A voice call from the pack to hang-up, through the stand-in's call endpoint and TTS socket. */
public class VoiceCallTest extends AppTest {
    /**
     * Set before each test by signIn; grantTime uses it to give this account call time.
     */
    private Accounts.Account account;

    @Before
    public void signInWithMicrophone() {
        account = signIn("voiceuser");
        // RECORD_AUDIO is granted so the activities that record do not stop at a permission check.
        shadowOf((Application) app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void clearMicrophone() {
        // The audio source set by a test stays in ShadowAudioRecord's static state, so it is
        // cleared here to keep it from feeding later tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void callSpeaksTheReplyAndStoresTheCall() throws Exception {
        // Ten minutes of call time: 10 × 60 000 ms.
        backend.voice.grantTime(account, 10 * 60_000L);
        VoicePack.save(app, "c1", new VoicePack(1, "温柔女声", "Chinese", 1f, ""));
        // A one-element array lets the anonymous source count its reads, since a captured local
        // must be effectively final.
        long[] reads = {0};
        // 1.2 s of a loud tone after 0.4 s of quiet, then quiet: one sentence.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Each read sleeps 20 ms, so read n arrives at about n × 20 ms. Reads 20 to 79 are
                // loud, from 0.4 s to 1.6 s.
                try { Thread.sleep(20); } catch (InterruptedException e) { return 0; }
                long n = reads[0]++;
                boolean loud = n >= 20 && n < 80;
                for (int i = 0; i < size; i++) {
                    // sin(i·0.2)·8000 swings between about −8000 and 8000, which is loud next to
                    // the all-zero samples around it.
                    data[offset + i] = loud ? (short) (Math.sin(i * 0.2) * 8000) : 0;
                }
                // Returning size reports a full buffer on every read.
                return size;
            }
        });
        ActivityController<VoiceCallActivity> controller = Robolectric.buildActivity(VoiceCallActivity.class,
                new Intent(app, VoiceCallActivity.class).putExtra("character_id", "c1")).setup();
        VoiceCallActivity call = controller.get();
        // Polls until the backend has spoken something or 30 s pass. The assertFalse below reports
        // a timeout.
        long deadline = System.currentTimeMillis() + 30_000;
        while (backend.voice.spokenTexts.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Twenty more rounds of idling and 50 ms sleeps, about one second, give the reply time to
        // reach the screen after TTS has spoken.
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        assertFalse("TTS spoke", backend.voice.spokenTexts.isEmpty());
        JSONObject turn = backend.lastRequest("voice_call.php").response;
        List<String> shown = texts(call.getWindow().getDecorView());
        System.out.println("shown: " + shown + " spoken " + backend.voice.spokenTexts + " turn " + turn);
        // spokenTexts is a list, so its parts are joined before the prefix check. The screen must
        // show at least one line with the same 你说「 start.
        String reply = String.join("", backend.voice.spokenTexts);
        assertTrue(reply.startsWith("你说「"));
        boolean replyShown = false;
        for (String s : shown) replyShown |= s.startsWith("你说「");
        assertTrue(replyShown);

        // Hang-up finishes the activity at once, but the close request is only awaited afterwards,
        // for up to 10 s.
        click(find(call.getWindow().getDecorView(), "挂断"));
        assertTrue(call.isFinishing());
        Backend.Request close = null;
        deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            Backend.Request last = backend.lastRequest("voice_call.php");
            // Only a close action ends the wait; the latest voice_call.php request can still be
            // another action.
            if (last != null && "close".equals(last.body.optString("action"))) { close = last; break; }
            Thread.sleep(50);
        }
        assertNotNull(close);
        // The 300 ms pause gives the call history time to be written after the close request is
        // seen.
        Thread.sleep(300);
        JSONArray calls = VoiceCallStore.read(app, "c1");
        assertEquals(1, calls.length());
        JSONObject stored = calls.getJSONObject(0);
        System.out.println("stored: " + stored);
        assertTrue(stored.optLong("ended_at") > 0);
        // At least two stored messages: the user's sentence and the spoken reply.
        assertTrue(stored.getJSONArray("messages").length() >= 2);
        boolean row = false;
        // The chat must also hold a message of type voice_call for this call.
        for (ChatStore.Message m : ChatStore.getMessages(app, "c1")) row |= "voice_call".equals(m.type);
        assertTrue(row);
        controller.destroy();
    }


    @Test
    public void busyLineIsRetriedThenConnects() throws Exception {
        backend.voice.grantTime(account, 60_000L);
        // busyOpens set to 1 makes the first open answer 409. The activity must then open again
        // and get 200.
        backend.voice.busyOpens.set(1);
        VoicePack.save(app, "c3", new VoicePack(2, "元气少女", "Chinese", 1f, ""));
        ActivityController<VoiceCallActivity> controller = Robolectric.buildActivity(VoiceCallActivity.class,
                new Intent(app, VoiceCallActivity.class).putExtra("character_id", "c3")).setup();
        long deadline = System.currentTimeMillis() + 15_000;
        List<Integer> statuses = new ArrayList<>();
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // statuses is rebuilt from all recorded requests on each pass. The loop stops once two
            // opens are seen, and their order is checked as 409 then 200.
            statuses.clear();
            for (Backend.Request r : backend.requests("voice_call.php")) {
                if ("open".equals(r.body.optString("action"))) statuses.add(r.status);
            }
            if (statuses.size() == 2) break;
            Thread.sleep(50);
        }
        assertEquals(java.util.Arrays.asList(409, 200), statuses);
        controller.destroy();
        // After destroy, the close is awaited for 500 ms, and it must then be the latest
        // voice_call.php request.
        Thread.sleep(500);
        Backend.Request last = backend.lastRequest("voice_call.php");
        assertEquals("close", last.body.optString("action"));
    }

    @Test
    public void unavailableServerEndsBeforeOpening() throws Exception {
        // With calls unavailable, the activity must finish without sending any voice_call.php
        // request, which is checked below.
        backend.voice.setCallAvailable(false);
        VoicePack.save(app, "c4", new VoicePack(2, "元气少女", "Chinese", 1f, ""));
        VoiceCallActivity call = Robolectric.buildActivity(VoiceCallActivity.class,
                new Intent(app, VoiceCallActivity.class).putExtra("character_id", "c4")).setup().get();
        long deadline = System.currentTimeMillis() + 10_000;
        while (!call.isFinishing() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(call.isFinishing());
        assertTrue(backend.requests("voice_call.php").isEmpty());
    }

    @Test
    public void packEditorPreviewsSpeaksAndSaves() throws Exception {
        VoicePackActivity editor = Robolectric.buildActivity(VoicePackActivity.class,
                new Intent(app, VoicePackActivity.class).putExtra("character_id", "c2")).setup().get();
        View root = editor.getWindow().getDecorView();
        long deadline = System.currentTimeMillis() + 10_000;
        // The voice list loads asynchronously, so the test waits for the 沉稳男声 entry before
        // clicking it.
        while (find(root, "沉稳男声") == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        click(find(root, "沉稳男声"));
        // awaitRequest waits for a voice.php request. The loop then waits until the latest one
        // carries the preview action, in case others come first.
        Backend.Request preview = backend.awaitRequest("voice.php", 5000);
        deadline = System.currentTimeMillis() + 5000;
        while (!"preview".equals(backend.lastRequest("voice.php").body.optString("action"))
                && System.currentTimeMillis() < deadline) Thread.sleep(50);
        // Picking 沉稳男声 previews voice id 3. The response's audio_url points at voice_audio.php.
        assertEquals(3, backend.lastRequest("voice.php").body.optInt("voice"));
        assertTrue(backend.lastRequest("voice.php").response.getJSONObject("data").optString("audio_url").contains("voice_audio.php?f="));
        shadowOf(Looper.getMainLooper()).idle();
        // The speak action must carry the pack's language, Chinese, and be answered with status
        // 200.
        click(find(root, "用当前设置试听"));
        deadline = System.currentTimeMillis() + 5000;
        while (!"speak".equals(backend.lastRequest("voice.php").body.optString("action"))
                && System.currentTimeMillis() < deadline) Thread.sleep(50);
        Backend.Request speak = backend.lastRequest("voice.php");
        assertEquals("Chinese", speak.body.optString("language"));
        assertEquals(200, speak.status);
        click(find(root, "保存"));
        deadline = System.currentTimeMillis() + 5000;
        // Saving finishes the editor. The pack read back afterwards holds voice 3 and its name.
        while (!editor.isFinishing() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        VoicePack saved = VoicePack.read(app, "c2");
        assertNotNull(saved);
        assertEquals(3, saved.voice);
        assertEquals("沉稳男声", saved.voiceName);
    }

    @Test
    public void speechToTextFollowsTheRecording() throws Exception {
        // A temp file of 4000 random bytes; seed 3 gives the same bytes on every run.
        java.io.File file = java.io.File.createTempFile("rec", ".m4a");
        byte[] bytes = new byte[4000];
        new java.util.Random(3).nextBytes(bytes);
        java.nio.file.Files.write(file.toPath(), bytes);
        // One slot per round holds the text on success, or "!" plus the message on failure. null
        // means no answer yet.
        String[] got = new String[2];
        for (int round = 0; round < 2; round++) {
            // index copies round because the callback can only capture an effectively final
            // variable.
            int index = round;
            // The same file is sent with 2000 ms, then 5000 ms, as the duration. The longer
            // duration must give a longer transcript.
            SpeechApi.transcribe(app, "c1", android.net.Uri.fromFile(file), round == 0 ? 2000 : 5000, new AuthApi.Callback() {
                @Override public void onSuccess(JSONObject response) { got[index] = SpeechApi.text(response); }
                @Override public void onFailure(String message) { got[index] = "!" + message; }
            });
            long deadline = System.currentTimeMillis() + 10_000;
            while (got[index] == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
        System.out.println("stt: " + got[0] + " / " + got[1]);
        assertFalse(got[0].startsWith("!"));
        assertTrue(got[1].length() > got[0].length());
    }

    /**
     * Collects every TextView's text depth first, parent before children.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /**
     * Returns the first TextView, depth first, whose whole text equals text, or null if none
     * matches. Partial matches do not count.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * A matched label may sit inside a clickable container. The walk climbs to the nearest
     * ancestor with a click listener, stopping at the root, and clicks it. Idling afterwards runs
     * the work the click posted.
     */
    private static void click(View view) {
        assertNotNull(view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hangingUpWhileTheCallOpensClosesItOnTheServer() throws Exception {
        backend.voice.grantTime(account, 60_000L);
        VoicePack.save(app, "c5", new VoicePack(2, "元气少女", "Chinese", 1f, ""));
        // opening signals that the open request reached the handler. hungUp holds back the open's
        // answer until the hang-up click.
        CountDownLatch opening = new CountDownLatch(1);
        CountDownLatch hungUp = new CountDownLatch(1);
        // The open answers only after the user has hung up.
        backend.register("voice_call.php", request -> {
            // Any action other than open, such as close, is answered at once.
            if (!"open".equals(request.text("action"))) return Json.ok(new JSONObject());
            opening.countDown();
            // The await is capped at 10 s, so the handler does not wait forever if hungUp is never
            // counted down.
            hungUp.await(10, TimeUnit.SECONDS);
            return Json.ok(Json.obj("call_id", "late1", "remaining_ms", 60_000L));
        });
        ActivityController<VoiceCallActivity> controller = Robolectric.buildActivity(VoiceCallActivity.class,
                new Intent(app, VoiceCallActivity.class).putExtra("character_id", "c5")).setup();
        assertTrue(opening.await(10, TimeUnit.SECONDS));
        click(find(controller.get().getWindow().getDecorView(), "挂断"));
        hungUp.countDown();
        // The close must carry call_id late1, which exists only in the late open answer. The app
        // therefore has to close the call that the server opened after the user hung up.
        waitFor(() -> backend.requests("voice_call.php").stream().anyMatch(r ->
                "close".equals(r.body.optString("action")) && "late1".equals(r.body.optString("call_id"))), 10_000);
        controller.destroy();
    }
}
