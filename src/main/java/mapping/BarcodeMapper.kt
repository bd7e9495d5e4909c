/*
 * Builds the barcode message map and nests the batch's width and height under size.
 */
package mapping

import plugin.ScanBatch

object BarcodeMapper {
    fun toMap(batch: ScanBatch): Map<String, Any?> = mapOf(
        "name" to "barcode",
        "data" to batch.barcodes,
        "size" to mapOf("width" to batch.width, "height" to batch.height)
    )
}
