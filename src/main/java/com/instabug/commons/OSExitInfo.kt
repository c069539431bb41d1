/*
 * Carries one process exit record with a lazily opened trace stream.
 */
package com.instabug.commons

import java.io.InputStream

data class OSExitInfo(
  val internalReason: Int,
  val timestamp: Long,
  val importance: Int,
  val traceStream: () -> InputStream?,
)
