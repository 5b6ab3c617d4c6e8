/*
 * Opens the app's SQLite database and seeds it on creation with one settings row, a default
 * profile, one remote control and three keys. rows maps each cursor row through a lambda and
 * closes the cursor. QueryRunner runs work directly or inside a transaction. Settings are read
 * from the table once, lazily, while profiles are queried on every call. AppConfigImpl joins the
 * two to find the current profile.
 */
package unnamed

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import stbemu.iptvamerica.com.R

typealias DatabaseWork = (SQLiteDatabase) -> Any?

/** Settings (one row), profiles, remote controls and their keys. */
class AppDatabase(private val context: Context) : SQLiteOpenHelper(context, "stb.db", null, 1) {
    // Read in the constructor, so building AppDatabase opens or creates the file at once, and
    // onCreate runs on the very first open.
    @JvmField val database: SQLiteDatabase = writableDatabase

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE settings (id INTEGER PRIMARY KEY, profile_id INTEGER, screen_orientation TEXT, pip_enabled INTEGER, release_on_stop INTEGER, input_mode INTEGER, player TEXT)")
        db.execSQL("CREATE TABLE profiles (id INTEGER PRIMARY KEY, name TEXT, portal_url TEXT, mac TEXT, device_id TEXT, exit_key TEXT)")
        db.execSQL("CREATE TABLE remote_controls (id INTEGER PRIMARY KEY, name TEXT)")
        db.execSQL("CREATE TABLE remote_control_keys (id INTEGER PRIMARY KEY, control_id INTEGER, name TEXT, key_code INTEGER, deleted INTEGER)")
        // The default profile gets id 1, which the settings row below selects; its exit key is
        // "back".
        db.execSQL("INSERT INTO profiles VALUES (?, ?, ?, ?, ?, ?)", arrayOf<Any>(1, "Default", context.getString(R.string.default_portal_url), "00:1A:79:3C:5E:01", "", "back"))
        // Seeded settings: profile 1, landscape, picture-in-picture off, release on stop on, input
        // mode 0, player "exo".
        db.execSQL("INSERT INTO settings VALUES (?, ?, ?, ?, ?, ?, ?)", arrayOf<Any>(1, 1, "landscape", 0, 1, 0, "exo"))
        db.execSQL("INSERT INTO remote_controls VALUES (?, ?)", arrayOf<Any>(1, "Default remote"))
        // Seeds key codes 23 (OK) and 4 (Back) as live keys; Menu (82) is seeded with deleted set
        // to 1.
        for (key in arrayOf(arrayOf<Any>(1, 1, "OK", 23, 0), arrayOf<Any>(2, 1, "Back", 4, 0), arrayOf<Any>(3, 1, "Menu", 82, 1))) {
            db.execSQL("INSERT INTO remote_control_keys VALUES (?, ?, ?, ?, ?)", key)
        }
    }

    // The schema is at version 1 and upgrades change nothing.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}

fun <T> SQLiteDatabase.rows(sql: String, vararg args: Any, row: (Cursor) -> T): List<T> =
    rawQuery(sql, args.map { it.toString() }.toTypedArray()).use { c -> generateSequence { if (c.moveToNext()) row(c) else null }.toList() }

object QueryRunner {
    /** Runs the work on the database, in a transaction when asked. */
    @JvmStatic
    fun execute(db: SQLiteDatabase, readOnly: Boolean, inTransaction: Boolean, work: DatabaseWork): Any? {
        // Without a transaction, the work's result is returned as it is.
        if (!inTransaction) return work(db)
        // A read-only request takes a non-exclusive transaction; a write request takes an
        // exclusive one.
        if (readOnly) db.beginTransactionNonExclusive() else db.beginTransaction()
        try {
            // The transaction is marked successful only after the work returns; if the work
            // throws, endTransaction rolls it back and the exception propagates.
            return work(db).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }
}

object DatabaseCalls {
    /**
     * Same arguments and result as QueryRunner.execute, which it calls directly.
     */
    fun perform(db: SQLiteDatabase, readOnly: Boolean, inTransaction: Boolean, work: DatabaseWork) = QueryRunner.execute(db, readOnly, inTransaction, work)
}

class Settings(
    var profileId: Long,
    var screenOrientation: String,
    var pipEnabled: Boolean,
    var releaseOnStop: Boolean,
    var inputMode: Int,
    var player: String,
)

class SettingsRepositoryImpl(@JvmField val dataSource: AppDatabase) {
    /**
     * Loaded from the table on first access only, and first() throws if the table is empty. Later
     * changes to this object do not reach the table by themselves, so callers write both.
     */
    val settings by lazy {
        dataSource.database.rows("SELECT profile_id, screen_orientation, pip_enabled, release_on_stop, input_mode, player FROM settings") {
            Settings(it.getLong(0), it.getString(1), it.getInt(2) != 0, it.getInt(3) != 0, it.getInt(4), it.getString(5))
        }.first()
    }
}

/** Stores the selected profile id. */
class ProfileLambdas(private val profileId: Long, @Suppress("UNUSED_PARAMETER") id: Int) : DatabaseWork {
    /**
     * Updates every settings row; the seeded table holds only one.
     */
    override fun invoke(db: SQLiteDatabase) = db.execSQL("UPDATE settings SET profile_id = ?", arrayOf(profileId))
}

/** Stores a URL as a profile's portal URL. */
class DatabaseBlock(private val url: String, private val profileId: Long, @Suppress("UNUSED_PARAMETER") id: Int) : DatabaseWork {
    override fun invoke(db: SQLiteDatabase) = db.execSQL("UPDATE profiles SET portal_url = ? WHERE id = ?", arrayOf<Any>(url, profileId))
}

class Profile(val id: Long, val name: String, val portalUrl: String, private val mac: String, private val deviceId: String, private val exitKey: String?) {
    fun getMacAddress() = mac
    fun getDeviceId() = deviceId
    /**
     * False for both a null and an empty exit key.
     */
    fun sendsKeyOnExit() = !exitKey.isNullOrEmpty()
    fun usesBackKey() = exitKey == "back"
    fun usesExitKey() = exitKey == "exit"
    fun usesOkKey() = exitKey == "ok"
}

class ProfileRepository(@JvmField val dao: AppDatabase) {
    fun profiles(where: String = "", vararg args: Any) =
        dao.database.rows("SELECT id, name, portal_url, mac, device_id, exit_key FROM profiles $where ORDER BY id", *args) {
            Profile(it.getLong(0), it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getString(5))
        }
}

interface AppConfig

class AppConfigImpl(private val settings: SettingsRepositoryImpl, private val profiles: ProfileRepository) : AppConfig {
    /** The current profile. */
    val profile: Profile? get() = profiles.profiles("WHERE id = ?", settings.settings.profileId).firstOrNull()
}
