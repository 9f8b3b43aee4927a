// Stand-in for androidx.viewbinding.ViewBinding, which Balloon 1.3.3's classes refer to; its
// artifact is not served by any registry here.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
