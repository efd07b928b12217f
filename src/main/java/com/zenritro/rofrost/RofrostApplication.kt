package com.zenritro.rofrost

import android.app.Application
import android.graphics.Bitmap
import com.zenritro.rofrost.models.RofrostJob

/**
 * Holds the job state that every screen shares through RofrostActivity.
 */
class RofrostApplication : Application() {
    var job = RofrostJob()
    var displayJob = RofrostJob()
    var globalImages: List<Bitmap> = listOf()
}
