// Stand-in for androidx.work.ExistingPeriodicWorkPolicy (library not served here): the members this app calls.
package androidx.work;

/** What enqueueing unique periodic work does when work of that name is already scheduled. */
public enum ExistingPeriodicWorkPolicy {
    /** Keep the scheduled work and drop the new request. */
    KEEP,
    /** Cancel the scheduled work and schedule the new request. */
    REPLACE
}
