// Stand-in for the host app's Kotlin extensions: the log tag of any object.
package com.yy.appbase.extensions

val Any.TAG: String
    get() = javaClass.simpleName
