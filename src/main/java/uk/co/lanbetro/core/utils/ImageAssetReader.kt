/*
 * Loads an image from the app's assets and returns it as PNG bytes at an exact width and height.
 * The asset is opened twice. The first pass reads only its dimensions, and the second decodes a
 * subsampled bitmap using the factor from calculateInSampleSize. That bitmap is then scaled and
 * compressed. The result is null when the second decode yields no bitmap.
 */
package uk.co.lanbetro.core.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.ByteArrayOutputStream

class ImageAssetReader {
    companion object {
        fun resizeImage(
            context: Context,
            assetName: String,
            width: Int,
            height: Int
        ): ByteArray? {
            val options = BitmapFactory.Options()
            // A bounds-only decode fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true
            var inputStream = context.assets.open(assetName)
            BitmapFactory.decodeStream(inputStream, null, options)

            options.inJustDecodeBounds = false
            options.inSampleSize = calculateInSampleSize(options, width, height)

            inputStream.close()

            // The first stream was consumed by the bounds pass, so the asset is reopened.
            inputStream = context.assets.open(assetName)
            val inputBitmap = inputStream.use { BitmapFactory.decodeStream(it, null, options) }

            return if (inputBitmap != null) {
                // Scaling to the exact size ignores aspect ratio, so a source of a different shape
                // is stretched.
                val resized = Bitmap.createScaledBitmap(inputBitmap, width, height, true)
                val stream = ByteArrayOutputStream()
                resized.compress(Bitmap.CompressFormat.PNG, 100, stream)
                stream.toByteArray()
            } else {
                null
            }

        }

        private fun calculateInSampleSize(
            options: BitmapFactory.Options,
            reqWidth: Int,
            reqHeight: Int
        ): Int {
            val height = options.outHeight
            val width = options.outWidth
            var inSampleSize = 1

            // Example: 4000x3000 for 400x600 gives widthRatio 10 and heightRatio 5. The smaller,
            // 5, is kept so the decoded bitmap is not far below the requested size, and
            // BitmapFactory may round it down to a power of two.
            if (height > reqHeight || width > reqWidth) {
                val heightRatio = Math.round(height.toFloat() / reqHeight.toFloat())
                val widthRatio = Math.round(width.toFloat() / reqWidth.toFloat())
                inSampleSize = if (heightRatio < widthRatio) heightRatio else widthRatio
            }

            return inSampleSize
        }


    }
}
