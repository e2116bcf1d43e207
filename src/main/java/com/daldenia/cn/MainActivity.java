/*
 * Builds the signed-in home shell with three pages (chats, moments and settings) and switches
 * between them through showPage. showPage also keeps the system bar icons, tab styling, sliding
 * indicator and usage meter in step with the current page. The chat page lists friends and group
 * rooms, rebuilt from their stores by renderLists after a delivery broadcast, a group sync
 * callback, a search edit, a fold toggle or a resume, with pinned rows first. onCreate must bind
 * views before it creates controllers and listeners, and onDestroy releases them only when
 * onCreate got that far. onResume re-reads backdrop, feature flags, profile and lists, and claims
 * the daily reward once per foreground entry.
 */
package com.daldenia.cn;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RotateDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 主界面：聊天（资料、用量、群聊与好友列表）、朋友圈、设置三页，由底部毛玻璃导航切换。
 * 首页的各个控制器（用量、天气、签到、更新、记忆补建、文档角标、装扮提示、新手引导）都挂在这里。
 */
public class MainActivity extends AppCompatActivity
        implements MomentsPage.Host, OnboardingGuide.Host {
    /**
     * Package-visible extra key: an incoming intent carrying a positive post id under it opens the
     * moments page on that post, both at creation and in onNewIntent.
     */
    static final String EXTRA_MOMENTS_POST_ID = "moments_post_id";

    /**
     * Page indexes double as positions in the tabs array, so their order must match the order in
     * which bindNavigation fills that array.
     */
    private static final int PAGE_CHATS = 0;
    private static final int PAGE_MOMENTS = 1;
    private static final int PAGE_SETTINGS = 2;

    /**
     * Distinct request codes let onActivityResult and onRequestPermissionsResult tell the cover
     * pick, crop, compose, album and notification flows apart.
     */
    private static final int REQUEST_PICK_COVER = 620;
    private static final int REQUEST_CROP_COVER = 621;
    private static final int REQUEST_COMPOSE = 622;
    private static final int REQUEST_ALBUM_PERMISSION = 623;
    private static final int REQUEST_NOTIFICATIONS = 624;

    /**
     * Bundle key that lets a recreated Activity reopen the page that was showing.
     */
    private static final String STATE_PAGE = "main_page";
    private static final String PREFS = "home_lists";
    /**
     * Fold flags live in the private "home_lists" preferences and default to false, so both lists
     * start unfolded.
     */
    private static final String KEY_GROUPS_FOLDED = "groups_folded";
    private static final String KEY_FRIENDS_FOLDED = "friends_folded";

    private View root;
    private View homePage;
    private View settingsPage;
    private View homeTopBar;
    private View settingsTopBar;
    private ScrollView homeScroll;
    private ScrollView settingsScroll;
    private LinearLayout homeContent;
    private EditText searchField;
    private TextView addButton;
    private View decorButton;
    private View docsButton;
    private View supportButton;
    private ImageView profileAvatar;
    private TextView profileName;
    private View usageBlock;
    private View groupsSection;
    private LinearLayout groupsContainer;
    private ImageView groupsExpandIcon;
    private View friendsList;
    private LinearLayout friendsContacts;
    private TextView friendsEmpty;
    private ImageView friendsExpandIcon;
    private SwitchCompat keepAliveSwitch;
    private View docsDot;

    private GlassNavigationBar navigationBar;
    private View navigationIndicator;
    private TextView[] tabs;
    private GradientDrawable momentsDot;

    private MomentsPage momentsPage;
    private UsageMeterController usageMeter;
    private HomeWeatherController weather;
    private DailyRewardController dailyReward;
    private DocsUpdateBadge docsBadge;
    private DecorLaunchTip decorTip;

    private SharedPreferences prefs;
    /**
     * Stays -1 until the first showPage call, so the first call always counts as a change;
     * moveIndicator and applyBackdrop check for a negative value before using it as a tab index.
     */
    private int page = -1;
    /**
     * Last measured height of the bottom bar, compared on each layout pass so the scroll padding
     * is only reset when the height really changes.
     */
    private int navigationHeight;
    /** -1 before the first apply, then 1 while the app background image shows, else 0. */
    private int backdrop = -1;
    /**
     * Set only after registerReceiver succeeds, so onDestroy never unregisters a receiver that the
     * signed-out early return skipped.
     */
    private boolean receiverRegistered;
    /**
     * Holds the foreground entry count that has already claimed the daily reward, so repeated
     * onResume calls within one entry claim only once.
     */
    private int claimedEntry = -1;
    /**
     * Latest report from the moments page of whether its top bar is drawn solid, used for the
     * status bar icons while that page shows.
     */
    private boolean momentsBarSolid;

    /**
     * Any conversation update broadcast simply rebuilds both lists from the stores; the intent
     * contents are not read.
     */
    private final BroadcastReceiver conversationUpdates = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            renderLists();
        }
    };

    /**
     * Every group sync event, whichever room it names, triggers the same full list rebuild.
     */
    private final GroupRoomSync.Listener groupListener = new GroupRoomSync.Listener() {
        @Override
        public void onRoomsChanged() {
            renderLists();
        }

        @Override
        public void onMessages(long gid) {
            renderLists();
        }

        @Override
        public void onRoomGone(long gid, String reason) {
            renderLists();
        }
    };

    /**
     * The inbox count is ignored here; renderMomentsDot asks MomentsInboxSync itself whether to
     * show the dot.
     */
    private final MomentsInboxSync.Listener momentsListener = count -> renderMomentsDot();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A signed-out user is sent to sign-in in a fresh task, which clears this screen from the
        // back stack, and onCreate returns before any view or controller exists.
        if (!AuthSession.isSignedIn(this)) {
            startActivity(new Intent(this, AuthActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        AppBackground.goEdgeToEdge(getWindow());
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

        root = findViewById(android.R.id.content);
        homePage = findViewById(R.id.homePage);
        settingsPage = findViewById(R.id.settingsPage);
        homeTopBar = findViewById(R.id.homeTopBar);
        settingsTopBar = findViewById(R.id.settingsTopBar);
        homeScroll = findViewById(R.id.homeScrollView);
        settingsScroll = findViewById(R.id.settingsScrollView);
        homeContent = findViewById(R.id.homeScrollContent);

        // Binding fills the view fields that applyInsets, the moments page and the controllers
        // below read, so these calls must come first.
        bindHome();
        bindSettings();
        bindNavigation();
        applyInsets();

        // The moments page is built after navigation is bound, because showPage and
        // applyBottomSpace call into it.
        momentsPage = new MomentsPage(this, findViewById(R.id.momentsPage), this);
        momentsPage.setCoverPicker(this::pickCover);
        momentsPage.setComposer(() -> startActivityForResult(
                new Intent(this, MomentsComposeActivity.class), REQUEST_COMPOSE));
        momentsPage.applySidePadding(UiKit.pageSidePadding(this));
        // First call always applies, because backdrop is still -1; page is still -1 too, so the
        // icon update is left to showPage.
        applyBackdrop();
        MomentsInboxSync.addListener(momentsListener);

        usageMeter = new UsageMeterController(this, usageBlock);
        weather = new HomeWeatherController(this, findViewById(R.id.homeProfileStatus));
        dailyReward = new DailyRewardController(this, this::popupsBlocked);
        docsBadge = new DocsUpdateBadge(this, docsButton);
        // The decor tip stays quiet while another page shows or any of these popups is on screen.
        decorTip = new DecorLaunchTip(this, decorButton, () -> page != PAGE_CHATS
                || DailyRewardPopup.isShowing() || CatBubble.isShowing()
                || AppUpdateController.isShowing() || UsageResetSheet.isShowing());

        GroupRoomSync.addListener(groupListener);
        IntentFilter filter = new IntentFilter(ConversationDeliveryService.ACTION_UPDATED);
        // On API 33 and up the receiver is registered as not exported, so only broadcasts sent
        // from inside this app reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(conversationUpdates, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(conversationUpdates, filter);
        }
        receiverRegistered = true;

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back first goes to the moments page, which may consume it for its own layers;
                // other pages fall back to chats; only on chats does the default back action run.
                if (page == PAGE_MOMENTS && momentsPage.handleBack()) {
                    return;
                }
                if (page != PAGE_CHATS) {
                    showPage(PAGE_CHATS);
                    return;
                }
                // The callback is disabled for one dispatch so the next handler (normally
                // finishing the Activity) runs instead of this one, then re-enabled for later
                // presses.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });

        // The tour is offered only on a fresh start and only if it was never offered before; a
        // restore from saved state does not re-trigger it.
        OnboardingGuide.onMainCreated(this, savedInstanceState != null);
        if (savedInstanceState == null && !OnboardingGuide.offered(this)) {
            OnboardingGuide.request(this);
        }
        // A saved page index outside 0..2 is clamped to chats by showPage.
        showPage(savedInstanceState == null ? PAGE_CHATS
                : savedInstanceState.getInt(STATE_PAGE, PAGE_CHATS));
        focusMomentsPost(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent in line with the latest launch, so the post
        // extra is consumed from the same object a later recreation would see.
        setIntent(intent);
        focusMomentsPost(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGE, page);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The refresh order matters: backdrop and features first, so the views that renderProfile
        // and renderLists fill are already shown or hidden as the flags say.
        OnboardingGuide.onHostResumed(this);
        AppInitSetup.launchIfPending(this);
        EmergencyLocation.onAppEntered(this);
        applyBackdrop();
        applyFeatures();
        renderProfile();
        renderLists();
        renderSettings();
        renderMomentsDot();
        momentsPage.onResumed();

        // The meter is only told it is visible while the chats page shows.
        usageMeter.setHomeVisible(page == PAGE_CHATS);
        usageMeter.refresh();
        weather.setPermissionPromptBlocked(OnboardingGuide.blocksPopups(this));
        weather.onHostResume();
        DataSync.onHomeResumed(this, this::renderLists);
        // Flags refresh in the background; the callback checks the Activity is still alive before
        // touching views.
        FeatureFlags.refresh(this, () -> {
            if (!isFinishing() && !isDestroyed()) {
                applyFeatures();
                renderLists();
            }
        });
        docsBadge.onResume();
        runLaunchChecks();
        // foregroundEntryCount changes once per entry into the foreground; comparing with
        // claimedEntry turns the many onResume calls of one entry into a single claim.
        int entry = DaldeniaApplication.foregroundEntryCount();
        if (entry != claimedEntry) {
            claimedEntry = entry;
            dailyReward.claim();
        }
    }

    @Override
    protected void onPause() {
        OnboardingGuide.onHostPaused(this);
        docsBadge.onPause();
        decorTip.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // momentsPage is null only when onCreate left early for sign-in, in which case none of
        // these controllers or listeners were created.
        if (momentsPage != null) {
            momentsPage.release();
            usageMeter.release();
            weather.release();
            dailyReward.release();
            MomentsInboxSync.removeListener(momentsListener);
            GroupRoomSync.removeListener(groupListener);
            DataSync.detachOverlay(this);
        }
        if (receiverRegistered) {
            // Unregistering here pairs with the registration in onCreate, so the receiver does not
            // outlive the Activity.
            unregisterReceiver(conversationUpdates);
            receiverRegistered = false;
        }
        super.onDestroy();
    }

    // ───────────────────────── host callbacks ─────────────────────────

    /** The tour ended, was declined, or its guide friend came or went: redraw and let popups run. */
    void onOnboardingSettled() {
        // Redrawing lists picks up the guide friend being added or removed, and the weather prompt
        // block is recomputed before launch checks run.
        renderLists();
        if (weather != null) {
            weather.setPermissionPromptBlocked(OnboardingGuide.blocksPopups(this));
        }
        runLaunchChecks();
    }

    @Override
    public View onboardingTarget(int step) {
        // The tour's targets all sit on the chats page, so it is shown first so the returned view
        // is visible.
        if (page != PAGE_CHATS) {
            showPage(PAGE_CHATS);
        }
        switch (step) {
            case OnboardingGuide.STEP_ADD_FRIEND:
                return addButton;
            case OnboardingGuide.STEP_USAGE:
                return usageBlock;
            case OnboardingGuide.STEP_THEME:
                // A hidden decor button returns null, so the guide gets no target for the theme
                // step while the decor shop flag is off.
                return decorButton.getVisibility() == View.VISIBLE ? decorButton : null;
            case OnboardingGuide.STEP_DOCS:
                return docsButton;
            default:
                return null;
        }
    }

    @Override
    public void setBottomNavigationShown(boolean shown) {
        // Cancelling first stops an earlier hide from sliding the bar away after it has been asked
        // to show.
        navigationBar.animate().cancel();
        if (shown) {
            navigationBar.setVisibility(View.VISIBLE);
            navigationBar.animate().translationY(0f).setDuration(UiTokens.MOTION_SHORT)
                    .setInterpolator(new DecelerateInterpolator()).start();
        } else {
            // Hiding slides the bar down by its own height and only marks it GONE at the end, so
            // it stays visible while it moves.
            navigationBar.animate().translationY(navigationBar.getHeight())
                    .setDuration(UiTokens.MOTION_SHORT)
                    .withEndAction(() -> navigationBar.setVisibility(View.GONE)).start();
        }
    }

    @Override
    public void onTopBarSolidChanged(boolean solid) {
        // Stored even while another page shows, so the icons are right as soon as the moments page
        // returns.
        momentsBarSolid = solid;
        if (page == PAGE_MOMENTS) {
            applySystemBarIcons();
        }
    }

    // ───────────────────────── home page ─────────────────────────

    private void bindHome() {
        decorButton = findViewById(R.id.homeDecorButton);
        docsButton = findViewById(R.id.homeDocsButton);
        supportButton = findViewById(R.id.homeSupportButton);
        searchField = findViewById(R.id.homeSearchField);
        profileAvatar = findViewById(R.id.homeProfileAvatar);
        // The oval background plus outline clipping makes the avatar round and shows the
        // placeholder colour until an image loads.
        profileAvatar.setClipToOutline(true);
        GradientDrawable avatarShape = new GradientDrawable();
        avatarShape.setShape(GradientDrawable.OVAL);
        avatarShape.setColor(ContextCompat.getColor(this, R.color.placeholder_default));
        profileAvatar.setBackground(avatarShape);
        profileName = findViewById(R.id.homeProfileName);
        usageBlock = findViewById(R.id.usageBlock);
        groupsSection = findViewById(R.id.homeGroupsSection);
        groupsContainer = findViewById(R.id.homeGroupsContainer);
        groupsExpandIcon = findViewById(R.id.homeGroupsExpandIcon);
        friendsList = findViewById(R.id.friendsListContainer);
        friendsContacts = findViewById(R.id.friendsContactsContainer);
        friendsEmpty = findViewById(R.id.friendsEmptyState);
        friendsExpandIcon = findViewById(R.id.friendsExpandIcon);
        // Pinned rows paint their own tint; the cards keep it inside their rounded corners.
        friendsList.setClipToOutline(true);
        groupsContainer.setClipToOutline(true);
        groupsExpandIcon.setImageDrawable(UiKit.chevron(this).getDrawable());
        friendsExpandIcon.setImageDrawable(UiKit.chevron(this).getDrawable());
        // The usage controller turns its arrow 180° when folded: it points down while open.
        RotateDrawable down = new RotateDrawable();
        down.setDrawable(UiKit.chevron(this).getDrawable());
        down.setFromDegrees(90f);
        down.setToDegrees(90f);
        down.setLevel(1);
        ((ImageView) findViewById(R.id.usageArrow)).setImageDrawable(down);

        // 添加好友：与扫码同排，位置沿用顶栏按钮的间距。
        addButton = new TextView(this);
        addButton.setText("添加");
        addButton.setTextSize(14);
        addButton.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        addButton.setGravity(Gravity.CENTER);
        addButton.setContentDescription("添加好友");
        // newDrawable gives the add button its own copy of the scan button's background, so
        // pressed states of the two buttons do not leak into each other.
        addButton.setBackground(findViewById(R.id.homeScanButton).getBackground()
                .getConstantState().newDrawable());
        FrameLayout.LayoutParams addParams = new FrameLayout.LayoutParams(
                UiKit.dp(this, 44), UiKit.dp(this, 36), Gravity.END | Gravity.CENTER_VERTICAL);
        addParams.setMarginEnd(UiKit.dp(this, 108));
        ((ViewGroup) homeTopBar).addView(addButton, addParams);

        addButton.setOnClickListener(v -> startActivity(new Intent(this, ChatAddActivity.class)));
        findViewById(R.id.homeScanButton).setOnClickListener(v ->
                startActivity(new Intent(this, ScanActivity.class)));
        findViewById(R.id.homeSettingsButton).setOnClickListener(v -> showPage(PAGE_SETTINGS));
        decorButton.setOnClickListener(v -> {
            decorTip.onEntryClicked();
            startActivity(DecorShopActivity.intent(this, null));
        });
        docsButton.setOnClickListener(v -> startActivity(new Intent(this, DocsActivity.class)));
        supportButton.setOnClickListener(v -> GroupChat.open(this));
        findViewById(R.id.homeProfileEntry).setOnClickListener(v -> openProfile());
        findViewById(R.id.homeEditProfileButton).setOnClickListener(v -> openProfile());
        // Press feedback is attached to each top-bar control and the edit-profile button; the add
        // button is created in code and gets it separately.
        for (int id : new int[]{R.id.homeScanButton, R.id.homeSettingsButton, R.id.homeDocsButton,
                R.id.homeDecorButton, R.id.homeSupportButton, R.id.homeEditProfileButton}) {
            UiKit.pressFeedback(findViewById(id));
        }
        UiKit.pressFeedback(addButton);

        // Tapping a section header flips its stored fold flag and redraws.
        findViewById(R.id.homeGroupsHeader).setOnClickListener(v ->
                toggleFolded(KEY_GROUPS_FOLDED));
        findViewById(R.id.friendsHeader).setOnClickListener(v ->
                toggleFolded(KEY_FRIENDS_FOLDED));
        // The empty state opens add-friend only when it says there are no friends; with a search
        // it shows "not found" and tapping does nothing.
        friendsEmpty.setOnClickListener(v -> {
            if (searchQuery().isEmpty()) {
                startActivity(new Intent(this, ChatAddActivity.class));
            }
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-runs the full filter, so the lists follow the query as the user
                // types.
                renderLists();
            }
        });
    }

    private void openProfile() {
        startActivity(new Intent(this, ProfileActivity.class));
    }

    private void renderProfile() {
        // Shows the stored display name for the signed-in account.
        profileName.setText(ProfileStore.getDisplayName(this, AuthSession.getUsername(this)));
        GroupAvatars.bindMe(this, profileAvatar);
    }

    private String searchQuery() {
        // The query is trimmed and lowercased with the root locale, matching how contains
        // lowercases names; for example " Mia " becomes "mia".
        return searchField.getText().toString().trim().toLowerCase(Locale.ROOT);
    }

    private void toggleFolded(String key) {
        // Stores the flipped fold flag with apply(), which writes asynchronously; the redraw reads
        // the value already held in memory.
        prefs.edit().putBoolean(key, !prefs.getBoolean(key, false)).apply();
        renderLists();
    }

    /** Both lists: pinned chats first, then by latest activity; a search shows every match unfolded. */
    private void renderLists() {
        // Listeners and callbacks can fire after the Activity is finishing or before the home
        // views are bound, so those cases are ignored.
        if (isFinishing() || isDestroyed() || searchField == null) {
            return;
        }
        String query = searchQuery();
        // Groups render before friends; both use the same lowercased query.
        renderGroups(query);
        renderFriends(query);
    }

    private void renderFriends(String query) {
        List<Friend> rows = new ArrayList<>();
        int total = 0;
        // total counts every friend except the guide, so the empty message can tell "no friends"
        // apart from "no search match".
        for (CharacterStore.CharacterSummary character : CharacterStore.getAll(this)) {
            // The tour's guide friend stays hidden.
            if (OnboardingGuide.isGuideCharacter(this, character.id)) {
                continue;
            }
            total++;
            // An empty query matches everyone; otherwise the name must contain the query, ignoring
            // case.
            if (query.isEmpty() || contains(character.name, query)) {
                rows.add(new Friend(character, ChatStore.getSummary(this, character.id),
                        ChatPins.pinnedAt(this, character.id)));
            }
        }
        // Sorts by pin time descending, then by latest message time descending. Example: A pinned
        // at 500, B pinned at 900, C unpinned with a message at 2000 gives B, A, C; chats with no
        // message count as time 0 and sink within their tier.
        Collections.sort(rows, (a, b) -> {
            int pinned = Long.compare(b.pinnedAt, a.pinnedAt);
            return pinned != 0 ? pinned : Long.compare(b.latest(), a.latest());
        });

        // A non-empty search always unfolds the list so matches are never hidden.
        boolean folded = query.isEmpty() && prefs.getBoolean(KEY_FRIENDS_FOLDED, false);
        // Rotation 0 leaves the chevron pointing right when folded; 90 turns it down when open.
        friendsExpandIcon.setRotation(folded ? 0f : 90f);
        friendsList.setVisibility(folded ? View.GONE : View.VISIBLE);
        // The list is rebuilt from scratch each time, with a divider only between rows, never
        // before the first.
        friendsContacts.removeAllViews();
        for (int i = 0; i < rows.size(); i++) {
            if (i > 0) {
                friendsContacts.addView(UiKit.rowDivider(this, UiTokens.ROW_DIVIDER_INSET_AVATAR));
            }
            Friend row = rows.get(i);
            // A positive pin time marks the row as pinned.
            friendsContacts.addView(characterRow(row.character, row.chat, row.pinnedAt > 0L));
        }
        if (rows.isEmpty()) {
            // The "not found" text quotes the trimmed input as typed, not the lowercased query.
            friendsEmpty.setText(total == 0 ? "还没有好友，点右上角“添加”认识一位新朋友吧"
                    : "没有找到“" + searchField.getText().toString().trim() + "”");
            friendsEmpty.setVisibility(View.VISIBLE);
        } else {
            friendsEmpty.setVisibility(View.GONE);
        }
    }

    private void renderGroups(String query) {
        List<GroupRoomStore.Room> rooms = new ArrayList<>();
        // With group chat turned off the room list stays empty, which hides the whole groups
        // section.
        if (GroupRoomSync.enabled(this)) {
            for (GroupRoomStore.Room room : GroupRoomStore.get(this).rooms()) {
                if (query.isEmpty() || contains(room.name, query)) {
                    rooms.add(room);
                }
            }
        }
        // rooms() is already newest first; a stable sort lifts the pinned ones above it.
        Collections.sort(rooms, (a, b) -> Long.compare(
                ChatPins.pinnedAt(this, ChatPins.groupKey(b.gid)),
                ChatPins.pinnedAt(this, ChatPins.groupKey(a.gid))));
        // An empty result, from a search or no rooms, hides the section header too, unlike the
        // friends card.
        groupsSection.setVisibility(rooms.isEmpty() ? View.GONE : View.VISIBLE);
        boolean folded = query.isEmpty() && prefs.getBoolean(KEY_GROUPS_FOLDED, false);
        groupsExpandIcon.setRotation(folded ? 0f : 90f);
        groupsContainer.setVisibility(folded ? View.GONE : View.VISIBLE);
        groupsContainer.removeAllViews();
        // The user's own id lets the preview text treat this user's messages differently from
        // others'.
        long self = GroupRoomSync.myUid(this);
        for (int i = 0; i < rooms.size(); i++) {
            if (i > 0) {
                groupsContainer.addView(UiKit.rowDivider(this, UiTokens.ROW_DIVIDER_INSET_AVATAR));
            }
            groupsContainer.addView(groupRow(rooms.get(i), self));
        }
    }

    private View characterRow(CharacterStore.CharacterSummary character,
            ChatStore.ConversationSummary summary, boolean pinned) {
        FrameLayout avatarBox = new FrameLayout(this);
        // Children may draw past the avatar box, leaving room for a decoration frame around the
        // avatar.
        avatarBox.setClipChildren(false);
        ImageView avatar = GroupAvatars.circle(this);
        avatarBox.addView(avatar, new FrameLayout.LayoutParams(-1, -1));
        GroupAvatars.bindLocal(this, avatar, character.avatarUri);
        DecorFrameView.bindCharacter(this, avatar, character.id, 2);

        String preview = "";
        long time = 0L;
        // A conversation with no message gives an empty preview and time 0, and chatRow then
        // leaves out the time label.
        if (summary.latestMessage != null) {
            String text = summary.latestMessage.preview();
            // Newlines become spaces so the single-line preview does not cut off after the first
            // line.
            preview = text == null ? "" : text.replace('\n', ' ').trim();
            time = summary.latestMessage.timestamp;
        }
        View row = chatRow(avatarBox, character.name, preview, time, summary.unreadCount,
                false, pinned);
        row.setOnClickListener(v -> startActivity(ConversationActivity.intentFor(
                this, character.id, character.name, character.avatarUri)));
        return row;
    }

    private View groupRow(GroupRoomStore.Room room, long self) {
        FrameLayout avatarBox = new FrameLayout(this);
        ImageView avatar = GroupAvatars.circle(this);
        avatarBox.addView(avatar, new FrameLayout.LayoutParams(-1, -1));
        GroupAvatars.bindGroup(this, avatar, room.avatarUrl);

        String preview = GroupRoomText.preview(room, self);
        // A mention adds a marker in front of the preview text.
        if (room.mentioned) {
            preview = "[有人@我] " + preview;
        }
        // The shown time is the later of the room's update time and its last message time; a room
        // with no last message uses updatedAt alone.
        long time = Math.max(room.updatedAt, room.last == null ? 0L : room.last.ts);
        // A room whose notify value is "off" counts as muted, which greys its unread badge.
        View row = chatRow(avatarBox, room.name, preview, time, room.unread,
                "off".equals(room.notify), ChatPins.isPinned(this, ChatPins.groupKey(room.gid)));
        row.setOnClickListener(v -> startActivity(GroupRoomActivity.intentFor(this, room.gid)));
        return row;
    }

    /** One list row: avatar, name and time, preview and unread badge. */
    private View chatRow(View avatar, String name, String preview, long time, int unread,
            boolean muted, boolean pinned) {
        LinearLayout row = CatViews.row(this);
        int side = UiKit.dp(this, UiTokens.ROW_PADDING_H);
        row.setPadding(side, UiKit.dp(this, 12), side, UiKit.dp(this, 12));
        // Pinned rows use a flat muted colour plus the shared press feedback instead of the
        // list-row background drawable.
        if (pinned) {
            row.setBackgroundColor(ContextCompat.getColor(this, R.color.surface_muted));
            UiKit.pressFeedback(row);
        } else {
            row.setBackgroundResource(R.drawable.background_list_row);
        }
        // Avatars are drawn 4 dp larger than the token row avatar size.
        int size = UiKit.dp(this, UiTokens.ROW_AVATAR_SIZE + 4);
        row.addView(avatar, new LinearLayout.LayoutParams(size, size));

        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the text column take all space left beside the avatar.
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1f);
        textParams.setMarginStart(UiKit.dp(this, 12));
        row.addView(text, textParams);

        LinearLayout head = CatViews.row(this);
        TextView nameView = CatViews.text(this, name, UiTokens.TEXT_BODY, R.color.text_primary, true);
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        // The name takes the leftover width and ellipsizes, so the time label keeps its full
        // width.
        head.addView(nameView, new LinearLayout.LayoutParams(0, -2, 1f));
        if (time > 0L) {
            TextView timeView = CatViews.text(this, listTime(time), UiTokens.TEXT_FOOTNOTE,
                    R.color.text_hint, false);
            LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(-2, -2);
            timeParams.setMarginStart(UiKit.dp(this, 8));
            head.addView(timeView, timeParams);
        }
        text.addView(head, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout foot = CatViews.row(this);
        TextView previewView = CatViews.text(this, preview, UiTokens.TEXT_SECONDARY,
                R.color.text_secondary, false);
        previewView.setSingleLine(true);
        previewView.setEllipsize(TextUtils.TruncateAt.END);
        foot.addView(previewView, new LinearLayout.LayoutParams(0, -2, 1f));
        // Zero or negative unread counts add no badge; counts above 99 show "99+", so 150 reads
        // "99+".
        if (unread > 0) {
            TextView badge = CatViews.text(this, unread > 99 ? "99+" : String.valueOf(unread),
                    UiTokens.TEXT_CAPTION, R.color.text_on_primary, true);
            badge.setGravity(Gravity.CENTER);
            badge.setIncludeFontPadding(false);
            badge.setMinWidth(UiKit.dp(this, 18));
            badge.setPadding(UiKit.dp(this, 5), UiKit.dp(this, 2), UiKit.dp(this, 5),
                    UiKit.dp(this, 2));
            // Muted rooms get a grey badge instead of red.
            badge.setBackground(CatViews.round(this, ContextCompat.getColor(this,
                    muted ? R.color.text_hint : R.color.danger_red), 9, 0, 0));
            LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(-2, -2);
            badgeParams.setMarginStart(UiKit.dp(this, 8));
            foot.addView(badge, badgeParams);
        }
        LinearLayout.LayoutParams footParams = new LinearLayout.LayoutParams(-1, -2);
        footParams.topMargin = UiKit.dp(this, 3);
        text.addView(foot, footParams);

        // The spoken description uses the exact count, even when the badge shows "99+".
        row.setContentDescription(unread > 0 ? name + "，" + unread + " 条未读，" + preview
                : name + "，" + preview);
        return row;
    }

    private static boolean contains(String value, String query) {
        // Lowercases with the root locale so matching does not depend on the device language; a
        // null name never matches.
        return value != null && value.toLowerCase(Locale.ROOT).contains(query);
    }

    /** 今天显示时间，昨天显示“昨天”，更早显示日期。 */
    private static String listTime(long timestamp) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timestamp);
        Date date = new Date(timestamp);
        if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
            // Within one year the day-of-year difference decides the label: 0 or less shows the
            // clock time from ChatStore, so a slightly future timestamp also counts as today, 1
            // shows 昨天, and 2 or more shows month/day.
            int days = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);
            if (days <= 0) {
                return ChatStore.formatMessageTime(timestamp);
            }
            if (days == 1) {
                return "昨天";
            }
            return new SimpleDateFormat("M/d", Locale.CHINA).format(date);
        }
        // Across a year boundary only the calendar yesterday still reads 昨天: on the first day of a
        // year a message from the last day of the year before shows 昨天, and anything older shows
        // year/month/day.
        Calendar yesterday = (Calendar) now.clone();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        if (yesterday.get(Calendar.YEAR) == then.get(Calendar.YEAR)
                && yesterday.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)) {
            return "昨天";
        }
        return new SimpleDateFormat("yyyy/M/d", Locale.CHINA).format(date);
    }

    // ───────────────────────── settings page ─────────────────────────

    private void bindSettings() {
        // Service rows open their screens without a chevron; the settings rows below get one
        // appended.
        bindRow(R.id.shopEntry, v -> startActivity(ShopActivity.intent(this, "fish")), false);
        bindRow(R.id.groupBuyEntry, v -> startActivity(new Intent(this, GroupBuyActivity.class)),
                false);
        bindRow(R.id.joinGroupEntry, v -> startActivity(new Intent(this, ScanActivity.class)),
                false);
        bindRow(R.id.servicesRowPersona, v ->
                startActivity(PlazaActivity.intent(this, "persona")), false);
        bindRow(R.id.stickerPlazaEntry, v ->
                startActivity(PlazaActivity.intent(this, "sticker")), false);
        bindRow(R.id.voiceEntry, v -> startActivity(PlazaActivity.intent(this, "voice")), false);

        bindRow(R.id.notificationManagementRow, v -> openSettingsRow(v.getId()), true);
        bindRow(R.id.generalSettingsRow, v -> openSettingsRow(v.getId()), true);
        bindRow(R.id.serverStatusRow, v -> openSettingsRow(v.getId()), true);
        bindRow(R.id.permissionControlRow, v ->
                startActivity(new Intent(this, PermissionControlActivity.class)), true);
        bindRow(R.id.storageSettingsRow, v ->
                startActivity(new Intent(this, StorageSettingsActivity.class)), true);
        bindRow(R.id.docsCenterRow, v -> startActivity(new Intent(this, DocsActivity.class)), true);
        // Sign-out has no chevron and goes through the same id dispatch as the deferred rows.
        findViewById(R.id.signOutRow).setOnClickListener(v -> openSettingsRow(v.getId()));
        docsDot = findViewById(R.id.docsCenterRowDot);

        View notifications = findViewById(R.id.notificationManagementRow);
        ViewGroup firstCard = (ViewGroup) notifications.getParent();
        // A profile row is inserted at the top of the card that holds notification management.
        firstCard.addView(settingsRow("个人资料", v -> openProfile()), 0);
        View docs = findViewById(R.id.docsCenterRow);
        ViewGroup lastCard = (ViewGroup) docs.getParent();
        // The about row is placed right after the docs row, in the same card.
        lastCard.addView(settingsRow(getString(R.string.app_settings_about),
                v -> startActivity(new Intent(this, AboutActivity.class))),
                lastCard.indexOfChild(docs) + 1);

        keepAliveSwitch = findViewById(R.id.keepAliveSwitch);
        // Tapping anywhere on the row toggles the switch, which then runs the change listener.
        findViewById(R.id.keepAliveRow).setOnClickListener(v -> keepAliveSwitch.toggle());
        keepAliveSwitch.setOnCheckedChangeListener((button, checked) -> setKeepAlive(checked));
    }

    /**
     * Rows whose screens join later (notifications, general settings, model status, sign-out):
     * they keep their ids and land here.
     */
    private void openSettingsRow(int id) {
        // Dispatches on the tapped view id; an id not listed here does nothing.
        if (id == R.id.notificationManagementRow) startActivity(new Intent(this, NotificationSettingsActivity.class));
        else if (id == R.id.generalSettingsRow) startActivity(new Intent(this, GeneralSettingsActivity.class));
        else if (id == R.id.serverStatusRow) ModelStatusSheet.show(this);
        else if (id == R.id.signOutRow) SignOut.confirm(this);
    }

    private void bindRow(int id, View.OnClickListener click, boolean chevron) {
        View row = findViewById(id);
        // The chevron is appended only when the row is a LinearLayout, so it lands at the end of
        // the row's children.
        if (chevron && row instanceof LinearLayout) {
            ((LinearLayout) row).addView(UiKit.chevron(this));
        }
        row.setOnClickListener(click);
    }

    private View settingsRow(CharSequence title, View.OnClickListener click) {
        LinearLayout row = CatViews.row(this);
        int side = UiKit.dp(this, UiTokens.ROW_PADDING_H);
        row.setPadding(side, 0, side, 0);
        row.setMinimumHeight(UiKit.dp(this, UiTokens.ROW_SINGLE));
        row.setBackgroundResource(R.drawable.background_list_row);
        // The title takes the remaining width, pushing the chevron to the end.
        row.addView(Rows.text(this, title, UiTokens.TEXT_BODY, R.color.text_primary),
                new LinearLayout.LayoutParams(0, -2, 1f));
        row.addView(UiKit.chevron(this));
        row.setOnClickListener(click);
        row.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        return row;
    }

    private void renderSettings() {
        // The listener is detached while syncing the switch to the stored value, so the
        // programmatic setChecked does not write the setting again or ask for permission.
        keepAliveSwitch.setOnCheckedChangeListener(null);
        keepAliveSwitch.setChecked(AppNotificationSettings.isKeepAliveEnabled(this));
        keepAliveSwitch.setOnCheckedChangeListener((button, checked) -> setKeepAlive(checked));
        // The docs dot follows whether unseen docs updates exist.
        docsDot.setVisibility(DocsUpdateBadge.hasUnseen(this) ? View.VISIBLE : View.GONE);
    }

    /** The keep-alive notice is a notification, so turning it on needs that permission first. */
    private void setKeepAlive(boolean enabled) {
        // The choice is stored before the permission check, so it stays on even when the
        // permission is still missing.
        AppNotificationSettings.setKeepAliveEnabled(this, enabled);
        if (!enabled || AppNotificationSettings.hasSystemNotificationPermission(this)) {
            return;
        }
        // POST_NOTIFICATIONS can be requested at runtime only from API 33; older systems get a
        // toast pointing to system settings instead.
        if (Build.VERSION.SDK_INT >= 33) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_NOTIFICATIONS);
        } else {
            UiKit.toast(this, "请先在系统设置中允许通知", false);
        }
    }

    // ───────────────────────── navigation ─────────────────────────

    private void bindNavigation() {
        navigationIndicator = findViewById(R.id.navigationIndicator);
        navigationIndicator.setSelected(true);
        // The glass bar is assumed to be the indicator's direct parent.
        navigationBar = (GlassNavigationBar) navigationIndicator.getParent();
        // Tabs in page order: chats, moments, settings.
        tabs = new TextView[]{findViewById(R.id.navigationChat), findViewById(R.id.navigationHome),
                findViewById(R.id.navigationSettings)};
        for (int i = 0; i < tabs.length; i++) {
            // Copied into an effectively final local so each click handler keeps its own tab
            // index.
            int target = i;
            tabs[i].setOnClickListener(v -> {
                // Tapping the chats tab while already on chats scrolls the list back to the top.
                if (target == page && target == PAGE_CHATS) {
                    homeScroll.smoothScrollTo(0, 0);
                }
                showPage(target);
            });
            navigationBar.styleLabel(tabs[i]);
        }
        momentsDot = new GradientDrawable();
        momentsDot.setShape(GradientDrawable.OVAL);
        momentsDot.setColor(ContextCompat.getColor(this, R.color.danger_red));
        int dot = UiKit.dp(this, 7);
        momentsDot.setSize(dot, dot);
        // The dot is placed as the end compound drawable of the moments tab, 3 dp from its label.
        tabs[PAGE_MOMENTS].setCompoundDrawablePadding(UiKit.dp(this, 3));

        navigationBar.setGlassEnabled(true);
        // When the glass bar changes its foreground colour, the tab colours are restyled to match.
        navigationBar.setForegroundListener(this::styleTabs);
        ((View) tabs[0].getParent()).addOnLayoutChangeListener(
                (v, l, t, r, b, ol, ot, or, ob) -> moveIndicator(false));
        navigationBar.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Only a changed bar height resets the bottom padding, avoiding a loop of padding
            // changes on each layout pass.
            int height = b - t;
            if (height != navigationHeight) {
                navigationHeight = height;
                applyBottomSpace();
            }
        });
    }

    private void showPage(int target) {
        // Out-of-range targets, such as a bad saved value, fall back to chats.
        if (target < PAGE_CHATS || target > PAGE_SETTINGS) {
            target = PAGE_CHATS;
        }
        // changed drives both the animated indicator slide and the decor tip, which only appears
        // on arrival at chats.
        boolean changed = target != page;
        page = target;
        homePage.setVisibility(target == PAGE_CHATS ? View.VISIBLE : View.GONE);
        momentsPage.root().setVisibility(target == PAGE_MOMENTS ? View.VISIBLE : View.GONE);
        settingsPage.setVisibility(target == PAGE_SETTINGS ? View.VISIBLE : View.GONE);
        momentsPage.setShown(target == PAGE_MOMENTS);
        if (usageMeter != null) {
            usageMeter.setHomeVisible(target == PAGE_CHATS);
        }
        // Leaving chats pauses the decor tip so it does not stay over another page.
        if (target != PAGE_CHATS && decorTip != null) {
            decorTip.onPause();
        }
        // Settings is re-read each time it opens, since the keep-alive value or docs state may
        // have changed elsewhere.
        if (target == PAGE_SETTINGS) {
            renderSettings();
        }
        applySystemBarIcons();
        styleTabs();
        moveIndicator(changed);
        if (changed && target == PAGE_CHATS && decorTip != null) {
            decorTip.maybeShow();
        }
    }

    private void applySystemBarIcons() {
        if (page == PAGE_MOMENTS) {
            // Over the cover the status bar needs light icons; a solid bar takes the theme's.
            UiKit.setStatusBarIcons(this, momentsBarSolid && !ThemeSettings.isNight(this));
        } else if (backdrop == 1) {
            AppBackground.updateSystemBarIcons(this, root);
        } else {
            UiKit.setSystemBarIcons(this, !ThemeSettings.isNight(this));
        }
    }

    private void styleTabs() {
        for (int i = 0; i < tabs.length; i++) {
            boolean selected = i == page;
            tabs[i].setTextColor(navigationBar.foregroundColor(selected));
            tabs[i].setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
            tabs[i].setSelected(selected);
        }
    }

    private void moveIndicator(boolean animated) {
        if (page < 0 || tabs[page].getWidth() == 0) {
            return;
        }
        TextView tab = tabs[page];
        // The indicator is 60% of the tab's width, centred on it. Example: a tab at left 400 with
        // width 200 gives width 120 and x = 400 + (200 − 120) / 2 = 440.
        int width = Math.round(tab.getWidth() * 0.6f);
        ViewGroup.LayoutParams params = navigationIndicator.getLayoutParams();
        if (params.width != width) {
            params.width = width;
            navigationIndicator.setLayoutParams(params);
        }
        float x = tab.getLeft() + (tab.getWidth() - width) / 2f;
        navigationIndicator.animate().cancel();
        // The slide animates only for a page change once the indicator has a position; while its
        // translation is still 0 it jumps into place instead of sweeping in from the left edge.
        if (animated && navigationIndicator.getTranslationX() != 0f) {
            navigationIndicator.animate().translationX(x).setDuration(UiTokens.MOTION_MEDIUM)
                    .setInterpolator(new DecelerateInterpolator(2f)).start();
        } else {
            navigationIndicator.setTranslationX(x);
        }
    }

    private void renderMomentsDot() {
        // Inbox callbacks can arrive before navigation is bound; the dot then waits for the next
        // render.
        if (tabs == null) {
            return;
        }
        // The dot is never shown while the moments page itself is open.
        boolean show = page != PAGE_MOMENTS && MomentsInboxSync.showDot(this);
        tabs[PAGE_MOMENTS].setCompoundDrawablesRelative(null, null, show ? momentsDot : null, null);
    }

    // ───────────────────────── chrome ─────────────────────────

    private void applyInsets() {
        int side = UiKit.pageSidePadding(this);
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            // Pages take the top and side system bar insets; the bottom inset goes to the glass
            // bar's padding instead, since the lists scroll beneath it.
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            homePage.setPadding(bars.left, bars.top, bars.right, 0);
            settingsPage.setPadding(bars.left, bars.top, bars.right, 0);
            navigationBar.setPadding(bars.left + side, 0, bars.right + side, bars.bottom);
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        int base = UiKit.dp(this, UiTokens.PAGE_MARGIN);
        // Content gets the page margin plus the extra side padding, keeping its own top and bottom
        // padding.
        homeContent.setPadding(base + side, homeContent.getPaddingTop(), base + side,
                homeContent.getPaddingBottom());
        View settingsContent = settingsScroll.getChildAt(0);
        settingsContent.setPadding(base + side, settingsContent.getPaddingTop(), base + side,
                settingsContent.getPaddingBottom());
        // Asks for a fresh inset pass so the listener runs even if insets were delivered before it
        // was set.
        ViewCompat.requestApplyInsets(root);
    }

    /** Lists scroll under the glass bar, so they end one bar height above the bottom. */
    private void applyBottomSpace() {
        // Example: a 64 dp bar gives 76 dp of bottom padding, so the last row can scroll clear of
        // the bar.
        int extra = navigationHeight + UiKit.dp(this, 12);
        homeScroll.setPadding(0, 0, 0, extra);
        settingsScroll.setPadding(0, 0, 0, extra);
        momentsPage.setBottomInset(navigationHeight);
    }

    /**
     * With the app background image on, the whole shell shows it and the pages go clear;
     * otherwise each page paints its bar colour under the status bar and the mascot art behind
     * its list.
     */
    private void applyBackdrop() {
        boolean active = AppBackground.isActiveForPages(this);
        // The tri-state field skips the rebuild when the mode did not change; -1 forces the first
        // call through.
        if (backdrop == (active ? 1 : 0)) {
            return;
        }
        backdrop = active ? 1 : 0;
        if (active) {
            root.setBackground(new AppBackdrop(root));
            homePage.setBackground(null);
            settingsPage.setBackground(null);
            homeTopBar.setBackground(null);
            settingsTopBar.setBackground(null);
            homeScroll.setBackground(null);
            settingsScroll.setBackground(null);
            PageTheming.install(this, root);
            // The moments page only switches one way: onto the backdrop.
            momentsPage.setAppBackground(true);
        } else {
            int bar = ContextCompat.getColor(this, R.color.page_surface);
            int body = ContextCompat.getColor(this, R.color.page_background);
            root.setBackgroundColor(body);
            homePage.setBackground(new ShellBackground(homePage, bar, body));
            settingsPage.setBackground(new ShellBackground(settingsPage, bar, body));
            homeTopBar.setBackgroundColor(bar);
            settingsTopBar.setBackgroundColor(bar);
            homeScroll.setBackground(new MascotBackdrop(this, MascotBackdrop.STYLE_HOME));
            settingsScroll.setBackground(new MascotBackdrop(this, MascotBackdrop.STYLE_SETTINGS));
        }
        // Before the first showPage there is no page to pick icons for; showPage sets them itself.
        if (page >= 0) {
            applySystemBarIcons();
        }
    }

    /** Entries follow the server's feature switches. */
    private void applyFeatures() {
        boolean groups = FeatureFlags.groupChat(this);
        decorButton.setVisibility(FeatureFlags.decorShop(this) ? View.VISIBLE : View.GONE);
        // The support button needs both the group chat switch and the support chat switch.
        supportButton.setVisibility(groups && FeatureFlags.supportChat(this)
                ? View.VISIBLE : View.GONE);
        findViewById(R.id.groupBuyEntry).setVisibility(FeatureFlags.groupBuy(this)
                ? View.VISIBLE : View.GONE);
        findViewById(R.id.joinGroupEntry).setVisibility(groups ? View.VISIBLE : View.GONE);
        findViewById(R.id.servicesRowPersona).setVisibility(FeatureFlags.personaPlaza(this)
                ? View.VISIBLE : View.GONE);
    }

    /**
     * Daily reward popups wait while another page shows, the tour blocks popups, or any other
     * sheet, tip or bubble is already up.
     */
    private boolean popupsBlocked() {
        return page != PAGE_CHATS || OnboardingGuide.blocksPopups(this)
                || AppUpdateController.isShowing() || DecorLaunchTip.isShowing()
                || DocsUpdateBadge.isBubbleShowing() || CatBubble.isShowing()
                || UsageResetSheet.isShowing() || UsageResetCelebration.isShowing();
    }

    /** Checks that run once per foreground entry and hold back while the tour owns the screen. */
    private void runLaunchChecks() {
        // Calls before onCreate has created the controllers, or after the Activity is finishing,
        // are ignored.
        if (isFinishing() || isDestroyed() || decorTip == null) {
            return;
        }
        MemoryBackfillController.autoCheck(this);
        AppUpdateController.autoCheck(this);
        // The decor tip is only offered while chats is the current page.
        if (page == PAGE_CHATS) {
            decorTip.maybeShow();
        }
    }

    // ───────────────────────── moments ─────────────────────────

    private void focusMomentsPost(Intent intent) {
        // A missing intent or an id of 0 or less means there is no post to open.
        long postId = intent == null ? 0L : intent.getLongExtra(EXTRA_MOMENTS_POST_ID, 0L);
        if (postId <= 0L) {
            return;
        }
        // Consumed once, so a recreated Activity does not jump to the post again.
        intent.removeExtra(EXTRA_MOMENTS_POST_ID);
        showPage(PAGE_MOMENTS);
        momentsPage.focusPost(postId);
    }

    private void pickCover() {
        // Album access uses READ_MEDIA_IMAGES from API 33 and READ_EXTERNAL_STORAGE below it.
        String permission = Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED) {
            openCoverPicker();
        } else {
            requestPermissions(new String[]{permission}, REQUEST_ALBUM_PERMISSION);
        }
    }

    private void openCoverPicker() {
        // A device with no app to handle the picker intent gets a toast instead of a crash.
        try {
            startActivityForResult(ImagePicker.intent(1), REQUEST_PICK_COVER);
        } catch (Exception e) {
            UiKit.toast(this, getString(R.string.add_friend_no_image_picker), false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are dropped for every request code.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_PICK_COVER) {
            List<Uri> picked = ImagePicker.results(data, 1);
            if (!picked.isEmpty()) {
                // The picked image goes on to cropping, with read access to its Uri granted to the
                // crop screen.
                startActivityForResult(new Intent(this, MomentsCoverCropActivity.class)
                        .setData(picked.get(0))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), REQUEST_CROP_COVER);
            }
        } else if (requestCode == REQUEST_CROP_COVER && data != null) {
            // The crop screen returns the image Uri plus a float array of crop values, both passed
            // on to the moments page.
            momentsPage.onCoverPicked(data.getData(),
                    data.getFloatArrayExtra(MomentsCoverCropActivity.EXTRA_CROP));
        } else if (requestCode == REQUEST_COMPOSE) {
            momentsPage.onPostPublished();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Location results belong to the weather controller, which made that request.
        if (requestCode == HomeWeatherController.REQUEST_LOCATION_PERMISSION) {
            weather.onRequestPermissionsResult(requestCode, grantResults);
        } else if (requestCode == REQUEST_ALBUM_PERMISSION) {
            // An empty result array, such as an interrupted request, counts as denied.
            boolean granted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // The stored album flag follows the outcome either way.
            ProfileStore.setAlbumAccessEnabled(this, granted);
            if (granted) {
                openCoverPicker();
            } else {
                // On denial the system's app details screen opens, where the permission can be
                // granted by hand.
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
            }
        } else if (requestCode == REQUEST_NOTIFICATIONS
                && !AppNotificationSettings.hasSystemNotificationPermission(this)) {
            // Only the notification request triggers this check, and the toast shows only if
            // permission is still missing.
            UiKit.toast(this, "没有通知权限，后台保持连接不会生效", false);
        }
    }

    /**
     * Pairs a friend with its conversation summary and pin time, so the sort does not look them up
     * again for each comparison.
     */
    private static final class Friend {
        final CharacterStore.CharacterSummary character;
        final ChatStore.ConversationSummary chat;
        final long pinnedAt;

        Friend(CharacterStore.CharacterSummary character, ChatStore.ConversationSummary chat,
                long pinnedAt) {
            this.character = character;
            this.chat = chat;
            this.pinnedAt = pinnedAt;
        }

        long latest() {
            // A conversation with no message counts as time 0, which places it last among rows
            // with the same pin time.
            return chat.latestMessage == null ? 0L : chat.latestMessage.timestamp;
        }
    }
}
