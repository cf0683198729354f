/*
 * Reads the current connection state once through NetworkStateReader and copies it into
 * NetworkInfo; any exception from the reader makes the whole result null.
 */
package data.collect

import android.content.Context
import data.models.NetworkInfo
import data.network.NetworkStateReader

/**
 * Kortet [NetworkInfo] — aktuellt anslutningstillstand.
 * Hela kortet ar null om [NetworkStateReader] kraschar.
 */
internal object NetworkInfoCollector {

    /**
     * Utfor [NetworkInfo].
     */
    fun collect(context: Context): NetworkInfo? {
        return runCatching {
            val state = NetworkStateReader(context)
            // isMobile is filled from state.isMetered, not from a network type check.
            NetworkInfo(
                networkType = state.networkType,
                networkSubtype = state.networkSubtype,
                isConnected = state.isConnected,
                isMobile = state.isMetered,
                isRoaming = state.isRoaming
            )
        }.getOrNull()
    }
}
