/*
 * Pulls OS exit records for a context, either from a baseline, reporting the old and current
 * baselines, or by count.
 */
package com.instabug.commons

import android.content.Context

interface OSExitInfoExtractor {
  fun extract(ctx: Context, extractionBaseline: Long): Result

  fun extractByCount(ctx: Context, count: Int): List<OSExitInfo>

  class Result(
    val oldBaseline: Long,
    val currentBaseline: Long,
    val infoList: List<OSExitInfo>,
  )
}
