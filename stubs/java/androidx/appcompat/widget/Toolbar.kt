// Stand-in for AndroidX's Toolbar: the platform Toolbar.
package androidx.appcompat.widget

import android.content.Context
import android.util.AttributeSet

class Toolbar(context: Context, attrs: AttributeSet?) : android.widget.Toolbar(context, attrs) {
    /** Closes the open menus. */
    fun t() = dismissPopupMenus()
}
