// Stand-in for AndroidX's DrawerLayout: the last child is the drawer, shown when open and hidden when closed.
package androidx.drawerlayout.widget

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class DrawerLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    interface DrawerListener {
        fun onDrawerOpened(drawerView: View)
        fun onDrawerClosed(drawerView: View)
    }

    private val listeners = ArrayList<DrawerListener>()
    private var scrimColor = 0
    private val drawer get() = getChildAt(childCount - 1)

    fun setScrimColor(color: Int) {
        scrimColor = color
        invalidate()
    }

    fun addDrawerListener(listener: DrawerListener) = listeners.add(listener)

    fun isDrawerOpen() = drawer.visibility == VISIBLE

    fun openDrawer() {
        drawer.visibility = VISIBLE
        listeners.forEach { it.onDrawerOpened(drawer) }
    }

    fun closeDrawer() {
        drawer.visibility = INVISIBLE
        listeners.forEach { it.onDrawerClosed(drawer) }
    }

    /** The scrim lies over the content, under the open drawer. */
    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        if (child === drawer && isDrawerOpen()) canvas.drawColor(scrimColor)
        return super.drawChild(canvas, child, drawingTime)
    }
}
