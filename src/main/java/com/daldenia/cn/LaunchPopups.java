package com.daldenia.cn;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * 启动弹窗排队：同一进程里的启动弹窗按槽位排优先级，数字越小越优先。
 * 0 强制更新，1 排队的普通更新，2 新手指引 / 记忆补建，3 奖励 / 提示。
 *
 * <p>A slot that has shown (or was marked shown) makes every request of the same or a lower
 * priority give up for the rest of the process. A higher-priority slot that is still expected
 * (an outstanding ticket) or queued (an offer) makes lower-priority requests wait.
 */
final class LaunchPopups {

    private static final int SHOW = 0;
    private static final int LATER = 1;
    private static final int GIVE_UP = 2;

    private static final int SLOTS = 4;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final boolean[] shown = new boolean[SLOTS];
    private static final List<Ticket> tickets = new ArrayList<>();
    private static final List<Offer> offers = new ArrayList<>();
    private static int nextTicket = 1;
    private static boolean pumping;

    private LaunchPopups() {}

    private static final class Ticket {
        final int slot;
        final int id;

        Ticket(int slot, int id) {
            this.slot = slot;
            this.id = id;
        }
    }

    private static final class Offer {
        final int slot;
        final BooleanSupplier show;
        final Runnable orElse;

        Offer(int slot, BooleanSupplier show, Runnable orElse) {
            this.slot = slot;
            this.show = show;
            this.orElse = orElse;
        }
    }

    /** Announces that a popup for this slot may come; lower-priority slots wait until done(). */
    static synchronized int expect(int slot) {
        int id = nextTicket++;
        tickets.add(new Ticket(clamp(slot), id));
        return id;
    }

    /** Returns a ticket from expect(); unknown tickets are ignored. */
    static void done(int slot, int ticket) {
        synchronized (LaunchPopups.class) {
            int wanted = clamp(slot);
            for (Iterator<Ticket> it = tickets.iterator(); it.hasNext(); ) {
                Ticket item = it.next();
                if (item.slot == wanted && item.id == ticket) {
                    it.remove();
                    break;
                }
            }
        }
        schedulePump();
    }

    /**
     * 0: the slot is granted and now counts as shown; 1: a higher-priority popup is still pending,
     * ask again later; 2: a popup of the same or higher priority already showed, give up.
     */
    static synchronized int request(int slot) {
        int wanted = clamp(slot);
        int state = state(wanted, null);
        if (state == SHOW) shown[wanted] = true;
        return state;
    }

    /** Hands back a grant from request() that ended up not showing anything. */
    static void release(int slot) {
        synchronized (LaunchPopups.class) {
            shown[clamp(slot)] = false;
        }
        schedulePump();
    }

    /** Records that this slot's popup is up without asking, e.g. a tour that owns the screen. */
    static void markShown(int slot) {
        synchronized (LaunchPopups.class) {
            shown[clamp(slot)] = true;
        }
        schedulePump();
    }

    /**
     * Queues a popup that shows once every higher-priority slot is free. {@code show} runs on the
     * main thread and returns whether it actually showed; {@code orElse} (may be null) runs when
     * the offer ends without showing.
     */
    static void offer(int slot, BooleanSupplier show, Runnable orElse) {
        if (show == null) return;
        synchronized (LaunchPopups.class) {
            offers.add(new Offer(clamp(slot), show, orElse));
        }
        schedulePump();
    }

    private static void schedulePump() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            pump();
        } else {
            MAIN.post(LaunchPopups::pump);
        }
    }

    /** Runs on the main thread: settles queued offers, highest priority first. */
    private static void pump() {
        // show() may call back into offer()/request(); the outer loop picks those up.
        if (pumping) return;
        pumping = true;
        try {
            while (true) {
                Offer next = null;
                boolean dropped = false;
                synchronized (LaunchPopups.class) {
                    Offer best = null;
                    for (Offer offer : offers) {
                        if (best == null || offer.slot < best.slot) best = offer;
                    }
                    if (best == null) return;
                    int state = state(best.slot, best);
                    if (state == LATER) return;
                    offers.remove(best);
                    next = best;
                    dropped = state == GIVE_UP;
                    // Held while show() runs, so a request made meanwhile sees the slot as taken.
                    if (!dropped) shown[best.slot] = true;
                }
                boolean showed = false;
                if (!dropped) {
                    try {
                        showed = next.show.getAsBoolean();
                    } catch (RuntimeException error) {
                        showed = false;
                    }
                    if (!showed) {
                        synchronized (LaunchPopups.class) {
                            shown[next.slot] = false;
                        }
                    }
                }
                if (!showed && next.orElse != null) next.orElse.run();
            }
        } finally {
            pumping = false;
        }
    }

    private static int state(int slot, Offer self) {
        for (int s = 0; s <= slot; s++) {
            if (shown[s]) return GIVE_UP;
        }
        for (Ticket ticket : tickets) {
            if (ticket.slot < slot) return LATER;
        }
        for (Offer offer : offers) {
            if (offer != self && offer.slot < slot) return LATER;
        }
        return SHOW;
    }

    private static int clamp(int slot) {
        return Math.max(0, Math.min(SLOTS - 1, slot));
    }
}
