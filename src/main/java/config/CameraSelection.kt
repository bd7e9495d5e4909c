/*
 * Holds a read-only collection of untyped selection items.
 */
package config

class CameraSelection(val items: Collection<Any?>)
