/*
 * Keeps the views of one lock list row in step with a Lock and its observable LockData. A call to
 * setLock, or a change notice from the data through onFieldChange, ORs a bit into mDirtyFlags and
 * asks for a rebind. executeBindings later takes and clears those bits, reads only the data
 * properties whose bits are set, and pushes the results into the views. Each read or write of
 * mDirtyFlags synchronizes on the binding itself. The constructor calls invalidateAll so that the
 * first pass binds every view.
 */
package com.brimemex.lock.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.brimemex.lock.R;

public class ListLockBindingImpl extends ListLockBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // No included layouts, so mapBindings only has to fill the slots of this layout's own
        // views.
        sIncludes = null;
        // Maps view ids to bindings-array slots 14–21; these views are found by id, and
        // executeBindings never writes to them.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.in_range_border, 14);
        sViewsWithIds.put(R.id.header_layout, 15);
        sViewsWithIds.put(R.id.settings_button, 16);
        sViewsWithIds.put(R.id.body_layout, 17);
        sViewsWithIds.put(R.id.lock_progress_bar, 18);
        sViewsWithIds.put(R.id.list_lock_guide_right, 19);
        sViewsWithIds.put(R.id.unlock_progress_bar, 20);
        sViewsWithIds.put(R.id.battery_level, 21);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout rootLayout;

    public ListLockBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 22 is the size of the bindings array: slot 0 is the root, slots 1–13 are the views with
        // expressions, and slots 14–21 come from sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 22, sIncludes, sViewsWithIds));
    }
    private ListLockBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the number of observable field slots; slot 0 is the one that updateRegistration
        // ties to LockData. Each cast must match the view type at that slot in the layout, or
        // construction throws ClassCastException.
        super(bindingComponent, root, 1
            , (android.widget.ImageView) bindings[21]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[17]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[15]
            , (android.widget.LinearLayout) bindings[14]
            , (android.widget.TextView) bindings[13]
            , (androidx.constraintlayout.widget.Guideline) bindings[19]
            , (android.widget.FrameLayout) bindings[7]
            , (android.widget.FrameLayout) bindings[10]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.ProgressBar) bindings[18]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[2]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[4]
            , (android.widget.ProgressBar) bindings[5]
            , (android.widget.ImageView) bindings[16]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[6]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.ProgressBar) bindings[20]

        );
        // Clears the tags that mapBindings used to locate each bound view, so that they are no
        // longer visible to other code.
        this.lastLockedStatus.setTag(null);
        this.listLockLeftContainer.setTag(null);
        this.listLockRightContainer.setTag(null);
        this.lockButton.setTag(null);
        this.lockButtonBackground.setTag(null);
        this.lockStatus.setTag(null);
        this.lockTitle.setTag(null);
        // The root is kept only here and is not exposed through the parent's fields.
        this.rootLayout = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.otaLayout.setTag(null);
        this.progressBar.setTag(null);
        this.signalView.setTag(null);
        this.textView2.setTag(null);
        this.unlockButton.setTag(null);
        this.unlockButtonBackground.setTag(null);
        setRootTag(root);
        // Replaces the all-ones initial value of mDirtyFlags with the full-rebind flag alone and
        // schedules the first pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x1000 is part of every mask that guards a view write in executeBindings, so
                // every view gets a value on the next pass.
                mDirtyFlags = 0x1000L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, whether from setLock, a data change or invalidateAll, counts as
            // pending.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 9 is the Lock variable, the same id that setLock passes to notifyPropertyChanged. Any
        // other id returns false and changes nothing.
        if (9 == variableId) {
            setLock((com.brimemex.lock.ble.device.Lock) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setLock(@Nullable com.brimemex.lock.ble.device.Lock Lock) {
        // The field is stored before the flag is set, so a rebind that sees the flag also sees the
        // new Lock. Bit 0x2 lies in every view mask, so a new Lock refreshes every view.
        this.mLock = Lock;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(9);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only slot 0 (LockData) is registered. Returning true means a rebind is needed, and an
        // unknown slot returns false so that no rebind happens.
        switch (localFieldId) {
            case 0 :
                return onChangeLockData((com.brimemex.lock.model.LockData) object, fieldId);
        }
        return false;
    }
    private boolean onChangeLockData(com.brimemex.lock.model.LockData LockData, int fieldId) {
        // Turns each LockData property id into one dirty bit, and unknown ids return false. For
        // example, fieldId 2 sets 0x4, which only the 0x1007 mask contains, so the next pass
        // redoes the connection views and leaves the title and the update views alone. fieldId 0
        // sets 0x1, which is in every mask, so the whole row is rebound.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 2) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 11) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == 13) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == 14) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == 12) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == 16) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == 15) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        else if (fieldId == 7) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        else if (fieldId == 8) {
            synchronized(this) {
                    mDirtyFlags |= 0x400L;
            }
            return true;
        }
        else if (fieldId == 6) {
            synchronized(this) {
                    mDirtyFlags |= 0x800L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copies the bits and clears them under the lock. A change that arrives during the pass
        // then sets fresh bits and causes another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // These defaults stand when mLock or its data is null. For example, a null lock gives
        // connected false, so the row shows alpha 0.65 and the disconnected text, and its buttons
        // cannot be clicked.
        com.brimemex.lock.model.LockData LockDataVar = null;
        boolean otaStarting = false;
        java.lang.String lastStatusDate = null;
        java.lang.String name = null;
        java.lang.String otaText = null;
        java.lang.String lastStatusTime = null;
        java.lang.String lastLockedStatusStr = null;
        boolean otaActive = false;
        int otaProgress = 0;
        float signalAlpha = 0f;
        boolean connected = false;
        java.lang.String lastLockedStatusText = null;
        boolean otaComplete = false;
        boolean lastStatusLocked = false;
        int otaLayoutVisibility = 0;
        int signalVisibility = 0;
        int signalColor = 0;
        boolean otaProgressIndeterminate = false;
        int otaProgressVisibility = 0;
        java.lang.String otaStartingLabelText = null;
        boolean otaUpdating = false;
        java.lang.String signalStatus = null;
        boolean otaAvailable = false;

        // 0x1fff covers bits 0–12, which is every bit a setter, a change notice or invalidateAll
        // can set.
        if ((dirtyFlags & 0x1fffL) != 0) {

                if (mLock != null) {
                    // read Lock.data
                    LockDataVar = mLock.getData();
                }
            // Moves the slot-0 listener to the current data object, so that a LockData swapped out
            // by a new Lock no longer triggers rebinds of this row.
            updateRegistration(0, LockDataVar);


            if ((dirtyFlags & 0x1007L) != 0) {

                        if (LockDataVar != null) {
                            // read Lock.data.connected
                            connected = LockDataVar.isConnected();
                        }
                // The branch bits go only into the local copy; they record which resource each
                // conditional picked during this pass.
                if((dirtyFlags & 0x1007L) != 0) {
                    if(connected) {
                            dirtyFlags |= 0x400000L;
                            dirtyFlags |= 0x4000000L;
                            dirtyFlags |= 0x100000000L;
                            dirtyFlags |= 0x400000000L;
                    }
                    else {
                            dirtyFlags |= 0x200000L;
                            dirtyFlags |= 0x2000000L;
                            dirtyFlags |= 0x80000000L;
                            dirtyFlags |= 0x200000000L;
                    }
                }


                        // read Lock.data.connected ? 1.0f : 0.65f
                        signalAlpha = (connected) ? 1.0f : 0.65f;
                        // read Lock.data.connected ? @string/lock_connected : @string/lock_disconnected
                        signalStatus = ((connected) ? (lockStatus.getResources().getString(R.string.lock_connected)) : (lockStatus.getResources().getString(R.string.lock_disconnected)));
                        // read Lock.data.connected ? @color/colorLockConnected : @color/colorLockDisconnected
                        signalColor = ((connected) ? (getColorFromResource(lockStatus, R.color.colorLockConnected)) : (getColorFromResource(lockStatus, R.color.colorLockDisconnected)));
                        // read Lock.data.connected ? View.VISIBLE : View.GONE
                        signalVisibility = ((connected) ? (View.VISIBLE) : (View.GONE));
            }

            // Builds the text "<locked or unlocked string> at T D" from the time T and the date D.
            // String concatenation turns a null time or date into "null".
            if ((dirtyFlags & 0x1e03L) != 0) {

                        if (LockDataVar != null) {
                            // read Lock.data.lastStatusTime
                            lastStatusTime = LockDataVar.getLastStatusTime();
                            // read Lock.data.lastStatusDate
                            lastStatusDate = LockDataVar.getLastStatusDate();
                            // read Lock.data.lastStatusLocked
                            lastStatusLocked = LockDataVar.getLastStatusLocked();
                        }
                // Records which status string was chosen.
                if((dirtyFlags & 0x1e03L) != 0) {
                    if(lastStatusLocked) {
                            dirtyFlags |= 0x100000L;
                    }
                    else {
                            dirtyFlags |= 0x80000L;
                    }
                }


                        // read Lock.data.lastStatusLocked ? @string/lock_status_locked : @string/lock_status_unlocked
                        lastLockedStatusStr = ((lastStatusLocked) ? (lastLockedStatus.getResources().getString(R.string.lock_status_locked)) : (lastLockedStatus.getResources().getString(R.string.lock_status_unlocked)));

                        // read Lock.data.lastStatusLocked ? @string/lock_status_locked : @string/lock_status_unlocked + " at "
                        lastLockedStatusStr = lastLockedStatusStr + " at ";
                        // read Lock.data.lastStatusLocked ? @string/lock_status_locked : @string/lock_status_unlocked + " at " + Lock.data.lastStatusTime
                        lastLockedStatusText = lastLockedStatusStr + lastStatusTime;
                        // read Lock.data.lastStatusLocked ? @string/lock_status_locked : @string/lock_status_unlocked + " at " + Lock.data.lastStatusTime + " "
                        lastLockedStatusText = lastLockedStatusText + " ";
                        // read Lock.data.lastStatusLocked ? @string/lock_status_locked : @string/lock_status_unlocked + " at " + Lock.data.lastStatusTime + " " + Lock.data.lastStatusDate
                        lastLockedStatusText = lastLockedStatusText + lastStatusDate;
            }

            // otaActive feeds the progress bar's indeterminate state, its visibility and the label
            // text.
            if ((dirtyFlags & 0x10e3L) != 0) {

                        if (LockDataVar != null) {
                            // read Lock.data.otaActive
                            otaActive = LockDataVar.getOtaActive();
                        }
                // While an update is starting but not yet active, the bar spins without a
                // percentage.
                if((dirtyFlags & 0x1043L) != 0) {
                        // read !Lock.data.otaActive
                        otaProgressIndeterminate = !otaActive;
                }
                // 0x2000 marks otaActive as false, the only case in which otaStarting is read at
                // the block below. This matches the short-circuit evaluation of otaActive ||
                // otaStarting.
                if((dirtyFlags & 0x10e3L) != 0) {
                    if(otaActive) {
                            dirtyFlags |= 0x4000L;
                    }
                    else {
                            dirtyFlags |= 0x2000L;
                    }
                }
            }
            // The title changes only with the name, the Lock, the data object or a full rebind.
            if ((dirtyFlags & 0x100bL) != 0) {

                        if (LockDataVar != null) {
                            // read Lock.data.name
                            name = LockDataVar.getName();
                        }
            }
            // The progress value is read only when it, the Lock, the data object or the
            // full-rebind flag changed.
            if ((dirtyFlags & 0x1103L) != 0) {

                        if (LockDataVar != null) {
                            // read Lock.data.otaProgress
                            otaProgress = LockDataVar.getOtaProgress();
                        }
            }
            // otaAvailable decides whether the update layout is shown.
            if ((dirtyFlags & 0x1033L) != 0) {

                        if (LockDataVar != null) {
                            // read Lock.data.otaAvailable
                            otaAvailable = LockDataVar.getOtaAvailable();
                        }
                // 0x800000 marks otaAvailable as false, which gates the read of otaComplete, just
                // as otaAvailable || otaComplete only evaluates its right side then.
                if((dirtyFlags & 0x1033L) != 0) {
                    if(otaAvailable) {
                            dirtyFlags |= 0x1000000L;
                    }
                    else {
                            dirtyFlags |= 0x800000L;
                    }
                }
            }
        }
        if ((dirtyFlags & 0x800000L) != 0) {

                if (LockDataVar != null) {
                    // read Lock.data.otaComplete
                    otaComplete = LockDataVar.getOtaComplete();
                }
            if((dirtyFlags & 0x8000000L) != 0) {
                if(otaComplete) {
                        dirtyFlags |= 0x40000L;
                }
                else {
                        dirtyFlags |= 0x20000L;
                }
            }
        }
        // Reached only when otaActive was false in this pass; otherwise otaStarting keeps its
        // default of false, and otaUpdating is true anyway.
        if ((dirtyFlags & 0x2000L) != 0) {

                if (LockDataVar != null) {
                    // read Lock.data.otaStarting
                    otaStarting = LockDataVar.getOtaStarting();
                }
        }
        // otaUpdating combines the active and starting states. The bits set below record whether
        // it was true (0x10000000 or 0x40000000) or false (0x8000000 or 0x20000000).
        if ((dirtyFlags & 0x10e3L) != 0) {

                // read Lock.data.otaActive || Lock.data.otaStarting
                otaUpdating = otaActive || otaStarting;
                if((dirtyFlags & 0x10e3L) != 0) {
                    if(otaUpdating) {
                            dirtyFlags |= 0x10000000L;
                    }
                    else {
                            dirtyFlags |= 0x8000000L;
                    }
                }
                if((dirtyFlags & 0x10c3L) != 0) {
                    if(otaUpdating) {
                            dirtyFlags |= 0x40000000L;
                    }
                    else {
                            dirtyFlags |= 0x20000000L;
                    }
                }

                if ((dirtyFlags & 0x10c3L) != 0) {
                    // read Lock.data.otaActive || Lock.data.otaStarting ? View.VISIBLE : View.GONE
                    otaProgressVisibility = ((otaUpdating) ? (View.VISIBLE) : (View.GONE));
                }
        }
        // When otaAvailable is true, otaComplete stays false here unless it was read elsewhere,
        // and the layout is visible either way.
        if ((dirtyFlags & 0x1033L) != 0) {

            if((dirtyFlags & 0x1033L) != 0) {
                if(otaAvailable || otaComplete) {
                        dirtyFlags |= 0x10000L;
                }
                else {
                        dirtyFlags |= 0x8000L;
                }
            }

                // read Lock.data.otaAvailable || Lock.data.otaComplete ? View.VISIBLE : View.GONE
                otaLayoutVisibility = ((otaAvailable || otaComplete) ? (View.VISIBLE) : (View.GONE));
        }
        // 0x8000000 means otaUpdating is false, which is the only case in which the label below
        // uses otaText, so otaComplete is read again here.
        if ((dirtyFlags & 0x8000000L) != 0) {

                if (LockDataVar != null) {
                    // read Lock.data.otaComplete
                    otaComplete = LockDataVar.getOtaComplete();
                }
            if((dirtyFlags & 0x8000000L) != 0) {
                if(otaComplete) {
                        dirtyFlags |= 0x40000L;
                }
                else {
                        dirtyFlags |= 0x20000L;
                }
            }


                // read Lock.data.otaComplete ? "Rebooting - Please Wait" : "Update Available - Tap to Update"
                otaText = (otaComplete) ? "Rebooting - Please Wait" : "Update Available - Tap to Update";
        }
        // Example: an active update gives "Updating Lock: ". An update that is not running but
        // complete gives "Rebooting - Please Wait", and one that is neither running nor complete
        // gives "Update Available - Tap to Update".
        if ((dirtyFlags & 0x10e3L) != 0) {

                // read Lock.data.otaActive || Lock.data.otaStarting ? "Updating Lock: " : otaText
                otaStartingLabelText = (otaUpdating) ? "Updating Lock: " : otaText;
        }

        // From here on, each view is written only when its own mask shows that one of its inputs
        // changed.
        if ((dirtyFlags & 0x1e03L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.lastLockedStatus, lastLockedStatusText);
        }
        if ((dirtyFlags & 0x1007L) != 0) {

            // View.setAlpha exists only from API level 11 on, so older builds keep full opacity.
            if (getBuildSdkInt() >= 11) {
                this.listLockLeftContainer.setAlpha(signalAlpha);
                this.listLockRightContainer.setAlpha(signalAlpha);
            }
            // The lock and unlock controls follow the connection, so they take no clicks while the
            // lock is disconnected.
            this.lockButton.setClickable(connected);
            this.lockButtonBackground.setClickable(connected);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.lockStatus, signalStatus);
            this.lockStatus.setTextColor(signalColor);
            this.signalView.setVisibility(signalVisibility);
            this.unlockButton.setClickable(connected);
            this.unlockButtonBackground.setClickable(connected);
        }
        if ((dirtyFlags & 0x100bL) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.lockTitle, name);
        }
        if ((dirtyFlags & 0x1033L) != 0) {

            this.otaLayout.setVisibility(otaLayoutVisibility);
        }
        if ((dirtyFlags & 0x10c3L) != 0) {

            this.progressBar.setVisibility(otaProgressVisibility);
        }
        if ((dirtyFlags & 0x1043L) != 0) {

            // Indeterminate exactly when otaActive is false, as computed under mask 0x1043.
            this.progressBar.setIndeterminate(otaProgressIndeterminate);
        }
        if ((dirtyFlags & 0x1103L) != 0) {

            // Written only when the progress value, the Lock, the data object or the full-rebind
            // flag changed.
            this.progressBar.setProgress(otaProgress);
        }
        if ((dirtyFlags & 0x10e3L) != 0) {

            // The label depends on otaActive, otaStarting and otaComplete, and mask 0x10e3 holds
            // the bits of all three.
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.textView2, otaStartingLabelText);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): Lock.data
        flag 1 (0x2L): Lock
        flag 2 (0x4L): Lock.data.connected
        flag 3 (0x8L): Lock.data.name
        flag 4 (0x10L): Lock.data.otaAvailable
        flag 5 (0x20L): Lock.data.otaComplete
        flag 6 (0x40L): Lock.data.otaActive
        flag 7 (0x80L): Lock.data.otaStarting
        flag 8 (0x100L): Lock.data.otaProgress
        flags 9-11 (0x200L-0x800L): Lock.data.lastStatus* fields
        flag 12 (0x1000L): full rebind
        higher flags: branch taken by each conditional expression
    flag mapping end*/
}
