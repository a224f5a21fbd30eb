/*
 * Holds a log tag string that only code in this file can reference.
 */
package systems.qualadex.darkmode

private const val LOG_TAG = "MainActivity"
