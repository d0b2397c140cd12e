/*
 * A stand-in for the system's media store, a host service: on a device MediaStore's provider
 * (authority "media") keeps the shared Downloads folder. This plain ContentProvider keeps the
 * Downloads entries as files in a temporary folder of the run, with just the calls TaskStore's
 * export and import make: insert (DISPLAY_NAME, MIME_TYPE, RELATIVE_PATH, IS_PENDING), openFile,
 * update (IS_PENDING) and query (_ID, DISPLAY_NAME, MIME_TYPE, RELATIVE_PATH, IS_PENDING; a
 * selection "<column> LIKE ?"). As on a device, RELATIVE_PATH is kept with a trailing "/" and
 * pending entries are left out of queries.
 *
 * Robolectric 4.18.1 installs its own FakeMediaProvider under "media" (it keeps RELATIVE_PATH
 * without the trailing "/", so TaskStore's "Download/renbebex_export/%" finds nothing).
 * MediaStoreStubPlugin, named in META-INF/services, runs at the start of every test's (and the
 * start's) set-up, before the Application exists: it turns the fake off and registers this
 * provider, which attaches itself to the Application on its first insert or query.
 */
package com.renbebex.assistant.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowContentResolver

class MediaStoreStub : ContentProvider() {
    private class Entry(val id: Long, val name: String, val mime: String, val path: String, var pending: Int)

    private val entries = mutableListOf<Entry>()
    private lateinit var dir: File

    override fun onCreate(): Boolean = true

    private fun ready() {
        if (context != null) return
        attachInfo(RuntimeEnvironment.getApplication(), ProviderInfo().apply { authority = MediaStore.AUTHORITY })
        dir = RuntimeEnvironment.getTempDirectory().create("host-media-store").toFile()
    }

    private fun entry(uri: Uri): Entry? = entries.firstOrNull { it.id == ContentUris.parseId(uri) }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        ready()
        val v = values ?: ContentValues()
        val e = Entry(
            (entries.maxOfOrNull { it.id } ?: 0) + 1,
            v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: return null,
            v.getAsString(MediaStore.MediaColumns.MIME_TYPE) ?: "application/octet-stream",
            (v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: "Download").trimEnd('/') + "/",
            v.getAsInteger(MediaStore.MediaColumns.IS_PENDING) ?: 0
        )
        entries.add(e)
        File(dir, "${e.id}").createNewFile()
        return ContentUris.withAppendedId(uri, e.id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val e = entry(uri) ?: throw java.io.FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(dir, "${e.id}"), ParcelFileDescriptor.parseMode(mode))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        ready()
        val e = entry(uri) ?: return 0
        values?.getAsInteger(MediaStore.MediaColumns.IS_PENDING)?.let { e.pending = it }
        return 1
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        ready()
        val cols = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING)
        // "<column> LIKE ?": % is any run of characters, _ any one character, letters match either case
        val like = selection?.let { s ->
            val col = s.substringBefore(" LIKE ?").trim()
            val re = Regex(selectionArgs!![0].split("%").joinToString(".*") { part ->
                part.split("_").joinToString(".") { Regex.escape(it) }
            }, RegexOption.IGNORE_CASE)
            col to re
        }
        val c = MatrixCursor(cols)
        for (e in entries) {
            if (e.pending != 0) continue
            fun value(col: String): Any? = when (col) {
                MediaStore.MediaColumns._ID -> e.id
                MediaStore.MediaColumns.DISPLAY_NAME -> e.name
                MediaStore.MediaColumns.MIME_TYPE -> e.mime
                MediaStore.MediaColumns.RELATIVE_PATH -> e.path
                MediaStore.MediaColumns.IS_PENDING -> e.pending
                else -> null
            }
            if (like != null && !like.second.matches(value(like.first)?.toString() ?: "")) continue
            c.addRow(cols.map { value(it) })
        }
        return c
    }

    override fun getType(uri: Uri): String? = entry(uri)?.mime

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
}

class MediaStoreStubPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        System.setProperty("robolectric.installFakeMediaProvider", "false")
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, MediaStoreStub())
    }
}
