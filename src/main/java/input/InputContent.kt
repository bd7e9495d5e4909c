/*
 * Thin wrapper around InputContentInfo: each method forwards to it, and unwrap returns the wrapped
 * object itself, typed as Any.
 */
package input

import android.content.ClipDescription
import android.net.Uri
import android.view.inputmethod.InputContentInfo

class InputContent(private val info: InputContentInfo) {
    fun requestPermission() {
        info.requestPermission()
    }

    fun unwrap(): Any = info

    fun getDescription(): ClipDescription = info.description

    fun getContentUri(): Uri = info.contentUri

    fun getLinkUri(): Uri? = info.linkUri
}
