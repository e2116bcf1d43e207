/*
 * Drives the moments page that MainActivity hosts, and the activities it opens, under Robolectric
 * against the stub backend. Covers feed paging, likes, comments and replies, the detail page, the
 * composer, the cover crop, the signature, deleting or hiding posts, notices, and capture tasks.
 * Each test first calls setUp to sign in and create the character 阿澄. It then seeds posts through
 * backend.moments or MomentsApi.postBlocking and works the views. Assertions run both on what the
 * list shows and on the requests recorded for MomentsApi.PATH, which are told apart by the
 * "action" field of their JSON body.
 */
package com.daldenia.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daldenia.stub.Accounts;
import com.daldenia.stub.Backend;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The moments page as the home hosts it: feed, likes and comments, detail, composer, cover, notices. */
public class MomentsTest extends FlowTest {
    /**
     * Both fields are filled by setUp, so every test calls setUp before using them.
     */
    private Accounts.Account account;
    private CharacterStore.CharacterSummary friend;

    @Test
    public void feedLoadsFirstPageThenNextOnScroll() throws Exception {
        setUp();
        // Thirteen character posts are seeded. The assertions expect the first page to run from 13
        // down to 4 (ten posts, newest first) and to leave 3 for the next page.
        for (int i = 1; i <= 13; i++) backend.moments.characterPost(account.id, friend.id, "阿澄", "海边日记 " + i);
        MainActivity home = moments();
        waitFor(() -> has(home, "海边日记 13"), 30_000);
        assertTrue(has(home, "海边日记 4"));
        assertFalse(has(home, "海边日记 3"));

        RecyclerView list = home.findViewById(R.id.momentsList);
        // Scrolling far past the end loads the next page. That second feed request must carry a
        // non-empty cursor, and post 13 must still be listed, so the page is appended rather than
        // swapped in.
        list.scrollBy(0, 100_000);
        waitFor(() -> has(home, "海边日记 1"), 30_000);
        JSONObject second = lastMoments("feed");
        assertFalse(second.optString("cursor").isEmpty());
        assertTrue(has(home, "海边日记 13"));
    }

    @Test
    public void likeCommentAndReplyToACharacter() throws Exception {
        setUp();
        long post = MomentsApi.postBlocking(app, "今天去海边了", null, Collections.singletonList(friend.id)).post.id;
        MainActivity home = moments();
        waitFor(() -> has(home, "今天去海边了"), 30_000);

        // The like count is expected to read "2" after this single tap, and the like request body
        // must say liked true.
        click(card(home, "今天去海边了").findViewById(R.id.momentLike));
        waitFor(() -> lastRequest("like") != null, 30_000);
        waitFor(() -> "2".equals(((TextView) card(home, "今天去海边了").findViewById(R.id.momentLikeCount)).getText().toString()), 30_000);
        assertTrue(lastMoments("like").optBoolean("liked"));

        click(card(home, "今天去海边了").findViewById(R.id.momentComment));
        comment(home, "评论", "浪很大");
        waitFor(() -> findText(card(home, "今天去海边了"), "浪很大") != null, 30_000);
        // A comment on the post itself, rather than on another comment, is sent with reply_to 0.
        assertEquals(0, lastMoments("comment").optLong("reply_to"));

        // Tapping the character's comment text switches the comment bar to a reply, with the hint
        // 回复 阿澄. The reply's reply_to must then equal the id of the first comment stored on the
        // post in the backend.
        click(findText(card(home, "今天去海边了"), "记下了"));
        comment(home, "回复 阿澄", "下次带你去");
        waitFor(() -> findText(card(home, "今天去海边了"), "下次带你去") != null, 30_000);
        long characterComment = backend.moments.post(account.id, post).getJSONArray("comments").getJSONObject(0).getLong("id");
        assertEquals(characterComment, lastMoments("comment").optLong("reply_to"));
        assertEquals("下次带你去", lastMoments("comment").optString("text"));
    }

    @Test
    public void postOpensItsDetail() throws Exception {
        setUp();
        long post = MomentsApi.postBlocking(app, "今天去海边了", null, Collections.singletonList(friend.id)).post.id;
        MainActivity home = moments();
        waitFor(() -> has(home, "今天去海边了"), 30_000);
        click(card(home, "今天去海边了").findViewById(R.id.momentText));
        MomentDetailActivity detail = start(home, MomentDetailActivity.class);
        // The wait covers both the character's comment showing and the detail request being sent,
        // so the post_id check below has a request to read.
        waitFor(() -> findText(detail, "记下了") != null && lastRequest("detail") != null, 30_000);
        assertNotNull(findText(detail, "今天去海边了"));
        assertEquals(post, lastMoments("detail").optLong("post_id"));
    }

