/*
 * Loads a native library once and exposes five of its string getters through a single shared
 * instance.
 */
package com.welbedex.sdk.api

import kotlin.jvm.JvmStatic

class NativeLib private constructor() {

    object Holder {
        val instance = NativeLib()
    }

    companion object {

        init {
            // Must load before any external getter is called, otherwise the calls fail with
            // UnsatisfiedLinkError.
            System.loadLibrary("growattlib")
        }

        @JvmStatic
        fun instance() = Holder.instance
    }

    external fun getKey1(): String

    external fun getKey2(): String

    external fun getKey3(): String

    external fun getKey4(): String

    external fun getKey5(): String

}
