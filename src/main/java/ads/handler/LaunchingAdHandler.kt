/*
 * Hands each response to a ResponseWorker inside a coroutine on the IO scope.
 */
package ads.handler

import android.content.Context
import com.wortise.ads.AdResponse
import ads.response.ResponseWorker
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class LaunchingAdHandler(context: Context) : AdHandler(context) {

    private var job: Job? = null

    override fun cancel() {
        super.cancel()
        job?.cancel()
    }

    override fun handle(adResponse: AdResponse) {
        // Each call replaces this reference, so cancel stops only the latest launch.
        job = scope.launch {
            ResponseWorker(this@LaunchingAdHandler, adResponse).process()
        }
    }

}
