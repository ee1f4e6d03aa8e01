/*
 * Bitmap helpers: a circular crop, and a file copy that replaces the target.
 */
package com.zalrebex.project.core.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import java.io.File
import java.io.IOException

object ZangiFileUtils {

    /** The bitmap's middle square cut to a circle, inset pixels inside its edge. */
    fun CircleBitmap(bitmap: Bitmap, inset: Int): Bitmap {
        val size = minOf(bitmap.width, bitmap.height)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The circle is drawn first, then SRC_IN keeps only the bitmap pixels inside it and leaves
        // the rest transparent.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - inset, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // Negative offsets centre the longer side: a 200x100 bitmap gives size 100 and is drawn at
        // x −50, so its middle square shows.
        canvas.drawBitmap(bitmap, (size - bitmap.width) / 2f, (size - bitmap.height) / 2f, paint)
        return output
    }

    @Throws(IOException::class)
    fun copyFile(source: File, target: File) {
        source.copyTo(target, overwrite = true)
    }
}
