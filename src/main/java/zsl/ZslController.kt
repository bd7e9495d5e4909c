/*
 * Holds the bounded frame queue that acquired images are buffered into.
 */
package zsl

import control.WorkQueue

class ZslController(val imageBuffer: WorkQueue)
