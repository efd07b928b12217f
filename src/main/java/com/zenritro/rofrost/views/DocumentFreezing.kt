/*
 * Captures up to two photos with the legacy camera API and passes them on. The surface callbacks
 * open the camera, choose and orient its picture and preview sizes, and start the preview. The
 * button takes a picture while fewer than two are held, and onPictureTaken rotates the decoded
 * image to match the display and fills the first free thumbnail. Tapping a thumbnail discards that
 * photo. With two photos the button instead passes presentAlert a block that stores the images and
 * job in shared variables and opens ViewResult. The isPreviewing flag stops takePicture from being
 * called again before the previous capture has returned.
 */
package com.zenritro.rofrost.views

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera
import android.media.MediaActionSound
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.widget.FrameLayout
import com.zenritro.rofrost.R
import kotlinx.android.synthetic.main.activity_document_freezing.*
import java.io.IOException

class DocumentFreezing : RofrostActivity(),
        SurfaceHolder.Callback, Camera.PictureCallback, Camera.ShutterCallback {
    var camera: Camera? = null
    /**
     * Holds at most two photos, in the same order they appear in image1 and image2.
     */
    var images: MutableList<Bitmap> = mutableListOf()
    var sound = MediaActionSound()
    /**
     * Degrees set by setCameraDisplayOrientation, used both for the preview and to rotate each
     * captured bitmap.
     */
    var cameraRotation = 0
    private var isPreviewing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_freezing)

        val surfaceView = this.surfaceView
        surfaceView.holder.addCallback(this)
        // Older platform versions require the push-buffer type for a camera preview surface.
        surfaceView.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)

        this.image1.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Removing the first of two photos shifts the second into image1, so the list and
                // the thumbnails stay in the same order.
                when(this.images.count()) {
                    1 -> {
                        this.images.removeAt(0)
                        this.image1.setImageBitmap(null)
                    }
                    2 -> {
                        this.images.removeAt(0)
                        this.image1.setImageBitmap(this.images[0])
                        this.image2.setImageBitmap(null)
                    }
                }
                updateButton()
            }
            // Returning true consumes the touch.
            true
        }

        this.image2.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (this.images.count() == 2) {
                    this.images.removeAt(1)
                    this.image2.setImageBitmap(null)
                }
                updateButton()
            }
            true
        }
    }

    fun rotateBitmap(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(source, 0, 0,
                source.width, source.height, matrix, true)
    }

    override fun onPictureTaken(bytes: ByteArray?, camera: Camera?) {
        // The preview stops after a capture, so it is restarted here, which lets the button take
        // the next picture.
        camera!!.startPreview()
        isPreviewing = true

        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes!!.size)
        val oriented = rotateBitmap(image, this.cameraRotation.toFloat())

        // If two photos are already held, the new one is discarded.
        if (this.images.count() == 0) {
            this.image1.setImageBitmap(oriented)
            this.images.add(oriented)
        } else if (this.images.count() == 1) {
            this.image2.setImageBitmap(oriented)
            this.images.add(oriented)
        }
        updateButton()
    }

    override fun onShutter() {
    }

    private fun updateButton() {
        if (this.images.count() == 0) {
            this.btnTakePicture.setText(R.string.action_take_picture)
        } else if (this.images.count() == 1) {
            this.btnTakePicture.setText(R.string.action_take_another_picture)
        } else {
            this.btnTakePicture.setText(R.string.action_next)
        }
    }

    fun onButtonClick(view: View) {
        if (this.images.count() < 2) {
            if (isPreviewing) {
                camera!!.takePicture(this, null, null, this)
            }
            // This is cleared even when no capture started, so repeated taps do nothing until
            // onPictureTaken restarts the preview.
            isPreviewing = false
        } else {
            presentAlert(R.string.remark_position_clamps_high) {
                globalImages = this.images
                displayJob = job
                startActivity(Intent(this, ViewResult::class.java))
            }
        }
    }

    fun setCameraDisplayOrientation(activity: Activity, cameraId: Int, camera: Camera) {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        val windowManager =  activity.windowManager
        val rotation = windowManager.defaultDisplay.rotation
        when (rotation) {
            Surface.ROTATION_0 -> {
                this.cameraRotation = 0
            }
            Surface.ROTATION_90 -> {
                this.cameraRotation = 90
            }
            Surface.ROTATION_180 -> {
                this.cameraRotation = 180
            }
            Surface.ROTATION_270 -> {
                this.cameraRotation = 270
            }
        }

        var result: Int
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For the front camera the rotations are added and then mirrored, so sensor 270 with
            // display 90 gives 0.
            result = (info.orientation + cameraRotation) % 360
            result = (360 - result) % 360
        } else {
            // For the back camera the display rotation is subtracted, so sensor 90 with display 0
            // gives 90; the added 360 keeps the result non-negative.
            result = (info.orientation - cameraRotation + 360) % 360
        }
        this.cameraRotation = result
        camera.setDisplayOrientation(result)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera = Camera.open()
    }

    fun setPreviewSize() {
        val surfaceView = this.surfaceView
        val width = this.surfaceLayout.width.toDouble()
        val height = this.surfaceLayout.height.toDouble()
        // The layout's height over width is compared with the picture's width over height, so a
        // landscape picture is fitted into a portrait frame.
        val screenRatio = height / width
        val previewRatio = camera!!.parameters.pictureSize.let {
            it.width.toDouble() / it.height.toDouble()
        }
        val fileWidth: Double
        val fileHeight: Double
        // For example, a 1080 by 1920 layout gives 1.778 and a 4000 by 3000 picture gives 1.333,
        // so the width stays 1080 and the height becomes 1440.
        if (previewRatio > screenRatio) {
            fileHeight = height
            fileWidth = height / previewRatio
        } else {
            fileWidth = width
            fileHeight = width * previewRatio
        }
        val params = FrameLayout.LayoutParams(fileWidth.toInt(), fileHeight.toInt())
        params.gravity = Gravity.CENTER
        surfaceView.layoutParams = params
        surfaceView.holder.setFixedSize(fileWidth.toInt(), fileHeight.toInt())
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Depends on surfaceCreated having opened the camera first.
        setCameraDisplayOrientation(this, Camera.CameraInfo.CAMERA_FACING_BACK, camera!!)
        val parameters = camera!!.parameters
        var bestSize: Camera.Size? = null
        for (size in parameters.supportedPictureSizes) {
            val sizeRatio = size.width.toDouble() / size.height.toDouble()
            // Keeps the size with the smallest width-to-height ratio, so 4:3 (1.333) beats 16:9
            // (1.778); among equal ratios the first one found stays.
            if (bestSize === null || sizeRatio < bestSize.width.toDouble() / bestSize.height.toDouble()) {
                bestSize = size
            }
        }
        if (bestSize != null)
        parameters.setPictureSize(bestSize.width, bestSize.height)

        bestSize = null
        for (size in parameters.supportedPreviewSizes) {
            val sizeRatio = size.width.toDouble() / size.height.toDouble()
            if (bestSize === null || sizeRatio < bestSize.width.toDouble() / bestSize.height.toDouble()) {
                bestSize = size
            }
        }
        if (bestSize != null)
            parameters.setPreviewSize(bestSize.width, bestSize.height)
        parameters.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        try {
            camera!!.setPreviewDisplay(holder)
        } catch (exception: IOException) {
            exception.printStackTrace()
        }
        // The parameters must be applied before setPreviewSize, which reads the picture size back
        // from the camera.
        camera!!.parameters = parameters
        setPreviewSize()
        camera!!.startPreview()
        isPreviewing = true
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Releasing hands the camera back, so it can be reopened when the surface is created
        // again.
        camera!!.stopPreview()
        camera!!.release()
        camera = null
    }
}
