// Stand-in for the data-binding library's ViewDataBinding, which no registry serves: it holds the
// root view of an inflated layout and takes the layout's variables. Only the members the app calls.
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View root;

    /**
     * Takes only the root view; the library's also takes component and count.
     */
    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }

    /**
     * Sets the layout variable with the given id; false when the layout has no such variable.
     */
    public abstract boolean setVariable(int variableId, Object value);
}
