package com.daldenia.cn;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class MomentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    static final int TYPE_HEADER = 0;
    static final int TYPE_POST = 1;
    static final int TYPE_STATE = 2;

    static final int STATE_LOADING = 0;
    static final int STATE_EMPTY = 1;
    static final int STATE_UNAVAILABLE = 2;
    static final int STATE_ERROR = 3;

    interface Listener {
        void onRetry();
        default void onOpen(MomentsApi.Post post) {}
        void onLike(MomentsApi.Post post);
        void onComment(MomentsApi.Post post, MomentsApi.Comment reply);
        void onMoreComments(MomentsApi.Post post);
        void onImage(MomentsApi.Post post, int index);
        default void onCoverClick() {}
        default void onNoticesClick() {}
        default void onSignatureClick(String signature) {}
        default void onPostLongPress(MomentsApi.Post post) {}
    }

    private final Activity activity;
    private final Listener listener;
    private final MomentsCoverController cover;
    private final List<MomentsApi.Post> posts = new ArrayList<>();
    private final Map<String, CharacterStore.CharacterSummary> characters = new HashMap<>();
    private String charactersSignature;
    private MomentsApi.Profile profile;
    private int unreadNotices;
    private int state = STATE_LOADING;
    private long highlightPostId;
    private RecyclerView recycler;

    MomentsAdapter(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        cover = new MomentsCoverController(activity);
        setHasStableIds(true);
    }

    MomentsCoverController coverController() { return cover; }
    void refreshHeader() { notifyItemChanged(0); }

    private int headerWidth() {
        if (recycler != null && recycler.getWidth() > 0) {
            return recycler.getWidth() - recycler.getPaddingLeft() - recycler.getPaddingRight();
        }
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView view) {
        super.onAttachedToRecyclerView(view);
        recycler = view;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView view) {
        super.onDetachedFromRecyclerView(view);
        if (recycler == view) recycler = null;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof HeaderHolder) cover.unbind((HeaderHolder) holder);
    }
    void setCharacters(List<CharacterStore.CharacterSummary> list) {
        // Skip the rebind when the owner's and characters' names and avatars are unchanged.
        StringBuilder signature = new StringBuilder();
        signature.append(ProfileStore.getDisplayName(activity, AuthSession.getUsername(activity)))
                .append('\u0001').append(ProfileStore.getAvatarUri(activity)).append('\u0002');
        if (list != null) {
            for (CharacterStore.CharacterSummary summary : list) {
                signature.append(summary.id).append('\u0001')
                        .append(summary.name).append('\u0001')
                        .append(summary.avatarUri).append('\u0002');
            }
        }
        String nextSignature = signature.toString();
        if (nextSignature.equals(charactersSignature)) return;
        charactersSignature = nextSignature;
        characters.clear();
        if (list != null) {
            for (CharacterStore.CharacterSummary summary : list) characters.put(summary.id, summary);
        }
        notifyDataSetChanged();
    }

    void setUnreadNotices(int count) {
        if (count == unreadNotices) return;
        unreadNotices = count;
        notifyItemChanged(0);
    }

    void setProfile(MomentsApi.Profile nextProfile) {
        profile = nextProfile;
        notifyItemChanged(0);
    }

    void setPosts(List<MomentsApi.Post> loadedPosts, boolean append) {
        if (!append) posts.clear();
        if (loadedPosts != null) {
            for (MomentsApi.Post post : loadedPosts) if (positionOf(post.id) < 0) posts.add(post);
        }
        notifyDataSetChanged();
    }

    void setState(int value) {
        state = value;
        if (posts.isEmpty()) notifyDataSetChanged();
    }

    boolean isEmpty() { return posts.isEmpty(); }

    // Adapter position of the post, offset by one for the header row.
    int positionOf(long id) {
        for (int i = 0; i < posts.size(); i++) if (posts.get(i).id == id) return i + 1;
        return -1;
    }

    MomentsApi.Post post(long id) {
        int position = positionOf(id);
        return position < 0 ? null : posts.get(position - 1);
    }

    void removePost(long id) {
        int position = positionOf(id);
        if (position < 0) return;
        posts.remove(position - 1);
        notifyDataSetChanged();
    }

    void postChanged(MomentsApi.Post post) {
        int position = positionOf(post.id);
        if (position >= 0) notifyItemChanged(position);
    }

    void highlight(long id) {
        highlightPostId = id;
        postChanged(postStub(id));
    }

    void clearHighlight() {
        long id = highlightPostId;
        highlightPostId = 0;
        if (id != 0) postChanged(postStub(id));
    }

    private static MomentsApi.Post postStub(long id) {
        MomentsApi.Post stub = new MomentsApi.Post();
        stub.id = id;
        return stub;
    }

    @Override
    public int getItemCount() {
        if (!posts.isEmpty()) return posts.size() + 1;
        return state == STATE_LOADING ? 1 : 2;
    }

    @Override
