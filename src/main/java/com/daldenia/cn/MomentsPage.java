/*
 * Runs a scrolling social feed page. An adapter's callbacks send likes, comments, image taps, post
 * menus, cover clicks and signature edits back into this class. Pages load through MomentsApi
 * using a cursor plus a generation counter, so a refresh can outrun an older page load. One bottom
 * comment bar serves two jobs, replying to posts and editing the profile signature, and
 * signatureMode switches its length limit and send action. A post to focus can be requested at any
 * time and is scrolled to once a refresh settles. The top bar fades in with scroll depth, and a
 * pull at the top of the list expands the cover; the Host hides its bottom navigation while the
 * bar is open and hears when the top bar turns solid.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Moments UI state, data loading, composer, and interactions. */
final class MomentsPage {
    /**
     * Age, in elapsedRealtime milliseconds (one minute), after which showing or resuming the page
     * triggers a refresh.
     */
    private static final long STALE_MS = 60_000L;
    /**
     * Character limit the input gets in signature mode; leaveSignatureMode restores the
     * 500-character comment limit.
     */
    private static final int  SIGNATURE_MAX = 60;

    /**
     * Owning activity; every async callback checks isFinishing/isDestroyed on it before touching
     * views.
     */
    private final Activity activity;
    private final View     root;
    /**
     * Receives bottom-navigation and top-bar state changes; supplied by the caller at
     * construction.
     */
    private final Host     host;

    private final RecyclerView list;
    private final MomentsAdapter adapter;
    private final View topBarSurface, topTitle, topDivider, composeButton;
    private final int composeBaseMargin;
    private final View commentBar;
    private final EditText commentInput;
    private final TextView commentSend;
    private final TextView newReplies;

    /**
     * Current visibility as last passed to setShown; repeated calls with the same value are
     * ignored.
     */
    private boolean shown;
    /**
     * elapsedRealtime of the last completed refresh; 0 means never loaded or forced stale, set
     * after an error on an empty feed and by onPostPublished.
     */
    private long    loadedAt;
    /**
     * In-flight flags: loading blocks both refresh and loadMore, loadingMore only blocks further
     * loadMore calls.
     */
    private boolean loading, loadingMore;
    /**
     * Bumped by every refresh so a page load started before it is discarded.
     */
    private int feedGeneration;
    /**
     * Cursor for the next page; null or empty stops loadMore, and an unavailable feed resets it to
     * empty.
     */
    private String  nextCursor = "";
    /**
     * Post the comment bar targets; 0 in signature mode so sendComment's comment path refuses to
     * send.
     */
    private long    commentPostId;
    /**
     * Parent comment id for a reply, 0 for a top-level comment; read at send time.
     */
    private long    commentReplyTo;
    /**
     * Set while a comment or signature save is in flight so only one request runs at a time.
     */
    private boolean sending;
    private boolean signatureMode;
    private boolean topSolid;
    /**
     * Soft input mode saved when the comment bar opens; -1 means nothing saved, so closeComment
     * leaves the window alone.
     */
    private int originalSoftInputMode = -1;

    /** Post to scroll to once the feed is ready. */
    private long pendingFocusPostId;
    /**
     * Kept in a field so release removes the very same listener instance that was added; a fresh
     * method reference would not match.
     */
    private final MomentsInboxSync.Listener repliesListener =
            this::showReplies;
    /**
     * Starts true to match the initially visible compose button; setComposeShown only animates on
     * change.
     */
    private boolean composeShown = true;

    /**
     * Callbacks to the screen that hosts the page; only setBottomNavigationShown must be
     * implemented.
     */
    interface Host {
        void setBottomNavigationShown(boolean shown);
        /** Called when the top bar turns solid or transparent. */
        default void onTopBarSolidChanged(boolean solid) {}
    }

