/*
 * Concrete binding for fragment_groups that maps the root and the list into a two-slot array and
 * passes the list to the parent constructor. Nothing in the layout is bound to the view model, so
 * the only state is mDirtyFlags. invalidateAll marks it and requests a rebind, hasPendingBindings
 * reports whether it is nonzero, and executeBindings clears it without touching any view.
 */
package com.brimemex.lock.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.brimemex.lock.R;
import com.brimemex.lock.ui.viewmodels.GroupsViewModel;

public class FragmentGroupsBindingImpl extends FragmentGroupsBinding {

  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes;

  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sIncludes = null;
    sViewsWithIds = new SparseIntArray();
    // The list goes to slot 1 and the root sits at slot 0, which is why mapBindings is asked for 2
    // slots.
    sViewsWithIds.put(R.id.fragment_groups_list, 1);
  }
  @NonNull
  private final ConstraintLayout mboundView0;

  public FragmentGroupsBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
  }
  private FragmentGroupsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // 0 local fields: this binding observes no objects, so onFieldChange always returns false.
    super(bindingComponent, root, 0
      , (RecyclerView) bindings[1]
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
    boolean variableSet = true;
    // 24: viewModel
    if (24 == variableId) {
      setViewModel((GroupsViewModel) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setViewModel(@Nullable GroupsViewModel ViewModel) {
    // Only stores the model; with no bit set, this alone schedules no rebind.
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
