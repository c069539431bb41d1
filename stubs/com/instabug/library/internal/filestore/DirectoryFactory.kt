// Stand-in for the absent host core library: makes a directory of the file store, or null when it can't.
package com.instabug.library.internal.filestore

interface DirectoryFactory<out T> {
    operator fun invoke(): T?
}