    MomentsPage(Activity activity, View root, Host host) {
        this.activity = activity;
        this.root = root;
        this.host = host;

        list = root.findViewById(R.id.momentsList);
        topBarSurface = root.findViewById(R.id.momentsTopBarSurface);
        topTitle = root.findViewById(R.id.momentsTopTitle);
        topDivider = root.findViewById(R.id.momentsTopBarDivider);

        View topBar = root.findViewById(R.id.momentsTopBar);
        // Captured once before the insets listener rewrites the height, so each insets pass adds
        // the status bar to the original height instead of accumulating.
        int barBaseHeight = topBar.getLayoutParams().height;
        // Let children draw into the status bar padding.
        if (topBar instanceof ViewGroup) {
            ((ViewGroup) topBar).setClipToPadding(false);
        }
        // Example: base height 56px and a 24px status bar give height 80px, top padding 24px, and
        // a surface top margin of -24px so its background reaches the screen top.
        ViewCompat.setOnApplyWindowInsetsListener(topBar, (v, insets) -> {
            int statusTop = insets.getInsets(
                    WindowInsetsCompat.Type.statusBars()).top;
            ViewGroup.LayoutParams bp = v.getLayoutParams();
            int targetHeight = barBaseHeight + statusTop;
            // Only reassign layout params when the value changes, avoiding a layout request on
            // every insets dispatch.
            if (bp.height != targetHeight) {
                bp.height = targetHeight;
                v.setLayoutParams(bp);
            }
            v.setPadding(0, statusTop, 0, 0);
            // Extend the bar surface up under the status bar.
            ViewGroup.LayoutParams sp = topBarSurface.getLayoutParams();
            if (sp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mp =
                        (ViewGroup.MarginLayoutParams) sp;
                if (mp.topMargin != -statusTop) {
                    mp.topMargin = -statusTop;
                    topBarSurface.setLayoutParams(mp);
                }
            }
            // Insets are returned unconsumed so other views still receive them.
            return insets;
        });
        composeButton = root.findViewById(R.id.momentsComposeButton);
        // Base margin; setBottomInset adds the bottom inset on top of it.
        ViewGroup.LayoutParams cp = composeButton.getLayoutParams();
        // Falls back to 0 when the button's params carry no margins; setBottomInset then returns
        // early too.
        this.composeBaseMargin = (cp instanceof ViewGroup.MarginLayoutParams)
                ? ((ViewGroup.MarginLayoutParams) cp).bottomMargin : 0;
        composeButton.setOnClickListener(v -> {
            // Taps before setComposer is called do nothing.
            if (composer != null) composer.run();
        });
        UiKit.pressFeedback(composeButton);
        commentBar = root.findViewById(R.id.momentsCommentBar);
        commentInput = root.findViewById(R.id.momentsCommentInput);
        commentSend = root.findViewById(R.id.momentsCommentSend);
        // Base padding is read once so the insets listener adds to it rather than to its own
        // earlier result.
        int commentBarBasePadding = commentBar.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(commentBar, (v, insets) -> {
            Insets navInsets = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars());
            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
            // When the keyboard is taller than the nav bar, ADJUST_RESIZE set by openComment
            // already lifts the bar, so the nav inset is dropped; e.g. ime 800 and nav 48 gives 0,
            // keyboard hidden gives 48.
            int bottomInset = ime.bottom > navInsets.bottom
                    ? 0 : navInsets.bottom;
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(),
                    v.getPaddingRight(),
                    commentBarBasePadding + bottomInset);
            return insets;
        });

        LinearLayoutManager layout = new LinearLayoutManager(activity);
        list.setLayoutManager(layout);
        // Adapter events are forwarded to this page; both "more comments" and opening a post lead
        // to the detail screen.
        adapter = new MomentsAdapter(activity, new MomentsAdapter.Listener() {
            @Override public void onLike(MomentsApi.Post post) { toggleLike(post); }
            @Override public void onComment(MomentsApi.Post post,
                                               MomentsApi.Comment parent) {
                startComment(post, parent);
            }
            @Override public void onImage(MomentsApi.Post post, int index) {
                openImage(post, index);
            }
            @Override public void onMoreComments(MomentsApi.Post post) {
                openDetail(post);
            }
            @Override public void onOpen(MomentsApi.Post post) {
                openDetail(post);
            }
            @Override public void onRetry() { refresh(); }
            @Override public void onCoverClick() {
                // A cover tap collapses an expanded cover; otherwise it opens the picker if one
                // has been set.
                MomentsCoverController cover = adapter.coverController();
                if (cover.isExpanded()) cover.settle(false, true);
                else if (coverPicker != null) coverPicker.run();
            }
            @Override public void onSignatureClick(String signature) {
                startSignature(signature);
            }
            @Override public void onNoticesClick() { showNotices(); }
            @Override
            public void onPostLongPress(MomentsApi.Post post) {
                showPostMenu(post);
            }
        });
        list.setAdapter(adapter);
        // Shows the cached first page immediately, before setShown's network refresh replaces it.
        prefillFromCache();
        // Cover pull gesture is installed as an item touch listener on the same list.
        installCoverPull();

        list.setItemAnimator(new Motion.InsertItemAnimator(activity));

        // Hide the compose button while scrolling down, show it when scrolling
        // up or at the top; load more near the end of the feed.
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView view, int dx, int dy) {
                updateTopBar();
                // 4dp dead zone: a smaller scroll leaves the button as is unless the list is at
                // its top, where it is always shown.
                if (dy > UiKit.dp(activity, 4)) setComposeShown(false);
                else if (dy < -UiKit.dp(activity, 4) || !view.canScrollVertically(-1))
                    setComposeShown(true);
                // Loads more only while scrolling down and when the last visible row is within
                // three of the end; e.g. 20 items load at position 17 or later.
                if (dy > 0 && layout.findLastVisibleItemPosition()
                        >= adapter.getItemCount() - 3) {
                    loadMore();
                }
            }
        });

        commentSend.setOnClickListener(v -> sendComment());

        newReplies = root.findViewById(R.id.momentsNewReplies);
        // Tapping the replies pill jumps to the post of the newest reply, if there is one.
        newReplies.setOnClickListener(v -> {
            // Read the latest reply's post before marking replies read.
            long pid = MomentsInboxSync.latestReplyPost(activity);
            MomentsInboxSync.markRepliesRead(activity);
            if (pid > 0) focusPost(pid);
        });
        UiKit.expandTouchArea(newReplies, 44);
        // Registers for reply-count changes; release must be called to unregister.
        MomentsInboxSync.addListener(repliesListener);

        commentInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start,
                                                       int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start,
                                                   int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Signature edits allow clearing, so send stays available.
                commentSend.setEnabled(signatureMode
                        || s.toString().trim().length() > 0);
            }
        });
        // Enlarge the send button's touch area.
        UiKit.expandTouchArea(commentSend, 44);
    }

    View root() { return root; }

    /**
     * Fills characters, profile, cover and first posts from local cache; with no cache the adapter
     * state is left untouched.
     */
    private void prefillFromCache() {
        adapter.setCharacters(CharacterStore.getAll(activity));
        MomentsApi.FeedPage cached = MomentsApi.cachedFirstPage(activity);
        if (cached == null) return;
        if (cached.profile != null) {
            adapter.setProfile(cached.profile);
            adapter.coverController().setCoverUrl(cached.profile.coverUrl);
        }
        if (!cached.posts.isEmpty()) {
            // Passes false, as refresh does; loadMore and on-demand focus pass true when adding
            // posts.
            adapter.setPosts(cached.posts, false);
            nextCursor = cached.nextCursor;
        }
        // Set after the cached posts, matching the state refresh sets after a successful load.
        adapter.setState(MomentsAdapter.STATE_EMPTY);
    }

    /** Called when the page becomes visible or hidden. */
    void setShown(boolean shown) {
        if (this.shown == shown) return;
        this.shown = shown;
        // Hiding only closes the comment bar; no refresh or inbox work happens.
        if (!shown) { closeComment(); return; }
        adapter.setCharacters(CharacterStore.getAll(activity));
        // Example: last load 90s ago exceeds STALE_MS (60s), so the feed reloads; 30s ago keeps
        // it.
        if (loadedAt == 0L || SystemClock.elapsedRealtime() - loadedAt > STALE_MS) {
            refresh();
        }
        // Posted so the fade is computed after the list has laid out.
        list.post(this::updateTopBar);

        // Marks posts seen, shows the cached reply count, then asks the inbox to refresh; new
        // counts arrive through repliesListener.
        MomentsInboxSync.markPostsSeen(activity);
        showReplies(MomentsInboxSync.replies(activity));
        MomentsInboxSync.refresh(activity, true);
    }

    /**
     * Called by setShown and by MomentsInboxSync through repliesListener; hides the pill for zero
     * or negative counts.
     */
    private void showReplies(int replies) {
        newReplies.setVisibility(replies > 0 ? View.VISIBLE : View.GONE);
        if (replies > 0) newReplies.setText(activity.getString(R.string.moments_notices, replies));
        // Badge count comes from enabledCount, not from the reply count passed in.
        adapter.setUnreadNotices(MomentsInboxSync.enabledCount(activity));
        // A visible Moments page marks posts as seen.
        if (shown) MomentsInboxSync.markPostsSeen(activity);
    }

    /**
     * Sheet listing recent likes, comments and replies.
     */
    private void showNotices() {
        // Snapshot of recent notices; their read flags are captured here before markRepliesRead
        // runs below.
        List<MomentsInboxSync.Notice> notices =
                MomentsInboxSync.recent(activity);
        if (notices.isEmpty()) {
            UiKit.toast(activity, activity.getString(
                    R.string.moments_notices_empty), false);
            return;
        }
        // Build user_id → CharacterSummary map for avatar/name lookup.
        final Map<String, CharacterStore.CharacterSummary> chars =
                new HashMap<>();
        for (CharacterStore.CharacterSummary c :
                CharacterStore.getAll(activity)) {
            // Map makes each row's actor lookup direct; actors missing from it show the "someone"
            // label and a null character icon.
            chars.put(c.id, c);
        }

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout content = UiKit.sheetContent(activity,
                activity.getString(R.string.moments_notices_title));
        LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        int itemHeight = UiKit.dp(activity, 64);
        for (MomentsInboxSync.Notice n : notices) {
            CharacterStore.CharacterSummary c = chars.get(n.actorId);
            String name = c != null ? c.name
                    : activity.getString(R.string.moments_notice_someone);
            // "like" and "reply" get their own strings; any other kind is shown as a comment.
            int textRes = "like".equals(n.kind)
                    ? R.string.moments_notice_like
                    : ("reply".equals(n.kind)
                            ? R.string.moments_notice_reply
                            : R.string.moments_notice_comment);
            // Second line: relative time ("2 hours ago").
            String when = n.createdAt > 0
                    ? DateUtils.getRelativeTimeSpanString(
                            n.createdAt * 1000L,
                            System.currentTimeMillis(),
                            DateUtils.MINUTE_IN_MILLIS).toString()
                    : "";

            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(R.drawable.background_sheet_option);
            row.setPadding(UiKit.dp(activity, 10), 0, UiKit.dp(activity, 10), 0);

            int avatarSize = UiKit.dp(activity, 40);
            row.addView(EntityIcons.character(activity, c),
                    new LinearLayout.LayoutParams(avatarSize, avatarSize));

            LinearLayout textColumn = new LinearLayout(activity);
            textColumn.setOrientation(LinearLayout.VERTICAL);
            TextView title = Rows.text(activity,
                    activity.getString(textRes, name), 15,
                    R.color.text_primary);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            textColumn.addView(title);
            if (!when.isEmpty()) {
                LinearLayout.LayoutParams lp =
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = UiKit.dp(activity, 2);
                textColumn.addView(Rows.text(activity, when, 12,
                        R.color.text_secondary), lp);
            }
            LinearLayout.LayoutParams textLp =
                    new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            textLp.setMarginStart(UiKit.dp(activity, 12));
            row.addView(textColumn, textLp);

            View dot = new View(activity);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(ContextCompat.getColor(
                    activity, R.color.brand_green));
            dot.setBackground(circle);
            // INVISIBLE rather than GONE keeps the dot's space, so read and unread rows line up.
            dot.setVisibility(n.read ? View.INVISIBLE : View.VISIBLE);
            LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(
                    UiKit.dp(activity, 8), UiKit.dp(activity, 8));
            dotLp.setMarginStart(UiKit.dp(activity, 8));
            row.addView(dot, dotLp);

            // Dialog closes before focusing so the scroll happens on the visible feed.
            row.setOnClickListener(v -> {
                dialog.dismiss();
                if (n.postId > 0) focusPost(n.postId);
            });
            rows.addView(row, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
        }
        // Opening the sheet counts as reading all replies.
        MomentsInboxSync.markRepliesRead(activity);

        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.addView(rows, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Capped height so a long backlog doesn't take the whole screen;
        // user scrolls inside the reserved block.
        int listMaxHeight = (int) (activity.getResources().getDisplayMetrics()
                .heightPixels * 0.55f);
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Math.min(itemHeight * notices.size(), listMaxHeight));
        // Negative margins let the rows span the full sheet width.
        scrollLp.leftMargin = -UiKit.dp(activity, 8);
        scrollLp.rightMargin = -UiKit.dp(activity, 8);
        content.addView(scroll, scrollLp);

        // Cancel button only dismisses; rows handle their own navigation.
        TextView cancel = new TextView(activity);
        cancel.setText(R.string.auth_cancel);
        UiKit.styleButton(cancel, false);
        cancel.setOnClickListener(v -> dialog.dismiss());
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(activity, 46));
        cancelLp.topMargin = UiKit.dp(activity, 12);
        content.addView(cancel, cancelLp);

        dialog.setContentView(content);
        // prepareSheet runs before show and layoutSheet after, so the window exists when it is
        // laid out.
        UiKit.prepareSheet(dialog);
        dialog.show();
        UiKit.layoutSheet(dialog);
    }

    /**
     * Must be called when the page is discarded; the listener otherwise keeps this page reachable.
     */
    void release() { MomentsInboxSync.removeListener(repliesListener); }

    /**
     * Loads the first page: null cursor, replacing current posts, and bumping feedGeneration so an
     * older loadMore result is ignored.
     */
    void refresh() {
        if (loading) return;
        loading = true;
        feedGeneration++;
        // Spinner only appears over an empty feed; existing posts stay visible during a refresh.
        if (adapter.isEmpty()) adapter.setState(MomentsAdapter.STATE_LOADING);
        MomentsApi.feed(activity, null, result -> {
            loading = false;
            // Skips all UI work if the activity ended while the request was in flight; loading is
            // cleared first either way.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            loadedAt = SystemClock.elapsedRealtime();
            // Apply the profile even when the feed itself failed.
            if (result.profile != null) adapter.setProfile(result.profile);
            // Success replaces posts; unavailable clears them; failure on an empty list shows the
            // error state and zeroes loadedAt so the next show retries; failure over existing
            // posts only toasts.
            if (result.ok) {
                nextCursor = result.nextCursor;
                adapter.setPosts(result.posts, false);
                adapter.setState(MomentsAdapter.STATE_EMPTY);
            } else if (result.unavailable) {
                nextCursor = "";
                adapter.setPosts(null, false);
                adapter.setState(MomentsAdapter.STATE_UNAVAILABLE);
            } else if (adapter.isEmpty()) {
                loadedAt = 0L;
                adapter.setState(MomentsAdapter.STATE_ERROR);
            } else {
                UiKit.toast(activity,
                        activity.getString(R.string.moments_load_failed_title), false);
            }
            list.post(this::updateTopBar);
            // Only focus a pending post once the feed has settled.
            applyPendingFocus(result.ok || result.unavailable);
        });
    }

    /**
     * Appends the next page, skipped while a refresh runs, another page loads, or no cursor
     * remains.
     */
    private void loadMore() {
        if (loading || loadingMore || nextCursor == null || nextCursor.isEmpty()) return;
        loadingMore = true;
        // Snapshot compared in the callback; refresh increments the field, so e.g. generation 3
        // captured vs 4 now drops the page.
        final int generation = feedGeneration;
        MomentsApi.feed(activity, nextCursor, result -> {
            loadingMore = false;
            // On failure the cursor is left unchanged, so the next scroll near the end retries the
            // same page. A page from before the latest refresh is dropped.
            if (activity.isFinishing() || activity.isDestroyed() || !result.ok
                    || generation != feedGeneration) return;
            nextCursor = result.nextCursor;
            adapter.setPosts(result.posts, true);
        });
    }

    /** Scroll to a post, loading the feed or the post itself if needed. */
    void focusPost(long postId) {
        // The id is stored even when the page is hidden or loading; the next completed refresh
        // applies it.
        if (postId <= 0L) return;
        pendingFocusPostId = postId;
        if (!shown || loading) return;
        // Post already in the feed scrolls right away; otherwise a refresh fetches a fresh feed
        // first.
        if (adapter.positionOf(postId) >= 0) {
            applyPendingFocus(true);
        } else {
            refresh();
        }
    }

    // Once the fresh feed lands, scroll to the post if it is loaded,
    // otherwise fetch it on demand and add it to the feed.
    private void applyPendingFocus(boolean feedReady) {
        // Clears the pending id before any async fetch so each request focuses at most once.
        long pid = pendingFocusPostId;
        if (pid <= 0L || !feedReady) return;
        pendingFocusPostId = 0L;
        int position = adapter.positionOf(pid);
        if (position >= 0) {
            scrollAndHighlight(pid);
            return;
        }
        // Post not in the feed: fetched alone, appended with setPosts(..., true), then scrolled
        // to.
        MomentsApi.detail(activity, pid, outcome -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (outcome.post == null) {
                // Tell the user when the post is gone or unavailable.
                if (outcome.gone || outcome.unavailable) {
                    UiKit.toast(activity,
                            activity.getString(R.string.moments_post_gone), false);
                }
                return;
            }
            List<MomentsApi.Post> single = new ArrayList<>();
            single.add(outcome.post);
            adapter.setPosts(single, true);
            scrollAndHighlight(pid);
        });
    }

    /**
     * Scrolls the post under the top bar height and highlights it for one second.
     */
    private void scrollAndHighlight(long postId) {
        int position = adapter.positionOf(postId);
        if (position < 0) return;
        // Land the card below the crossfading top bar, not under it.
        LinearLayoutManager manager =
                (LinearLayoutManager) list.getLayoutManager();
        if (manager != null) {
            manager.scrollToPositionWithOffset(
                    position, topBarSurface.getHeight());
        }
        // Highlight is cleared by a delayed call, independent of whether the scroll finished.
        adapter.highlight(postId);
        list.postDelayed(adapter::clearHighlight, 1000);
        list.post(this::updateTopBar);
    }

    // ---- Interactions ---------------------------------------------------

    private void toggleLike(MomentsApi.Post post) {
        // Optimistic update: e.g. unliked with 3 likes shows liked with 4 at once; success adopts
        // the server's values, failure reverts to unliked with 3.
        boolean targetLiked = !post.liked;
        post.liked = targetLiked;
        post.likeCount += targetLiked ? 1 : -1;
        // Count never goes below zero, in the optimistic step or the revert.
        if (post.likeCount < 0) post.likeCount = 0;
        adapter.postChanged(post);

        // The post object itself is captured, so the callback updates it even if the list changed
        // meanwhile.
        MomentsApi.like(activity, post.id, targetLiked, result -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (result.ok) {
                post.liked = result.liked;
                post.likeCount = Math.max(0, result.likeCount);
            } else {
                post.liked = !targetLiked;
                post.likeCount += (targetLiked ? -1 : 1);
                if (post.likeCount < 0) post.likeCount = 0;
                // Server message shown when present, otherwise the generic failure text.
                UiKit.toast(activity, result.message.isEmpty()
                        ? activity.getString(R.string.moments_send_failed) : result.message,
                        false);
            }
            adapter.postChanged(post);
        });
    }

    /**
     * Null until the host sets them; their click paths check for null.
     */
    private Runnable coverPicker, composer;

    /** Set the action that opens the cover picker. */
    void setCoverPicker(Runnable picker) { this.coverPicker = picker; }

    /** Set the action that opens the new-post composer. */
    void setComposer(Runnable run) { this.composer = run; }

    /** Lift the compose button above the bottom inset. */
    void setBottomInset(int bottom) {
        // Example: base margin 16px and bottom inset 48px give 64px; a negative inset counts as 0.
        ViewGroup.LayoutParams lp = composeButton.getLayoutParams();
        if (!(lp instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) lp;
        int target = composeBaseMargin + Math.max(0, bottom);
        if (mp.bottomMargin != target) {
            mp.bottomMargin = target;
            composeButton.setLayoutParams(mp);
        }
    }

    /** A post just published: surface it at the top of the feed. */
    void onPostPublished() {
        // Zeroing loadedAt marks the feed stale so a later show or resume also reloads it.
        loadedAt = 0L;
        list.scrollToPosition(0);
        refresh();
    }

    private void setComposeShown(boolean shown) {
        // The button never shows while the comment bar is visible, whatever the caller asked.
        shown = shown && commentBar.getVisibility() != View.VISIBLE;
        if (shown == composeShown) return;
        composeShown = shown;
        // Cancels a running animation so the new one starts from the current position.
        composeButton.animate().cancel();
        // Slide the button fully below its resting place, past any margin.
        float hide = composeButton.getHeight() + UiKit.dp(activity, 96);
        composeButton.animate()
                .translationY(shown ? 0f : hide)
                .alpha(shown ? 1f : 0f)
                .setDuration(150L).start();
        // A hidden button stops taking clicks even though it stays laid out.
        composeButton.setClickable(shown);
    }

    /** Prepare the image off the main thread, then upload it as the cover. */
    void onCoverPicked(Uri uri, float[] crop) {
        // Decodes the image on a background thread named "moments-cover", then uploads on the UI
        // thread; the crop is stored only after a successful upload.
        if (uri == null) return;
        // Application context is used off the main thread instead of the activity.
        final Context appContext = activity.getApplicationContext();
        new Thread(() -> {
            byte[] jpeg = MomentsCover.prepare(appContext, uri);
            activity.runOnUiThread(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (jpeg == null) {
                    UiKit.toast(activity, activity.getString(
                            R.string.moments_cover_failed), false);
                    return;
                }
                MomentsApi.coverUpload(activity, jpeg, result -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    if (!result.ok || result.profile == null) {
                        // Empty messages and transport failures both fall back to the generic
                        // cover failure text.
                        UiKit.toast(activity, result.message.isEmpty()
                                || result.transport
                                ? activity.getString(R.string.moments_cover_failed)
                                : result.message, false);
                        return;
                    }
                    // Store the crop against the returned URL before setting it.
                    MomentsCoverStore.save(activity,
                            AuthSession.getUserId(activity),
                            MomentsCoverStore.coverKey(result.profile.coverUrl),
                            crop);
                    // Profile update makes the adapter pick up the new cover and its stored crop.
                    adapter.setProfile(result.profile);
                    // A valid crop gets the "pull to view" variant of the saved message.
                    UiKit.toast(activity, activity.getString(
                            MomentsCoverGeometry.validCrop(crop)
                                    ? R.string.moments_cover_saved_pull
                                    : R.string.moments_cover_saved), true);
                });
            });
        }, "moments-cover").start();
    }

    private void showPostMenu(MomentsApi.Post post) {
        List<UiKit.Choice> choices = new ArrayList<>();
        boolean mine = post.isMine();
        choices.add(new UiKit.Choice(activity.getString(mine
                ? R.string.moments_delete_post : R.string.moments_hide_post),
                null));
        // Own posts get delete wording and a delete call; others' posts get hide wording and a
        // hide call.
        UiKit.confirmAction(activity,
                activity.getString(mine
                        ? R.string.moments_delete_title
                        : R.string.moments_hide_title),
                activity.getString(mine
                        ? R.string.moments_delete_message
                        : R.string.moments_hide_message),
                activity.getString(mine
                        ? R.string.moments_delete_post
                        : R.string.moments_hide_post),
                true,
                () -> {
                    if (mine) {
                        MomentsApi.deletePost(activity, post.id, outcome -> {
                            if (activity.isFinishing() || activity.isDestroyed())
                                return;
                            // A "post_gone" error counts as success, so a post already deleted
                            // elsewhere still leaves the feed.
                            if (!outcome.ok && !"post_gone".equals(outcome.errorCode)) {
                                UiKit.toast(activity, outcome.message.isEmpty()
                                        ? activity.getString(R.string.moments_send_failed)
                                        : outcome.message, false);
                                return;
                            }
                            // Removing the last post switches the adapter to its empty state.
                            adapter.removePost(post.id);
                            if (adapter.isEmpty())
                                adapter.setState(MomentsAdapter.STATE_EMPTY);
                        });
                    } else {
                        MomentsApi.hidePost(activity, post.id, outcome -> {
                            if (activity.isFinishing() || activity.isDestroyed()) return;
                            // Same rule as delete: only errors other than "post_gone" keep the
                            // post.
                            if (!outcome.ok && !"post_gone".equals(outcome.errorCode)) {
                                UiKit.toast(activity, outcome.message.isEmpty()
                                        ? activity.getString(R.string.moments_send_failed)
                                        : outcome.message, false);
                                return;
                            }
                            adapter.removePost(post.id);
                            if (adapter.isEmpty())
                                adapter.setState(MomentsAdapter.STATE_EMPTY);
                            // Confirmation toast only on hide; delete removes silently.
                            UiKit.toast(activity,
                                    activity.getString(R.string.moments_hidden), true);
                        });
                    }
                });
    }

    /**
     * Reuses the comment bar to edit the profile signature; clearing commentPostId keeps the
     * comment path from sending.
     */
    private void startSignature(String current) {
        signatureMode = true;
        commentPostId = 0L;
        commentInput.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(SIGNATURE_MAX)
        });
        commentInput.setText(current == null ? "" : current);
        // Cursor placed at the end of the existing signature.
        commentInput.setSelection(commentInput.getText().length());
        openComment(activity.getString(R.string.moments_signature_hint));
    }

    /**
     * An empty signature is sent as-is, which is how a signature is cleared.
     */
    private void saveSignature() {
        final String signature = commentInput.getText().toString().trim();
        sending = true;
        commentSend.setEnabled(false);
        MomentsApi.profileSave(activity, signature, result -> {
            sending = false;
            if (activity.isFinishing() || activity.isDestroyed()) return;
            // Send is re-enabled regardless of text, since signature mode allows empty input.
            commentSend.setEnabled(true);
            if (!result.ok || result.profile == null) {
                UiKit.toast(activity, result.message.isEmpty()
                        || result.transport
                        ? activity.getString(R.string.moments_send_failed)
                        : result.message, false);
                return;
            }
            adapter.setProfile(result.profile);
            // Text is cleared before closeComment, which also leaves signature mode and restores
            // the comment limit.
            commentInput.setText("");
            closeComment();
        });
    }

    /**
     * Points the comment bar at a post, or at a parent comment for a reply, and opens the
     * keyboard.
     */
    private void startComment(MomentsApi.Post post, MomentsApi.Comment parent) {
        // Leaving signature mode restores the comment limit and drops the signature text before
        // the comment hint is set.
        if (signatureMode) leaveSignatureMode();
        commentPostId = post.id;
        commentReplyTo = parent == null ? 0L : parent.id;
        String hint = parent == null
                ? activity.getString(R.string.moments_input_hint)
                : activity.getString(R.string.moments_input_hint_reply,
                        adapter.displayName(parent.actorType, parent.actorId));
        // Target change is judged by the hint text: a different hint clears the draft, the same
        // hint keeps it.
        if (commentBar.getVisibility() == View.VISIBLE
                && !String.valueOf(commentInput.getHint()).contentEquals(hint)) {
            commentInput.setText(""); // Do not send text for another target.
        }
        openComment(hint);
        int position = adapter.positionOf(post.id);
        if (position >= 0) {
            // Delayed 250ms so the scroll runs after the keyboard has resized the window.
            list.postDelayed(() -> list.smoothScrollToPosition(position), 250);
        }
    }

    /**
     * Restores the 500-character comment limit and clears the input.
     */
    private void leaveSignatureMode() {
        signatureMode = false;
        commentInput.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(500)
        });
        commentInput.setText("");
    }

    /**
     * In signature mode send saves the signature; otherwise it posts a trimmed, non-empty comment
     * to a valid post.
     */
    private void sendComment() {
        if (signatureMode) {
            if (!sending) saveSignature();
            return;
        }
        final String content = commentInput.getText().toString().trim();
        if (content.isEmpty() || sending || commentPostId <= 0L) return;
        sending = true;
        commentSend.setEnabled(false);

        // Capture the target post so a later change of target doesn't
        // affect the in-flight comment.
        final long postId = commentPostId;
        MomentsApi.comment(activity, postId, commentReplyTo, content, result -> {
            sending = false;
            if (activity.isFinishing() || activity.isDestroyed()) return;
            // Send follows the current text, which may have changed while the request ran.
            commentSend.setEnabled(commentInput.getText().toString().trim().length() > 0);
            if (!result.ok) {
                UiKit.toast(activity, result.message.isEmpty() || result.transport
                        ? activity.getString(R.string.moments_send_failed) : result.message, false);
                return;
            }
            // Owner looked up by the captured id; if removed meanwhile, only the input is cleared.
            MomentsApi.Post owner = adapter.post(postId);
            if (owner != null && result.comment != null) {
                owner.comments.add(result.comment);
                // Server count used when it is 0 or more; otherwise the local count goes up by
                // one, e.g. 4 to 5.
                owner.commentCount = result.commentCount >= 0
                        ? result.commentCount : owner.commentCount + 1;
                adapter.postChanged(owner);
            }
            commentInput.setText("");
            closeComment();
        });
    }

    private void openImage(MomentsApi.Post post, int index) {
        // Out-of-range indexes are ignored rather than opening the viewer.
        if (index < 0 || index >= post.media.size()) return;
        MomentsApi.Media media = post.media.get(index);
        ImageViewerActivity.openRemote(activity, media.url, media.aiGenerated);
    }

    boolean isShown() { return shown; }

    /**
     * Show the app backdrop behind the top bar instead of the page background.
     */
    void setAppBackground(boolean themeChanged) {
        // No-op unless the theme changed; the root background is removed so the backdrop shows
        // through.
        if (!themeChanged) return;
        root.setBackground(null);
        topBarSurface.setBackground(new AppBackdrop(topBarSurface));
    }

    /**
     * Apply horizontal padding to the feed and refresh the header.
     */
    void applySidePadding(int pad) {
        // Only horizontal padding changes; top and bottom are kept.
        list.setPadding(pad, list.getPaddingTop(), pad, list.getPaddingBottom());
        adapter.refreshHeader();
    }

    /**
     * Pull the cover open by dragging down at the top of the feed; drag up
     * to collapse an expanded cover.
     */
    private void installCoverPull() {
        // System touch slop is the minimum drag before the gesture takes over from scrolling.
        final int slop = ViewConfiguration.get(activity)
                .getScaledTouchSlop();
        list.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            private float startY, startProgress, travel;
            private boolean dragging;

            // True only when the header row at position 0 is attached, fully in place, and the
            // list cannot scroll further up.
            private boolean atTop() {
                RecyclerView.LayoutManager lm = list.getLayoutManager();
                View first = lm == null ? null : lm.findViewByPosition(0);
                return first != null && first.getTop() >= 0 && !list.canScrollVertically(-1);
            }

            @Override public boolean onInterceptTouchEvent(RecyclerView rv,
                                                              MotionEvent e) {
                MomentsCoverController cover = adapter.coverController();
                switch (e.getActionMasked()) {
                    // Records the start point but never intercepts on down, so taps and normal
                    // scrolls still reach the rows.
                    case MotionEvent.ACTION_DOWN:
                        startY = e.getY();
                        dragging = false;
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        // Once a drag has started, the list keeps receiving every move as a cover
                        // drag.
                        if (dragging) return true;
                        // No pull while the cover cannot be pulled, the list is scrolled, or the
                        // comment bar is open.
                        if (!cover.canPull() || !atTop() || commentBar.getVisibility()
                                == View.VISIBLE) return false;
                        float dy = e.getY() - startY;
                        // Downward expands resting, upward collapses
                        // expanded; any other motion scrolls normally.
                        boolean start = dy > slop && !cover.isOpen();
                        boolean close = dy < -slop && cover.isExpanded();
                        if (!start && !close) return false;
                        dragging = true;
                        // Snapshot of progress and travel, and startY reset to the current point,
                        // so progress is measured from here and does not jump by the slop.
                        startProgress = cover.progress();
                        travel = cover.travelPx();
                        startY = e.getY();
                        return true;
                    default: return false;
                }
            }

            @Override public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                MomentsCoverController cover = adapter.coverController();
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_MOVE:
                        if (dragging) {
                            // Drag distance since interception is turned into progress from the
                            // snapshot start.
                            cover.setProgress(MomentsCoverGeometry.progressForPull(
                                    startProgress, e.getY() - startY, travel));
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // On release or cancel the cover settles open or closed based on final
                        // progress.
                        if (dragging) cover.settle(
                                MomentsCoverGeometry.settleOpen(cover.progress()), true);
                        dragging = false;
                        break;
                    default:
                        break;
                }
            }

            // Child disallow requests are ignored; interception stays decided by the rules above.
            @Override public void onRequestDisallowInterceptTouchEvent(
                    boolean disallowIntercept) {}
        });
    }

    // ---- Detail layer -------------------------------------------------------

    private void openDetail(MomentsApi.Post post) {
        if (post == null) return;
        // Comment bar closes before the detail screen opens.
        closeComment();
        MomentDetailActivity.open(activity, post, false);
    }

    private void applyDetailResult() {
        // Positive ids returned by MomentDetailActivity mark a post removed or changed on the
        // detail screen.
        long goneId = MomentDetailActivity.takeGone();
        if (goneId > 0L) {
            adapter.removePost(goneId);
            if (adapter.isEmpty()) adapter.setState(MomentsAdapter.STATE_EMPTY);
        }
        long changedId = MomentDetailActivity.takeChanged();
        MomentsApi.Post changed = changedId > 0L ? adapter.post(changedId) : null;
        // Changed posts are re-bound only if still in the feed.
        if (changed != null) adapter.postChanged(changed);
    }

    /** Activity resume: apply a detail result and auto-refresh after 1 min. */
    void onResumed() {
        // Detail results are applied even when the page is hidden; refresh only happens while
        // shown and stale.
        applyDetailResult();
        if (shown) {
            adapter.setCharacters(CharacterStore.getAll(activity));
            if (loadedAt == 0L
                    || SystemClock.elapsedRealtime() - loadedAt > STALE_MS) {
                refresh();
            }
        }
    }

    /** Closes the comment bar or the expanded cover; returns whether back was handled. */
    boolean handleBack() {
        // Comment bar takes priority over the cover; if neither applies, back is left to the
        // caller.
        if (commentBar.getVisibility() == View.VISIBLE) {
            closeComment();
            return true;
        }
        if (adapter.coverController().isExpanded()) {
            adapter.coverController().settle(false, true);
            return true;
        }
        return false;
    }

    /**
     * Saves the soft input mode only on the first open, so reopening with a new hint does not
     * overwrite it with ADJUST_RESIZE.
     */
    void openComment(CharSequence hint) {
        commentInput.setHint(hint);
        if (commentBar.getVisibility() != View.VISIBLE) {
            originalSoftInputMode = activity.getWindow().getAttributes().softInputMode;
            activity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            commentBar.setVisibility(View.VISIBLE);
            // Bottom navigation and compose button hide while the bar is open.
            host.setBottomNavigationShown(false);
            setComposeShown(false);
        }
        commentInput.requestFocus();
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A null InputMethodManager just skips showing the keyboard.
        if (imm != null) imm.showSoftInput(commentInput,
                InputMethodManager.SHOW_IMPLICIT);
    }

    void closeComment() {
        // Idempotent: does nothing when the bar is already hidden.
        if (commentBar.getVisibility() != View.VISIBLE) return;
        // Leaving signature mode here clears its text and restores the comment limit.
        if (signatureMode) leaveSignatureMode();
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
        commentInput.clearFocus();
        commentBar.setVisibility(View.GONE);
        // Restore the window's original soft input mode.
        if (originalSoftInputMode >= 0) {
            activity.getWindow().setSoftInputMode(originalSoftInputMode);
        }
        // Reset so a later close without a fresh open does not restore a stale mode.
        originalSoftInputMode = -1;
        host.setBottomNavigationShown(true);
        // Compose button can show again because the bar is now GONE.
        setComposeShown(true);
    }

    EditText commentInput() { return commentInput; }

    TextView commentSend() { return commentSend; }

    RecyclerView list() { return list; }

    /**
     * Fades the top bar in as the header scrolls away and reports solid/transparent changes to the
     * host.
     */
    void updateTopBar() {
        View firstChild = list.getLayoutManager() == null
                ? null : list.getLayoutManager().findViewByPosition(0);
        float alpha;
        // While the header is still attached to the adapter, keep the chrome
        // visible even if RecyclerView has dropped its ViewHolder during a
        // fast scroll. Otherwise the temporary null child reads as scrolled
        // past the header and flashes the chrome.
        if (firstChild == null) {
            alpha = list.getChildCount() == 0 ? 0f : 1f;
        } else {
            int barHeight = topBarSurface.getHeight();
            // Example: header 600px, bar 80px gives start 360 and end 520; header top -440 yields
            // alpha 0.5. The start+1 minimum keeps the divisor positive.
            int start = Math.max(0, firstChild.getHeight() - barHeight * 3);
            int end = Math.max(start + 1, firstChild.getHeight() - barHeight);
            alpha = Math.max(0f, Math.min(1f,
                    (float) (-firstChild.getTop() - start) / (end - start)));
        }
        topBarSurface.setAlpha(alpha);
        topTitle.setAlpha(alpha);
        // Host is told only when crossing 0.5, not on every scroll step.
        boolean solid = alpha >= 0.5f;
        if (solid != topSolid) {
            topSolid = solid;
            host.onTopBarSolidChanged(solid);
        }
        // Divider and title accessibility switch on only when fully opaque.
        topDivider.setAlpha(alpha >= 1f ? 1f : 0f);
        topTitle.setImportantForAccessibility(alpha >= 1f
                ? View.IMPORTANT_FOR_ACCESSIBILITY_YES
                : View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
}
