/*
 * Routes an incoming link: without a signed-in session it opens sign-in and stops; otherwise it
 * starts a background pull of server tasks and opens the main screen, stacking the conversation on
 * top when the character_id query parameter resolves to a known character. Every path calls
 * finish, so the activity never stays on screen.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Link entry point: opens the main screen and, when the link names a known
 * character, that character's conversation on top of it.
 */
public final class WakeInboxLinkActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing intent or data leaves characterId null, so only the main screen opens.
        Uri link = getIntent() == null ? null : getIntent().getData();
        String characterId = link == null ? null : link.getQueryParameter("character_id");
        if (!AuthSession.isSignedIn(this)) {
            startActivity(new Intent(this, AuthActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
            return;
        }
        WakeTasks.pullAsync(this);
        Intent main = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        CharacterStore.CharacterSummary target = characterId == null || characterId.isEmpty()
                ? null : ProactiveRunner.findCharacter(this, characterId);
        if (target != null) {
            // The main screen sits beneath the conversation, so Back returns to it.
            startActivities(new Intent[]{main, ConversationActivity.intentFor(this, target)});
        } else {
            startActivity(main);
        }
        finish();
    }
}
