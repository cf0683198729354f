package data.geosmart

/**
 * The GeoSmart part of the consent configuration.
 */
class GeoSmartInfo
