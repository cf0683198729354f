package data.models

/**
 * A size in pixels.
 */
data class DimensionsData(val width: Int, val height: Int)
