/*
 * Holds the host's method result that still awaits an answer, or null.
 */
package handlers

import plugin.MethodResult

class PendingResultHolder(var pendingResult: MethodResult?)
