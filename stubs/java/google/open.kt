// Stand-in for the Play library's base Application: a plain Application.
package google

import android.app.Application

open class `open`(@Suppress("UNUSED_PARAMETER") state: Int) : Application()
