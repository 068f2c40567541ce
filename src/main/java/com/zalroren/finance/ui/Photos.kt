package com.zalroren.finance.ui

import android.graphics.Bitmap
import android.graphics.Matrix

/** Decodes an image, downsampled by a power of two toward maxSide, and rotates it
 *  upright according to its EXIF orientation. Returns null if the bytes can't be decoded. */
fun decodeScaled(bytes: ByteArray, maxSide: Int): Bitmap? {
    // Two passes: measure first so powers-of-two sampling can be applied.
    val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
    android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
    var sample = 1
    // Halves while the next halving still stays at or above maxSide, so the decoded long side
    // stays at least maxSide: 4000 px with maxSide 1000 gives sample 4, a 1000 px side.
    while (bounds.outWidth.coerceAtLeast(bounds.outHeight) / sample / 2 >= maxSide) sample *= 2

    val decoded = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
        android.graphics.BitmapFactory.Options().apply { inSampleSize = sample })
        ?: return null

    // EXIF orientation: without this a portrait photo comes out sideways.
    // Unreadable EXIF data means no rotation.
    val angle = runCatching {
        // Reads EXIF from a fresh stream over the same bytes; the decode passes do not consume the
        // array.
        when (androidx.exifinterface.media.ExifInterface(bytes.inputStream())
            .getAttributeInt(androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION, 1)) {
            // Only plain rotations are handled; mirrored orientations fall to 0 and stay
            // unrotated.
            6 -> 90f; 3 -> 180f; 8 -> 270f; else -> 0f
        }
    }.getOrDefault(0f)
    if (angle == 0f) return decoded

    val m = Matrix().apply { postRotate(angle) }
    // Filtering is on, so rotation is smooth.
    return Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, m, true)
}
