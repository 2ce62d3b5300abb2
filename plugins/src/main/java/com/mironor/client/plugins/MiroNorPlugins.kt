/*
 * Declares a singleton object that has no members, fields or state.
 */
package com.mironor.client.plugins

object MiroNorPlugins {

}
