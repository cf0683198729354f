package ads.response

import android.content.Context
import com.wortise.ads.AdResponse
import kotlinx.coroutines.ensureActive
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.coroutineContext

/**
 * Processes an ad response: calls each URL of its items in order. A URL that fails is skipped; cancelling the
 * coroutine stops before the next one.
 */
internal class ResponseWorker(private val context: Context, private val adResponse: AdResponse) {

    suspend fun process() {
        adResponse.items.orEmpty().forEach { url ->
            coroutineContext.ensureActive()
            runCatching { call(url) }
        }
    }

    private fun call(url: String) {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.setRequestProperty("User-Agent", context.packageName)
            connection.responseCode
        } finally {
            connection.disconnect()
        }
    }
}
