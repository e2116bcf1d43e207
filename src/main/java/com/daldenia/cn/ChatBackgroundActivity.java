/*
 * Lets the user pick a chat background, either for one character when a character id comes in the
 * intent or globally when none does. render reads the current key and any custom image on a single
 * background thread, then rebuilds a three-column grid on the UI thread: an upload tile, a
 * custom-image tile if one decodes, and one tile per built-in default. Tapping a tile saves its
 * key on the same thread and renders again. The upload tile starts a pick-then-crop flow whose
 * result also triggers a render.
 */
package com.daldenia.cn;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ChatBackgroundActivity extends AppCompatActivity {
	public static final String EXTRA_CHARACTER_ID = "character_id";
	/**
	 * Request codes that tell the picker result apart from the crop result in onActivityResult.
	 */
	private static final int PICK_BACKGROUND = 851;
	private static final int CROP_BACKGROUND = 852;
	private static final int COLUMNS = 3;

	/**
	 * One thread runs storage reads, thumbnail decoding and saves in submission order, off the UI
	 * thread.
	 */
	private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
	private String characterId;
	private GridLayout grid;

	@Override protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		characterId = getIntent().getStringExtra(EXTRA_CHARACTER_ID);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(getColor(R.color.page_background));
		root.addView(
				UiKit.navBar(
						this,
						getString(R.string.chat_background),
						ignored -> finish(),
						null),
				new LinearLayout.LayoutParams(-1, dp(56f)));

		ScrollView scroll = new ScrollView(this);
		grid = new GridLayout(this);
		grid.setColumnCount(COLUMNS);
		grid.setPadding(dp(12f), dp(8f), dp(12f), dp(32f));
		scroll.addView(grid, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

		setContentView(root);
		UiKit.applyPageChrome(this);
		render();
	}

	private void render() {
		ioExecutor.execute(() -> {
			// A per-character key wins; an empty one, or no character at all, falls back to the
			// global selection.
			String own = characterId == null ? "" : ChatStore.getChatBackground(this, characterId);
			String selected = own.isEmpty() ? ChatBackgrounds.selected(this) : own;
			Uri ownImage = AppStorage.getStoredCharacterChatBackgroundUri(this, characterId);
			// The custom tile shows the character's own stored image if there is one, otherwise
			// the global custom image.
			Uri custom = ownImage != null ? ownImage : ChatBackgrounds.customUri(this);
			Bitmap customBitmap = custom == null ? null : decodeThumbnail(custom);
			runOnUiThread(() -> {
				// The activity may have closed while decoding ran, so the grid is left alone in
				// that case.
				if (isFinishing() || isDestroyed()) return;
				grid.removeAllViews();
				addUploadTile();
				// When the key matches no default, findDefault gives null here and the custom tile
				// is drawn as selected.
				ChatBackgrounds.Default selectedDefault = ChatBackgrounds.findDefault(selected);
				if (customBitmap != null) {
					addTile(
							null,
							customBitmap,
							getString(R.string.chat_background_custom),
							selectedDefault == null,
							"custom");
				}
				for (ChatBackgrounds.Default item : ChatBackgrounds.DEFAULTS) {
					addTile(
							item,
							null,
							getString(item.name),
							item == selectedDefault,
							item.key);
				}
			});
		});
	}

	private void addUploadTile() {
		TextView upload = new TextView(this);
		upload.setText("+  " + getString(R.string.chat_background_upload));
		upload.setTextSize(13f);
		upload.setTextColor(getColor(R.color.text_secondary));
		upload.setGravity(Gravity.CENTER);
		upload.setBackgroundResource(R.drawable.background_dashed_empty);
		upload.setOnClickListener(ignored -> {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.setType("image/*");
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(intent, PICK_BACKGROUND);
		});
		LinearLayout cell = cell();
		cell.addView(upload, new LinearLayout.LayoutParams(
				-1,
				tileHeight()));
		grid.addView(cell, cellParams());
	}

	/**
	 * Makes two passes over the image: the first reads only its size, and the second decodes with
	 * a sample size from BitmapSampling.forMaxEdge using a limit of 600. Any failure returns null,
	 * and render then leaves out the custom tile.
	 */
	private Bitmap decodeThumbnail(Uri uri) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			// Each pass opens a fresh stream, since the first decode consumes it.
			try (InputStream input = open(uri)) {
				BitmapFactory.decodeStream(input, null, bounds);
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = BitmapSampling.forMaxEdge(bounds.outWidth, bounds.outHeight, 600);
			try (InputStream input = open(uri)) {
				return BitmapFactory.decodeStream(input, null, options);
			}
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * file: URIs are read straight from the path; other schemes, such as content:, go through the
	 * content resolver.
	 */
	private InputStream open(Uri uri) throws IOException {
		return "file".equals(uri.getScheme())
				? new FileInputStream(uri.getPath())
				: getContentResolver().openInputStream(uri);
	}

	private void addTile(
			@Nullable ChatBackgrounds.Default item,
			@Nullable Bitmap image,
			String label,
			boolean selected,
			String key) {
		FrameLayout frame = new FrameLayout(this);
		ImageView thumbnail = new ImageView(this);
		thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
		thumbnail.setBackgroundColor(getColor(R.color.placeholder_default));
		if (item != null && item.isThemed()) {
			// FIT_XY shows the whole backdrop instead of cropping it to the tile.
			thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
			// Themed defaults are drawn at the tile's share of the screen width; a 300 px tile on
			// a 1080 px screen gives about 0.28.
			float aspectRatio = (float) tileWidth() / getResources().getDisplayMetrics().widthPixels;
			thumbnail.setImageDrawable(item.create(this, aspectRatio));
		} else if (item != null) {
			thumbnail.setImageResource(item.drawable);
		} else {
			thumbnail.setImageBitmap(image);
		}
		frame.addView(thumbnail, new FrameLayout.LayoutParams(-1, -1));

		GradientDrawable outline = new GradientDrawable();
		outline.setCornerRadius(dp(12f));
		// Selected tiles get a 3 dp brand-green outline and others a 1 dp soft line; as a
		// foreground, the outline draws over the image.
		outline.setStroke(
				dp(selected ? 3f : 1f),
				getColor(selected ? R.color.brand_green : R.color.line_soft));
		frame.setForeground(outline);
		GradientDrawable tileBackground = new GradientDrawable();
		tileBackground.setCornerRadius(dp(12f));
		frame.setBackground(tileBackground);
		// Clipping to the rounded background's outline rounds the thumbnail's corners.
		frame.setClipToOutline(true);
		frame.setOnClickListener(ignored -> select(key));

		LinearLayout cell = cell();
		cell.addView(frame, new LinearLayout.LayoutParams(-1, tileHeight()));
		TextView title = new TextView(this);
		title.setText(label);
		title.setTextSize(12f);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(getColor(
				selected ? R.color.brand_green_deep : R.color.text_secondary));
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
		titleParams.topMargin = dp(6f);
		cell.addView(title, titleParams);
		grid.addView(cell, cellParams());
	}

	/**
	 * Without a character id the choice is saved globally; otherwise it is saved for the
	 * character, and a failed save is ignored. The render call queues its read behind this task on
	 * the same thread, so it sees the saved key.
	 */
	private void select(String key) {
		ioExecutor.execute(() -> {
			if (characterId == null) ChatBackgrounds.select(this, key);
			else try { ChatStore.setChatBackground(this, characterId, key); } catch (IOException ignored) { }
			render();
		});
	}

	@Override protected void onActivityResult(
			int requestCode,
			int resultCode,
			@Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != RESULT_OK) return;
		// A picked image goes to the crop screen with read permission for its URI passed on, along
		// with the same character id, which may be null.
		if (requestCode == PICK_BACKGROUND && data != null && data.getData() != null) {
			Intent crop = new Intent(this, ChatBackgroundCropActivity.class)
					.setData(data.getData())
					.putExtra(ChatBackgroundCropActivity.EXTRA_CHARACTER_ID, characterId)
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivityForResult(crop, CROP_BACKGROUND);
		} else if (requestCode == CROP_BACKGROUND) {
			render();
		}
	}

	private LinearLayout cell() {
		LinearLayout cell = new LinearLayout(this);
		cell.setOrientation(LinearLayout.VERTICAL);
		return cell;
	}

	private GridLayout.LayoutParams cellParams() {
		GridLayout.LayoutParams params = new GridLayout.LayoutParams(
				GridLayout.spec(GridLayout.UNDEFINED),
				GridLayout.spec(GridLayout.UNDEFINED, 1f));
		// Zero width with column weight 1 shares the grid width evenly among the three columns.
		params.width = 0;
		params.setMargins(dp(6f), dp(6f), dp(6f), dp(10f));
		return params;
	}

	private int tileWidth() {
		// Screen width minus the grid's two 12 dp side paddings, split three ways, minus each
		// cell's two 6 dp side margins; 1080 px at density 3 gives (1080 - 72) / 3 - 36 = 300 px.
		return (getResources().getDisplayMetrics().widthPixels - dp(24f)) / COLUMNS - dp(12f);
	}

	private int tileHeight() {
		DisplayMetrics display = new DisplayMetrics();
		// Real metrics include the system bars, so on a 1080 x 2400 display a 300 px tile is 667
		// px tall.
		getWindowManager().getDefaultDisplay().getRealMetrics(display);
		// Tiles follow the screen's aspect ratio.
		return Math.round(tileWidth() * (float) display.heightPixels / display.widthPixels);
	}

	private int dp(float value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	@Override protected void onDestroy() {
		// Stops the executor from accepting new tasks when the page closes; tasks already queued
		// still run.
		ioExecutor.shutdown();
		super.onDestroy();
	}
}
