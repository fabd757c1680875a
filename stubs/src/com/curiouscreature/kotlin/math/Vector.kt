// Stand-in for the unserved kotlin-math library (vectors): only the members this app calls.
package com.curiouscreature.kotlin.math

data class Float3(var x: Float = 0.0f, var y: Float = 0.0f, var z: Float = 0.0f)

data class Float4(var x: Float = 0.0f, var y: Float = 0.0f, var z: Float = 0.0f, var w: Float = 0.0f) {

    operator fun get(index: Int): Float = when (index) {
        0 -> x
        1 -> y
        2 -> z
        3 -> w
        else -> throw IllegalArgumentException("index must be in 0..3")
    }

    operator fun set(index: Int, v: Float) {
        when (index) {
            0 -> x = v
            1 -> y = v
            2 -> z = v
            3 -> w = v
            else -> throw IllegalArgumentException("index must be in 0..3")
        }
    }
}
