/*
 * Renders a string as a QR code inside the view's padding. updateBitmap encodes data with ZXing at
 * the inner size and reuses the cached bitmap when its dimensions match. It paints each module
 * with blockColor or emptyColor and then asks for a redraw, while onDraw only draws the cache.
 * Size changes rerun this by themselves, but setting data, colors, charset or correction level
 * does not, so callers must call updateBitmap afterwards.
 */
package com.velnotix.yisuobao.common.barcode

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.nio.charset.Charset

class QRCodeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : View(context, attrs, defStyleAttr, defStyleRes) {

    var data: String? = null

    var emptyColor: Int = Color.TRANSPARENT

    var errorCorrectionLevel: ErrorCorrectionLevel = ErrorCorrectionLevel.L

    var charset: Charset = Charsets.UTF_8

    var blockColor: Int = Color.BLACK

    private var bitmap: Bitmap? = null

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateBitmap()
    }

    /**
     * Returns null when the inner area is zero or negative, when data is null, or when the writer
     * throws any exception. Callers take null to mean there is nothing to draw.
     */
    private fun generateMatrix(innerWidth: Int, innerHeight: Int): BitMatrix? {
        if (innerWidth <= 0 || innerHeight <= 0) {
            return null
        }
        val data = this.data ?: return null
        val hints = HashMap<EncodeHintType, Any?>()
        hints[EncodeHintType.ERROR_CORRECTION] = errorCorrectionLevel
        hints[EncodeHintType.CHARACTER_SET] = charset
        return try {
            MultiFormatWriter().encode(
                data,
                BarcodeFormat.QR_CODE,
                innerWidth,
                innerHeight,
                hints
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Size excludes padding. For example, width 200 with padding 10 on each side gives 180
     * columns, or the code's own width where that is larger.
     */
    fun updateBitmap() {
        val innerWidth = width - paddingLeft - paddingRight
        val innerHeight = height - paddingTop - paddingBottom
        val matrix = generateMatrix(innerWidth, innerHeight)
        if (matrix == null) {
            bitmap = null
        } else {
            var bitmap = bitmap
            // A new bitmap is made only when the matrix size differs. Otherwise the old one is
            // reused, and the loop below overwrites every pixel, so no earlier code remains.
            if (bitmap == null || bitmap.width != matrix.width || bitmap.height != matrix.height) {
                bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
                this.bitmap = bitmap
            }
            for (x in 0 until matrix.width) {
                for (y in 0 until matrix.height) {
                    bitmap.setPixel(x, y, if (matrix.get(x, y)) blockColor else emptyColor)
                }
            }
        }
        // While the view is detached, only the cached bitmap changes, and a later draw picks it
        // up.
        if (isAttachedToWindow) {
            postInvalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A null bitmap ends the draw early. Otherwise the bitmap is drawn unscaled, offset by the
        // left and top padding.
        canvas.drawBitmap(bitmap ?: return, paddingLeft.toFloat(), paddingTop.toFloat(), null)
    }
}
