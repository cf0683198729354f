package data.session

import android.content.Context
import ads.response.ResponseWorker
import com.wortise.ads.AdResponse

/**
 * One ad session: handles responses through [ResponseWorker] until it is cancelled.
 */
class AdSession(private val context: Context) {

    @Volatile
    private var cancelled = false

    fun cancel() {
        cancelled = true
    }

    suspend fun handle(adResponse: AdResponse) {
        if (cancelled) return
        ResponseWorker(context, adResponse).process()
    }
}
