/*
 * Shows one moment post with its likes and comments, and lets the user like it, comment on it or
 * reply to a single comment. open() parks the post in a static handoff and starts the activity,
 * and onCreate draws that copy at once when its id matches the intent. load() then fetches a fresh
 * copy and merges it into the same object the adapter already holds. The flags loading, sending
 * and liking allow only one request of each kind at a time, and replyTo with replyName hold the
 * comment being answered. The ids of changed or deleted posts go into static fields, which
 * takeChanged and takeGone read and reset to zero.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class MomentDetailActivity extends AppCompatActivity {

    static final String EXTRA_POST_ID = "post_id";
    static final String EXTRA_COMPOSE = "compose";

    /**
     * Static so they outlive this activity until a caller takes them; zero means nothing to
     * report.
     */
    private static long changedPostId;
    private static long gonePostId;
    /**
     * Carries the post object from open() to onCreate without putting it in the intent; onCreate
     * uses it only when the ids match and clears it either way.
     */
    private static MomentsApi.Post handoff;

    private long postId;
    /**
     * Id of the comment being answered; 0 means a top-level comment on the post itself.
     */
    private long replyTo;
    private String replyName = "";
    private boolean loading;
    private boolean sending;
    private boolean liking;

    private RecyclerView list;
    private View navDivider;
    private EditText input;
    private TextView send;
    private MomentDetailAdapter adapter;

    /**
     * Null arguments and non-positive ids are dropped here, so a launch from this method always
     * carries a usable post id.
     */
    static void open(Activity source, MomentsApi.Post post, boolean compose) {
        if (source == null || post == null || post.id <= 0) return;
        handoff = post;
        source.startActivity(new Intent(source, MomentDetailActivity.class)
                .putExtra(EXTRA_POST_ID, post.id)
                .putExtra(EXTRA_COMPOSE, compose));
    }

    /**
     * Read-and-clear: a second call with no change in between returns 0, so each change is
     * reported once.
     */
    static long takeChanged() {
        long changed = changedPostId;
        changedPostId = 0;
        return changed;
    }

    static long takeGone() {
        long gone = gonePostId;
        gonePostId = 0;
        return gone;
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_moment_detail);

        postId = getIntent().getLongExtra(EXTRA_POST_ID, 0);
        // handoff is cleared before the id check, so a post left over from an earlier call can't
        // be shown by a later, unrelated launch.
        MomentsApi.Post initial = handoff != null && handoff.id == postId ? handoff : null;
        handoff = null;
        if (postId <= 0) {
            finish();
            return;
        }

        FrameLayout navSlot = findViewById(R.id.momentDetailNavSlot);
        // Both -1 values are MATCH_PARENT, so the nav bar fills its slot.
        navSlot.addView(UiKit.navBar(this, getString(R.string.moment_detail_title), v -> leave(), null),
                new FrameLayout.LayoutParams(-1, -1));
        navDivider = findViewById(R.id.momentDetailNavDivider);
        list = findViewById(R.id.momentDetailList);
        input = findViewById(R.id.momentDetailInput);
        send = findViewById(R.id.momentDetailSend);

        LinearLayoutManager layout = new LinearLayoutManager(this);
        list.setLayoutManager(layout);
        list.setItemAnimator(new Motion.InsertItemAnimator(this));
        adapter = new MomentDetailAdapter(this, new MomentDetailAdapter.Listener() {
            @Override public void onLike() { toggleLike(); }
            @Override public void onComment(MomentsApi.Comment target) { startComment(target); }
            @Override public void onImage(int index) { openImage(index); }
            @Override public void onRetry() { load(); }
        });
        adapter.setCharacters(CharacterStore.getAll(this));
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The divider shows only once the list has scrolled away from its top.
                navDivider.setAlpha(recyclerView.canScrollVertically(-1) ? 1f : 0f);
            }
        });

        send.setOnClickListener(v -> sendComment());
        UiKit.expandTouchArea(send, 44);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Text that is only whitespace leaves Send disabled, and so does an in-flight
                // send.
                send.setEnabled(!sending && s.toString().trim().length() > 0);
            }
        });

        UiKit.applyPageChrome(this);
        installInsets();
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { leave(); }
        });

        // With a handed-off post the page renders before the network reply, using notice-based
        // likers until load() brings real ones.
        if (initial != null) {
            adapter.setPost(initial);
            adapter.setLikers(fallbackLikers(initial));
        }
        load();
        // Queued on the list so the reply box opens after the views set up above are in place.
        if (getIntent().getBooleanExtra(EXTRA_COMPOSE, false)) {
            list.post(() -> startComment(null));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the characters on every return to the page so names and avatars match the
        // current store; skipped until a post is shown.
        if (adapter != null && adapter.post() != null) {
            adapter.setCharacters(CharacterStore.getAll(this));
            adapter.notifyDataSetChanged();
        }
    }

    private void installInsets() {
        View content = findViewById(android.R.id.content);
        if (content == null) return;
        // Side padding adds the page margin to the bar insets, and the bottom uses the larger of
        // the nav bar and the keyboard, e.g. bar 48 and keyboard 900 gives 900. Padding is
        // rewritten only when the top or bottom changed, and a growing bottom with the input
        // focused scrolls the reply target back into view.
        ViewCompat.setOnApplyWindowInsetsListener(content, (view, windowInsets) -> {
            Insets system = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            int side = UiKit.pageSidePadding(this);
            int bottom = Math.max(system.bottom, ime.bottom);
            if (view.getPaddingBottom() != bottom || view.getPaddingTop() != system.top) {
                boolean opening = bottom > view.getPaddingBottom();
                view.setPadding(side + system.left, system.top, side + system.right, bottom);
                if (opening && input.hasFocus()) keepTargetVisible();
            }
            return windowInsets;
        });
        ViewCompat.requestApplyInsets(content);
    }

    /**
     * Four outcomes: gone records gonePostId and closes; a failure with nothing on screen toasts
     * and closes; a failure with a post already shown keeps it and shows the error state; success
     * shows or merges the post and marks it changed.
     */
    private void load() {
        if (loading) return;
        loading = true;
        adapter.setState(MomentDetailAdapter.STATE_LOADING);
        MomentsApi.detail(this, postId, r -> {
            loading = false;
            // loading is reset first, so a Retry works again even if this reply is otherwise
            // ignored.
            if (isFinishing() || isDestroyed()) return;
            if (r.post == null) {
                if (r.gone) {
                    gonePostId = postId;
                    UiKit.toast(MomentDetailActivity.this, getString(R.string.moments_post_gone), false);
                    finish();
                    return;
                }
                if (adapter.post() == null) {
                    UiKit.toast(MomentDetailActivity.this,
                            getString(r.unavailable ? R.string.moments_unavailable_title
                                    : R.string.moments_load_failed_title), false);
                    finish();
                    return;
                }
                adapter.setState(MomentDetailAdapter.STATE_ERROR);
                return;
            }
            MomentsApi.Post local = adapter.post();
            if (local == null) {
                adapter.setPost(r.post);
                local = r.post;
            } else {
                // Merged in place rather than replaced, so the adapter and a pending like
                // callback, which captured this object, keep pointing at the same post.
                merge(local, r.post);
            }
            adapter.setLikers(local.likersKnown ? local.likers : fallbackLikers(local));
            adapter.setState(MomentDetailAdapter.STATE_READY);
            adapter.notifyDataSetChanged();
            changedPostId = postId;
        });
    }

    /**
     * Text, time, comments and likers take the server's values. The comment count never drops
     * below the number of comments held. Like state is left alone while a like request is in
     * flight so its optimistic value survives, and media is replaced only when the server sends
     * some.
     */
    private void merge(MomentsApi.Post local, MomentsApi.Post remote) {
        local.text = remote.text;
        local.publishedAt = remote.publishedAt;
        local.comments.clear();
        local.comments.addAll(remote.comments);
        local.commentCount = Math.max(remote.commentCount, local.comments.size());
        if (!liking) {
            local.liked = remote.liked;
            local.likeCount = remote.likeCount;
        }
        local.likers.clear();
        local.likers.addAll(remote.likers);
        local.likersKnown = remote.likersKnown;
        if (!remote.media.isEmpty()) {
            local.media.clear();
            local.media.addAll(remote.media);
        }
    }

    /**
     * Returns a new list. When the server listed likers it is a copy of them; otherwise it is
     * rebuilt from "like" notices for this post with a non-empty actor, walked from the end of the
     * list. Each actor becomes a character liker, with duplicates dropped through same(). The user
     * is added last when the post is liked.
     */
    private List<MomentsApi.Liker> fallbackLikers(MomentsApi.Post post) {
        List<MomentsApi.Liker> out = new ArrayList<>();
        if (post.likersKnown) {
            out.addAll(post.likers);
            return out;
        }
        List<MomentsInboxSync.Notice> notices = MomentsInboxSync.recent(this);
        for (int i = notices.size() - 1; i >= 0; i--) {
            MomentsInboxSync.Notice notice = notices.get(i);
            if (notice.postId != post.id || !"like".equals(notice.kind)
                    || notice.actorId == null || notice.actorId.isEmpty()) continue;
            MomentsApi.Liker liker = new MomentsApi.Liker();
            liker.actorType = "char";
            liker.actorId = notice.actorId;
            liker.createdAt = notice.createdAt;
            if (!contains(out, liker)) out.add(liker);
        }
        if (post.liked) out.add(me());
        return out;
    }

    private static boolean contains(List<MomentsApi.Liker> values, MomentsApi.Liker target) {
        for (MomentsApi.Liker value : values) if (value.same(target)) return true;
        return false;
    }

    private MomentsApi.Liker me() {
        MomentsApi.Liker liker = new MomentsApi.Liker();
        liker.actorType = "user";
        liker.actorId = String.valueOf(AuthSession.getUserId(this));
        liker.createdAt = System.currentTimeMillis() / 1000L;
        return liker;
    }

    /**
     * Optimistic: a liked post with count 5 shows unliked with 4 at once. On success the server's
     * state and count replace it. On failure the flag flips back and the current count moves one
     * step back, 4 to 5, never below 0.
     */
    private void toggleLike() {
        MomentsApi.Post post = adapter.post();
        if (post == null || liking) return;
        boolean liked = post.liked;
        boolean target = !liked;
        int optimisticCount = Math.max(0, post.likeCount + (liked ? -1 : 1));
        applyLike(post, target, optimisticCount);
        // Set after the optimistic apply; while true, both new taps and merges from load() leave
        // the like state alone.
        liking = true;
        changedPostId = postId;
        MomentsApi.like(this, post.id, target, r -> {
            liking = false;
            if (isFinishing() || isDestroyed()) return;
            if (r.ok) applyLike(post, r.liked, Math.max(0, r.likeCount));
            else {
                applyLike(post, !target, Math.max(0, post.likeCount + (target ? -1 : 1)));
                UiKit.toast(this, r.message.isEmpty()
                        ? getString(R.string.moments_send_failed) : r.message, false);
            }
        });
    }

    /**
     * Every owner entry is removed before the user is re-added when liked, so the user appears at
     * most once and always last. post.likers is rewritten only when the server's list is known;
     * otherwise the list lives only in the adapter.
     */
    private void applyLike(MomentsApi.Post post, boolean liked, int count) {
        post.liked = liked;
        post.likeCount = count;
        List<MomentsApi.Liker> likers = new ArrayList<>(adapter.likers());
        MomentsApi.Liker me = me();
        for (int i = likers.size() - 1; i >= 0; i--) {
            if (likers.get(i).isOwner()) likers.remove(i);
        }
        if (liked) likers.add(me);
        if (post.likersKnown) {
            post.likers.clear();
            post.likers.addAll(likers);
        }
        adapter.setLikers(likers);
    }

    /**
     * A null target starts a top-level comment. Switching to a different target clears the draft,
     * while choosing the same one again keeps it.
     */
    private void startComment(MomentsApi.Comment target) {
        long nextId = target == null ? 0 : target.id;
        String name = target == null ? "" : adapter.displayName(target.actorType, target.actorId);
        if (nextId != replyTo) input.setText("");
        replyTo = nextId;
        replyName = name;
        input.setHint(target == null ? getString(R.string.moments_input_hint)
                : getString(R.string.moments_input_hint_reply, name));
        input.requestFocus();
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        keepTargetVisible();
    }

    /**
     * Scrolls, after 200 ms, to the adapter row whose item id equals the reply target; does
     * nothing for top-level comments or when no row matches.
     */
    private void keepTargetVisible() {
        if (adapter.post() == null) return;
        if (replyTo <= 0) return;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItemId(i) == replyTo) {
                final int position = i;
                list.postDelayed(() -> list.smoothScrollToPosition(position), 200);
                return;
            }
        }
    }

    private void resetReply() {
        replyTo = 0;
        replyName = "";
        input.setHint(R.string.moments_input_hint);
    }

    /**
     * Empty text, a send already in flight or a missing post make the tap do nothing; the Send
     * button is disabled until the reply comes back.
     */
    private void sendComment() {
        String text = input.getText().toString().trim();
        MomentsApi.Post post = adapter.post();
        if (text.isEmpty() || sending || post == null) return;
        sending = true;
        send.setEnabled(false);
        MomentsApi.comment(this, post.id, replyTo, text, r -> {
            sending = false;
            if (isFinishing() || isDestroyed()) return;
            // Re-enabled from the current text, because afterTextChanged kept it off while
            // sending.
            send.setEnabled(input.getText().toString().trim().length() > 0);
            if (!r.ok) {
                // A deleted post is recorded for takeGone and closes the page; other failures show
                // the server message unless it is empty or came from a transport error.
                if ("post_gone".equals(r.errorCode)) {
                    gonePostId = postId;
                    UiKit.toast(this, getString(R.string.moments_post_gone), false);
                    finish();
                    return;
                }
                UiKit.toast(this,
                        r.message.isEmpty() || r.transport ? getString(R.string.moments_send_failed)
                                : r.message, false);
                return;
            }
            if (r.comment != null) post.comments.add(r.comment);
            // A negative count from the server means none was sent, so the local count is raised
            // by one instead.
            post.commentCount = r.commentCount >= 0 ? r.commentCount : post.commentCount + 1;
            changedPostId = postId;
            adapter.notifyDataSetChanged();
            input.setText("");
            resetReply();
            hideKeyboard();
            list.post(() -> list.smoothScrollToPosition(adapter.lastPosition()));
        });
    }

    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
        input.clearFocus();
    }

    private void openImage(int index) {
        MomentsApi.Post post = adapter.post();
        // Stale or out-of-range indexes are ignored instead of throwing.
        if (post == null || index < 0 || index >= post.media.size()) return;
        MomentsApi.Media media = post.media.get(index);
        ImageViewerActivity.openRemote(this, media.url, media.aiGenerated);
    }

    /**
     * Back and the nav button both land here. While replying with an empty draft, the first press
     * only cancels the reply; any typed text or no reply target closes the page.
     */
    private void leave() {
        if (replyTo > 0 && input.getText().toString().trim().isEmpty()) {
            resetReply();
            hideKeyboard();
            return;
        }
        finish();
    }
}
