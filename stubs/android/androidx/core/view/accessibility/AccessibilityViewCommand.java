// Stand-in for androidx.core.view.accessibility.AccessibilityViewCommand (library not served here): the members this app calls.
package androidx.core.view.accessibility;

import android.view.View;

/** Runs when an accessibility service performs an action added through ViewCompat. */
public interface AccessibilityViewCommand {
    boolean perform(View view, CommandArguments arguments);

    /** Arguments of an action; custom actions carry none, so they receive null. */
    abstract class CommandArguments {
    }
}
