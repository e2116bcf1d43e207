/*
 * Drives a RecyclerView detail screen for one moment: a post row, an optional likes section, a
 * comments header, one row per loaded comment, and an optional trailing status row. The host
 * pushes data in through setPost, setLikers, setCharacters and setState. Every one of these except
 * setCharacters triggers a full rebind. getItemCount, getItemViewType and getItemId all derive row
 * positions from the same commentsStart and showState helpers, so they agree with each other.
 * Names and avatars resolve at bind time from the characters map or the signed-in user's profile,
 * and user actions go back out through the Listener.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows are laid out as 0 = post, 1 = likes when hasLikes(), then the comments header, the
 * comments, and the state row last. With likes, 3 comments and a visible state row, that is 7
 * rows, with the state row at position 6.
 */
final class MomentDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Load states set by the host through setState; they pick the state row's text and click
     * action, and whether the likes section shows a loading note.
     */
    static final int STATE_LOADING = 0;
    static final int STATE_ERROR = 1;
    static final int STATE_READY = 2;

    /**
     * Row view types; TYPE_LIKES and TYPE_COMMENTS_HEADER share one section layout and holder.
     */
    private static final int TYPE_POST = 0;
    private static final int TYPE_LIKES = 1;
    private static final int TYPE_COMMENTS_HEADER = 2;
    private static final int TYPE_COMMENT = 3;
    private static final int TYPE_STATE = 4;
    /**
     * Sizes in dp, converted with UiKit.dp at bind time; RAIL_DP is both the side passed to
     * MomentLikerGrid and the side margin of notes in the likes section.
     */
    private static final int SINGLE_IMAGE_MAX_DP = 240;
    private static final int GRID_GAP_DP = 4;
    private static final int GRID_CELL_MAX_DP = 96;
    private static final int RAIL_DP = 16;
    /**
     * Rows of liker cells shown before the likes section collapses behind an expand toggle.
     */
    private static final int LIKER_ROWS_COLLAPSED = 3;

    private final Activity activity;
    private final Listener listener;
    /**
     * Keyed by character id; filled by setCharacters and read by displayName and avatarUri.
     */
    private final Map<String, CharacterStore.CharacterSummary> characters = new HashMap<>();
    private final List<MomentsApi.Liker> likers = new ArrayList<>();
    private MomentsApi.Post post;
    /**
     * Set only while attached so widths come from the real list; when null, the width helpers fall
     * back to the screen width.
     */
    private RecyclerView recycler;
    /**
     * Starts as loading, so the first bind of a post with pending comments shows the loading text.
     */
    private int state = STATE_LOADING;
    /**
     * Flipped by the expand row in the likes section and kept across setLikers and setPost, so the
     * chosen expansion survives data refreshes.
     */
    private boolean likersExpanded;

    MomentDetailAdapter(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        // Stable ids let RecyclerView match rows across the full notifyDataSetChanged calls, so
        // getItemId must return a distinct, repeatable id for every position.
        setHasStableIds(true);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recycler = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Clears only when detaching from the list it remembers, so detaching from another list
        // leaves the current reference intact.
        if (recycler == recyclerView) recycler = null;
    }

    /**
     * Rebuilds the lookup from scratch; a null list just empties it, and with duplicate ids the
     * later entry wins. It sends no notification, so names and avatars change only when rows are
     * next bound.
     */
    void setCharacters(List<CharacterStore.CharacterSummary> known) {
        characters.clear();
        if (known != null) for (CharacterStore.CharacterSummary character : known) {
            characters.put(character.id, character);
        }
    }

    /**
     * Any value replaces the old post, including null, which makes getItemCount zero and empties
     * the list.
     */
    void setPost(MomentsApi.Post updated) {
        post = updated;
        notifyDataSetChanged();
    }

    MomentsApi.Post post() {
        return post;
    }

    /**
     * Copies the entries into the adapter's own list; null clears it.
     */
    void setLikers(List<MomentsApi.Liker> values) {
        likers.clear();
        if (values != null) likers.addAll(values);
        notifyDataSetChanged();
    }

    /**
     * Returns the internal list itself rather than a copy.
     */
    List<MomentsApi.Liker> likers() {
        return likers;
    }

    /**
     * Skips the full rebind when the state is unchanged.
     */
    void setState(int value) {
        if (state == value) return;
        state = value;
        notifyDataSetChanged();
    }

    /**
     * Clamped so that an empty list yields 0 instead of -1.
     */
    int lastPosition() {
        return Math.max(0, getItemCount() - 1);
    }

    /**
     * The likes section shows when the post reports likes or when likers are loaded, even while
     * likeCount is still zero.
     */
    private boolean hasLikes() {
        return post != null && (post.likeCount > 0 || !likers.isEmpty());
    }

    /**
     * Position of the first comment: the post and the header make 2 fixed rows, plus 1 when the
     * likes row is present.
     */
    private int commentsStart() {
        return hasLikes() ? 3 : 2;
    }

    /**
     * True when no comments are loaded, or while not ready and fewer comments are loaded than
     * commentCount. For example, with 5 of 12 loaded the row shows during loading or error but
     * disappears once ready.
     */
    private boolean showState() {
        if (post == null) return false;
        return post.comments.isEmpty()
                || (state != STATE_READY && post.comments.size() < post.commentCount);
    }

    @Override
    public int getItemCount() {
        if (post == null) return 0;
        // Example: a post with likes and 4 comments, all loaded and ready, gives 3 + 4 + 0 = 7
        // rows.
        return commentsStart() + post.comments.size() + (showState() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) return TYPE_POST;
        if (hasLikes() && position == 1) return TYPE_LIKES;
        // Without likes, position 1 falls through to here because commentsStart() - 1 is then 1.
        if (position == commentsStart() - 1) return TYPE_COMMENTS_HEADER;
        // Anything past the comments is the state row; that position exists only when showState()
        // added it to getItemCount.
        if (position - commentsStart() < post.comments.size()) return TYPE_COMMENT;
        return TYPE_STATE;
    }

    @Override
    public long getItemId(int position) {
        // Fixed rows use small negative ids so they never collide with comment ids.
        switch (getItemViewType(position)) {
            case TYPE_POST:
                return -1L;
            case TYPE_LIKES:
                return -2L;
            case TYPE_COMMENTS_HEADER:
                return -3L;
            case TYPE_STATE:
                return -4L;
            default:
                MomentsApi.Comment comment = post.comments.get(position - commentsStart());
                // Comments without a positive id get -100 minus their position. Comment positions
                // start at 2, so these ids are -102 or lower and never meet the fixed ids -1 to
                // -4, but the id changes if the comment moves.
                return comment.id > 0 ? comment.id : -100L - position;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (type) {
            case TYPE_POST:
                return new PostHolder(inflater
                        .inflate(R.layout.item_moment_detail_post, parent, false));
            case TYPE_LIKES:
            case TYPE_COMMENTS_HEADER:
                return new SectionHolder(inflater
                        .inflate(R.layout.item_moment_detail_section, parent, false));
            case TYPE_COMMENT:
                return new CommentHolder(inflater
                        .inflate(R.layout.item_moment_detail_comment, parent, false));
            default:
                // The state row is a plain TextView built in code, not inflated.
                return new StateHolder(stateView());
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case TYPE_POST:
                bindPost((PostHolder) holder);
                break;
            case TYPE_LIKES:
                bindLikes((SectionHolder) holder);
                break;
            case TYPE_COMMENTS_HEADER:
                bindCommentsHeader((SectionHolder) holder);
                break;
            case TYPE_COMMENT:
                // Index relative to the first comment row; the last comment hides its divider.
                int index = position - commentsStart();
                bindComment((CommentHolder) holder, post.comments.get(index),
                        index == post.comments.size() - 1);
                break;
            default:
                bindState((StateHolder) holder);
                break;
        }
    }

    private void bindPost(PostHolder holder) {
        // Whether the author is the user decides between the profile and the character map, for
        // both the name and the avatar.
        boolean mine = post.isMine();
        holder.name.setText(displayName(mine ? "user" : "char", post.authorId));
        GroupAvatars.bindLocal(activity, holder.avatar,
                avatarUri(mine ? "user" : "char", post.authorId));
        holder.time.setText(MomentsAdapter.relativeTime(activity, post.publishedAt));
        holder.text.setText(post.text);
        // Empty text collapses the view, so image-only posts leave no gap.
        holder.text.setVisibility(post.text.isEmpty() ? View.GONE : View.VISIBLE);
        bindMedia(holder.media);

        // Liked posts use the red accent for both the icon and the count; otherwise both use the
        // secondary text color.
        int likeColor = UiKit.themeColor(activity,
                post.liked ? R.attr.mpDangerRed : R.attr.mpTextSecondary);
        holder.likeIcon.setImageResource(post.liked
                ? R.drawable.ic_moments_liked : R.drawable.ic_moments_like);
        holder.likeIcon.setImageTintList(android.content.res.ColorStateList.valueOf(likeColor));
        // Zero likes shows the word label instead of 0; the comment count below follows the same
        // pattern.
        holder.likeCount.setText(post.likeCount > 0
                ? String.valueOf(post.likeCount) : activity.getString(R.string.moments_like));
        holder.likeCount.setTextColor(UiKit.themeColor(activity,
                post.liked ? R.attr.mpDangerRed : R.attr.mpTextSecondary));
        holder.like.setContentDescription(post.liked
                ? activity.getString(R.string.moments_liked_desc, post.likeCount)
                : activity.getString(R.string.moments_like_desc, post.likeCount));
        holder.like.setSelected(post.liked);
        // Only reports the tap; nothing here changes post.liked, so the new look appears after the
        // host calls setPost again.
        holder.like.setOnClickListener(view -> listener.onLike());

        holder.commentCount.setText(post.commentCount > 0
                ? String.valueOf(post.commentCount)
                : activity.getString(R.string.moments_comment));
        holder.comment.setContentDescription(
                activity.getString(R.string.moments_comment_desc, post.commentCount));
        // Passes null, unlike the comment rows in bindComment, which pass the tapped comment.
        holder.comment.setOnClickListener(view -> listener.onComment(null));
    }

    /**
     * Usable width for post content: the list's inner width, or the screen width before the list
     * is laid out, minus UiKit.dp(32). Example: a 1080px list where 32dp is 96px gives 984px.
     */
    private int contentWidth() {
        int list = recycler != null && recycler.getWidth() > 0
                ? recycler.getWidth() - recycler.getPaddingLeft() - recycler.getPaddingRight()
                : activity.getResources().getDisplayMetrics().widthPixels;
        return list - UiKit.dp(activity, 32);
    }

    /**
     * Same inner width as contentWidth but without the 32dp inset; bindLikes uses it to fit liker
     * columns across the whole row.
     */
    private int listWidth() {
        if (recycler != null && recycler.getWidth() > 0) {
            return recycler.getWidth() - recycler.getPaddingLeft() - recycler.getPaddingRight();
        }
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    private void bindMedia(LinearLayout media) {
        // Rebuilt on every bind because a reused holder may still carry another post's images.
        media.removeAllViews();
        int count = post.media.size();
        if (count == 0) {
            media.setVisibility(View.GONE);
            return;
        }
        media.setVisibility(View.VISIBLE);
        int width = contentWidth();
        if (count == 1) {
            MomentsApi.Media item = post.media.get(0);
            // A lone image is capped at 240dp on its long side and is never wider than the
            // content.
            int maxSide = Math.min(UiKit.dp(activity, SINGLE_IMAGE_MAX_DP), width);
            float ratio = item.width > 0 && item.height > 0
                    ? item.width / (float) item.height : 1f;
            // The ratio is clamped to 0.5..2, and unknown sizes count as square. Example with
            // maxSide 720px: 1200x800 gives 1.5, so 720 by 480; 600x1500 gives 0.4, which is
            // clamped to 0.5, so 360 by 720.
            ratio = Math.max(0.5f, Math.min(2f, ratio));
            int imageWidth = ratio >= 1f ? maxSide : Math.round(maxSide * ratio);
            int imageHeight = ratio >= 1f ? Math.round(maxSide / ratio) : maxSide;
            media.addView(imageCell(0, imageWidth, imageHeight));
            return;
        }

        // Four images form a 2 by 2 grid; any other count of two or more puts three per row, so 5
        // images give rows of 3 and 2.
        int columns = count == 4 ? 2 : 3;
        int gap = UiKit.dp(activity, GRID_GAP_DP);
        int maxCell = UiKit.dp(activity, GRID_CELL_MAX_DP);
        // Example where 4dp is 12px and 96dp is 288px: a width of 984 gives (984 - 24) / 3 = 320,
        // which is capped to 288. Narrow widths stop at the 48dp floor.
        int minCell = UiKit.dp(activity, 48);
        // Cells are always sized as if the grid had three columns.
        int cell = Math.max(minCell, Math.min(maxCell, (width - gap * 2) / 3));
        LinearLayout row = null;
        for (int i = 0; i < count; i++) {
            if (i % columns == 0) {
                row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Rows after the first get a top gap; cells after the first in a row get a start
                // gap below.
                if (i > 0) params.topMargin = gap;
                media.addView(row, params);
            }
            View image = imageCell(i, cell, cell);
            // The cast holds because imageCell always sets LinearLayout params on the frame it
            // returns.
            if (i % columns > 0) {
                ((LinearLayout.LayoutParams) image.getLayoutParams()).setMarginStart(gap);
            }
            row.addView(image);
        }
    }

    private View imageCell(int index, int width, int height) {
        MomentsApi.Media item = post.media.get(index);
        FrameLayout frame = new FrameLayout(activity);
        frame.setLayoutParams(new LinearLayout.LayoutParams(width, height));
        GradientDrawable background = new GradientDrawable();
        background.setColor(UiKit.themeColor(activity, R.attr.mpPlaceholderDefault));
        background.setCornerRadius(UiKit.dp(activity, 8));
        frame.setBackground(background);
        // Outline clipping makes the rounded background corners clip the image as well.
        frame.setClipToOutline(true);

        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Cells no wider than the grid maximum load the thumbnail first, which includes every grid
        // cell; larger single images load the full url first.
        boolean thumbnail = width <= UiKit.dp(activity, GRID_CELL_MAX_DP);
        String primary = thumbnail ? item.thumbUrl : item.url;
        // The fallback is the thumbnail when the primary is the full url, and the full url
        // otherwise; if both urls are the same string, the fallback repeats it.
        String fallback = primary.equals(item.url) ? item.thumbUrl : item.url;
        image.setContentDescription(item.aiGenerated
                ? activity.getString(R.string.moments_image_desc)
                : activity.getString(R.string.moments_image_plain_desc));
        frame.addView(image, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        RemoteImage.load(activity, image, primary, fallback, Math.max(width, height));
        // The index matches the post's media list order, the same order in which the cells were
        // added.
        frame.setOnClickListener(view -> listener.onImage(index));
        frame.setClickable(true);
        UiKit.pressFeedback(frame);
        return frame;
    }

    private void bindLikes(SectionHolder holder) {
        holder.icon.setImageResource(R.drawable.ic_moments_liked);
        holder.icon.setImageTintList(android.content.res.ColorStateList.valueOf(
                UiKit.themeColor(activity, R.attr.mpDangerRed)));
        // The header total takes the larger of the server count and the loaded likers.
        int total = Math.max(post.likeCount, likers.size());
        holder.title.setText(activity.getString(R.string.moment_detail_likes_header, total));
        holder.body.removeAllViews();
        holder.body.setVisibility(View.VISIBLE);
        int side = UiKit.dp(activity, RAIL_DP);
        MomentLikerGrid grid = new MomentLikerGrid(activity, side);
        int columns = MomentLikerGrid.columnsFor(activity, listWidth(), side);
        // Likes counted by the server that are missing from the loaded list.
        int remote = Math.max(0, total - likers.size());
        // Overflows when the loaded likers, plus one slot for a badge if remote likes exist,
        // exceed the collapsed rows. Example with 5 columns: 20 likers and 25 likes give remote 5,
        // and 21 > 15, so it overflows.
        boolean overflow = likers.size() + (remote > 0 ? 1 : 0) > columns * LIKER_ROWS_COLLAPSED;
        // When collapsed, one slot of the last row is kept for the badge. With 5 columns that is
        // 14 likers plus a badge of 25 - 14 = 11.
        int limit = overflow && !likersExpanded
                ? columns * LIKER_ROWS_COLLAPSED - 1 : likers.size();
        limit = Math.min(limit, likers.size());
        for (int i = 0; i < limit; i++) grid.addView(likerCell(likers.get(i)));
        int more = total - limit;
        // When expanded, every loaded liker shows and the badge appears only for remote likes, 5
        // in the example; when collapsed, it counts all hidden likes.
        if (more > 0 && (!likersExpanded || remote > 0)) {
            grid.addView(moreCell(likersExpanded ? remote : more));
        }
        // While loading with no likers, a loading note replaces the grid, and the grid built above
        // goes unused.
        if (state == STATE_LOADING && likers.isEmpty()) {
            TextView loading = note(activity.getString(R.string.moment_detail_loading));
            holder.body.addView(loading, noteParams(side));
        } else {
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            holder.body.addView(grid, new LinearLayout.LayoutParams(-1, -2));
        }
        if (overflow) {
            String label = likersExpanded
                    ? activity.getString(R.string.moment_detail_likes_collapse)
                    : activity.getString(R.string.moment_detail_likes_expand, total);
            TextView expand = note(label);
            expand.setTextColor(UiKit.themeColor(activity, R.attr.mpBrandGreenDeep));
            expand.setMinHeight(UiKit.dp(activity, 44));
            expand.setGravity(Gravity.CENTER_VERTICAL);
            expand.setBackgroundResource(R.drawable.background_moments_action_row);
            expand.setOnClickListener(view -> {
                likersExpanded = !likersExpanded;
                // When the likes row exists it is always position 1, so only that row is rebound.
                notifyItemChanged(1);
            });
            holder.body.addView(expand, noteParams(side));
        }
    }

    /**
     * The name label is hidden from accessibility because the cell's description already contains
     * the name, and the cell is focusable so a screen reader reads it as one item.
     */
    private View likerCell(MomentsApi.Liker liker) {
        LinearLayout cell = new LinearLayout(activity);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView avatar = GroupAvatars.circle(activity);
        GroupAvatars.bindLocal(activity, avatar, avatarUri(liker.actorType, liker.actorId));
        int size = UiKit.dp(activity, 40);
        cell.addView(avatar, new LinearLayout.LayoutParams(size, size));
        String name = displayName(liker.actorType, liker.actorId);
        TextView label = new TextView(activity);
        label.setText(name);
        label.setTextSize(11);
        label.setTextColor(UiKit.themeColor(activity, R.attr.mpTextSecondary));
        label.setSingleLine(true);
        label.setEllipsize(android.text.TextUtils.TruncateAt.END);
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = UiKit.dp(activity, 6);
        cell.addView(label, params);
        cell.setContentDescription(activity.getString(R.string.moment_detail_liker_desc, name));
        cell.setFocusable(true);
        return cell;
    }

    /**
     * Badge cell sized like an avatar cell. The blank 11sp spacer with the same 6dp top margin
     * mirrors a liker's name label, so the badge lines up with the avatars.
     */
    private View moreCell(int count) {
        LinearLayout cell = new LinearLayout(activity);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView badge = new TextView(activity);
        badge.setText(activity.getString(R.string.moment_detail_likes_more_short, count));
        badge.setTextSize(12);
        badge.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        badge.setTextColor(UiKit.themeColor(activity, R.attr.mpTextSecondary));
        badge.setGravity(Gravity.CENTER);
        badge.setSingleLine(true);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(UiKit.themeColor(activity, R.attr.mpPlaceholderDefault));
        badge.setBackground(background);
        int size = UiKit.dp(activity, 40);
        cell.addView(badge, new LinearLayout.LayoutParams(size, size));
        TextView spacer = new TextView(activity);
        spacer.setTextSize(11);
        spacer.setText(" ");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = UiKit.dp(activity, 6);
        cell.addView(spacer, params);
        cell.setContentDescription(
                activity.getString(R.string.moment_detail_likes_more, count));
        cell.setFocusable(true);
        return cell;
    }

    /**
     * The header count uses the larger of commentCount and the loaded comments. The body is
     * emptied and hidden because the shared holder may have last shown the likes grid.
     */
    private void bindCommentsHeader(SectionHolder holder) {
        holder.icon.setImageResource(R.drawable.ic_moments_comment);
        holder.icon.setImageTintList(android.content.res.ColorStateList.valueOf(
                UiKit.themeColor(activity, R.attr.mpTextSecondary)));
        int count = Math.max(post.commentCount, post.comments.size());
        holder.title.setText(count > 0
                ? activity.getString(R.string.moment_detail_comments_header, count)
                : activity.getString(R.string.moment_detail_comments_header_zero));
        holder.body.removeAllViews();
        holder.body.setVisibility(View.GONE);
    }

    private void bindComment(CommentHolder holder, MomentsApi.Comment comment, boolean last) {
        String author = displayName(comment.actorType, comment.actorId);
        int accent = UiKit.themeColor(activity, R.attr.mpBrandGreenDeep);
        SpannableStringBuilder title = new SpannableStringBuilder();
        title.append(author);
        bold(title, 0, author.length(), accent);
        // A comment counts as a reply only with a positive replyToCommentId and a non-empty toId.
        // The title then reads author, the reply word, then the target, with both names bold in
        // the accent color.
        boolean reply = comment.replyToCommentId > 0 && !comment.toId.isEmpty();
        String target = reply ? displayName(comment.toType, comment.toId) : "";
        if (reply) {
            title.append(' ').append(activity.getString(R.string.moment_detail_reply_word)).append(' ');
            int start = title.length();
            title.append(target);
            bold(title, start, target.length(), accent);
        }
        holder.name.setText(title);
        GroupAvatars.bindLocal(activity, holder.avatar,
                avatarUri(comment.actorType, comment.actorId));
        String time = MomentsAdapter.relativeTime(activity, comment.createdAt);
        holder.time.setText(time);
        holder.time.setVisibility(time.isEmpty() ? View.GONE : View.VISIBLE);
        holder.text.setText(comment.text);
        // INVISIBLE rather than GONE keeps the space the divider takes on the last row.
        holder.divider.setVisibility(last ? View.INVISIBLE : View.VISIBLE);
        holder.root.setContentDescription(reply
                ? activity.getString(R.string.moment_detail_reply_desc,
                        author, target, comment.text, time)
                : activity.getString(R.string.moment_detail_comment_desc,
                        author, comment.text, time));
        // Both branches set click handling explicitly because holders are reused across comments;
        // these rows get no click, and their accessibility click action is removed.
        if (comment.fromOwner()) {
            holder.root.setOnClickListener(null);
            holder.root.setClickable(false);
            ViewCompat.replaceAccessibilityAction(holder.root,
                    AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK, null, null);
        } else {
            // Tapping the row hands this comment to the host, and the accessibility click action
            // is relabeled to match.
            holder.root.setOnClickListener(view -> listener.onComment(comment));
            ViewCompat.replaceAccessibilityAction(holder.root,
                    AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK,
                    activity.getString(R.string.moment_detail_comment_reply_action), null);
        }
    }

    /**
     * Clears any earlier click first, since a reused holder may carry a retry or comment action.
     * Loading has no action and error retries. The ready case is reached only when no comments are
     * loaded, so a tap there starts a comment with null.
     */
    private void bindState(StateHolder holder) {
        TextView view = holder.text;
        view.setOnClickListener(null);
        view.setClickable(false);
        if (state == STATE_LOADING) {
            view.setText(R.string.moment_detail_loading);
        } else if (state == STATE_ERROR) {
            view.setText(R.string.moment_detail_load_failed);
            view.setOnClickListener(clicked -> listener.onRetry());
        } else {
            view.setText(R.string.moment_detail_comments_empty);
            view.setOnClickListener(clicked -> listener.onComment(null));
        }
    }

    /**
     * Full-width row at least 88dp tall with centered text and 16dp side padding; one is built for
     * each state holder.
     */
    private TextView stateView() {
        TextView view = new TextView(activity);
        view.setTextSize(13);
        view.setTextColor(UiKit.themeColor(activity, R.attr.mpTextSecondary));
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(UiKit.dp(activity, 88));
        int inset = UiKit.dp(activity, 16);
        view.setPadding(inset, 0, inset, 0);
        view.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
        return view;
    }

    /**
     * Secondary-color text line used in the likes section for the loading note and the expand
     * toggle.
     */
    private TextView note(CharSequence text) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(13);
        view.setTextColor(UiKit.themeColor(activity, R.attr.mpTextSecondary));
        view.setMinHeight(UiKit.dp(activity, 32));
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * Wrap-size params with equal start and end margins; bindLikes passes the RAIL_DP size.
     */
    private static LinearLayout.LayoutParams noteParams(int inset) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginStart(inset);
        params.setMarginEnd(inset);
        return params;
    }

    /**
     * Adds a color span and a bold span over [start, start + length). It is skipped for empty
     * ranges, so an empty name adds no zero-width spans.
     */
    private static void bold(SpannableStringBuilder text, int start, int length, int color) {
        if (start < 0 || length <= 0) return;
        text.setSpan(new ForegroundColorSpan(color), start, start + length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new StyleSpan(Typeface.BOLD), start, start + length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Resolution order: for "user", the signed-in user's profile name, or the "me" string when
     * that is missing. Any other actorType uses the character name from setCharacters, then
     * MomentsApi.serverName, then a generic unknown-author string.
     */
    String displayName(String actorType, String actorId) {
        if ("user".equals(actorType)) {
            String name = ProfileStore.getDisplayName(activity, AuthSession.getUsername(activity));
            return name == null || name.isEmpty() ? activity.getString(R.string.moments_me) : name;
        }
        CharacterStore.CharacterSummary character = characters.get(actorId);
        if (character != null && character.name != null && !character.name.isEmpty()) {
            return character.name;
        }
        String server = MomentsApi.serverName(actorId);
        if (server != null) return server;
        return activity.getString(R.string.moments_unknown_author);
    }

    /**
     * User avatars come from the profile. Others come from the character map, or an empty string
     * for unknown ids, which is passed on as is to GroupAvatars.bindLocal.
     */
    private String avatarUri(String actorType, String actorId) {
        if ("user".equals(actorType)) return ProfileStore.getAvatarUri(activity);
        CharacterStore.CharacterSummary character = characters.get(actorId);
        return character == null ? "" : character.avatarUri;
    }

    /**
     * Callbacks to the host. onComment gets null from the post action and the empty-state row, and
     * the tapped comment from a comment row; onImage gets the index into the post's media.
     */
    interface Listener {
        void onLike();
        void onComment(MomentsApi.Comment reply);
        void onImage(int index);
        void onRetry();
    }

    /**
     * Looks up the post layout's views once by id, so binds reuse them.
     */
    static final class PostHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;
        final TextView time;
        final TextView text;
        final LinearLayout media;
        final View like;
        final ImageView likeIcon;
        final TextView likeCount;
        final View comment;
        final TextView commentCount;

        PostHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.momentDetailAvatar);
            name = view.findViewById(R.id.momentDetailName);
            time = view.findViewById(R.id.momentDetailTime);
            text = view.findViewById(R.id.momentDetailText);
            media = view.findViewById(R.id.momentDetailMedia);
            like = view.findViewById(R.id.momentDetailLike);
            likeIcon = view.findViewById(R.id.momentDetailLikeIcon);
            likeCount = view.findViewById(R.id.momentDetailLikeCount);
            comment = view.findViewById(R.id.momentDetailComment);
            commentCount = view.findViewById(R.id.momentDetailCommentCount);
        }
    }

    /**
     * Shared by the likes row and the comments header; body holds the content that bindLikes
     * builds in code.
     */
    static final class SectionHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final LinearLayout body;

        SectionHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.momentSectionIcon);
            title = view.findViewById(R.id.momentSectionTitle);
            body = view.findViewById(R.id.momentSectionBody);
        }
    }

    static final class CommentHolder extends RecyclerView.ViewHolder {
        final View root;
        final ImageView avatar;
        final TextView name;
        final TextView time;
        final TextView text;
        final View divider;

        CommentHolder(View view) {
            super(view);
            root = view.findViewById(R.id.momentCommentRoot);
            avatar = view.findViewById(R.id.momentCommentAvatar);
            name = view.findViewById(R.id.momentCommentName);
            time = view.findViewById(R.id.momentCommentTime);
            text = view.findViewById(R.id.momentCommentText);
            divider = view.findViewById(R.id.momentCommentDivider);
        }
    }

    /**
     * Wraps the TextView built by stateView, so the cast always holds.
     */
    static final class StateHolder extends RecyclerView.ViewHolder {
        final TextView text;

        StateHolder(View view) {
            super(view);
            text = (TextView) view;
        }
    }
}
