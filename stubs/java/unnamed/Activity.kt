// Stand-ins for AndroidX's activity and Fragment: a coroutine scope that lives until onDestroy and a
// small host that puts a fragment's view into a container and takes it out again.
package unnamed

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

open class BaseActivity : Activity() {
    @JvmField val scope = MainScope()
    val supportFragmentManager by lazy { FragmentHost(this) }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}

object ScopeUtils {
    @JvmStatic
    fun lifecycleScope(activity: BaseActivity) = activity.scope
}

open class BaseFragment {
    @JvmField var called = false
    var view: View? = null

    open fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View? = null

    open fun onDestroyView() {
        called = true
    }
}

class FragmentHost(private val activity: Activity) {
    fun add(container: ViewGroup, fragment: BaseFragment) {
        val view = fragment.onCreateView(activity.layoutInflater, container, null) ?: return
        fragment.view = view
        container.addView(view)
    }

    fun remove(fragment: BaseFragment) {
        val view = fragment.view ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        fragment.view = null
        fragment.called = false
        fragment.onDestroyView()
        if (!fragment.called) throw IllegalStateException("Fragment $fragment did not call through to super.onDestroyView()")
    }
}
