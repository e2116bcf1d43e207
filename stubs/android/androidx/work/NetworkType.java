// Stand-in for androidx.work.NetworkType (library not served here): the members this app calls.
package androidx.work;

/** The network a piece of work needs before it runs. */
public enum NetworkType {
    NOT_REQUIRED,
    CONNECTED
}
