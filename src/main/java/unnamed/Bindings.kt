/*
 * Binds layouts to hand-written classes that find each layout's views by id. setContentView and
 * inflate both inflate the layout and then choose the binding class through bind. bind throws for
 * any layout other than the three it knows. SplashScreenBinding copies its model into the status
 * text and progress bar when executeBindings runs.
 */
package unnamed

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import stbemu.iptvamerica.com.R

object BindingUtil {
    @JvmStatic
    fun setContentView(activity: Activity, layout: Int): ViewBinding {
        activity.setContentView(layout)
        // The first child of the content frame is the root of the layout that was just set, so
        // that is the view to bind.
        return bind(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0), layout)
    }

    @JvmStatic
    fun inflate(inflater: LayoutInflater, layout: Int, parent: ViewGroup?, attach: Boolean): ViewBinding =
        bind(inflater.inflate(layout, parent, false).also { if (attach) parent!!.addView(it) }, layout)

    private fun bind(root: View, layout: Int) = when (layout) {
        R.layout.activity_main -> ActivityMainBinding(root)
        R.layout.activity_keymap -> KeymapBinding(root)
        R.layout.fragment_splash_screen_default -> SplashScreenBinding(root)
        else -> throw IllegalArgumentException("No binding for layout $layout")
    }
}

/**
 * A second name for BindingUtil, so code that uses either name reaches the same object.
 */
typealias BindingUtils = BindingUtil

class HeaderBarBinding(val header: View)

class WebViewLayoutBinding(val webViewParent: ViewGroup)

class ActivityMainBinding(root: View) : ViewBinding(root) {
    /**
     * The layout's root must be a DrawerLayout, or this cast throws while binding.
     */
    val drawerLayout = root as DrawerLayout
    val headerBar = HeaderBarBinding(root.findViewById(R.id.header))
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val overlayParent: ViewGroup = root.findViewById(R.id.overlay_parent)
    val webViewLayout = WebViewLayoutBinding(root.findViewById(R.id.web_view_parent))
    val drawerList: ListView = root.findViewById(R.id.drawer_list)
}

class KeymapBinding(root: View) : ViewBinding(root) {
    @JvmField val keyList: RecyclerView = root.findViewById(R.id.key_list)
    @JvmField val showDeletedSwitch: CompoundButton = root.findViewById(R.id.show_deleted_switch)
    @JvmField val actionButton: Button = root.findViewById(R.id.action_button)
}

class SplashScreenModel : ObservableModel() {
    @JvmField var statusText: String? = null
    @JvmField var showProgress = true
}

class SplashScreenBinding(root: View) : ViewBinding(root) {
    @JvmField var model: SplashScreenModel? = null
    val status: TextView = root.findViewById(R.id.status)
    val progress: ProgressBar = root.findViewById(R.id.progress)

    override fun executeBindings() {
        // With no model set, executeBindings returns early and the views keep what they already
        // show.
        val model = model ?: return
        status.text = model.statusText
        // GONE rather than INVISIBLE, so the hidden bar also gives up its space.
        progress.visibility = if (model.showProgress) View.VISIBLE else View.GONE
    }
}
