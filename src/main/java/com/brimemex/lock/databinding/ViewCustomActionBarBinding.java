/*
 * Holds the typed views of the custom action bar layout (a logo, a title and an add button) and
 * offers the static entry points to get one. inflate builds a new view tree from
 * R.layout.view_custom_action_bar, and bind wraps a view that already exists.
 */
package com.brimemex.lock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.brimemex.lock.R;

public abstract class ViewCustomActionBarBinding extends ViewDataBinding {
  @NonNull
  public final ImageView actionBarLogo;

  @NonNull
  public final TextView actionBarTitle;

  @NonNull
  public final Button customAddButton;

  /**
   * Subclasses pass in the views they found; _localFieldCount goes unchanged to ViewDataBinding.
   */
  protected ViewCustomActionBarBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView actionBarLogo, TextView actionBarTitle, Button customAddButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.actionBarLogo = actionBarLogo;
    this.actionBarTitle = actionBarTitle;
    this.customAddButton = customAddButton;
  }

  @NonNull
  public static ViewCustomActionBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default component, then delegates to the overload that takes a component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ViewCustomActionBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // When attachToRoot is true, the inflated view is added to root as well as returned.
    return ViewDataBinding.<ViewCustomActionBarBinding>inflateInternal(inflater, R.layout.view_custom_action_bar, root, attachToRoot, component);
  }

  @NonNull
  public static ViewCustomActionBarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ViewCustomActionBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With no parent, the view is never attached, and the parent's layout params are not applied.
    return ViewDataBinding.<ViewCustomActionBarBinding>inflateInternal(inflater, R.layout.view_custom_action_bar, null, false, component);
  }

  public static ViewCustomActionBarBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ViewCustomActionBarBinding bind(@NonNull View view, @Nullable Object component) {
    // Casts the binding that ViewDataBinding returns for this view and the action bar layout id.
    return (ViewCustomActionBarBinding)bind(component, view, R.layout.view_custom_action_bar);
  }
}
