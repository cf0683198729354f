package data.consent

/**
 * The kinds of consent the collectors ask for.
 */
enum class ConsentType {
    PRECISE_GEOLOCATION
}
