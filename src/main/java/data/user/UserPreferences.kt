package data.user

import android.content.Context
import java.util.Date

/**
 * The user's profile as the app stored it ("user_preferences": "birth_date" in epoch ms, "email" as a set,
 * "gender").
 */
class UserPreferences(context: Context) {

    private val preferences = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE)

    val birthDate: Date?
        get() = if (preferences.contains("birth_date")) Date(preferences.getLong("birth_date", 0)) else null

    val email: List<String>?
        get() = preferences.getStringSet("email", null)?.sorted()

    val gender: String?
        get() = preferences.getString("gender", null)
}
