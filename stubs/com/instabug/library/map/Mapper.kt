// Stand-in for the absent host core library: maps one value to another.
package com.instabug.library.map

interface Mapper<From, To> {
    fun map(from: From): To
}
