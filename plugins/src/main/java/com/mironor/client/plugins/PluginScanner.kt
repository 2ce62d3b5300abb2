/*
 * Provides a singleton whose only member is a compile-time constant holding a relative data-file
 * path string.
 */
package com.mironor.client.plugins

object PluginScanner {

    const val DEFAULT_FILE_PATH = "data/plugins.dat"

}
