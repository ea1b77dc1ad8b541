// Stand-in for androidx.viewbinding's ViewBinding, which no registry reached here serves: only the
// member that ActivityMainBinding uses.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A binding of one layout's views, rooted at getRoot(). */
public interface ViewBinding {
    @NonNull
    View getRoot();
}
