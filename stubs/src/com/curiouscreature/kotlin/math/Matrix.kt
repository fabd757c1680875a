// Stand-in for the unserved kotlin-math library (matrices): only the members this app calls.
// A Mat4 is stored column-major: x, y, z, w are its columns, and m[column, row] reads one entry.
package com.curiouscreature.kotlin.math

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

data class Mat4(
    var x: Float4 = Float4(x = 1.0f),
    var y: Float4 = Float4(y = 1.0f),
    var z: Float4 = Float4(z = 1.0f),
    var w: Float4 = Float4(w = 1.0f)
) {
    constructor(m: Mat4) : this(m.x.copy(), m.y.copy(), m.z.copy(), m.w.copy())

    companion object {
        fun identity() = Mat4()
    }

    operator fun get(column: Int): Float4 = when (column) {
        0 -> x
        1 -> y
        2 -> z
        3 -> w
        else -> throw IllegalArgumentException("column must be in 0..3")
    }

    operator fun get(column: Int, row: Int): Float = get(column)[row]

    operator fun set(column: Int, v: Float4) {
        val target = get(column)
        for (row in 0..3) target[row] = v[row]
    }

    operator fun set(column: Int, row: Int, v: Float) {
        get(column)[row] = v
    }

    /** The matrix product this * m: applying the result applies m first, then this. */
    operator fun times(m: Mat4): Mat4 {
        val result = Mat4()
        for (c in 0..3) for (r in 0..3) {
            var sum = 0.0f
            for (k in 0..3) sum += this[k, r] * m[c, k]
            result[c, r] = sum
        }
        return result
    }
}

/** A turn of angle degrees about axis, counter-clockwise looking down the axis. */
fun rotation(axis: Float3, angle: Float): Mat4 {
    val length = sqrt(axis.x * axis.x + axis.y * axis.y + axis.z * axis.z)
    val x = axis.x / length
    val y = axis.y / length
    val z = axis.z / length
    val r = Math.toRadians(angle.toDouble())
    val c = cos(r).toFloat()
    val s = sin(r).toFloat()
    val t = 1.0f - c
    return Mat4(
        Float4(x * x * t + c, y * x * t + z * s, z * x * t - y * s, 0.0f),
        Float4(x * y * t - z * s, y * y * t + c, z * y * t + x * s, 0.0f),
        Float4(x * z * t + y * s, y * z * t - x * s, z * z * t + c, 0.0f),
        Float4(w = 1.0f)
    )
}

/** Gauss-Jordan elimination with partial pivoting; a singular matrix throws. */
fun inverse(m: Mat4): Mat4 {
    // a[row] holds row `row` of m, then the same row of the identity.
    val a = Array(4) { row -> DoubleArray(8) { col -> if (col < 4) m[col, row].toDouble() else if (col - 4 == row) 1.0 else 0.0 } }
    for (col in 0..3) {
        val pivot = (col..3).maxByOrNull { abs(a[it][col]) }!!
        if (a[pivot][col] == 0.0) throw ArithmeticException("Matrix is not invertible")
        val tmp = a[pivot]; a[pivot] = a[col]; a[col] = tmp
        val p = a[col][col]
        for (j in 0..7) a[col][j] /= p
        for (row in 0..3) if (row != col) {
            val f = a[row][col]
            if (f != 0.0) for (j in 0..7) a[row][j] -= f * a[col][j]
        }
    }
    val result = Mat4()
    for (c in 0..3) for (r in 0..3) result[c, r] = a[r][c + 4].toFloat()
    return result
}
