/*
 * Base for handlers of an ad response: callers may check shouldHandle before handle, and cancel
 * does nothing unless a subclass overrides it.
 */
package ads.handler

import android.content.Context
import android.content.ContextWrapper
import com.wortise.ads.AdResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal abstract class AdHandler(context: Context) : ContextWrapper(context) {

    /**
     * Created on first use, and each handler instance gets its own.
     */
    protected val scope by lazy { CoroutineScope(Dispatchers.IO) }

    open fun cancel() {
        // Do nothing
    }

    open fun shouldHandle(adResponse: AdResponse): Boolean = true

    abstract fun handle(adResponse: AdResponse)

}
