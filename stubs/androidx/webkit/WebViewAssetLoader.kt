// Stand-in for AndroidX's androidx.webkit.WebViewAssetLoader, which no registry here serves: the members that the
// Cordova framework jar calls. A request to the set domain (https, or http where allowed) goes to the handler of the
// first registered path prefix that answers it, with the rest of the path.
package androidx.webkit

import android.net.Uri
import android.webkit.WebResourceResponse

class WebViewAssetLoader private constructor(
    private val domain: String,
    private val httpAllowed: Boolean,
    private val handlers: List<Pair<String, PathHandler>>
) {
    fun interface PathHandler {
        fun handle(path: String): WebResourceResponse?
    }

    fun shouldInterceptRequest(url: Uri): WebResourceResponse? {
        val schemeAllowed = url.scheme == "https" || (httpAllowed && url.scheme == "http")
        val path = url.path
        if (!schemeAllowed || url.authority != domain || path == null) return null
        for ((prefix, handler) in handlers) {
            if (path.startsWith(prefix)) handler.handle(path.substring(prefix.length))?.let { return it }
        }
        return null
    }

    class Builder {
        private var domain = "appassets.androidplatform.net"
        private var httpAllowed = false
        private val handlers = ArrayList<Pair<String, PathHandler>>()

        fun setDomain(domain: String) = apply { this.domain = domain }
        fun setHttpAllowed(httpAllowed: Boolean) = apply { this.httpAllowed = httpAllowed }
        fun addPathHandler(path: String, handler: PathHandler) = apply { handlers.add(path to handler) }
        fun build() = WebViewAssetLoader(domain, httpAllowed, handlers)
    }
}
