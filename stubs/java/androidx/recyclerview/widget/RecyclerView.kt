// Stand-in for AndroidX's RecyclerView: a ListView with a vertical layout manager.
package androidx.recyclerview.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

class RecyclerView(context: Context, attrs: AttributeSet?) : ListView(context, attrs) {
    var layoutManager: LinearLayoutManager? = null
}

class LinearLayoutManager(@JvmField val orientation: Int)
