/*
 * Prints each world that MiroNorAPI.lookupWorlds returns, one per line.
 */
package com.mironor.example

import com.mironor.client.MiroNorAPI

fun main() {
    MiroNorAPI.lookupWorlds().forEach(::println)
}
