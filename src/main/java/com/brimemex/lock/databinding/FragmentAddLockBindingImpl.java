/*
 * Concrete binding for fragment_add_lock. The public constructor has mapBindings collect the root
 * and the four id'd views into an array, and the private one casts fixed slots of it into the
 * parent's fields. No view reads the view model, so the dirty-flag cycle only tracks whether a
 * rebind is pending: invalidateAll sets a bit and requests a rebind, and executeBindings simply
 * clears the flags.
 */
package com.brimemex.lock.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.brimemex.lock.R;
import com.brimemex.lock.ui.viewmodels.AddLockViewModel;

public class FragmentAddLockBindingImpl extends FragmentAddLockBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    // Each id maps to its slot in the bindings array, and the casts in the private constructor use
    // the same numbers, so the two must change together.
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.addLockHeader, 1);
    sViewsWithIds.put(R.id.scanProgressIndicator, 2);
    sViewsWithIds.put(R.id.textView, 3);
    sViewsWithIds.put(R.id.discovered_locks_list, 4);
  }
  @NonNull
  private final ConstraintLayout mboundView0;

  public FragmentAddLockBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    // 5 slots: the root at 0 plus four views at 1 to 4.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
  }
  private FragmentAddLockBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    super(bindingComponent, root, 0
      , (ConstraintLayout) bindings[1]
      , (RecyclerView) bindings[4]
      , (ProgressBar) bindings[2]
      , (TextView) bindings[3]
      );
    this.mboundView0 = (ConstraintLayout) bindings[0];
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x2L;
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
    // Any variable id other than viewModel's yields false, telling the caller this layout lacks
    // that variable.
    boolean variableSet = true;
    // 24: viewModel
    if (24 == variableId) {
      setViewModel((AddLockViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setViewModel(@Nullable AddLockViewModel ViewModel) {
    // Sets no dirty bit and requests no rebind, as executeBindings reads nothing from the model.
    this.mViewModel = ViewModel;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized(this) {
        mDirtyFlags = 0;
    }
  }
  private  long mDirtyFlags = 0xffffffffffffffffL;
}
