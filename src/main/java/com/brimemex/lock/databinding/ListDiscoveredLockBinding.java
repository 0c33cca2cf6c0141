/*
 * Provides a typed binding for the list_discovered_lock row. It exposes the name label, link image
 * and RSSI label as final fields and keeps the bound Lock in a bindable field whose setter a
 * subclass supplies. The inflate overloads all reach ViewDataBinding.inflateInternal with
 * R.layout.list_discovered_lock. The bind overloads reach ViewDataBinding.bind with that same id,
 * and the shorter forms of both supply DataBindingUtil's default component.
 */
package com.brimemex.lock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.brimemex.lock.R;
import com.brimemex.lock.ble.device.Lock;

public abstract class ListDiscoveredLockBinding extends ViewDataBinding {
  @NonNull
  public final TextView discoveredDeviceName;

  @NonNull
  public final ImageView linkImage;

  @NonNull
  public final TextView rssiLabel;

  @Bindable
  protected Lock mLock;

  /**
   * Views arrive already resolved, in the order name label, link image, RSSI label, and stay fixed
   * in final fields for the life of the binding.
   */
  protected ListDiscoveredLockBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView discoveredDeviceName, ImageView linkImage, TextView rssiLabel) {
    super(_bindingComponent, _root, _localFieldCount);
    this.discoveredDeviceName = discoveredDeviceName;
    this.linkImage = linkImage;
    this.rssiLabel = rssiLabel;
  }

  /**
   * The subclass setter stores the lock in mLock, which getLock returns unchanged, null before any
   * lock is set.
   */
  public abstract void setLock(@Nullable Lock lock);

  @Nullable
  public Lock getLock() {
    return mLock;
  }

  @NonNull
  public static ListDiscoveredLockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ListDiscoveredLockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // attachToRoot false gives the row root's layout params without adding it to root, as a
    // RecyclerView item needs.
    return ViewDataBinding.<ListDiscoveredLockBinding>inflateInternal(inflater, R.layout.list_discovered_lock, root, attachToRoot, component);
  }

  @NonNull
  public static ListDiscoveredLockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ListDiscoveredLockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent, so the row has no parent layout params and stays detached.
    return ViewDataBinding.<ListDiscoveredLockBinding>inflateInternal(inflater, R.layout.list_discovered_lock, null, false, component);
  }

  public static ListDiscoveredLockBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ListDiscoveredLockBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast assumes view is the root of a list_discovered_lock layout.
    return (ListDiscoveredLockBinding)bind(component, view, R.layout.list_discovered_lock);
  }
}
