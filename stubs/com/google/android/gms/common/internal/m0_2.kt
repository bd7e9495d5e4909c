// Stand-in for a Play services precondition check: a(message, condition) throws when it fails.
package com.google.android.gms.common.internal

object m0_2 {
    fun a(message: String, condition: Boolean) {
        if (!condition) throw IllegalArgumentException(message)
    }
}
