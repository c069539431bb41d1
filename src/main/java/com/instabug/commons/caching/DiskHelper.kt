/*
 * Builds the on-disk paths that incidents use and packs repro screenshots into an incident's
 * folder.
 */
package com.instabug.commons.caching

import android.content.Context
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Where incidents keep their files: "<files>/crashes_incidents/<type>/<id>".
 */
object DiskHelper {
    fun getIncidentSavingDirectory(ctx: Context, type: String, id: String): File =
        File(ctx.filesDir, "crashes_incidents${File.separator}$type${File.separator}$id").apply { mkdirs() }

    fun getIncidentStateFile(savingDir: File, name: String): File = File(savingDir, "$name.txt")

    /**
     * Zips the repro screenshots into the incident's folder; the path is null when there are none.
     * The zip is not encrypted.
     */
    fun getReproScreenshotsZipPath(
        ctx: Context,
        id: String,
        savingDir: File,
        reproScreenshotsDir: File
    ): Pair<String?, Boolean> {
        // Only regular files at the top level are zipped; an unreadable folder counts as empty.
        val screenshots = reproScreenshotsDir.listFiles()?.filter { it.isFile }.orEmpty()
        if (screenshots.isEmpty()) return null to false
        val zip = File(savingDir.apply { mkdirs() }, "repro_screenshots_$id.zip")
        // An existing zip of the same name is overwritten, and each entry is named after its file.
        ZipOutputStream(zip.outputStream()).use { out ->
            screenshots.forEach { file ->
                out.putNextEntry(ZipEntry(file.name))
                file.inputStream().use { it.copyTo(out) }
                out.closeEntry()
            }
        }
        return zip.absolutePath to false
    }
}
