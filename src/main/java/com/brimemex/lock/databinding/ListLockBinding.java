/*
 * Provides a typed binding for the list_lock row, exposing twenty-one views as final fields and a
 * bindable Lock field whose setter a subclass supplies. The inflate overloads go through
 * ViewDataBinding.inflateInternal with R.layout.list_lock, and the bind overloads go through
 * ViewDataBinding.bind with that id. The shorter forms use DataBindingUtil's default component.
 */
package com.brimemex.lock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.brimemex.lock.R;
import com.brimemex.lock.ble.device.Lock;

public abstract class ListLockBinding extends ViewDataBinding {
  @NonNull
  public final ImageView batteryLevel;

  @NonNull
  public final ConstraintLayout bodyLayout;

  @NonNull
  public final ConstraintLayout headerLayout;

  @NonNull
  public final LinearLayout inRangeBorder;

  @NonNull
  public final TextView lastLockedStatus;

  /**
   * A Guideline is not drawn; it only serves as an anchor for positioning other views inside a
   * ConstraintLayout.
   */
  @NonNull
  public final Guideline listLockGuideRight;

  @NonNull
  public final FrameLayout listLockLeftContainer;

  @NonNull
  public final FrameLayout listLockRightContainer;

  @NonNull
  public final ImageView lockButton;

  @NonNull
  public final ImageView lockButtonBackground;

  @NonNull
  public final ProgressBar lockProgressBar;

  @NonNull
  public final TextView lockStatus;

  @NonNull
  public final TextView lockTitle;

  @NonNull
  public final ConstraintLayout otaLayout;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ImageView settingsButton;

  @NonNull
  public final ImageView signalView;

  @NonNull
  public final TextView textView2;

  @NonNull
  public final ImageView unlockButton;

  @NonNull
  public final ImageView unlockButtonBackground;

  @NonNull
  public final ProgressBar unlockProgressBar;

  @Bindable
  protected Lock mLock;

  /**
   * Parameters come in alphabetical order of field name, and each is copied into the field of the
   * same name. Two views of the same type passed in swapped positions would still compile but bind
   * the wrong views.
   */
  protected ListLockBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView batteryLevel, ConstraintLayout bodyLayout, ConstraintLayout headerLayout,
      LinearLayout inRangeBorder, TextView lastLockedStatus, Guideline listLockGuideRight,
      FrameLayout listLockLeftContainer, FrameLayout listLockRightContainer, ImageView lockButton,
      ImageView lockButtonBackground, ProgressBar lockProgressBar, TextView lockStatus,
      TextView lockTitle, ConstraintLayout otaLayout, ProgressBar progressBar,
      ImageView settingsButton, ImageView signalView, TextView textView2, ImageView unlockButton,
      ImageView unlockButtonBackground, ProgressBar unlockProgressBar) {
    // _localFieldCount sets how many observable slots this binding may register through
    // updateRegistration.
    super(_bindingComponent, _root, _localFieldCount);
    this.batteryLevel = batteryLevel;
    this.bodyLayout = bodyLayout;
    this.headerLayout = headerLayout;
    this.inRangeBorder = inRangeBorder;
    this.lastLockedStatus = lastLockedStatus;
    this.listLockGuideRight = listLockGuideRight;
    this.listLockLeftContainer = listLockLeftContainer;
    this.listLockRightContainer = listLockRightContainer;
    this.lockButton = lockButton;
    this.lockButtonBackground = lockButtonBackground;
    this.lockProgressBar = lockProgressBar;
    this.lockStatus = lockStatus;
    this.lockTitle = lockTitle;
    this.otaLayout = otaLayout;
    this.progressBar = progressBar;
    this.settingsButton = settingsButton;
    this.signalView = signalView;
    this.textView2 = textView2;
    this.unlockButton = unlockButton;
    this.unlockButtonBackground = unlockButtonBackground;
    this.unlockProgressBar = unlockProgressBar;
  }

  /**
   * getLock returns only what this setter stored in mLock, null before any lock is set.
   */
  public abstract void setLock(@Nullable Lock lock);

  @Nullable
  public Lock getLock() {
    return mLock;
  }

  @NonNull
  public static ListLockBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    // Same as the four-argument form, with the default component filled in.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ListLockBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable Object component) {
    // attachToRoot false gives the row root's layout params without adding it to root, as
    // RecyclerView items require.
    return ViewDataBinding.<ListLockBinding>inflateInternal(inflater, R.layout.list_lock, root, attachToRoot, component);
  }

  @NonNull
  public static ListLockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ListLockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is given, so the root has no parent layout params and is not attached.
    return ViewDataBinding.<ListLockBinding>inflateInternal(inflater, R.layout.list_lock, null, false, component);
  }

  public static ListLockBinding bind(@NonNull View view) {
    // Binds an already inflated list_lock root, using the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ListLockBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes view is the root of a list_lock layout.
    return (ListLockBinding)bind(component, view, R.layout.list_lock);
  }
}
