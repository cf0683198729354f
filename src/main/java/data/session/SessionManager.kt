/*
 * Gives each caller a new AdSession bound to the given context.
 */
package data.session

import android.content.Context

/**
 * Creates ad sessions.
 */
object SessionManager {

    fun create(context: Context): AdSession = AdSession(context)
}
