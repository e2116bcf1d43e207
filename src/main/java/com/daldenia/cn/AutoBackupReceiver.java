/*
 * Alarm receiver that keeps the broadcast alive with goAsync() until the backup callback or a
 * 25-second timeout, whichever comes first, finishes it.
 */
package com.daldenia.cn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class AutoBackupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 最多等 25 秒，超时也结束广播；只结束一次。
        BroadcastReceiver.PendingResult pending = goAsync();
        // Both the callback and the timeout call done; the flag lets only the first one finish the
        // PendingResult, which must not be finished twice.
        java.util.concurrent.atomic.AtomicBoolean finished =
                new java.util.concurrent.atomic.AtomicBoolean();
        Runnable done = () -> {
            if (finished.compareAndSet(false, true)) {
                pending.finish();
            }
        };
        // 25_000 ms is 25 s, posted to the main looper.
        new android.os.Handler(android.os.Looper.getMainLooper())
                .postDelayed(done, 25_000L);
        // runIfDue() calls done before returning, so the broadcast finishes here and the later
        // timeout does nothing.
        AutoBackup.runIfDue(context, done);
    }
}
