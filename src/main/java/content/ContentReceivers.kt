/*
 * Builds content payloads through one interface, using either the platform ContentInfo builder or
 * a compat builder that only stores the fields, and offers content to a view. Only a platform
 * ContentInfo is passed to the view's receive path; any other content comes back untouched, as
 * though nothing was consumed.
 */
package content

import android.content.ClipData
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo
import android.view.View

interface ContentInfoBuilder {
    fun setLinkUri(uri: Uri?)
    fun setExtras(extras: Bundle?)

    /** The platform ContentInfo on SDK 31+, the compat builder itself below. */
    fun build(): Any
}

/**
 * Forwards each setter to the platform builder, a class that exists only on SDK 31 and later.
 */
class PlatformContentInfoBuilder(clip: ClipData, source: Int) : ContentInfoBuilder {
    private val builder = ContentInfo.Builder(clip, source)

    override fun setLinkUri(uri: Uri?) {
        builder.setLinkUri(uri)
    }

    override fun setExtras(extras: Bundle?) {
        builder.setExtras(extras)
    }

    override fun build(): Any = builder.build()
}

/**
 * Records the fields on itself, and build returns the same object, so callers read clip, source,
 * linkUri and extras back from it.
 */
class CompatContentInfoBuilder : ContentInfoBuilder {
    var clip: ClipData? = null
    var source = 0
    var linkUri: Uri? = null
        private set
    var extras: Bundle? = null
        private set

    override fun setLinkUri(uri: Uri?) {
        linkUri = uri
    }

    override fun setExtras(extras: Bundle?) {
        this.extras = extras
    }

    override fun build(): Any = this
}

object ContentReceivers {
    /** Returns what the view left unconsumed, or null when it took all. */
    fun receiveContent(view: View, content: Any): Any? =
        if (content is ContentInfo) view.performReceiveContent(content) else content
}
