/*
 * Host reply interface, plus a scan batch of barcode maps with its frame size.
 */
package plugin

/** The host's method result. */
interface MethodResult {
    fun success(result: Any?)
    fun error(code: String, message: String?, details: Any?)
}

class ScanBatch(val barcodes: List<Map<String, Any?>>, val width: Int, val height: Int)
