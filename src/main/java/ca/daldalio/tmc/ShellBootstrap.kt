/*
 * Carries the bootstrap's fences, optional release and starting web path.
 */
package ca.daldalio.tmc

data class ShellBootstrap(
    val geofences: List<ShellFence>,
    val release: ShellRelease?,
    val startPath: String)
