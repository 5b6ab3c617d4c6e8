/*
 * A broadcast receiver that ignores every intent delivered to it.
 */
package com.telvovia.stbemu.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
}
