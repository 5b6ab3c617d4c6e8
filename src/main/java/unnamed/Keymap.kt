/*
 * Reads remote controls and their keys from the app's SQLite database and lists the keys in an
 * adapter. KeyQuery runs against a database and yields RemoteControlKey rows, and toItem turns the
 * named ones into KeyItem. The adapter shows each item's text. Callers fill items themselves and
 * then call refresh.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.telvovia.stbemu.keymap.NewKeymapActivity

class RemoteControl(@JvmField val id: Long, val name: String)

class RemoteControlKey(val name: String?, val keyCode: Int, val deleted: Boolean)

class RemoteControlDatasource(@JvmField val dao: AppDatabase) {
    /**
     * The column order in the SELECT must match getLong(0) and getString(1).
     */
    fun getRemoteControls() = dao.database.rows("SELECT id, name FROM remote_controls ORDER BY id") { RemoteControl(it.getLong(0), it.getString(1)) }
}

/** Kind 8: every key of the control; kind 9: only those not deleted. */
class KeyQuery(private val controlId: Long, private val kind: Int) : DatabaseWork {
    override fun invoke(db: SQLiteDatabase) =
        db.rows("SELECT name, key_code, deleted FROM remote_control_keys WHERE control_id = ?${if (kind == 9) " AND deleted = 0" else ""} ORDER BY id", controlId) {
            RemoteControlKey(it.getString(0), it.getInt(1), it.getInt(2) != 0)
        }
}

class KeyItem(val name: String, val keyCode: Int, val deleted: Boolean) {
    /**
     * For example, KeyItem("OK", 66, true) reads "OK: key 66 (deleted)".
     */
    override fun toString() = "$name: key $keyCode${if (deleted) " (deleted)" else ""}"
}

class KeyAdapter(@JvmField val datasource: RemoteControlDatasource) : BaseAdapter() {
    @JvmField val items = ArrayList<KeyItem>()

    fun refresh() = notifyDataSetChanged()

    override fun getCount() = items.size
    override fun getItem(position: Int) = items[position]
    /**
     * Ids are positions, so they change whenever items shift.
     */
    override fun getItemId(position: Int) = position.toLong()
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        ((convertView ?: TextView(parent.context).apply { setPadding(24, 16, 24, 16) }) as TextView).apply { text = items[position].toString() }

    companion object {
        /** A key without a name gives no row. */
        @JvmStatic
        fun toItem(key: RemoteControlKey) = key.name?.let { KeyItem(it, key.keyCode, key.deleted) }
    }
}

/** Opens the new-key screen. */
class ViewClickListener(private val activity: Activity, @Suppress("UNUSED_PARAMETER") id: Int) : View.OnClickListener {
    override fun onClick(view: View) = activity.startActivity(Intent(activity, NewKeymapActivity::class.java))
}
