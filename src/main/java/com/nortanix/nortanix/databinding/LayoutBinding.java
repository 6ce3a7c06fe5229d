package com.nortanix.nortanix.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * Base of the app's hand-written bindings: their layouts bind views only, with no binding
 * expressions or observed fields, so there is nothing to execute or invalidate.
 */
public abstract class LayoutBinding extends ViewDataBinding {

    protected LayoutBinding(View root) {
        super(null, root, 0);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
