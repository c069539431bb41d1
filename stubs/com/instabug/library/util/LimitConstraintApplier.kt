// Stand-in for the absent host core library: caps a value at a limit, when one is set.
package com.instabug.library.util

class LimitConstraintApplier {
    /** The cap; null means none. */
    @Volatile
    var limit: Int? = null

    fun applyConstraints(value: Int): Int = limit?.takeIf { it < value } ?: value
}
