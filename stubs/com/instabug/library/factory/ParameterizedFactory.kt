// Stand-in for the absent host core library: a factory of T from a parameter P.
package com.instabug.library.factory

interface ParameterizedFactory<T, P> {
    fun create(type: P): T?
}
