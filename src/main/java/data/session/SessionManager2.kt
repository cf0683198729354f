package data.session

import android.content.Context

/**
 * Creates ad sessions.
 */
object SessionManager2 {

    fun create(context: Context): AdSession = AdSession(context)
}
