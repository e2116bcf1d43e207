/*
 * Shows the add page: a welcome image followed by three tappable cards that open the add-friend,
 * group-create and scan screens. onCreate builds each card with card(), stacks them in the
 * scrolling content and starts a staggered fade-and-slide entrance through reveal. The cards array
 * is kept as a field so onResume can snap any card left mid-animation to its final state when the
 * user comes back.
 */
package com.daldenia.cn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

public class ChatAddActivity extends AppCompatActivity {
	/**
	 * Cards in display order; reveal uses each card's index to stagger its start delay.
	 */
	private View[] cards = new View[0];
	/**
	 * False until the first onResume, which follows the initial reveal; only later resumes settle
	 * the cards.
	 */
	private boolean resumedBefore;

	@Override protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout content = GroupRoomViews.scrollPage(
				this,
				getString(R.string.group_room_add_title),
				null);
		content.setPadding(dp(16f), dp(8f), dp(16f), dp(28f));
		ImageView welcome = new ImageView(this);
		welcome.setImageResource(R.drawable.ic_group_room_welcome);
		LinearLayout.LayoutParams welcomeParams = new LinearLayout.LayoutParams(dp(180f), dp(126f));
		welcomeParams.gravity = Gravity.CENTER_HORIZONTAL;
		welcomeParams.topMargin = dp(6f);
		welcomeParams.bottomMargin = dp(16f);
		content.addView(welcome, welcomeParams);

		cards = new View[] {
				card(
						R.drawable.ic_add_friend,
						R.color.brand_green,
						R.string.group_room_add_friend_title,
						R.string.group_room_add_friend_desc,
						() -> startActivity(new Intent(this, AddFriendActivity.class))),
				card(
						R.drawable.ic_group_create_cat,
						R.color.brand_green_deep,
						R.string.group_room_create_title,
						R.string.group_room_create_desc,
						() -> startActivity(new Intent(this, GroupCreateActivity.class))),
				card(
						R.drawable.ic_scan_cat_generated,
						R.color.brand_green,
						R.string.group_room_scan_title,
						R.string.group_room_scan_desc,
						() -> startActivity(new Intent(this, ScanActivity.class)))
		};
		// The first card sits directly under the welcome image's bottom margin, and each later one
		// gets 12 dp above it. -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
		for (int i = 0; i < cards.length; i++) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
			params.topMargin = dp(i == 0 ? 0 : 12);
			content.addView(cards[i], params);
		}
		reveal(cards);
	}

	@Override protected void onResume() {
		super.onResume();
		if (resumedBefore) {
			for (View card : cards) {
				if (card.getAlpha() < 1f || card.getTranslationY() != 0f) settle(card);
			}
		}
		resumedBefore = true;
	}

	/**
	 * Cancels any running animation and forces the resting state; the cancel also reaches the
	 * reveal listener, which sets the same values.
	 */
	private static void settle(View card) {
		card.animate().cancel();
		card.setAlpha(1f);
		card.setTranslationY(0f);
	}

	private View card(
			int iconRes,
			int colorRes,
			int titleRes,
			int subtitleRes,
			Runnable action) {
		LinearLayout card = UiKit.groupCard(this);
		card.setOrientation(LinearLayout.HORIZONTAL);
		card.setGravity(Gravity.CENTER_VERTICAL);
		card.setPadding(dp(16f), dp(16f), dp(12f), dp(16f));
		card.setClickable(true);
		card.setFocusable(true);
		// The theme's selectable background gives the card a touch ripple as its foreground; this
		// step is skipped when the attribute does not resolve to a resource.
		TypedValue ripple = new TypedValue();
		if (getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true)
				&& ripple.resourceId != 0) {
			card.setForeground(ContextCompat.getDrawable(this, ripple.resourceId));
		}

		FrameLayout iconFrame = new FrameLayout(this);
		int color = ContextCompat.getColor(this, colorRes);
		// The icon backdrop uses the card colour at alpha 34 of 255, about 13%, behind the icon
		// tinted in the full colour.
		iconFrame.setBackground(CatViews.round(
				this,
				ColorUtils.setAlphaComponent(color, 34),
				16f,
				0,
				0f));
		ImageView icon = new ImageView(this);
		icon.setImageResource(iconRes);
		icon.setImageTintList(ColorStateList.valueOf(color));
		iconFrame.addView(icon, new FrameLayout.LayoutParams(
				dp(28f),
				dp(28f),
				Gravity.CENTER));
		card.addView(iconFrame, new LinearLayout.LayoutParams(dp(52f), dp(52f)));

		LinearLayout texts = new LinearLayout(this);
		texts.setOrientation(LinearLayout.VERTICAL);
		TextView title = Rows.text(this, getString(titleRes), 16, R.color.text_primary);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		texts.addView(title);
		TextView subtitle = Rows.text(this, getString(subtitleRes), 12, R.color.text_secondary);
		// The subtitle is held to one line and ends in an ellipsis, so a long description cannot
		// make the card taller.
		subtitle.setMaxLines(1);
		subtitle.setEllipsize(TextUtils.TruncateAt.END);
		LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(-1, -2);
		subtitleParams.topMargin = dp(3f);
		texts.addView(subtitle, subtitleParams);
		// Zero width with weight 1 lets the text column fill all space between the 52 dp icon and
		// the chevron.
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1f);
		textParams.setMarginStart(dp(14f));
		textParams.setMarginEnd(dp(6f));
		card.addView(texts, textParams);
		card.addView(UiKit.chevron(this));
		UiKit.pressFeedback(card);
		card.setOnClickListener(view -> action.run());
		return card;
	}

	/**
	 * Does nothing when animators are disabled system-wide (checked on API 26 and up), leaving the
	 * cards fully visible. Otherwise each card starts transparent and 18 dp low and animates in
	 * over 250 ms, with start delays of 60, 130 and 200 ms for the three cards.
	 */
	private void reveal(View[] views) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ValueAnimator.areAnimatorsEnabled()) {
			return;
		}
		for (int i = 0; i < views.length; i++) {
			View target = views[i];
			target.setAlpha(0f);
			target.setTranslationY(dp(18f));
			target.animate()
					.alpha(1f)
					.translationY(0f)
					.setStartDelay(60L + i * 70L)
					.setDuration(250L)
					.setInterpolator(new DecelerateInterpolator(2f))
					.setListener(new AnimatorListenerAdapter() {
						// A cancelled animation, as from settle, still leaves the card fully
						// shown.
						@Override public void onAnimationCancel(Animator animation) {
							target.setAlpha(1f);
							target.setTranslationY(0f);
						}

						@Override public void onAnimationEnd(Animator animation) {
							// The view's property animator keeps its listener, so it is cleared
							// here to keep later animations on this card from calling it.
							target.animate().setListener(null);
						}
					})
					.start();
		}
	}

	private int dp(float value) {
		return UiKit.dp(this, value);
	}
}
