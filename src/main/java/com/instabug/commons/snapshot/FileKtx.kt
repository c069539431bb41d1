/*
 * File helpers: rename a file within its own folder, and read or write one Java-serialized object,
 * with the stream closed even on failure.
 */
package com.instabug.commons.snapshot

import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

fun File.rename(newName: String): Boolean = renameTo(File(parentFile, newName))

fun File.readSerializableAsAny(): Any? = ObjectInputStream(inputStream()).use { it.readObject() }

fun File.writeSerializable(obj: Serializable) {
    ObjectOutputStream(outputStream()).use { it.writeObject(obj) }
}
