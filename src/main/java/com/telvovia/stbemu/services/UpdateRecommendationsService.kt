/*
 * A service that refuses binding: onBind returns null for every intent.
 */
package com.telvovia.stbemu.services

import android.app.Service
import android.content.Intent

class UpdateRecommendationsService : Service() {
    override fun onBind(intent: Intent) = null
}
