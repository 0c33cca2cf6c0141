/*
 * Provides a typed binding for the list_group layout, which exposes no child views and carries
 * only a bindable Group field whose setter a subclass supplies. Every inflate overload ends in
 * ViewDataBinding.inflateInternal with R.layout.list_group. The bind overloads end in
 * ViewDataBinding.bind with that id, and the shorter forms add DataBindingUtil's default
 * component.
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

import com.brimemex.lock.R;
import com.brimemex.lock.model.Group;

public abstract class ListGroupBinding extends ViewDataBinding {
  @Bindable
  protected Group mGroup;

  /**
   * Only the base-class arguments are taken, since this binding holds no view references.
   */
  protected ListGroupBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setGroup(@Nullable Group group);

  /**
   * Returns whatever the subclass setter stored, null before the first call.
   */
  @Nullable
  public Group getGroup() {
    return mGroup;
  }

  @NonNull
  public static ListGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ListGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false the row gets root's layout params but is not added to root.
    return ViewDataBinding.<ListGroupBinding>inflateInternal(inflater, R.layout.list_group, root, attachToRoot, component);
  }

  @NonNull
  public static ListGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ListGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with false yields a detached root with no parent layout params.
    return ViewDataBinding.<ListGroupBinding>inflateInternal(inflater, R.layout.list_group, null, false, component);
  }

  public static ListGroupBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ListGroupBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes view is the root of a list_group layout.
    return (ListGroupBinding)bind(component, view, R.layout.list_group);
  }
}
