/*
 * Concrete binding for fragment_lock_settings that fills five views from the lock's data: firmware
 * version, lock id, name, activation distance slider and proximity switch. mapBindings places
 * those five in slots 1 to 5 and the id'd views in 6 to 22, and the private constructor casts them
 * into the parent fields. setLock, changes reported by the observed LockData, and invalidateAll
 * each set bits in mDirtyFlags and lead to executeBindings. That method takes and clears the bits,
 * re-reads lock.getData(), re-registers it as local field 0 and writes only the views whose mask
 * matches a set bit.
 */
package com.brimemex.lock.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.CompoundButtonBindingAdapter;
import androidx.databinding.adapters.TextViewBindingAdapter;

import com.brimemex.lock.R;
import com.brimemex.lock.ble.device.Lock;
import com.brimemex.lock.model.LockData;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;

public class FragmentLockSettingsBindingImpl extends FragmentLockSettingsBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    // Ids start at slot 6 because slots 1 to 5 go to the five views that carry bound expressions
    // and have no id entry here.
    sViewsWithIds.put(R.id.settings_header, 6);
    sViewsWithIds.put(R.id.settings_trash_button, 7);
    sViewsWithIds.put(R.id.settings_body, 8);
    sViewsWithIds.put(R.id.power_mode_settings_group, 9);
    sViewsWithIds.put(R.id.power_mode_title, 10);
    sViewsWithIds.put(R.id.power_mode_radio_group, 11);
    sViewsWithIds.put(R.id.power_mode_normal, 12);
    sViewsWithIds.put(R.id.power_mode_low_power, 13);
    sViewsWithIds.put(R.id.power_mode_storage, 14);
    sViewsWithIds.put(R.id.proximity_mode_settings_group, 15);
    sViewsWithIds.put(R.id.proximity_mode_title, 16);
    sViewsWithIds.put(R.id.proximity_enable_container, 17);
    sViewsWithIds.put(R.id.proximity_enable_label, 18);
    sViewsWithIds.put(R.id.activation_distance_title, 19);
    sViewsWithIds.put(R.id.activation_distance_selector_container, 20);
    sViewsWithIds.put(R.id.near_view, 21);
    sViewsWithIds.put(R.id.divider, 22);
  }
  @NonNull
  private final LinearLayout mboundView0;

  public FragmentLockSettingsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // 23 slots: root 0, bound views 1 to 5, id'd views 6 to 22.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds));
  }
  private FragmentLockSettingsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // One local field slot, used by updateRegistration(0, ...) for the LockData.
    super(bindingComponent, root, 1
      , (LinearLayout) bindings[20]
      , (TextView) bindings[19]
      , (View) bindings[22]
      , (TextView) bindings[4]
      , (TextView) bindings[5]
      , (EditText) bindings[1]
      , (TextView) bindings[21]
      , (RadioButton) bindings[13]
      , (RadioButton) bindings[12]
      , (RadioGroup) bindings[11]
      , (LinearLayout) bindings[9]
      , (RadioButton) bindings[14]
      , (TextView) bindings[10]
      , (ConstraintLayout) bindings[17]
      , (TextView) bindings[18]
      , (Slider) bindings[3]
      , (SwitchMaterial) bindings[2]
      , (LinearLayout) bindings[15]
      , (TextView) bindings[16]
      , (LinearLayout) bindings[8]
      , (LinearLayout) bindings[6]
      , (ImageView) bindings[7]
      );
    // Clears the tags mapBindings used to find the bound views, before setRootTag ties this
    // binding to the root.
    this.firmwareVersion.setTag(null);
    this.lockId.setTag(null);
    this.lockName.setTag(null);
    this.mboundView0 = (LinearLayout) bindings[0];
    this.mboundView0.setTag(null);
    this.proximityModeDistance.setTag(null);
    this.proximityModeEnableSwitch.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x100 is the invalidate-all bit and is part of every view mask in executeBindings, so it
        // refreshes all five views.
        mDirtyFlags = 0x100L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // 9: lock, 21: proxModeEnabled
    if (9 == variableId) {
      setLock((Lock) variable);
    }
    else if (21 == variableId) {
      setProxModeEnabled((Boolean) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setLock(@Nullable Lock Lock) {
    this.mLock = Lock;
    synchronized(this) {
        // 0x2 is the lock bit; it is in every mask, so a new lock rewrites all five views and
        // re-registers its data.
        mDirtyFlags |= 0x2L;
    }
    // Tells observers of this binding that property id 9 (lock) changed, then schedules
    // executeBindings.
    notifyPropertyChanged(9);
    super.requestRebind();
  }
  @Override
  public void setProxModeEnabled(@Nullable Boolean ProxModeEnabled) {
    this.mProxModeEnabled = ProxModeEnabled;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // Local field 0 is the LockData registered in executeBindings; returning true asks the base
    // class to schedule a rebind.
    switch (localFieldId) {
      case 0 :
        return onChangeLockData((LockData) object, fieldId);
    }
    return false;
  }
  // Field ids: 0 all, 11 name, 21 proxModeEnabled, 20 proxModeActivationDistance,
  // 3 firmwareRevision, 23 serialNumber
  private boolean onChangeLockData(LockData LockData, int fieldId) {
    // Field id 0 sets 0x1, which every view mask includes, so a change of all properties refreshes
    // every view.
    if (fieldId == 0) {
      synchronized(this) {
          mDirtyFlags |= 0x1L;
      }
      return true;
    }
    else if (fieldId == 11) {
      // Each specific property gets its own bit: a name change (11) sets 0x8, matched only by mask
      // 0x10b, so executeBindings rewrites just lockName.
      synchronized(this) {
          mDirtyFlags |= 0x8L;
      }
      return true;
    }
    else if (fieldId == 21) {
      synchronized(this) {
          mDirtyFlags |= 0x10L;
      }
      return true;
    }
    else if (fieldId == 20) {
      synchronized(this) {
          mDirtyFlags |= 0x20L;
      }
      return true;
    }
    else if (fieldId == 3) {
      synchronized(this) {
          mDirtyFlags |= 0x40L;
      }
      return true;
    }
    else if (fieldId == 23) {
      synchronized(this) {
          mDirtyFlags |= 0x80L;
      }
      return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
        // Taking and clearing the flags under the lock means a change arriving mid-pass sets fresh
        // bits for the next pass instead of being wiped.
        dirtyFlags = mDirtyFlags;
        mDirtyFlags = 0;
    }
    Lock lock = mLock;
    int lockDataProxModeActivationDistance = 0;
    String lockDataFirmwareRevision = null;
    String lockDataSerialNumber = null;
    String lockDataName = null;
    boolean lockDataProxModeEnabled = false;
    LockData lockData = null;

    // 0x1fb is every bit but 0x4, which nothing in this class sets.
    if ((dirtyFlags & 0x1fbL) != 0) {


        if (lock != null) {
            // read lock.data
            lockData = lock.getData();
        }
        // Runs even when lockData is null, so a lock without data stops observing the previously
        // registered object.
        updateRegistration(0, lockData);
        // Each mask combines 0x1, 0x2 and 0x100 with one property bit; here 0x20 is the activation
        // distance.
        if ((dirtyFlags & 0x123L) != 0) {


            if (lockData != null) {
                // read lock.data.proxModeActivationDistance
                lockDataProxModeActivationDistance = lockData.getProxModeActivationDistance();
            }
        }
        if ((dirtyFlags & 0x143L) != 0) {


            if (lockData != null) {
                // read lock.data.firmwareRevision
                lockDataFirmwareRevision = lockData.getFirmwareRevision();
            }
        }
        if ((dirtyFlags & 0x183L) != 0) {


            if (lockData != null) {
                // read lock.data.serialNumber
                lockDataSerialNumber = lockData.getSerialNumber();
            }
        }
        if ((dirtyFlags & 0x10bL) != 0) {


            if (lockData != null) {
                // read lock.data.name
                lockDataName = lockData.getName();
            }
        }
        if ((dirtyFlags & 0x113L) != 0) {


            if (lockData != null) {
                // read lock.data.proxModeEnabled
                lockDataProxModeEnabled = lockData.getProxModeEnabled();
            }
        }
    }
    // Writes use the same masks as the reads, so a view is set only when its value was re-read;
    // with a null lock or data the strings stay null.
    if ((dirtyFlags & 0x143L) != 0) {
        TextViewBindingAdapter.setText(this.firmwareVersion, lockDataFirmwareRevision);
    }
    if ((dirtyFlags & 0x183L) != 0) {
        TextViewBindingAdapter.setText(this.lockId, lockDataSerialNumber);
    }
    if ((dirtyFlags & 0x10bL) != 0) {
        TextViewBindingAdapter.setText(this.lockName, lockDataName);
    }
    if ((dirtyFlags & 0x123L) != 0) {
        // The int distance widens to the slider's float value; with no data it is 0.
        this.proximityModeDistance.setValue(lockDataProxModeActivationDistance);
    }
    if ((dirtyFlags & 0x113L) != 0) {
        CompoundButtonBindingAdapter.setChecked(this.proximityModeEnableSwitch, lockDataProxModeEnabled);
    }
  }
  /**
   * Start value with every bit set; the constructor's invalidateAll replaces it with 0x100.
   */
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
