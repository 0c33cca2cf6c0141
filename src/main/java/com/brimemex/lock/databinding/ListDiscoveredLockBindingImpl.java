/*
 * Keeps a discovered-lock row in step with a Lock and its LockData. setLock, or a change notice
 * from the observed LockData, ORs bits into mDirtyFlags. executeBindings later copies and clears
 * those bits under the monitor of this, reads only the values whose bits are set, and writes them
 * into the name label, the link image's visibility and the RSSI label. The LockData is watched as
 * local field 0 through updateRegistration, so a new lock also moves the listener to the new data
 * object.
 */
package com.brimemex.lock.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.brimemex.lock.ble.device.Lock;
import com.brimemex.lock.model.LockData;

public class ListDiscoveredLockBindingImpl extends ListDiscoveredLockBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = null;
    // Both tables are null because every view used here comes from the four-slot bindings array,
    // with nothing included and no extra ids.
    sViewsWithIds = null;
  }
  @NonNull
  private final android.widget.LinearLayout mboundView0;

  public ListDiscoveredLockBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }
  private ListDiscoveredLockBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The 1 is the local field count: a single observable slot, index 0, used for lock.data.
    super(bindingComponent, root, 1
        , (android.widget.TextView) bindings[2]
        , (android.widget.ImageView) bindings[1]
        , (android.widget.TextView) bindings[3]
        );
    this.discoveredDeviceName.setTag(null);
    this.linkImage.setTag(null);
    this.mboundView0 = (android.widget.LinearLayout) bindings[0];
    this.mboundView0.setTag(null);
    this.rssiLabel.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x20 is the invalidate-all bit, and every mask tested in executeBindings (0x3f, 0x33,
        // 0x27, 0x2b) contains it, so the next pass refreshes all three views.
        mDirtyFlags = 0x20L;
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
    // 9: lock
    if (9 == variableId) {
      // Ids other than 9 return false; a value that is not a Lock makes the cast throw
      // ClassCastException.
      setLock((Lock) variable);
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
      // 0x2 marks the lock itself as changed. It lies in every mask, so a new lock re-reads and
      // re-registers its data and refreshes name, visibility and RSSI.
      mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(9);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    switch (localFieldId) {
      case 0 :
        // Only slot 0 exists, holding the LockData. Other slots return false, so the base class
        // treats the notice as no change.
        return onChangeLockData((LockData) object, fieldId);
    }
    return false;
  }
  private boolean onChangeLockData(LockData LockData, int fieldId) {
    // any property
    if (fieldId == 0) {
      synchronized(this) {
        mDirtyFlags |= 0x1L;
      }
      return true;
    }
    // pairingMode
    else if (fieldId == 17) {
      synchronized(this) {
        mDirtyFlags |= 0x4L;
      }
      return true;
    }
    // name
    else if (fieldId == 11) {
      synchronized(this) {
        mDirtyFlags |= 0x8L;
      }
      return true;
    }
    // rssi
    else if (fieldId == 22) {
      synchronized(this) {
        mDirtyFlags |= 0x10L;
      }
      return true;
    }
    // An unlisted property id marks nothing and returns false.
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
      // Copying then zeroing the flags inside one synchronized block means a change reported
      // during this pass sets fresh bits for the next pass rather than being lost.
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    java.lang.String rssiLabelAndroidStringsRssiStringsRejectJavaLangObjectRssi = null;
    int lockPairingMode30 = 0;
    java.lang.String lockName = null;
    int rssi = 0;
    boolean lockPairingMode2 = false;
    com.brimemex.lock.model.LockData lockData = null;
    com.brimemex.lock.ble.device.Lock lock = mLock;

    // 0x3f covers every stored bit, so the data is re-read and re-registered on any change. With a
    // null lock, lockData stays null and updateRegistration(0, null) drops the old listener.
    if ((dirtyFlags & 0x3fL) != 0) {
        if(lock != null) {
          // read lock.data
          lockData = lock.getData();
        }
        updateRegistration(0, lockData);

      if ((dirtyFlags & 0x33L) != 0) {
        if (lockData != null) {
          // read lock.data.rssi
          rssi = lockData.getRssi();
        }

        // With no data rssi stays 0 and the label reads "RSSI: 0"; an rssi of -70 gives "RSSI:
        // -70".
        rssiLabelAndroidStringsRssiStringsRejectJavaLangObjectRssi = ("RSSI: ") + (rssi);
      }
      if ((dirtyFlags & 0x27L) != 0) {

            if (lockData != null) {
          // read lock.data.pairingMode
          lockPairingMode2 = lockData.getPairingMode();
        }
        if((dirtyFlags & 0x27L) != 0) {
          if(lockPairingMode2) {
                dirtyFlags |= 0x80L;
              }
          else {
                dirtyFlags |= 0x40L;
              }
        }


        // read lock.data.pairingMode ? View.VISIBLE : View.GONE
        lockPairingMode30 = ((lockPairingMode2) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
      }
      if ((dirtyFlags & 0x2bL) != 0) {



            if (lockData != null) {
          // read lock.data.name
          lockName = lockData.getName();
        }

      }
    }
    // Each view is written only when a bit in its own mask is set, so a name change does not touch
    // the RSSI label or the image.
    if ((dirtyFlags & 0x2bL) != 0) {
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.discoveredDeviceName, lockName);
    }
    if ((dirtyFlags & 0x27L) != 0) {
      this.linkImage.setVisibility(lockPairingMode30);
    }
    if ((dirtyFlags & 0x33L) != 0) {
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.rssiLabel, rssiLabelAndroidStringsRssiStringsRejectJavaLangObjectRssi);
    }
  }
  // dirty flag
  private  long mDirtyFlags = 0xffffffffffffffffL;
  /* flag mapping
      flag 0 (0x1L): lock.data
      flag 1 (0x2L): lock
      flag 2 (0x4L): lock.data.pairingMode
      flag 3 (0x8L): lock.data.name
      flag 4 (0x10L): lock.data.rssi
      flag 5 (0x20L): invalidate all
      flag 6 (0x40L): lock.data.pairingMode ? View.VISIBLE : View.GONE == View.GONE
      flag 7 (0x80L): lock.data.pairingMode ? View.VISIBLE : View.GONE == View.VISIBLE
    flag mapping end*/
}
