package network.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import app.gamelauncher.GameLauncher
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File

object BitmapUtil {
    /** A QR code of the text, width by height pixels. */
    fun encodeQr(text: String, width: Int, height: Int): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height, mapOf(EncodeHintType.MARGIN to 1))
        val pixels = IntArray(width * height) { i -> if (matrix[i % width, i / width]) Color.BLACK else Color.WHITE }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /** A copy of base with overlay drawn at x, y; null without a base. */
    fun compose(base: Bitmap?, overlay: Bitmap, x: Float, y: Float): Bitmap? {
        val result = base?.copy(Bitmap.Config.ARGB_8888, true) ?: return null
        Canvas(result).drawBitmap(overlay, x, y, null)
        return result
    }

    /** The bitmap as a JPEG file in the cache, or null when it can't be written. */
    fun saveToFile(bitmap: Bitmap?): File? {
        bitmap ?: return null
        return try {
            val file = File(GameLauncher.getContext().cacheDir, "img_${System.currentTimeMillis()}.jpg")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            file
        } catch (e: Exception) {
            null
        }
    }
}
