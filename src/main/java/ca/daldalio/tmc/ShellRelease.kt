/*
 * Carries release details; fields absent from JSON arrive empty, zero or false.
 */
package ca.daldalio.tmc

data class ShellRelease(
    val version: String,
    val versionCode: Int,
    val downloadUrl: String,
    val sha256: String,
    val updateRequired: Boolean,
    val updateAvailable: Boolean,
    val releaseNotes: String)
