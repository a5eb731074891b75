/*
 * Mutable record of one app: required store path, other fields defaulted.
 */
package com.cylafen.pipcamera.models

data class AppIcon(
    var playStorePath: String,
    var appName: String = "",
    var appDesc: String = "",
    var icon: Int = -1,
    var iconUrl: String? = null
)
