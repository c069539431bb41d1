// Stand-in for the absent host core library: builds an error message from a message and a throwable.
package com.instabug.library.util.extenstions

/** "message: ExceptionClass - exception message". */
fun constructErrorMessage(message: String, throwable: Throwable): String =
    "$message: ${throwable.javaClass.simpleName} - ${throwable.message}"
