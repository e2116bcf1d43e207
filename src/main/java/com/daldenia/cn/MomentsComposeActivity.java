/*
 * Screen for writing a moment with up to 2000 characters of text and up to nine images, shown in a
 * three-column grid that ends with an add tile while slots remain. Images come from the
 * result-based picker and can be removed with a fade-out. Either change rebuilds the grid and
 * re-evaluates the publish button. Publishing first asks once for visibility confirmation,
 * persisted in preferences. A background thread then prepares and uploads each image in order, and
 * finally posts the text with the media ids to every stored character id. The `publishing` flag
 * freezes editing, image changes and leaving until the post succeeds, which finishes the screen
 * with the new post id, or fails, which restores the form.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class MomentsComposeActivity extends AppCompatActivity {

    /**
     * Caps both the grid and the number of picks the picker is asked for.
     */
    private static final int MAX_IMAGES = 9;
    private static final int COLUMNS = 3;
    private static final int TEXT_MAX = 2000;

    /**
     * Preference file and key recording that the visibility note was accepted; once true,
     * publishing skips the dialog.
     */
    private static final String PREFS_ONCE = "ui_once";
    private static final String KEY_MOMENTS_VISIBILITY = "moments_visibility_confirmed";
    /**
     * Result extra carrying the created post id, or 0 when the response has no post.
     */
    static final String EXTRA_POST_ID = "post_id";

    /**
     * List order is both the display order and the upload order.
     */
    private final List<Uri> images = new ArrayList<>();

    private EditText input;
    private TextView counter;
    private GridLayout grid;
    private TextView publish;

    /**
     * Set at the start of `publish` and cleared only by `fail`. While set, add, remove, publish
     * and leave are all refused.
     */
    private boolean publishing;

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity reaches the started state.
     */
    private final ActivityResultLauncher<Intent> picker = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() != Activity.RESULT_OK) {
                    return;
                }
                // Only the free slots are accepted. For example, with 7 images and 4 picked, 2 are
                // added, and a toast reports the nine-image limit.
                int remaining = MAX_IMAGES - images.size();
                List<Uri> added = ImagePicker.results(result.getData(), remaining);
                if (ImagePicker.selectedCount(result.getData()) > remaining) {
                    UiKit.toast(this, getString(R.string.moments_compose_max_images, MAX_IMAGES), false);
                }
                images.addAll(added);
                // Passing true fades in the tiles that were just added.
                renderGrid(true);
                updatePublish();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(getColor(R.color.page_background));
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        root.addView(page, new FrameLayout.LayoutParams(-1, -1));

        publish = CatViews.text(this, getString(R.string.moments_compose_publish), 14, R.color.text_primary, true);
        publish.setTextColor(getColor(android.R.color.white));
        publish.setGravity(Gravity.CENTER);
        publish.setPadding(CatViews.dp(this, 16), 0, CatViews.dp(this, 16), 0);
        publish.setMinHeight(CatViews.dp(this, 32));
        publish.setBackground(CatViews.round(this, getColor(R.color.brand_green), 16, 0, 0));
        // The nav bar's action goes through the one-time confirmation rather than straight to
        // `publish`.
        publish.setOnClickListener(view -> confirmPublishOnce());
        UiKit.pressFeedback(publish);

        page.addView(UiKit.navBar(this, getString(R.string.moments_compose_title), view -> leave(), publish),
                new LinearLayout.LayoutParams(-1, CatViews.dp(this, 56)));

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setFillViewport(true);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(CatViews.dp(this, 18), CatViews.dp(this, 6), CatViews.dp(this, 18),
                CatViews.dp(this, 40));
        scroll.addView(column, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 lets the scroll area fill the space under the 56 dp nav bar.
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        input = new EditText(this);
        input.setHint(R.string.moments_compose_hint);
        input.setTextSize(15);
        input.setTextColor(getColor(R.color.text_primary));
        input.setHintTextColor(getColor(R.color.text_secondary));
        input.setBackground(null);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setMinHeight(CatViews.dp(this, 120));
        input.setPadding(0, CatViews.dp(this, 8), 0, CatViews.dp(this, 8));
        // The length filter caps the text at `TEXT_MAX`, so the counter can never read above 2000.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(TEXT_MAX)});
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit refreshes the counter and re-checks whether publishing is allowed.
                counter.setText(getString(R.string.moments_compose_counter, s.length(), TEXT_MAX));
                updatePublish();
            }
        });
        column.addView(input, new LinearLayout.LayoutParams(-1, -2));

        counter = CatViews.text(this, getString(R.string.moments_compose_counter, 0, TEXT_MAX),
                12, R.color.text_secondary, false);
        counter.setGravity(Gravity.START);
        column.addView(counter, new LinearLayout.LayoutParams(-1, -2));

        grid = new GridLayout(this);
        grid.setColumnCount(COLUMNS);
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(-1, -2);
        gridParams.topMargin = CatViews.dp(this, 12);
        column.addView(grid, gridParams);

        setContentView(root);
        UiKit.applyPageChrome(this);
        // System back follows the same path as the nav bar's back, so it is blocked while
        // publishing and asks before discarding content.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                leave();
            }
        });

        // Posted so that the grid has been laid out and `getWidth` returns its real width.
        grid.post(() -> renderGrid(false));
        updatePublish();
        input.requestFocus();
        // The keyboard request is delayed 250 ms and skipped if the screen is already finishing.
        input.postDelayed(() -> {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null && !isFinishing()) {
                manager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 250L);
    }

    /**
     * Rebuild the image grid. Thumbnails decode off the main thread and carry
     * their Uri as a tag so a late decode can never land in a recycled cell.
     */
    private void renderGrid(boolean animateLast) {
        // The previous child count, add tile included, decides which tiles count as newly added
        // for the animation.
        int previous = grid.getChildCount();
        grid.removeAllViews();

        int width = grid.getWidth();
        if (width <= 0) {
            // Before layout, the width is estimated as the screen width minus the column's 18 dp
            // left and right padding.
            width = getResources().getDisplayMetrics().widthPixels - CatViews.dp(this, 36);
        }
        int gap = CatViews.dp(this, 6);
        // Square cell size. For example, a width of 1044 px with an 18 px gap gives (1044 - 36) /
        // 3 = 336 px.
        int cell = (width - gap * (COLUMNS - 1)) / COLUMNS;

        // The add tile is appended only while fewer than nine images are present. For example, 8
        // images give 9 tiles, and 9 images also give 9 tiles.
        int total = images.size() + (images.size() < MAX_IMAGES ? 1 : 0);
        for (int index = 0; index < total; index++) {
            final View tile;
            if (index < images.size()) {
                tile = imageCell(index, cell);
            } else {
                tile = addCell(cell);
            }

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = cell;
            params.height = cell;
            // The last column gets no right margin, so three cells plus two gaps fill the width
            // exactly.
            params.rightMargin = (index % COLUMNS == COLUMNS - 1) ? 0 : gap;
            params.bottomMargin = gap;
            grid.addView(tile, params);

            // Animates image tiles from index previous-1 onward. For example, going from 2 images
            // plus the add tile (previous=3) to 4 images fades in indices 2 and 3.
            if (animateLast && index >= previous - 1 && index < images.size()) {
                tile.setAlpha(0f);
                tile.setScaleX(0.92f);
                tile.setScaleY(0.92f);
                tile.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(150).start();
            }
        }
    }

    private View imageCell(int index, int size) {
        FrameLayout cell = new FrameLayout(this);

        ImageView thumb = new ImageView(this);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setBackground(CatViews.round(this, getColor(R.color.placeholder_default), 12, 0, 0));
        thumb.setClipToOutline(true);
        thumb.setContentDescription(getString(R.string.moments_compose_image_desc, index + 1));
        cell.addView(thumb, new FrameLayout.LayoutParams(-1, -1));

        Uri uri = images.get(index);
        thumb.setTag(uri);
        new Thread(() -> {
            // Decodes at no less than 256 px, even when cells are smaller.
            android.graphics.Bitmap bitmap = MomentsCover.decodeOriented(getApplicationContext(), uri, Math.max(256, size));
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // The tag guards against a recycled cell.
                if (bitmap != null && thumb.getTag() == uri) {
                    thumb.setImageBitmap(bitmap);
                }
            });
        }, "moments-compose-thumb").start();
        // Tapping a thumbnail opens the full image in the viewer.
        thumb.setOnClickListener(view -> ImageViewerActivity.open(this, uri.toString()));

        TextView remove = CatViews.text(this, "×", 15, R.color.text_primary, true);
        remove.setTextColor(getColor(android.R.color.white));
        remove.setGravity(Gravity.CENTER);
        remove.setBackground(CatViews.round(this, 0x88000000, 11, 0, 0));
        remove.setContentDescription(getString(R.string.moments_compose_remove));
        FrameLayout.LayoutParams removeParams = new FrameLayout.LayoutParams(CatViews.dp(this, 22),
                CatViews.dp(this, 22), Gravity.TOP | Gravity.END);
        removeParams.topMargin = CatViews.dp(this, 4);
        removeParams.rightMargin = CatViews.dp(this, 4);
        cell.addView(remove, removeParams);
        // Removal is ignored while publishing, because `publish` has already copied the list it
        // uploads.
        remove.setOnClickListener(view -> {
            if (publishing) {
                return;
            }
            cell.animate().alpha(0f).scaleX(0.9f).scaleY(0.9f).setDuration(150).withEndAction(() -> {
                // The Uri was captured when the cell was built, so it is removed by value from the
                // current list when the animation ends.
                images.remove(uri);
                renderGrid(false);
                updatePublish();
            }).start();
        });
        UiKit.expandTouchArea(remove, 36);
        return cell;
    }

    private View addCell(int size) {
        FrameLayout cell = new FrameLayout(this);
        cell.setBackground(CatViews.round(this, getColor(R.color.placeholder_default), 12, 0, 0));

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_chat_image_add_generated);
        icon.setImageTintList(UiKit.iconTint(this));
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The icon is a third of the cell, capped at 36 dp.
        int iconSize = Math.min(size / 3, CatViews.dp(this, 36));
        cell.addView(icon, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));

        cell.setContentDescription(getString(R.string.moments_compose_add_image));
        cell.setOnClickListener(view -> {
            if (publishing) {
                return;
            }
            // The picker is told how many slots remain.
            picker.launch(ImagePicker.intent(MAX_IMAGES - images.size()));
        });
        UiKit.pressFeedback(cell);
        return cell;
    }

    private boolean hasContent() {
        // Text made only of whitespace counts as empty unless at least one image is attached.
        return input.getText().toString().trim().length() > 0 || !images.isEmpty();
    }

    private void updatePublish() {
        if (publish == null || input == null) {
            return;
        }
        boolean enabled = hasContent() && !publishing;
        publish.setEnabled(enabled);
        // The button stays fully opaque while publishing so its progress text stays readable. It
        // dims to 0.45 only when there is nothing to post.
        publish.setAlpha(enabled || publishing ? 1f : 0.45f);
    }

    private void confirmPublishOnce() {
        if (publishing || !hasContent()) {
            return;
        }
        // The flag is written only when the user confirms; cancelling the dialog leaves it unset,
        // so it is asked again next time.
        SharedPreferences prefs = getSharedPreferences(PREFS_ONCE, MODE_PRIVATE);
        if (prefs.getBoolean(KEY_MOMENTS_VISIBILITY, false)) {
            publish();
            return;
        }
        UiKit.confirmAction(this,
                getString(R.string.moments_compose_confirm_title),
                getString(R.string.moments_compose_note),
                getString(R.string.moments_compose_publish),
                false,
                () -> {
                    prefs.edit().putBoolean(KEY_MOMENTS_VISIBILITY, true).apply();
                    publish();
                });
    }

    private void publish() {
        if (publishing || !hasContent()) {
            return;
        }
        // The flag is set before any work starts, so a second tap or a back press while uploading
        // is rejected.
        publishing = true;
        input.setEnabled(false);
        updatePublish();

        final String text = input.getText().toString().trim();
        // A copy of the images is taken, and the audience is every character stored at this
        // moment.
        final List<Uri> pick = new ArrayList<>(images);
        final List<String> audience = new ArrayList<>();
        for (CharacterStore.CharacterSummary character : CharacterStore.getAll(this)) {
            audience.add(character.id);
        }

        new Thread(() -> {
            List<String> mediaIds = new ArrayList<>();
            // Images are prepared and uploaded one after another. The first failure aborts the
            // whole publish, no post is created, and media ids already uploaded are left unused.
            for (int index = 0; index < pick.size(); index++) {
                final int position = index + 1;
                // Shows progress such as 2 of 3 on the publish button.
                runOnUiThread(() -> publish.setText(
                        getString(R.string.moments_compose_uploading, position, pick.size())));
                byte[] jpeg = MomentsCover.prepare(getApplicationContext(), pick.get(index));
                if (jpeg == null) {
                    fail(getString(R.string.moments_compose_image_failed, position));
                    return;
                }
                MomentsApi.Outcome upload = new MomentsApi.Outcome();
                String mediaId = MomentsApi.mediaUploadBlocking(this, jpeg, upload);
                if (mediaId == null) {
                    // A transport failure shows the generic message. Otherwise the server's
                    // message is passed through `UiText.userFacing`, with the generic message as
                    // the fallback.
                    fail(upload.transport
                            ? getString(R.string.moments_compose_failed)
                            : UiText.userFacing(upload.message, getString(R.string.moments_compose_failed)));
                    return;
                }
                mediaIds.add(mediaId);
            }

            runOnUiThread(() -> publish.setText(R.string.moments_compose_publishing));
            // Posting is a blocking call and runs on this background thread, after every image has
            // uploaded.
            MomentsApi.PostOutcome outcome = MomentsApi.postBlocking(this, text, mediaIds, audience);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (!outcome.ok) {
                    // An empty message or a transport failure falls back to the generic text.
                    fail(outcome.message.isEmpty() || outcome.transport
                            ? getString(R.string.moments_compose_failed)
                            : outcome.message);
                    return;
                }
                UiKit.toast(this, getString(R.string.moments_compose_done), true);
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_POST_ID,
                        outcome.post == null ? 0L : outcome.post.id));
                finish();
            });
        }, "moments-compose").start();
    }

    /**
     * Posts to the UI thread, so it can be called from the upload thread. It resets the form so
     * the user can retry.
     */
    private void fail(String message) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            publishing = false;
            input.setEnabled(true);
            publish.setText(R.string.moments_compose_publish);
            updatePublish();
            UiKit.toast(this, message, false);
        });
    }

    /**
     * Leaving is refused while publishing, happens at once when there is no content, and otherwise
     * needs a confirmed discard.
     */
    private void leave() {
        if (publishing) {
            UiKit.toast(this, getString(R.string.moments_compose_wait), false);
            return;
        }
        if (!hasContent()) {
            finish();
            return;
        }
        UiKit.confirmAction(this,
                getString(R.string.moments_compose_discard_title),
                getString(R.string.moments_discard_message),
                getString(R.string.moments_compose_discard),
                true,
                this::finish);
    }
}
