/*
 * Gives typed access to the views of the fragment_add_lock layout and holds the AddLockViewModel
 * variable for data binding. Every inflate overload ends in ViewDataBinding.inflateInternal with
 * R.layout.fragment_add_lock, and bind wraps a view that is already inflated. Overloads without a
 * component pass DataBindingUtil.getDefaultComponent(). Storing the view model is left to the
 * concrete subclass, so getViewModel returns whatever that subclass last stored, or null before
 * any set.
 */
package com.brimemex.lock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.brimemex.lock.R;
import com.brimemex.lock.ui.viewmodels.AddLockViewModel;

public abstract class FragmentAddLockBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout addLockHeader;

  @NonNull
  public final RecyclerView discoveredLocksList;

  @NonNull
  public final ProgressBar scanProgressIndicator;

  @NonNull
  public final TextView textView;

  @Bindable
  protected AddLockViewModel mViewModel;

  /**
   * The subclass locates each child view and passes it in; _localFieldCount tells ViewDataBinding
   * how many observable objects the binding may register.
   */
  protected FragmentAddLockBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout addLockHeader, RecyclerView discoveredLocksList,
      ProgressBar scanProgressIndicator, TextView textView) {
    super(_bindingComponent, _root, _localFieldCount);
    this.addLockHeader = addLockHeader;
    this.discoveredLocksList = discoveredLocksList;
    this.scanProgressIndicator = scanProgressIndicator;
    this.textView = textView;
  }

  public abstract void setViewModel(@Nullable AddLockViewModel viewModel);

  @Nullable
  public AddLockViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentAddLockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Supplies the default component so this overload shares the four-argument inflation path.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentAddLockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentAddLockBinding>inflateInternal(inflater, R.layout.fragment_add_lock, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentAddLockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentAddLockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with a null parent and attachToRoot false, so the caller must attach the returned
    // root view itself.
    return ViewDataBinding.<FragmentAddLockBinding>inflateInternal(inflater, R.layout.fragment_add_lock, null, false, component);
  }

  public static FragmentAddLockBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentAddLockBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast holds only if view was inflated from fragment_add_lock, since that layout id
    // decides which binding class is created.
    return (FragmentAddLockBinding)bind(component, view, R.layout.fragment_add_lock);
  }
}
