// Stand-in for androidx.viewbinding (not served by the Maven registry): only what the app's hand-written bindings use.
package androidx.viewbinding;

import android.view.View;

/** A binding that holds a layout's root view. */
public interface ViewBinding {
    View getRoot();
}