    @Test
    public void composePostWithTextAndImages() throws Exception {
        setUp();
        MainActivity home = moments();
        waitFor(() -> has(home, "还没有动态"), 30_000);
        click(home.findViewById(R.id.momentsComposeButton));
        // The composer is started for a result, and this intent is kept so the result can be
        // handed back to home further down.
        Intent composeIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        ActivityController<MomentsComposeActivity> compose = open(MomentsComposeActivity.class, composeIntent);
        byHint(root(compose.get()), "这一刻的想法…").setText("日落");
        click(byDesc(root(compose.get()), "添加图片"));
        pick(compose.get(), png("sea", 0xFF3366CC), png("sky", 0xFFCC6633));
        assertNotNull(byDesc(root(compose.get()), "第 2 张图片"));
        click(text(root(compose.get()), "发布"));
        // Publishing asks for confirmation in a dialog before anything is posted.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.actionDialogConfirm));
        waitFor(() -> compose.get().isFinishing(), 30_000);

        JSONObject posted = lastMoments("post");
        assertEquals("日落", posted.getString("text"));
        assertEquals(2, posted.getJSONArray("media_ids").length());
        // With no audience chosen, the post is sent to the one character created in setUp. There
        // is one media_upload request per picked image, two in all.
        assertEquals(friend.id, posted.getJSONArray("audience").getString(0));
        assertEquals(2, requests("media_upload").size());

        // The compose result is delivered to home by hand through receiveResult, and the new post
        // only appears after that.
        shadowOf(home).receiveResult(composeIntent, shadowOf(compose.get()).getResultCode(),
                shadowOf(compose.get()).getResultIntent());
        waitFor(() -> has(home, "日落"), 30_000);
        assertNotNull(find(card(home, "日落"), v -> "图片".equals(String.valueOf(v.getContentDescription()))));
    }

    @Test
    public void composerRefusesAPostWithNoTextAndNoImage() throws Exception {
        setUp();
        MomentsComposeActivity compose = open(MomentsComposeActivity.class, null).get();
        // Text made only of spaces counts as empty. With no image either, the publish action stays
        // disabled.
        byHint(root(compose), "这一刻的想法…").setText("   ");
        TextView publish = text(root(compose), "发布");
        assertFalse(publish.isEnabled());
        // The click is fired directly on the view. The assertions then check that no dialog, no
        // post request and no finish followed it.
        publish.performClick();
        waitFor(() -> true, 0);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(requests("post").isEmpty());
        assertFalse(compose.isFinishing());
    }

