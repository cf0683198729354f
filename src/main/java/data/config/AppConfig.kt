package data.config

import android.content.Context

/**
 * The ad configuration the app stored ("app_config").
 */
class AppConfig(val appId: String?) {

    companion object {
        fun get(context: Context): AppConfig = AppConfig(
            context.getSharedPreferences("app_config", Context.MODE_PRIVATE).getString("app_id", null)
        )
    }
}
