// Stand-in for the host's log library (com.lormetia.translate.log): prints to standard error.
package com.lormetia.translate.log

fun log(debug: Boolean = true, tag: String, msg: String) {
    if (debug) System.err.println("$tag: $msg")
}
