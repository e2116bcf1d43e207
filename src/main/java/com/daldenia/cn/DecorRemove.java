/*
 * Removes an owned decor item from the account after a confirmation dialog, and restores a removed
 * item. Both go through DecorApi with the session token. On success the host is told and a toast
 * is shown. Done then reports true, or false on failure. When the host or item is null, the item
 * isn't owned, or no token exists, nothing is sent and Done is not called.
 */
package com.daldenia.cn;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

// Removal of an owned decor item after confirmation, and its restore.
final class DecorRemove {
    private DecorRemove() {
    }

    static void confirm(DecorShopHost host, DecorItem decor, Done done) {
        if (host == null || decor == null || !decor.owned) return;
        Activity activity = host.activity();
        // The remove request is sent only when the user confirms the dialog.
        UiKit.confirmDelete(activity, activity.getString(R.string.decor_remove_title, decor.name),
                activity.getString(R.string.decor_remove_message), () -> remove(host, decor, done));
    }

    private static void remove(DecorShopHost host, DecorItem decor, Done done) {
        Activity activity = host.activity();
        String token = AuthSession.getSessionToken(activity);
        // Without a session the call ends silently, so done is never called.
        if (token.isEmpty()) return;
        final Context appContext = activity.getApplicationContext();
        DecorApi.remove(token, decor.id, new AuthApi.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The local record is dropped on a background thread before the UI hears of the
                // removal, and the application context is used there.
                DecorStore.runInBackground(() -> {
                    // Drop the local record first, then update the UI.
                    DecorStore.forgetItem(appContext, decor.id);
                    activity.runOnUiThread(() -> {
                        // A closed activity gets no host update, toast or done call, though the
                        // local record is already gone.
                        if (activity.isFinishing() || activity.isDestroyed()) return;
                        host.onItemRemovedFromMine(decor.id);
                        UiKit.toast(activity, activity.getString(R.string.decor_removed), true);
                        if (done != null) done.run(true);
                    });
                });
            }

            @Override
            public void onFailure(String message) {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // The server's message is shown when present, else the generic failure text.
                UiKit.toast(activity, message == null || message.isEmpty()
                        ? activity.getString(R.string.decor_remove_failed) : message, false);
                if (done != null) done.run(false);
            }
        });
    }

    static void restore(DecorShopHost host, DecorItem decor, Done done) {
        // Unlike confirm(), restore does not require the item to be owned.
        if (host == null || decor == null) return;
        Activity activity = host.activity();
        String token = AuthSession.getSessionToken(activity);
        if (token.isEmpty()) return;
        DecorApi.restore(token, decor.id, new AuthApi.Callback() {
            @Override
            public void onSuccess(JSONObject response) {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // The same DecorItem object is passed back; nothing here changes its fields.
                host.onItemChanged(decor);
                UiKit.toast(activity, activity.getString(R.string.decor_restored), true);
                if (done != null) done.run(true);
            }

            @Override
            public void onFailure(String message) {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                UiKit.toast(activity, message == null || message.isEmpty()
                        ? activity.getString(R.string.decor_restore_failed) : message, false);
                if (done != null) done.run(false);
            }
        });
    }

    interface Done {
        /**
         * changed is true only after the server call succeeded.
         */
        void run(boolean changed);
    }
}
