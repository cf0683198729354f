/*
 * Runs one ad session at a time for responses that carry items, handling it in a coroutine on the
 * IO scope. Cancel ends both the session and its job, so a later response can start a new session.
 */
package ads.handler

import android.content.Context
import com.wortise.ads.AdResponse
import data.session.AdSession
import data.session.SessionManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class CollectionAdHandler(context: Context) : AdHandler(context) {

    private var session: AdSession? = null
    private var job: Job? = null

    override fun cancel() {
        super.cancel()

        session?.cancel()
        session = null

        job?.cancel()
    }

    override fun shouldHandle(adResponse: AdResponse): Boolean =
        adResponse.items?.isNotEmpty() == true

    override fun handle(adResponse: AdResponse) {
        // Responses that arrive while a session exists are ignored.
        if (session != null) return

        val session = SessionManager.create(this)
            .also { this.session = it }

        job = scope.launch {
            session.handle(adResponse)
        }
    }

}
