/*
 * Holds one jobsite geofence: project, label, centre, radius in meters, dwell seconds.
 */
package ca.daldalio.tmc

data class ShellFence(
    val projectId: String,
    val label: String,
    val latitude: Double,
    val longitude: Double,
    val radiusMeters: Int,
    val dwellSeconds: Int)
