package data.models

/**
 * The identity fields of a cell, by name (for example "ci", "tac", "mcc").
 */
data class CellIdentityData(val values: Map<String, Any>)
