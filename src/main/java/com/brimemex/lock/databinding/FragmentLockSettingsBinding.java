/*
 * Gives typed access to the 22 named views of the fragment_lock_settings layout and holds two
 * binding variables, a Lock and a nullable Boolean. The constructor receives every view already
 * located by the concrete subclass, which also implements both setters and keeps the data-binding
 * state; the getters here only read back the stored fields. Each inflate overload reaches
 * ViewDataBinding.inflateInternal with R.layout.fragment_lock_settings, and each bind reaches the
 * base bind with that layout id. Overloads without a component use
 * DataBindingUtil.getDefaultComponent().
 */
package com.brimemex.lock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.brimemex.lock.R;
import com.brimemex.lock.ble.device.Lock;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;

public abstract class FragmentLockSettingsBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout activationDistanceSelectorContainer;

  @NonNull
  public final TextView activationDistanceTitle;

  /**
   * Declared as plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final TextView firmwareVersion;

  @NonNull
  public final TextView lockId;

  /**
   * Editable field; the binding pushes the lock's name into it but reads nothing back.
   */
  @NonNull
  public final EditText lockName;

  @NonNull
  public final TextView nearView;

  @NonNull
  public final RadioButton powerModeLowPower;

  @NonNull
  public final RadioButton powerModeNormal;

  @NonNull
  public final RadioGroup powerModeRadioGroup;

  @NonNull
  public final LinearLayout powerModeSettingsGroup;

  @NonNull
  public final RadioButton powerModeStorage;

  @NonNull
  public final TextView powerModeTitle;

  @NonNull
  public final ConstraintLayout proximityEnableContainer;

  @NonNull
  public final TextView proximityEnableLabel;

  /**
   * Material slider whose value the subclass sets from the lock data's activation distance.
   */
  @NonNull
  public final Slider proximityModeDistance;

  /**
   * Its checked state is set by the subclass from the lock data's proxModeEnabled value.
   */
  @NonNull
  public final SwitchMaterial proximityModeEnableSwitch;

  @NonNull
  public final LinearLayout proximityModeSettingsGroup;

  @NonNull
  public final TextView proximityModeTitle;

  @NonNull
  public final LinearLayout settingsBody;

  @NonNull
  public final LinearLayout settingsHeader;

  @NonNull
  public final ImageView settingsTrashButton;

  /**
   * Read by the subclass on each rebind to reach the lock's data; may be null, in which case bound
   * views fall back to null text, 0 and unchecked.
   */
  @Bindable
  protected Lock mLock;

  @Bindable
  protected Boolean mProxModeEnabled;

  /**
   * Parameters follow the field order; the subclass supplies each from a fixed slot of its
   * bindings array, so a new view needs a matching parameter, field and slot.
   */
  protected FragmentLockSettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayout activationDistanceSelectorContainer, TextView activationDistanceTitle,
      View divider, TextView firmwareVersion, TextView lockId, EditText lockName, TextView nearView,
      RadioButton powerModeLowPower, RadioButton powerModeNormal, RadioGroup powerModeRadioGroup,
      LinearLayout powerModeSettingsGroup, RadioButton powerModeStorage, TextView powerModeTitle,
      ConstraintLayout proximityEnableContainer, TextView proximityEnableLabel,
      Slider proximityModeDistance, SwitchMaterial proximityModeEnableSwitch,
      LinearLayout proximityModeSettingsGroup, TextView proximityModeTitle,
      LinearLayout settingsBody, LinearLayout settingsHeader, ImageView settingsTrashButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.activationDistanceSelectorContainer = activationDistanceSelectorContainer;
    this.activationDistanceTitle = activationDistanceTitle;
    this.divider = divider;
    this.firmwareVersion = firmwareVersion;
    this.lockId = lockId;
    this.lockName = lockName;
    this.nearView = nearView;
    this.powerModeLowPower = powerModeLowPower;
    this.powerModeNormal = powerModeNormal;
    this.powerModeRadioGroup = powerModeRadioGroup;
    this.powerModeSettingsGroup = powerModeSettingsGroup;
    this.powerModeStorage = powerModeStorage;
    this.powerModeTitle = powerModeTitle;
    this.proximityEnableContainer = proximityEnableContainer;
    this.proximityEnableLabel = proximityEnableLabel;
    this.proximityModeDistance = proximityModeDistance;
    this.proximityModeEnableSwitch = proximityModeEnableSwitch;
    this.proximityModeSettingsGroup = proximityModeSettingsGroup;
    this.proximityModeTitle = proximityModeTitle;
    this.settingsBody = settingsBody;
    this.settingsHeader = settingsHeader;
    this.settingsTrashButton = settingsTrashButton;
  }

  /**
   * The subclass implementation also marks the lock dirty and schedules a rebind, so setting it is
   * how the screen gets refreshed.
   */
  public abstract void setLock(@Nullable Lock lock);

  public abstract void setProxModeEnabled(@Nullable Boolean proxModeEnabled);

  @Nullable
  public Lock getLock() {
    return mLock;
  }

  /**
   * Boxed Boolean, so null is possible and unboxing it needs a check.
   */
  @Nullable
  public Boolean getProxModeEnabled() {
    return mProxModeEnabled;
  }

  @NonNull
  public static FragmentLockSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentLockSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentLockSettingsBinding>inflateInternal(inflater, R.layout.fragment_lock_settings, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentLockSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Falls through to the two-argument form with the default component.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentLockSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Null parent and attachToRoot false: the returned root is detached and gets no parent layout
    // params.
    return ViewDataBinding.<FragmentLockSettingsBinding>inflateInternal(inflater, R.layout.fragment_lock_settings, null, false, component);
  }

  public static FragmentLockSettingsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentLockSettingsBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on view coming from fragment_lock_settings, because the layout id picks the
    // binding class.
    return (FragmentLockSettingsBinding)bind(component, view, R.layout.fragment_lock_settings);
  }
}
