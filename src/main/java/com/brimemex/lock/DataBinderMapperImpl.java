/*
 * Resolves layout resource ids to generated binding classes for nine layouts, and translates
 * property ids and layout tags to and from names. getDataBinder maps the resource id through
 * INTERNAL_LAYOUT_ID_LOOKUP to a local number 1 to 9, then checks the root view's tag against the
 * expected "layout/<name>_0" string before building the binding. getLayoutId runs the reverse way,
 * from tag string to resource id, and convertBrIdToString turns a BR number into its property
 * name. The static block fills the sparse array when the class loads, while the nested holder
 * classes build their tables only on first use.
 */
package com.brimemex.lock;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.brimemex.lock.databinding.FragmentAddLockBindingImpl;
import com.brimemex.lock.databinding.FragmentGroupsBindingImpl;
import com.brimemex.lock.databinding.FragmentLockSettingsBindingImpl;
import com.brimemex.lock.databinding.FragmentLocksBindingImpl;
import com.brimemex.lock.databinding.FragmentWebviewBindingImpl;
import com.brimemex.lock.databinding.ListDiscoveredLockBindingImpl;
import com.brimemex.lock.databinding.ListGroupBindingImpl;
import com.brimemex.lock.databinding.ListLockBindingImpl;
import com.brimemex.lock.databinding.ViewCustomActionBarBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Local numbers must stay positive, because SparseIntArray.get returns 0 for an absent key and
     * getDataBinder treats 0 as an unknown layout.
     */
    private static final int LAYOUT_FRAGMENTADDLOCK = 1;
    private static final int LAYOUT_FRAGMENTGROUPS = 2;
    /**
     * LOCKS is 4 and LOCKSETTINGS is 3, the same order as the put calls in the static block and
     * the switch cases.
     */
    private static final int LAYOUT_FRAGMENTLOCKS = 4;
    private static final int LAYOUT_FRAGMENTLOCKSETTINGS = 3;
    private static final int LAYOUT_FRAGMENTWEBVIEW = 5;
    private static final int LAYOUT_LISTDISCOVEREDLOCK = 6;
    private static final int LAYOUT_LISTGROUP = 7;
    private static final int LAYOUT_LISTLOCK = 8;
    private static final int LAYOUT_VIEWCUSTOMACTIONBAR = 9;
    /**
     * Resource id to local number; sized for the nine entries added in the static block below.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(9);

    /**
     * Java initializes this nested class on its first use, so the 25-entry table is only built
     * when convertBrIdToString is first called.
     */
    private static class InnerBrLookup {
        /**
         * Keys are the BR constants, 0 to 24; a gap or a mismatch with BR would return the wrong
         * name or null.
         */
        static final SparseArray<String> sKeys = new SparseArray<>(25);

        private InnerBrLookup() {
        }

        static {
            sKeys.put(0, "_all");
            sKeys.put(1, "batteryLevel");
            sKeys.put(2, "connected");
            sKeys.put(3, "firmwareRevision");
            sKeys.put(4, "group");
            sKeys.put(5, "hardwareRevision");
            sKeys.put(6, "lastStatusDate");
            sKeys.put(7, "lastStatusLocked");
            sKeys.put(8, "lastStatusTime");
            sKeys.put(9, "lock");
            sKeys.put(10, "model");
            sKeys.put(11, "name");
            sKeys.put(12, "otaActive");
            sKeys.put(13, "otaAvailable");
            sKeys.put(14, "otaComplete");
            sKeys.put(15, "otaProgress");
            sKeys.put(16, "otaStarting");
            sKeys.put(17, "pairingMode");
            sKeys.put(18, "powerMode");
            sKeys.put(19, "proxInRange");
            sKeys.put(20, "proxModeActivationDistance");
            sKeys.put(21, "proxModeEnabled");
            sKeys.put(22, "rssi");
            sKeys.put(23, "serialNumber");
            sKeys.put(24, "viewModel");
        }
    }

    /**
     * Built lazily like InnerBrLookup, on the first getLayoutId call.
     */
    private static class InnerLayoutIdLookup {
        /**
         * Keys are the exact tag strings that getDataBinder compares against, each mapped to its
         * layout resource id.
         */
        static final HashMap<String, Integer> sKeys = new HashMap<>(9);

        private InnerLayoutIdLookup() {
        }

        static {
            sKeys.put("layout/fragment_add_lock_0", Integer.valueOf(R.layout.fragment_add_lock));
            sKeys.put("layout/fragment_groups_0", Integer.valueOf(R.layout.fragment_groups));
            sKeys.put("layout/fragment_lock_settings_0", Integer.valueOf(R.layout.fragment_lock_settings));
            sKeys.put("layout/fragment_locks_0", Integer.valueOf(R.layout.fragment_locks));
            sKeys.put("layout/fragment_webview_0", Integer.valueOf(R.layout.fragment_webview));
            sKeys.put("layout/list_discovered_lock_0", Integer.valueOf(R.layout.list_discovered_lock));
            sKeys.put("layout/list_group_0", Integer.valueOf(R.layout.list_group));
            sKeys.put("layout/list_lock_0", Integer.valueOf(R.layout.list_lock));
            sKeys.put("layout/view_custom_action_bar_0", Integer.valueOf(R.layout.view_custom_action_bar));
        }
    }

    static {
        // Runs when the outer class loads, so the lookup is already full before any getDataBinder
        // call reads it.
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_add_lock, 1);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_groups, 2);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_lock_settings, 3);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_locks, 4);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_webview, 5);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_discovered_lock, 6);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_group, 7);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.list_lock, 8);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_custom_action_bar, 9);
    }

    @Override // androidx.databinding.DataBinderMapper
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // An id outside the nine layouts yields 0, skips the whole block and falls through to
        // return null.
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            Object tag = view.getTag();
            // A known layout whose root view carries no tag cannot be matched, so this fails
            // loudly instead of returning null.
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch (localizedLayoutId) {
                case 1:
                    // Calling equals on the literal keeps a tag of any other type from throwing
                    // here; it just fails the match and reaches the IllegalArgumentException
                    // below.
                    if ("layout/fragment_add_lock_0".equals(tag)) {
                        return new FragmentAddLockBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_add_lock is invalid. Received: " + tag);
                case 2:
                    if ("layout/fragment_groups_0".equals(tag)) {
                        return new FragmentGroupsBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_groups is invalid. Received: " + tag);
                case 3:
                    if ("layout/fragment_lock_settings_0".equals(tag)) {
                        return new FragmentLockSettingsBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_lock_settings is invalid. Received: " + tag);
                case 4:
                    if ("layout/fragment_locks_0".equals(tag)) {
                        return new FragmentLocksBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_locks is invalid. Received: " + tag);
                case 5:
                    if ("layout/fragment_webview_0".equals(tag)) {
                        return new FragmentWebviewBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for fragment_webview is invalid. Received: " + tag);
                case 6:
                    if ("layout/list_discovered_lock_0".equals(tag)) {
                        return new ListDiscoveredLockBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for list_discovered_lock is invalid. Received: " + tag);
                case 7:
                    if ("layout/list_group_0".equals(tag)) {
                        return new ListGroupBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for list_group is invalid. Received: " + tag);
                case 8:
                    if ("layout/list_lock_0".equals(tag)) {
                        return new ListLockBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for list_lock is invalid. Received: " + tag);
                case 9:
                    if ("layout/view_custom_action_bar_0".equals(tag)) {
                        return new ViewCustomActionBarBindingImpl(bindingComponent, view);
                    }
                    throw new IllegalArgumentException("The tag for view_custom_action_bar is invalid. Received: " + tag);
            }
        }
        // Reached only when the layout id is not one of the nine.
        return null;
    }

    @Override // androidx.databinding.DataBinderMapper
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // This multi-root overload never builds a binding: it returns null for a null or empty
        // array, an unknown layout, or a tagged first view, and throws only when a known layout's
        // first view has no tag.
        if (views == null || views.length == 0 || INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) <= 0 || views[0].getTag() != null) {
            return null;
        }
        throw new RuntimeException("view must have a tag");
    }

    @Override // androidx.databinding.DataBinderMapper
    public int getLayoutId(String tag) {
        Integer tmpVal;
        // The assignment inside the condition only runs for a non-null tag, so a null tag returns
        // 0 without touching the map; an unmatched string also gives 0.
        if (tag == null || (tmpVal = InnerLayoutIdLookup.sKeys.get(tag)) == null) {
            return 0;
        }
        // Unboxes the stored resource id, for example "layout/list_lock_0" yields
        // R.layout.list_lock.
        return tmpVal.intValue();
    }

    @Override // androidx.databinding.DataBinderMapper
    public String convertBrIdToString(int localId) {
        // SparseArray.get returns null for any id with no entry, such as 25 or a negative number.
        return InnerBrLookup.sKeys.get(localId);
    }

    @Override // androidx.databinding.DataBinderMapper
    public List<DataBinderMapper> collectDependencies() {
        // Capacity 1 matches the single mapper added below.
        ArrayList<DataBinderMapper> result = new ArrayList<>(1);
        // A fresh instance of the base adapters mapper is created on each call rather than cached.
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }
}
