/*
 * Gives typed access to the fragment_groups layout, whose one exposed child is the groups
 * RecyclerView, and holds a GroupsViewModel variable. Inflation overloads all route to
 * ViewDataBinding.inflateInternal with R.layout.fragment_groups, while bind attaches to a view
 * that already exists. The component-free forms use DataBindingUtil.getDefaultComponent().
 * setViewModel is abstract, so the model field is written only by the concrete subclass.
 */
package com.brimemex.lock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.brimemex.lock.R;
import com.brimemex.lock.ui.viewmodels.GroupsViewModel;

public abstract class FragmentGroupsBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerView fragmentGroupsList;

  @Bindable
  protected GroupsViewModel mViewModel;

  /**
   * The list view arrives already located by the subclass, which also decides _localFieldCount.
   */
  protected FragmentGroupsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView fragmentGroupsList) {
    super(_bindingComponent, _root, _localFieldCount);
    this.fragmentGroupsList = fragmentGroupsList;
  }

  public abstract void setViewModel(@Nullable GroupsViewModel viewModel);

  @Nullable
  public GroupsViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentGroupsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentGroupsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentGroupsBinding>inflateInternal(inflater, R.layout.fragment_groups, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentGroupsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentGroupsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Uses no parent and does not attach, so layout params from a container are not applied and
    // the caller adds the root itself.
    return ViewDataBinding.<FragmentGroupsBinding>inflateInternal(inflater, R.layout.fragment_groups, null, false, component);
  }

  public static FragmentGroupsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentGroupsBinding bind(@NonNull View view, @Nullable Object component) {
    // Casting is valid only for a view built from fragment_groups; a view from another layout
    // yields a different binding type.
    return (FragmentGroupsBinding)bind(component, view, R.layout.fragment_groups);
  }
}
