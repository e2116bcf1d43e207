/*
 * Builds a form that creates a group room from a name and an optional avatar photo. Tapping the
 * avatar opens an image picker. onActivityResult turns the chosen image into a Base64 string kept
 * in avatarBase64 and shows it in the circle. create sends the trimmed name and that string to the
 * "create" API call, guarded by the busy flag. On success it records the new room with
 * GroupRoomSync and opens it by its gid; on failure the form is unlocked for another try.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

/**
 * Form to create a group room: a default avatar the owner can swap in a photo for, plus a name.
 */
public class GroupCreateActivity extends AppCompatActivity {
    /**
     * Request code passed to the chooser and checked in onActivityResult, so results from any
     * other request are ignored there.
     */
    private static final int REQUEST_AVATAR = 41;

    private EditText nameInput;
    private ImageView avatarView;
    private TextView createButton;

    // Base64 WebP of the picked avatar; null keeps the default one.
    private String avatarBase64;
    /**
     * True while a create call is in flight, so repeated taps send one request; it is cleared only
     * on failure, because success finishes the activity.
     */
    private boolean busy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout content = GroupRoomViews.scrollPage(this, UiText.s(R.string.group_create_title), null);

        // Avatar — tap to pick a photo. The frame clips its contents to a circle.
        final FrameLayout avatarFrame = new FrameLayout(this);
        GradientDrawable ring = new GradientDrawable();
        ring.setShape(GradientDrawable.OVAL);
        ring.setColor(ContextCompat.getColor(this, R.color.brand_green_soft));
        avatarFrame.setBackground(ring);
        avatarFrame.setClipToOutline(true);

        avatarView = new ImageView(this);
        avatarView.setImageResource(R.drawable.ic_group_avatar_cats);
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarFrame.addView(avatarView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(
                GroupRoomViews.dp(this, 88), GroupRoomViews.dp(this, 88));
        avatarParams.gravity = Gravity.CENTER_HORIZONTAL;
        avatarParams.topMargin = GroupRoomViews.dp(this, 20);
        content.addView(avatarFrame, avatarParams);
        avatarFrame.setOnClickListener(view -> pickAvatar());

        TextView avatarHint = Rows.text(this, getString(R.string.group_create_avatar_hint), 12, R.color.text_secondary);
        avatarHint.setGravity(Gravity.CENTER);
        content.addView(avatarHint, GroupRoomViews.cardParams(this, 8));

        // Name — a single line capped at twenty characters.
        content.addView(UiKit.sectionLabel(this, UiText.s(R.string.group_create_name_label)),
                GroupRoomViews.cardParams(this, 24));

        nameInput = new EditText(this);
        nameInput.setSingleLine(true);
        nameInput.setHint(getString(R.string.group_create_name_hint));
        nameInput.setTextSize(15f);
        nameInput.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        nameInput.setHintTextColor(ContextCompat.getColor(this, R.color.text_hint));
        nameInput.setBackgroundResource(R.drawable.background_input_field);
        nameInput.setPadding(GroupRoomViews.dp(this, 14), GroupRoomViews.dp(this, 12),
                GroupRoomViews.dp(this, 14), GroupRoomViews.dp(this, 12));
        // The filter also cuts pasted text to twenty characters; trimming in create can leave
        // fewer.
        nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        content.addView(nameInput, GroupRoomViews.cardParams(this, 8));

        createButton = UiKit.primaryButton(this, UiText.s(R.string.group_create_submit));
        LinearLayout.LayoutParams createParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, GroupRoomViews.dp(this, 46));
        createParams.topMargin = GroupRoomViews.dp(this, 28);
        content.addView(createButton, createParams);
        createButton.setOnClickListener(view -> create());
    }

    /** Opens the system image picker. */
    private void pickAvatar() {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(pick, UiText.s(R.string.group_create_pick_avatar)),
                    REQUEST_AVATAR);
        } catch (Exception unused) {
            // A phone with no picker at all. Say so rather than doing nothing when tapped.
            UiKit.toast(this, getString(R.string.group_create_no_image_picker), false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every condition must hold to go on: our request code, RESULT_OK, and a non-null Intent
        // carrying a content Uri.
        if (requestCode != REQUEST_AVATAR || resultCode != Activity.RESULT_OK
                || data == null || data.getData() == null) {
            // Cancelled, or no image returned.
            return;
        }

        Bitmap bitmap = GroupRoomViews.decode(this, data.getData(), 1024);
        String encoded = GroupRoomApi.avatarWebp(bitmap);
        if (encoded == null) {
            // Could not be encoded; keep the previous avatar.
            UiKit.toast(this, getString(R.string.group_create_image_unusable), false);
            return;
        }
        // The field changes only after encoding succeeded, so the picture shown and the string
        // uploaded stay in step; a failed pick leaves both as they were.
        avatarBase64 = encoded;
        // Removes any tint on the view so the photo shows in its own colors.
        avatarView.setImageTintList(null);
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarView.setImageBitmap(bitmap);
    }

    private void create() {
        if (busy) {
            return;
        }
        // Trimming rejects whitespace-only names, for example "   " becomes "" and gets the
        // name-required toast.
        final String name = nameInput.getText().toString().trim();
        if (name.isEmpty()) {
            UiKit.toast(this, getString(R.string.group_create_name_required), false);
            return;
        }

        // Both are set before the request goes out, so a second tap during the call returns at the
        // busy check and the disabled button gives visible feedback.
        busy = true;
        createButton.setEnabled(false);

        // The avatar key is always sent: an empty string when no photo was picked, otherwise the
        // encoded image.
        GroupRoomApi.call(this, "create",
                GroupRoomApi.obj("name", name, "avatar", avatarBase64 == null ? "" : avatarBase64),
                new GroupRoomApi.Callback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // The response can arrive after the user has left the screen; returning
                        // here avoids starting a room or saving from a finished activity.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        // Store the new room from the response right away, then open it.
                        GroupRoomSync.roomAdded(GroupCreateActivity.this, data);
                        // optLong yields 0 when the response has no gid, so the room screen would
                        // get 0 in that case.
                        startActivity(GroupRoomActivity.intentFor(GroupCreateActivity.this, data.optLong("gid")));
                        finish();
                    }

                    @Override
                    public void onFailure(GroupRoomApi.Result result) {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        // Unlocking here, and not on success, lets the user fix the input or retry
                        // after the error toast.
                        busy = false;
                        createButton.setEnabled(true);
                        UiKit.toast(GroupCreateActivity.this, GroupRoomApi.describe(result), false);
                    }
                });
    }
}
