// Stand-in for the data-binding runtime: bindings that rebind when their model says it changed.
package unnamed

import android.os.Handler
import android.os.Looper
import android.view.View
import java.util.concurrent.CopyOnWriteArrayList

open class ObservableModel {
    @JvmField val bindings = CopyOnWriteArrayList<ViewBinding>()

    open fun notifyPropertyChanged(id: Int) {
        for (binding in bindings) binding.requestRebind()
    }
}

class BindingListener(private val binding: ViewBinding, private val model: ObservableModel) {
    fun unregister() = model.bindings.remove(binding)
}

abstract class ViewBinding(@JvmField val root: View) : ObservableModel() {
    @JvmField val listeners = arrayOfNulls<BindingListener>(1)
    @JvmField var dirtyFlags = 0L
    private var pending = false

    fun registerModel(model: ObservableModel) {
        listeners[0]?.unregister()
        model.bindings.add(this)
        listeners[0] = BindingListener(this, model)
    }

    override fun notifyPropertyChanged(id: Int) {
        synchronized(this) { dirtyFlags = dirtyFlags or (1L shl id) }
        super.notifyPropertyChanged(id)
    }

    /** Posts one rebind on the main thread. */
    fun requestRebind() {
        synchronized(this) {
            if (pending) return
            pending = true
        }
        // The rebind goes through a main-thread Handler post, whereas the real ViewDataBinding on
        // current API levels waits for a Choreographer frame callback.
        main.post {
            synchronized(this) {
                pending = false
                dirtyFlags = 0
            }
            executeBindings()
        }
    }

    open fun executeBindings() {}

    companion object {
        private val main = Handler(Looper.getMainLooper())
    }
}
