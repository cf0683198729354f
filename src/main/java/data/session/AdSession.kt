package data.session

import android.content.Context
import ads.response.ResponseWorker
import com.wortise.ads.AdResponse

/**
 * One ad session: handles responses through [ResponseWorker] until the coroutine running [handle] is cancelled.
 */
class AdSession(private val context: Context) {

    /** Nothing to stop here: cancelling the job that runs [handle] stops the worker before its next call. */
    fun cancel() {
    }

    suspend fun handle(adResponse: AdResponse) {
        ResponseWorker(context, adResponse).process()
    }
}
