/*
 * Marker interface for the future that async transforms return.
 */
package concurrent

interface ObservableFuture
