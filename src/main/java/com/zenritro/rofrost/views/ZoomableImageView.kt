/*
 * Shows one image file from the app's files directory, named by the "imageName" extra, in a
 * zoomable view, and offers a share menu action that sends the same file through a FileProvider
 * content URI.
 */
package com.zenritro.rofrost.views

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.view.Menu
import android.view.MenuItem

import com.jsibbold.zoomage.ZoomageView
import com.zenritro.rofrost.R

import java.io.File

class ZoomableImageView : RofrostActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zoomable_image_view)

        print(intent.extras.toString())

        if (intent.hasExtra("imageName")) {
            // A missing file, or any exception while setting the URI, leaves the view empty; the
            // exception is dropped.
            val file = File(filesDir, intent.getStringExtra("imageName"))
            if (file.exists()) {
                try {
                    val uri = Uri.fromFile(file)
                    findViewById<ZoomageView>(R.id.zoomageView).setImageURI(uri)
                } catch (e: Exception) { }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.zoomable_image_view, menu)
        return true
    }

    /**
     * Returns true for the share item to mark it handled; every other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.action_share -> {
            shareImage()
            true
        }
        else -> {
            super.onOptionsItemSelected(item)
        }
    }

    private fun shareImage() {
        if (intent.hasExtra("imageName")) {
            val newFile = File(this.filesDir, intent.getStringExtra("imageName"))
            // The authority is the package name, so a FileProvider must be declared with that
            // authority and a path covering filesDir, or this call throws
            // IllegalArgumentException.
            val contentUri = FileProvider.getUriForFile(this, packageName, newFile)

            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/*"
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
            startActivity(Intent.createChooser(shareIntent, "ROFROST"))
        }
    }
}
