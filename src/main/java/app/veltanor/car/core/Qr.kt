package app.veltanor.car.core

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * QR encoding with ZXing's QR encoder.
 */
object Qr {
    /**
     * @return the module matrix, dark modules true (quiet zone of 2 included)
     * @throws com.google.zxing.WriterException when [text] cannot be encoded
     */
    fun encode(text: String): Array<BooleanArray> {
        // Size 0 lets the encoder use the symbol's own size, one module per cell. Level M recovers
        // roughly 15% damaged modules.
        val matrix = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, 0, 0,
            mapOf(EncodeHintType.MARGIN to 2, EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M),
        )
        // The matrix is read as [x, y], so the result is indexed [y][x], rows first.
        return Array(matrix.height) { y -> BooleanArray(matrix.width) { x -> matrix[x, y] } }
    }
}
