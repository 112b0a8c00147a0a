// Stand-in for the view binding runtime (androidx.viewbinding), which Maven Central does not serve.
package androidx.viewbinding

import android.view.View

interface ViewBinding {
    val root: View
}
