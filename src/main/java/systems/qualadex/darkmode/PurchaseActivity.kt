package systems.qualadex.darkmode

/**
 * Private to this file; other files need their own tag.
 */
private const val LOG_TAG = "BILLING"
