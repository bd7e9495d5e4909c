/*
 * An unordered set of capture-result checks with no duplicates.
 */
package requests

import camera2.CaptureResultCheck

class CaptureCallbackSet {
    val callbacks = HashSet<CaptureResultCheck>()
}
