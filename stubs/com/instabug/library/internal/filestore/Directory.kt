// Stand-in for the absent host core library: a directory of the file store (a java.io.File).
package com.instabug.library.internal.filestore

import java.io.File

open class Directory(path: String) : File(path) {
    constructor(parent: Directory, name: String) : this(File(parent, name).path)
}