    @Test
    public void coverTakesItsCropAndSignatureIsSaved() throws Exception {
        setUp();
        MainActivity home = moments();
        waitFor(() -> has(home, "点击设置个性签名"), 30_000);
        // READ_MEDIA_IMAGES is granted before the cover is tapped, so the image pick goes ahead
        // without a permission prompt.
        shadowOf(home.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        click(home.findViewById(R.id.momentsCover));
        pick(home, png("cover", 0xFF224488));
        Intent cropIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        ActivityController<MomentsCoverCropActivity> crop = open(MomentsCoverCropActivity.class, cropIntent);
        // The confirm tap is repeated on every poll until the crop activity finishes, so a tap
        // made before the screen is ready does not stall the test.
        waitFor(() -> {
            click(text(root(crop.get()), crop.get().getString(R.string.auth_confirm)));
            return crop.get().isFinishing();
        }, 30_000);
        // The crop rectangle returned in the result must match what MomentsCoverStore saved for
        // this user, under the key built from the uploaded cover URL.
        float[] cut = shadowOf(crop.get()).getResultIntent().getFloatArrayExtra(MomentsCoverCropActivity.EXTRA_CROP);
        shadowOf(home).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop.get()).getResultIntent());
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("封面已更换"), 30_000);
        JSONObject profile = lastResponse("cover_upload").getJSONObject("data").getJSONObject("profile");
        assertFalse(profile.getString("cover_url").isEmpty());
        assertTrue(java.util.Arrays.equals(cut, MomentsCoverStore.load(app, AuthSession.getUserId(app),
                MomentsCoverStore.coverKey(profile.getString("cover_url")))));

        // The signature placeholder opens the same comment bar, here with the hint 编辑个性签名, so the
        // comment helper is reused to type and send the signature.
        click(text(root(home), "点击设置个性签名"));
        comment(home, "编辑个性签名", "海风很大");
        waitFor(() -> has(home, "海风很大"), 30_000);
        assertEquals("海风很大", lastMoments("profile_save").getString("signature"));
    }

    @Test
    public void deleteOwnPostAndHideACharactersPost() throws Exception {
        setUp();
        long mine = MomentsApi.postBlocking(app, "我的一天", null, null).post.id;
        long theirs = backend.moments.characterPost(account.id, friend.id, "阿澄", "阿澄的画");
        MainActivity home = moments();
        waitFor(() -> has(home, "我的一天") && has(home, "阿澄的画"), 30_000);

        // A long press on the user's own post offers deletion. Afterwards the backend no longer
        // has the post.
        card(home, "我的一天").performLongClick();
        assertNotNull(text(root(ShadowDialog.getLatestDialog()), "删除这条动态？"));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.actionDialogConfirm));
        waitFor(() -> !has(home, "我的一天"), 30_000);
        assertNull(backend.moments.post(account.id, mine));

        // A long press on a character's post offers hiding instead. The hide request must carry
        // that post's id and get status 200.
        card(home, "阿澄的画").performLongClick();
        click(ShadowDialog.getLatestDialog().findViewById(R.id.actionDialogConfirm));
        waitFor(() -> !has(home, "阿澄的画"), 30_000);
        assertEquals("已隐藏", ShadowToast.getTextOfLatestToast());
        assertEquals(theirs, lastMoments("hide").getLong("post_id"));
        assertEquals(200, lastRequest("hide").status);
    }

    @Test
    public void commentNoticeInInboxAndPostNoticeInChatOpenThePost() throws Exception {
        setUp();
        MomentsApi.postBlocking(app, "今天去海边了", null, Collections.singletonList(friend.id));
        long characterPost = backend.moments.characterPost(account.id, friend.id, "阿澄", "画了一片海");
        // The controller is kept, not just the activity, because the intent from the chat notice
        // is delivered to it later through newIntent.
        ActivityController<MainActivity> homeController = open(MainActivity.class, null);
        MainActivity home = homeController.get();
        waitFor(() -> FeatureFlags.moments(app), 30_000);
        click(home.findViewById(R.id.navigationHome));

        // The two new messages are the character's comment on the user's post and its like, as the
        // sheet opened below lists them.
        waitFor(() -> has(home, "2 条新消息") && has(home, "画了一片海"), 30_000);
        TextView bar = home.findViewById(R.id.momentsNewReplies);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("2 条新消息", bar.getText().toString());
        click(text(root(home), "2 条新消息"));
        View sheet = root(ShadowDialog.getLatestDialog());
        assertNotNull(text(sheet, "阿澄 评论了你的动态"));
        assertNotNull(text(sheet, "阿澄 赞了你的动态"));
        // Opening the sheet sends inbox_read, after which the new-messages bar is hidden.
        waitFor(() -> lastRequest("inbox_read") != null, 30_000);
        assertEquals(View.GONE, bar.getVisibility());

        // The character's own post also leaves a moment-notice message in its chat, and the notice
        // must name that post.
        waitFor(() -> noticeIn(friend.id) != null, 30_000);
        assertEquals(characterPost, MomentNotice.postId(noticeIn(friend.id)));
        click(text(root(home), "阿澄"));
        ConversationActivity chat = start(home, ConversationActivity.class);
        waitFor(() -> findText(chat, "阿澄 发了一条动态 · 去看看") != null, 30_000);
        click(findText(chat, "阿澄 发了一条动态 · 去看看"));
        // Tapping the notice in chat starts MainActivity with the post id in the moments_post_id
        // extra. Handing that intent to home has to bring up the moments page with the post.
        Intent back = shadowOf(chat).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(characterPost, back.getLongExtra("moments_post_id", 0));
        homeController.newIntent(back);
        waitFor(() -> has(home, "画了一片海") && home.findViewById(R.id.momentsPage).getVisibility() == View.VISIBLE, 30_000);
    }

    @Test
    public void captureTaskFromChatReplyAttachesASnapshot() throws Exception {
        setUp();
        long post = backend.moments.characterPost(account.id, friend.id, "阿澄", "和你聊天的截图");
        String task = backend.moments.captureTask(account.id, post);
        ChatStore.appendMessage(app, friend.id, ChatStore.createIncomingText("在画海"));
        ConversationActivity chat = open(ConversationActivity.class, ConversationActivity.intentFor(app, friend)).get();
        ((EditText) chat.findViewById(R.id.conversationInput)).setText("发朋友圈吧 #data{\"capture_tasks\":[{\"post_id\":"
                + post + ",\"task_id\":\"" + task + "\",\"count\":2}]}");
        chat.findViewById(R.id.conversationSendButton).performClick();
        waitFor(() -> {
            // Each poll advances the main looper by 500 ms, so work the chat posts with a delay
            // can run while waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return lastRequest("capture_upload") != null;
        }, 30_000);
        assertEquals(task, lastMoments("capture_upload").getString("task_id"));
        assertEquals("attached", lastResponse("capture_upload").getJSONObject("data").getString("state"));
        assertEquals(1, backend.moments.post(account.id, post).getJSONArray("media").length());
    }

    // —— helpers ——

    private void setUp() throws Exception {
        // Signs in a fresh account and creates the character 阿澄 that the tests post as, mention
        // and address.
        account = signIn("小明");
        friend = CharacterStore.create(app, "阿澄", "你是阿澄，一个爱看海的画家。", null, 1, null);
    }

    /** The home with its moments tab opened, once features.php has switched moments on. */
    private MainActivity moments() {
        MainActivity home = open(MainActivity.class, null).get();
        // The home tab is tapped only once FeatureFlags.moments reports true.
        waitFor(() -> FeatureFlags.moments(app), 30_000);
        click(home.findViewById(R.id.navigationHome));
        return home;
    }

    /**
     * Looks only inside the moments list, and needs an exact match of a TextView's whole text.
     */
    private static boolean has(Activity activity, String text) {
        return find(activity.findViewById(R.id.momentsList), v -> v instanceof TextView
                && ((TextView) v).getText().toString().equals(text)) != null;
    }

    /** The feed card of the post with this text. */
    private static View card(Activity activity, String text) {
        // Climbs from the matching text view up through its parents until it reaches the
        // RecyclerView's direct child, which is the item view for that post.
        View view = text(activity.findViewById(R.id.momentsList), text);
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        return view;
    }

    /**
     * Before typing, it checks that the comment bar is visible and shows the expected hint, which
     * tells whether the text goes to the post, to a reply or to the signature.
     */
    private static void comment(Activity home, String hint, String text) {
        EditText input = home.findViewById(R.id.momentsCommentInput);
        assertEquals(View.VISIBLE, home.findViewById(R.id.momentsCommentBar).getVisibility());
        assertEquals(hint, String.valueOf(input.getHint()));
        input.setText(text);
        click(home.findViewById(R.id.momentsCommentSend));
    }

    /**
     * Returns the first moment-notice message in the character's chat, or null if there is none.
     */
    private ChatStore.Message noticeIn(String characterId) {
        for (ChatStore.Message message : ChatStore.getMessages(app, characterId)) {
            if (ChatStore.TYPE_MOMENT_NOTICE.equals(message.type)) return message;
        }
        return null;
    }

    /**
     * Keeps the requests sent to MomentsApi.PATH whose JSON body has this action, in the order the
     * backend returns them.
     */
    private List<Backend.Request> requests(String action) {
        List<Backend.Request> found = new java.util.ArrayList<>();
        for (Backend.Request request : backend.requests(MomentsApi.PATH)) {
            if (action.equals(request.body.optString("action"))) found.add(request);
        }
        return found;
    }

    private Backend.Request lastRequest(String action) {
        List<Backend.Request> found = requests(action);
        // Returns null when no request matches, so it can serve as a waitFor condition.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    private JSONObject lastMoments(String action) {
        Backend.Request request = lastRequest(action);
        // Unlike lastRequest, this fails the test with the action's name when no such request was
        // sent.
        assertNotNull("no " + action + " request", request);
        return request.body;
    }

    private JSONObject lastResponse(String action) {
        Backend.Request request = lastRequest(action);
        // Returns null when no request matches, and otherwise the response the backend sent for
        // it.
        return request == null ? null : request.response;
    }

    @Test
    public void twoImagesRemovedWithinTheFadeAreTheOnesRemoved() throws Exception {
        setUp();
        // Three images are picked, with sky in the middle. Each image's remove control is taken as
        // the second child of the view that holds it.
        MomentsComposeActivity compose = open(MomentsComposeActivity.class, null).get();
        click(byDesc(root(compose), "添加图片"));
        File sky = png("sky", 0xFFCC6633);
        pick(compose, png("sea", 0xFF3366CC), sky, png("sun", 0xFFFFCC00));
        View first = ((ViewGroup) byDesc(root(compose), "第 1 张图片").getParent()).getChildAt(1);
        View third = ((ViewGroup) byDesc(root(compose), "第 3 张图片").getParent()).getChildAt(1);
        // Both taps land within the 150 ms fade, before either removal has run.
        first.performClick();
        third.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Once the first and third images are removed, sky is left as image 1, with its file Uri
        // as the view's tag. No image 2 remains, so each tap removed the image it was made on.
        assertEquals(Uri.fromFile(sky), byDesc(root(compose), "第 1 张图片").getTag());
        View second = find(root(compose), v -> "第 2 张图片".equals(String.valueOf(v.getContentDescription())));
        assertNull(second);
    }
}
