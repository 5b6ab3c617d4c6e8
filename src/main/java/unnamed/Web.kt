/*
 * Shows the portal in web views and links them to the players. Setting a parent on
 * WebViewManagerImpl destroys the old views and adds one StbWebViewImpl. PortalManager loads the
 * current profile's URL into the newest view, and pages reach MediaPlayerHelperImpl under the name
 * stb. A failed host lookup opens HostNotFoundDialog for the profile, and KeyInputHandler sends
 * remote keys to a web view as press-and-release pairs.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.telvovia.stb.emu.core.ui.impl.dialogs.web.HostNotFoundDialog
import com.telvovia.stbemu.activities.MainActivity
import kotlinx.coroutines.CoroutineScope
import java.util.function.Consumer

interface PortalHost

class PortalManager(private val config: AppConfigImpl, private val webViews: WebViewManagerImpl) {
    var host: PortalHost? = null

    /** Loads the current profile's portal into the active web view. */
    fun loadPortal() {
        val url = config.profile?.portalUrl ?: return
        webViews.getActiveWebView()?.loadUrl(url)
    }
}

interface WebViewManager

class WebViewManagerImpl(private val config: AppConfigImpl, private val player: MediaPlayerHelperImpl) : WebViewManager {
    var scope: CoroutineScope? = null
    private val webViews = ArrayList<StbWebViewImpl>()

    /** Setting the parent puts a new portal web view into it. */
    var webViewParent: ViewGroup? = null
        set(parent) {
            // Destroying first keeps one portal view per parent; a null parent only destroys.
            destroy()
            field = parent ?: return
            webViews.add(StbWebViewImpl(parent.context, config, player).also { parent.addView(it, ViewGroup.LayoutParams(-1, -1)) })
        }

    /**
     * The newest view is the active one; null when there are none.
     */
    fun getActiveWebView(): WebView? = webViews.lastOrNull()

    fun getWebView(index: Int): WebView? = webViews.getOrNull(index)

    fun getAllWebViews(): List<WebView> = webViews

    fun destroy() {
        for (webView in webViews) {
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
        }
        webViews.clear()
    }
}

/** The portal's web view: the page reaches the players as `stb.play(url)`. */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class StbWebViewImpl(context: Context, private val config: AppConfigImpl, player: MediaPlayerHelperImpl) : WebView(context) {
    private val inputHandler = KeyInputHandler(this)

    init {
        setBackgroundColor(Color.TRANSPARENT)
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // The page can reach only methods marked @JavascriptInterface, such as play.
        addJavascriptInterface(player, "stb")
        webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                // Other error codes are ignored, and the context must be a MainActivity.
                val profile = config.profile ?: return
                if (errorCode == ERROR_HOST_LOOKUP) HostNotFoundDialog(context as MainActivity, profile.id).show()
            }
        }
    }

    fun getInputHandler(): Any = inputHandler

    fun refreshLayout() {
        requestLayout()
        invalidate()
    }
}

enum class RemoteKey(val keyCode: Int) {
    BTN_BACK(KeyEvent.KEYCODE_BACK),
    BTN_EXIT(KeyEvent.KEYCODE_ESCAPE),
    BTN_OK(KeyEvent.KEYCODE_ENTER),
}

class KeyInputHandler(val webView: WebView) {
    fun sendKey(key: RemoteKey) {
        // A down event followed by an up event makes one full key press.
        webView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key.keyCode))
        webView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key.keyCode))
    }
}

/** Gives the handler's web view focus. */
class HandlerLambdas(@Suppress("UNUSED_PARAMETER") id: Int) : (Any?) -> Unit {
    override fun invoke(handler: Any?) {
        (handler as KeyInputHandler).webView.requestFocus()
    }
}

class ConsumerAdapter(private val function: (Any?) -> Unit, @Suppress("UNUSED_PARAMETER") id: Int) : Consumer<Any?> {
    /**
     * Lets a Kotlin function be passed where a java.util.function.Consumer is needed.
     */
    override fun accept(value: Any?) = function(value)
}