public int getItemViewType(int position) {
    if (position == 0) return TYPE_HEADER;
    return posts.isEmpty() ? TYPE_STATE : TYPE_POST;
}

    @Override
    public long getItemId(int position) {
        if (position == 0) return Long.MIN_VALUE;
        if (posts.isEmpty()) return Long.MIN_VALUE + 1;
        return posts.get(position - 1).id;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            HeaderHolder holder = new HeaderHolder(inflater.inflate(R.layout.item_moments_header, parent, false));
            ViewCompat.addAccessibilityAction(holder.cover,
                    activity.getString(R.string.moments_cover_action_toggle),
                    (view, arguments) -> {
                        cover.toggle();
                        return true;
                    });
            return holder;
        }
        if (viewType == TYPE_STATE) return new StateHolder(inflater.inflate(R.layout.item_moments_state, parent, false));
        return new PostHolder(inflater.inflate(R.layout.item_moment_post, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderHolder) { bindHeader((HeaderHolder) holder); return; }
        if (holder instanceof StateHolder) { bindState((StateHolder) holder); return; }
        bindPost((PostHolder) holder, posts.get(position - 1));
    }

    private void bindHeader(HeaderHolder holder) {
        String username = AuthSession.getUsername(activity);
        String displayName = ProfileStore.getDisplayName(activity, username);
        if (displayName == null || displayName.isEmpty()) displayName = activity.getString(R.string.profile_name);
        holder.name.setText(displayName);
        GroupAvatars.bindMe(activity, holder.avatar);
        cover.setCoverUrl(profile == null ? "" : profile.coverUrl);
        cover.bind(holder, headerWidth());

        String signature = profile == null ? "" : profile.signature;
        holder.signature.setText(signature.isEmpty() ? activity.getString(R.string.moments_signature_empty) : signature);
        holder.signature.setVisibility(View.VISIBLE);
        holder.signature.setOnClickListener(v -> listener.onSignatureClick(signature));
        boolean showNotices = unreadNotices > 0;
        holder.notices.setVisibility(showNotices ? View.VISIBLE : View.GONE);
        if (showNotices) {
            holder.notices.setText(activity.getString(R.string.moments_notices, unreadNotices));
            holder.notices.setContentDescription(activity.getString(R.string.moments_notices_desc, unreadNotices));
            holder.notices.setOnClickListener(v -> listener.onNoticesClick());
        }
        holder.cover.setOnClickListener(v -> listener.onCoverClick());
    }

    private void bindState(StateHolder holder) {
        int titleRes;
        int bodyRes;
        if (state == STATE_UNAVAILABLE) {
            titleRes = R.string.moments_unavailable_title;
            bodyRes = R.string.moments_unavailable_body;
        } else if (state == STATE_ERROR) {
            titleRes = R.string.moments_load_failed_title;
            bodyRes = R.string.moments_load_failed;
        } else {
            titleRes = R.string.moments_empty_title;
            bodyRes = R.string.moments_empty_body;
        }
        holder.title.setText(titleRes);
        holder.body.setText(bodyRes);
        holder.retry.setVisibility(state == STATE_ERROR ? View.VISIBLE : View.GONE);
        holder.retry.setOnClickListener(v -> listener.onRetry());
    }

    private void bindPost(PostHolder holder, MomentsApi.Post post) {
        boolean mine = post.isMine();
        String name = displayName(mine ? "user" : "char", post.authorId);
        holder.name.setText(name);
        if (mine) {
            GroupAvatars.bindLocal(activity, holder.avatar, ProfileStore.getAvatarUri(activity));
        } else {
            CharacterStore.CharacterSummary character = characters.get(post.authorId);
            GroupAvatars.bindLocal(activity, holder.avatar, character == null ? "" : character.avatarUri);
        }
        holder.avatar.setContentDescription(holder.name.getText());

        holder.text.setText(post.text);
        holder.text.setVisibility(post.text.isEmpty() ? View.GONE : View.VISIBLE);
        bindMedia(holder.media, post);
        holder.time.setText(relativeTime(post.publishedAt));

        int likeColor = UiKit.themeColor(activity,
                post.liked ? R.attr.mpDangerRed : R.attr.mpTextSecondary);
        holder.likeIcon.setImageResource(post.liked ? R.drawable.ic_moments_liked : R.drawable.ic_moments_like);
        holder.likeIcon.setImageTintList(ColorStateList.valueOf(likeColor));
        holder.likeCount.setText(post.likeCount > 0 ? String.valueOf(post.likeCount)
                : activity.getString(R.string.moments_like));
        holder.like.setContentDescription(activity.getString(post.liked
                ? R.string.moments_liked_desc : R.string.moments_like_desc, post.likeCount));
        holder.like.setSelected(post.liked);
        holder.like.setOnClickListener(v -> listener.onLike(post));

        holder.commentCount.setText(post.commentCount > 0 ? String.valueOf(post.commentCount)
                : activity.getString(R.string.moments_comment));
        holder.comment.setContentDescription(activity.getString(R.string.moments_comment_desc,
                post.commentCount));
        holder.comment.setOnClickListener(v -> listener.onComment(post, null));

        bindComments(holder.comments, post);
        holder.root.setOnClickListener(v -> listener.onOpen(post));
        holder.root.setOnLongClickListener(v -> {
            listener.onPostLongPress(post);
            return true;
        });
        holder.root.setBackgroundColor(post.id == highlightPostId
                ? UiKit.themeColor(activity, R.attr.mpBrandGreenSoft) : 0);
    }

    private void bindMedia(LinearLayout layout, MomentsApi.Post post) {
        int count = post.media.size();
        String key = mediaKey(layout, post);
        Object oldKey = layout.getTag(R.id.moments_media_key);
        // Same media and layout as before: keep the existing image views, only refresh click targets.
        if (count > 0 && key.equals(oldKey) && layout.getChildCount() > 0) {
            layout.setVisibility(View.VISIBLE);
            rebindMediaClicks(layout, post);
            return;
        }
        layout.setTag(R.id.moments_media_key, count == 0 ? null : key);
        layout.removeAllViews();
        if (count == 0) { layout.setVisibility(View.GONE); return; }
        layout.setVisibility(View.VISIBLE);
        if (count == 1) {
            MomentsApi.Media media = post.media.get(0);
            int base = UiKit.dp(activity, SINGLE_IMAGE_MAX_DP);
            float ratio = media.width > 0 && media.height > 0
                    ? (float) media.width / media.height : 1f;
            ratio = Math.max(0.5f, Math.min(2.0f, ratio));
            int width = ratio >= 1f ? base : Math.round(base * ratio);
            int height = ratio >= 1f ? Math.round(base / ratio) : base;
            layout.addView(imageCell(post, 0, width, height));
            return;
        }
        int columns = count == 4 ? 2 : 3;
        int gap = UiKit.dp(activity, GRID_GAP_DP);
        int cell = gridCell(layout, gap);
        LinearLayout row = null;
        for (int i = 0; i < count; i++) {
            if (i % columns == 0) {
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (i > 0) rowParams.topMargin = gap;
                layout.addView(row, rowParams);
            }
            View item = imageCell(post, i, cell, cell);
            if (i % columns > 0) {
                ((LinearLayout.LayoutParams) item.getLayoutParams()).setMarginStart(gap);
            }
            row.addView(item);
        }
    }

    private int gridCell(View anchor, int gap) {
        int maximum = UiKit.dp(activity, GRID_CELL_DP);
        View list = anchor.getRootView().findViewById(R.id.momentsList);
        int width = list != null && list.getWidth() > 0
                ? list.getWidth() - list.getPaddingLeft() - list.getPaddingRight()
                : activity.getResources().getDisplayMetrics().widthPixels;
        width -= UiKit.dp(activity, 86);
        int fit = (width - gap * 2) / 3;
        return Math.max(UiKit.dp(activity, 48), Math.min(maximum, fit));
    }

    private String mediaKey(LinearLayout layout, MomentsApi.Post post) {
        StringBuilder key = new StringBuilder().append(post.id).append('|');
        for (MomentsApi.Media media : post.media) {
            key.append(MomentsCoverStore.coverKey(media.thumbUrl)).append(',')
                    .append(MomentsCoverStore.coverKey(media.url)).append(',')
                    .append(media.width).append('x').append(media.height).append(';');
        }
        if (post.media.size() > 1) {
            key.append('|').append(gridCell(layout, UiKit.dp(activity, GRID_GAP_DP)));
        }
        return key.toString();
    }

    private void rebindMediaClicks(View view, MomentsApi.Post post) {
        Object index = view.getTag(R.id.moments_media_key);
        if (view instanceof FrameLayout && index instanceof Integer) {
            final int imageIndex = (Integer) index;
            view.setOnClickListener(v -> listener.onImage(post, imageIndex));
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                rebindMediaClicks(group.getChildAt(i), post);
            }
        }
    }

    private View imageCell(MomentsApi.Post post, int index, int width, int height) {
        MomentsApi.Media media = post.media.get(index);
        FrameLayout frame = new FrameLayout(activity);
        frame.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        GradientDrawable background = new GradientDrawable();
        background.setColor(UiKit.themeColor(activity, R.attr.mpPlaceholderDefault));
        background.setCornerRadius(UiKit.dp(activity, 8));
        frame.setBackground(background);
        frame.setClipToOutline(true);

        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setContentDescription(activity.getString(media.aiGenerated
                ? R.string.moments_image_desc : R.string.moments_image_plain_desc));
        frame.addView(image, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        RemoteImage.load(activity, image, media.thumbUrl, media.url,
                Math.max(width, height), MomentsCoverStore.coverKey(media.thumbUrl));
        frame.setTag(R.id.moments_media_key, index);
        frame.setOnClickListener(v -> listener.onImage(post, index));
        UiKit.pressFeedback(frame);
        return frame;
    }

    private void bindComments(LinearLayout layout, MomentsApi.Post post) {
        layout.removeAllViews();
        if (post.comments.isEmpty()) { layout.setVisibility(View.GONE); return; }
        layout.setVisibility(View.VISIBLE);
        int name = UiKit.themeColor(activity, R.attr.mpBrandGreenDeep);
        int body = UiKit.themeColor(activity, R.attr.mpTextPrimary);
        int start = Math.max(0, post.comments.size() - COMMENTS_SHOWN);
        for (int i = start; i < post.comments.size(); i++) {
            MomentsApi.Comment comment = post.comments.get(i);
            String author = displayName(comment.actorType, comment.actorId);
            SpannableStringBuilder text = new SpannableStringBuilder();
            if (comment.replyToCommentId > 0 && !comment.toId.isEmpty()) {
                String target = displayName(comment.toType, comment.toId);
                String raw = activity.getString(R.string.moments_reply_to, author, target);
                text.append(raw);
                colorName(text, raw.indexOf(author), author.length(), name);
                int targetStart = raw.lastIndexOf(target);
                if (targetStart >= 0) colorName(text, targetStart, target.length(), name);
            } else {
                String raw = activity.getString(R.string.moments_comment_by, author);
                text.append(raw);
                colorName(text, raw.indexOf(author), author.length(), name);
            }
            int bodyStart = text.length();
            text.append(comment.text);
            text.setSpan(new ForegroundColorSpan(body), bodyStart, text.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            TextView item = commentRow(text);
            if (!comment.fromOwner()) {
                item.setOnClickListener(v -> listener.onComment(post, comment));
                item.setBackgroundResource(R.drawable.background_moments_action_row);
            }
            layout.addView(item);
        }
        if (post.commentCount > post.comments.size() || post.comments.size() > COMMENTS_SHOWN) {
            TextView more = commentRow(activity.getString(R.string.moments_more_comments,
                    Math.max(post.commentCount, post.comments.size())));
            more.setTextColor(name);
            more.setOnClickListener(v -> listener.onMoreComments(post));
            more.setBackgroundResource(R.drawable.background_moments_action_row);
            layout.addView(more);
        }
    }

    private TextView commentRow(CharSequence text) {
        TextView row = new TextView(activity);
        row.setText(text);
        row.setTextSize(15);
        row.setLineSpacing(UiKit.dp(activity, 2), 1f);
        row.setTextColor(UiKit.themeColor(activity, R.attr.mpTextPrimary));
        row.setMinHeight(UiKit.dp(activity, 28));
        row.setGravity(Gravity.CENTER_VERTICAL);
        int vertical = UiKit.dp(activity, 3);
        row.setPadding(0, vertical, 0, vertical);
        return row;
    }

    private static void colorName(SpannableStringBuilder text, int start, int length, int color) {
        if (start < 0 || length <= 0) return;
        text.setSpan(new ForegroundColorSpan(color), start, start + length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new StyleSpan(Typeface.BOLD), start, start + length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    String displayName(String type, String id) {
        if ("user".equals(type)) {
            String name = ProfileStore.getDisplayName(activity, AuthSession.getUsername(activity));
            return name == null || name.isEmpty() ? activity.getString(R.string.moments_me) : name;
        }
        CharacterStore.CharacterSummary character = characters.get(id);
        if (character != null && character.name != null && !character.name.isEmpty()) return character.name;
        String cached = MomentsApi.serverName(id);
        return cached != null ? cached : activity.getString(R.string.moments_unknown_author);
    }

    String relativeTime(long seconds) {
        return relativeTime(activity, seconds);
    }

    static String relativeTime(Context context, long seconds) {
        if (seconds <= 0) return "";
        long timestamp = seconds * 1000L;
        long elapsed = Math.max(0, System.currentTimeMillis() - timestamp);
        if (elapsed < 60_000L) return context.getString(R.string.moments_time_just_now);
        if (elapsed < 3_600_000L) {
            return context.getString(R.string.moments_time_minutes, (int) (elapsed / 60_000L));
        }
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timestamp);
        Calendar now = Calendar.getInstance();
        String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(timestamp));
        if (sameDay(then, now)) {
            return context.getString(R.string.moments_time_hours, (int) (elapsed / 3_600_000L));
        }
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(then, yesterday)) return context.getString(R.string.moments_time_yesterday, time);
        int pattern = then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                ? R.string.moments_time_date_pattern : R.string.moments_time_year_pattern;
        return new SimpleDateFormat(context.getString(pattern), Locale.getDefault()).format(new Date(timestamp));
    }

    private static boolean sameDay(Calendar left, Calendar right) {
        return left.get(Calendar.YEAR) == right.get(Calendar.YEAR)
                && left.get(Calendar.DAY_OF_YEAR) == right.get(Calendar.DAY_OF_YEAR);
    }

    static final class HeaderHolder extends RecyclerView.ViewHolder {
        final View box;
        final ImageView cover;
        final View scrim;
        final TextView name;
        final ImageView avatar;
        final TextView signature;
        final View signatureBox;
        final TextView notices;
        boolean defaultArt;
        boolean inkApplied;
        Bitmap shownBitmap;

        HeaderHolder(View root) {
            super(root);
            box = root.findViewById(R.id.momentsCoverBox);
            cover = root.findViewById(R.id.momentsCover);
            scrim = root.findViewById(R.id.momentsCoverScrim);
            name = root.findViewById(R.id.momentsOwnerName);
            avatar = root.findViewById(R.id.momentsOwnerAvatar);
            signature = root.findViewById(R.id.momentsSignature);
            signatureBox = root.findViewById(R.id.momentsSignatureBox);
            notices = root.findViewById(R.id.momentsNotices);
        }
    }

    static final class StateHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView body;
        final TextView retry;
        StateHolder(View root) {
            super(root);
            title = root.findViewById(R.id.momentsStateTitle);
            body = root.findViewById(R.id.momentsStateBody);
            retry = root.findViewById(R.id.momentsStateRetry);
        }
    }

    static final class PostHolder extends RecyclerView.ViewHolder {
        final View root;
        final ImageView avatar;
        final TextView name;
        final TextView text;
        final LinearLayout media;
        final TextView time;
        final View like;
        final ImageView likeIcon;
        final TextView likeCount;
        final View comment;
        final TextView commentCount;
        final LinearLayout comments;

        PostHolder(View view) {
            super(view);
            root = view.findViewById(R.id.momentPostRoot);
            avatar = view.findViewById(R.id.momentAvatar);
            name = view.findViewById(R.id.momentName);
            text = view.findViewById(R.id.momentText);
            media = view.findViewById(R.id.momentMedia);
            time = view.findViewById(R.id.momentTime);
            like = view.findViewById(R.id.momentLike);
            likeIcon = view.findViewById(R.id.momentLikeIcon);
            likeCount = view.findViewById(R.id.momentLikeCount);
            comment = view.findViewById(R.id.momentComment);
            commentCount = view.findViewById(R.id.momentCommentCount);
            comments = view.findViewById(R.id.momentComments);
            UiKit.expandTouchArea(like, 44);
            UiKit.expandTouchArea(comment, 44);
        }
    }

    private static final int SINGLE_IMAGE_MAX_DP = 200;
    private static final int GRID_CELL_DP = 80;
    private static final int GRID_GAP_DP = 4;
    private static final int COMMENTS_SHOWN = 6;
}
