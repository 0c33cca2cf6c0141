/*
 * Provides a typed binding for the fragment_locks layout. It exposes the layout's list and image
 * views as final fields and holds a bindable LocksViewModel slot whose setter a subclass supplies.
 * Each inflate overload ends in ViewDataBinding.inflateInternal with R.layout.fragment_locks, and
 * each bind overload ends in ViewDataBinding.bind with the same layout id. The shorter forms fill
 * in DataBindingUtil.getDefaultComponent() as the component.
 */
package com.brimemex.lock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.brimemex.lock.R;
import com.brimemex.lock.ui.viewmodels.LocksViewModel;

public abstract class FragmentLocksBinding extends ViewDataBinding {
  @NonNull
  public final RecyclerView fragmentLocksList;

  @NonNull
  public final ImageView imageView;

  @Bindable
  protected LocksViewModel mViewModel;

  /**
   * _localFieldCount tells the base class how many observable slots this binding may register with
   * updateRegistration.
   */
  protected FragmentLocksBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RecyclerView fragmentLocksList, ImageView imageView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.fragmentLocksList = fragmentLocksList;
    this.imageView = imageView;
  }

  /**
   * getViewModel below only returns the stored field, so it is null until a subclass setter has
   * stored a model.
   */
  public abstract void setViewModel(@Nullable LocksViewModel viewModel);

  @Nullable
  public LocksViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentLocksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentLocksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot false the view takes root's layout params but is not added to root.
    return ViewDataBinding.<FragmentLocksBinding>inflateInternal(inflater, R.layout.fragment_locks, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentLocksBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentLocksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with false gives a detached root view with no parent layout params.
    return ViewDataBinding.<FragmentLocksBinding>inflateInternal(inflater, R.layout.fragment_locks, null, false, component);
  }

  @NonNull
  public static FragmentLocksBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentLocksBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes view is the root of a fragment_locks layout.
    return (FragmentLocksBinding)bind(component, view, R.layout.fragment_locks);
  }
}
