// Stand-in for androidx.core.view.ViewCompat (library not served here): the members this app calls.
package androidx.core.view;

import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ViewCompat {
    /** Ids handed to custom accessibility actions, like the library's 32 reserved ids. */
    private static final int CUSTOM_ACTION_BASE = 0x7e0f0000;
    private static final int CUSTOM_ACTION_COUNT = 32;

    private static final Map<View, ActionDelegate> DELEGATES = new WeakHashMap<>();

    protected ViewCompat() {
    }

    public static void setOnApplyWindowInsetsListener(View view, OnApplyWindowInsetsListener listener) {
        if (listener == null) {
            view.setOnApplyWindowInsetsListener(null);
            return;
        }
        view.setOnApplyWindowInsetsListener((v, insets) -> {
            WindowInsetsCompat result = listener.onApplyWindowInsets(v,
                    WindowInsetsCompat.toWindowInsetsCompat(insets, v));
            return result == null ? insets : result.toWindowInsets();
        });
    }

    public static void requestApplyInsets(View view) {
        view.requestApplyInsets();
    }

    public static WindowInsetsCompat getRootWindowInsets(View view) {
        WindowInsets insets = view.getRootWindowInsets();
        return insets == null ? null : WindowInsetsCompat.toWindowInsetsCompat(insets, view);
    }

    public static boolean isLaidOut(View view) {
        return view.isLaidOut();
    }

    public static void setStateDescription(View view, CharSequence stateDescription) {
        // Calls View.setStateDescription, which exists only from Android R; on older versions the
        // library keeps the text in a view tag instead.
        view.setStateDescription(stateDescription);
    }

    public static void setWindowInsetsAnimationCallback(View view,
            WindowInsetsAnimationCompat.Callback callback) {
        WindowInsetsAnimationCompat.setCallback(view, callback);
    }

    /** Adds a custom action; returns its id, or -1 when all custom ids are in use. */
    public static int addAccessibilityAction(View view, CharSequence label,
            AccessibilityViewCommand command) {
        ActionDelegate delegate = delegateFor(view);
        int id = -1;
        // A free id is taken even when an action with the same label exists; the library first
        // reuses that action's id, so adding one label twice uses up two ids here.
        for (int i = 0; i < CUSTOM_ACTION_COUNT && id == -1; i++) {
            int candidate = CUSTOM_ACTION_BASE + i;
            if (delegate.find(candidate) < 0) id = candidate;
        }
        // No accessibility event is sent, unlike the library, which tells services the view's
        // state changed after adding an action.
        if (id != -1) delegate.put(new AccessibilityNodeInfo.AccessibilityAction(id, label), command);
        return id;
    }

    /** Relabels a standard action; a null command keeps the view's own handling of it. */
    public static void replaceAccessibilityAction(View view,
            AccessibilityNodeInfoCompat.AccessibilityActionCompat replacedAction,
            CharSequence label, AccessibilityViewCommand command) {
        if (command == null && label == null) {
            ActionDelegate delegate = DELEGATES.get(view);
            if (delegate != null) delegate.remove(replacedAction.getId());
            return;
        }
        delegateFor(view).put(
                new AccessibilityNodeInfo.AccessibilityAction(replacedAction.getId(), label), command);
    }

    private static ActionDelegate delegateFor(View view) {
        ActionDelegate delegate = DELEGATES.get(view);
        if (delegate == null || view.getAccessibilityDelegate() != delegate) {
            View.AccessibilityDelegate existing = view.getAccessibilityDelegate();
            delegate = new ActionDelegate(existing instanceof ActionDelegate ? null : existing);
            DELEGATES.put(view, delegate);
            view.setAccessibilityDelegate(delegate);
        }
        return delegate;
    }

    private static final class ActionDelegate extends View.AccessibilityDelegate {
        private final View.AccessibilityDelegate wrapped;
        private final List<AccessibilityNodeInfo.AccessibilityAction> actions = new ArrayList<>();
        private final List<AccessibilityViewCommand> commands = new ArrayList<>();

        ActionDelegate(View.AccessibilityDelegate wrapped) {
            this.wrapped = wrapped;
        }

        int find(int id) {
            for (int i = 0; i < actions.size(); i++) if (actions.get(i).getId() == id) return i;
            return -1;
        }

        void put(AccessibilityNodeInfo.AccessibilityAction action, AccessibilityViewCommand command) {
            remove(action.getId());
            actions.add(action);
            commands.add(command);
        }

        void remove(int id) {
            int index = find(id);
            if (index >= 0) {
                actions.remove(index);
                commands.remove(index);
            }
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
            if (wrapped != null) wrapped.onInitializeAccessibilityNodeInfo(host, info);
            else super.onInitializeAccessibilityNodeInfo(host, info);
            for (AccessibilityNodeInfo.AccessibilityAction action : actions) {
                info.removeAction(action);
                info.addAction(action);
            }
        }

        @Override
        public boolean performAccessibilityAction(View host, int action, Bundle args) {
            int index = find(action);
            if (index >= 0 && commands.get(index) != null) {
                return commands.get(index).perform(host, null);
            }
            if (wrapped != null) return wrapped.performAccessibilityAction(host, action, args);
            return super.performAccessibilityAction(host, action, args);
        }
    }
}
