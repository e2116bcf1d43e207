// Stand-in for androidx.core.view.accessibility.AccessibilityNodeInfoCompat (library not served here): the members this app calls.
package androidx.core.view.accessibility;

import android.view.accessibility.AccessibilityNodeInfo;

public class AccessibilityNodeInfoCompat {
    private AccessibilityNodeInfoCompat() {
    }

    public static class AccessibilityActionCompat {
        public static final AccessibilityActionCompat ACTION_CLICK =
                new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
        public static final AccessibilityActionCompat ACTION_LONG_CLICK =
                new AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction.ACTION_LONG_CLICK);

        private final AccessibilityNodeInfo.AccessibilityAction action;

        /**
         * Only the two predefined actions exist here. The library also has a public constructor
         * that builds an action from an id and a label.
         */
        private AccessibilityActionCompat(AccessibilityNodeInfo.AccessibilityAction action) {
            this.action = action;
        }

        public int getId() {
            return action.getId();
        }

        public CharSequence getLabel() {
            return action.getLabel();
        }
    }
}
