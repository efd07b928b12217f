package com.zenritro.rofrost

import android.graphics.ImageDecoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowImageDecoder
import java.io.FileDescriptor
import java.io.FileInputStream

/**
 * Robolectric's legacy ImageDecoder reads no file descriptor, so a picture opened by its Uri
 * (ImageView.setImageURI) is never decoded on SDK 35: this reads the descriptor as a stream instead.
 */
@Implements(ImageDecoder::class, isInAndroidSdk = false)
class ShadowImageDecoderWithLength : ShadowImageDecoder() {
    companion object {
        @JvmStatic
        @Implementation
        fun nCreate(fd: FileDescriptor, length: Long, preferAnimation: Boolean, src: ImageDecoder.Source): ImageDecoder =
            ShadowImageDecoder.nCreate(FileInputStream(fd), ByteArray(8192), preferAnimation, src)
    }
}
