/*
 * Stores each task as a pretty-printed JSON file named after its id in a private "tasks" folder,
 * and copies tasks and template files to and from a shared Downloads/renbebex_export folder.
 * Every file path built from an id or an imported name goes through childFile, so it cannot point
 * outside its folder. list, get, save and delete work on the private folder. exportAll and
 * importFromDownload pick MediaStore on Android 10 and later, and direct file access below that.
 * Import calls save, so imported tasks are stamped and written the same way as edited ones.
 */
package com.renbebex.assistant.store

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.annotation.RequiresApi
import com.renbebex.assistant.App
import com.renbebex.assistant.model.Task
import com.renbebex.assistant.util.Logs
import org.json.JSONObject
import java.io.File
import java.util.UUID

/** Task persistence + export/import. Tasks live in filesDir/tasks as per-task JSON files. */
object TaskStore {
    /**
     * Calls mkdirs every time, so callers can read or write without first checking that the folder
     * exists.
     */
    private fun dir(): File = File(App.ctx().filesDir, "tasks").apply { mkdirs() }

    /**
     * Resolves both paths to canonical form and accepts only a direct child of base. For example,
     * "../x.json" resolves outside root and "a/b.json" resolves one level too deep, so both return
     * null.
     */
    private fun childFile(base: File, name: String): File? {
        val root = base.canonicalFile
        val f = File(root, name).canonicalFile
        return if (f.parentFile == root) f else null
    }

    /**
     * Returns null when the id would escape the tasks folder. get, save and delete all treat null
     * as failure.
     */
    private fun taskFile(id: String): File? = childFile(dir(), "$id.json")

    fun list(): List<Task> {
        val files = dir().listFiles { f -> f.extension == "json" }
        // Sorts newest first by file modification time. save rewrites the file, so a task that was
        // just saved moves to the front.
        val all = files?.sortedByDescending { it.lastModified() }
        if (all == null) return emptyList()
        Logs.i("任务列表: 目录 ${all.size} 个文件")
        // A file that fails to parse is logged and skipped, so one corrupt file does not hide the
        // other tasks.
        val ok = all.mapNotNull { f ->
            try {
                JSONObject(f.readText()).let { Task.fromJson(it) }
            } catch (e: Throwable) {
                Logs.e("任务解析失败: ${f.name}", e); null
            }
        }
        Logs.i("任务列表: 解析成功 ${ok.size} 个")
        return ok
    }

    /**
     * Returns null for three cases: an id that escapes the folder, a missing file, or JSON that
     * fails to parse.
     */
    fun get(id: String): Task? {
        val f = taskFile(id) ?: return null
        if (!f.exists()) return null
        return try {
            JSONObject(f.readText()).let { Task.fromJson(it) }
        } catch (e: Throwable) {
            Logs.e("任务读取失败", e); null
        }
    }

    fun save(task: Task): Boolean {
        // Changes the caller's task object: it gives it an id if it has none, and stamps updatedAt
        // before writing. Both changes stay even when the write fails.
        if (task.id.isEmpty()) task.id = UUID.randomUUID().toString()
        task.updatedAt = System.currentTimeMillis()
        return try {
            val f = taskFile(task.id)
                ?: throw IllegalArgumentException("invalid task id: ${task.id}")
            f.writeText(task.toJson().toString(2))
            true
        } catch (e: Throwable) {
            Logs.e("任务保存失败", e); false
        }
    }

    fun create(name: String): Task {
        val t = Task(id = UUID.randomUUID().toString(), name = name)
        // The save result is ignored, so the returned task may not exist on disk.
        save(t)
        return t
    }

    fun delete(id: String): Boolean {
        // Returns false both for an id that escapes the folder and for a file that is not there.
        val ok = taskFile(id)?.delete() ?: false
        Logs.i("删除任务 $id: 结果=$ok")
        return ok
    }

    // ---- Export / Import ----
    // Android 10+ (Q): write directly via MediaStore to Download/renbebex_export/
    // Android 9 and below: fall back to public Downloads directory.
    fun exportAll(): Boolean {
        // Starts true and turns false on any failed write, so the result means every file was
        // exported.
        var ok = true
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val cr = App.ctx().contentResolver
                for (t in list()) {
                    // The whole "name_first8ofid" string is sanitized here. The branch for older
                    // Android sanitizes only the name part.
                    val fn = "${sanitizeName("${t.name}_${t.id.take(8)}")}.json"
                    val bytes = t.toJson().toString(2).toByteArray(Charsets.UTF_8)
                    // The write comes before "&& ok" so that it still runs after an earlier
                    // failure. The other order would short-circuit and skip all the remaining
                    // files.
                    ok = writeToDownloads(cr, fn, "application/json", bytes) && ok
                }
                val tplDir = File(App.ctx().filesDir, "templates")
                tplDir.listFiles()?.forEach { f ->
                    val mime = if (f.extension.equals("png", true)) "image/png"
                               else "application/json"
                    ok = writeToDownloads(cr, f.name, mime, f.readBytes()) && ok
                }
            } else {
                // Android 9-: direct file write to public Downloads
                val dest = File(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS
                    ), "renbebex_export"
                )
                // In this branch one exception stops the whole export. The files written before it
                // stay in place, and the catch below returns false.
                dest.mkdirs()
                for (t in list()) {
                    File(dest, "${sanitizeName(t.name)}_${t.id.take(8)}.json")
                        .writeText(t.toJson().toString(2))
                }
                val tplDir = File(App.ctx().filesDir, "templates")
                tplDir.listFiles()?.forEach { f ->
                    File(dest, f.name).writeBytes(f.readBytes())
                }
            }
        } catch (e: Throwable) {
            Logs.e("导出失败", e); ok = false
        }
        return ok
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun writeToDownloads(
        cr: ContentResolver,
        name: String, mime: String, data: ByteArray
    ): Boolean {
        return try {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/renbebex_export"
                )
                // The entry is inserted as pending, so it stays hidden from other apps until the
                // data is written and the flag is cleared below.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val uri = cr.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI, values
            ) ?: return false
            cr.openOutputStream(uri)?.use { it.write(data) } ?: return false
            // Clears the values so the update below changes only the pending flag, not the name or
            // path again.
            values.clear()
            values.put(MediaStore.MediaColumns.IS_PENDING, 0)
            cr.update(uri, values, null, null)
            true
        } catch (e: Throwable) {
            Logs.e("导出文件失败 $name", e); false
        }
    }

    /**
     * Replaces \ / : * ? " < > | with underscores, then trims. If nothing is left, it falls back
     * to "task". For example, "a/b: c " becomes "a_b_ c".
     */
    private fun sanitizeName(s: String): String =
        s.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim().ifEmpty { "task" }

    /**
     * Import from Download/renbebex_export/.  (count, list of detailed errors)
     * Android 10+: reads via MediaStore ContentResolver.
     * Android 9-: reads via public Downloads directory.
     */
    fun importFromDownload(): Pair<Int, List<String>> {
        // count holds the number of tasks saved successfully. errors collects one message per file
        // that failed, so a partial import is reported rather than aborted.
        var count = 0; val errors = mutableListOf<String>()
        val tplDest = File(App.ctx().filesDir, "templates").apply { mkdirs() }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val cr = App.ctx().contentResolver
                val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
                val projection = arrayOf(
                    MediaStore.Downloads._ID,
                    MediaStore.Downloads.DISPLAY_NAME,
                    MediaStore.Downloads.MIME_TYPE
                )
                // The trailing % in the argument also matches files in subfolders under
                // renbebex_export.
                val selection =
                    "${MediaStore.Downloads.RELATIVE_PATH} LIKE ?"
                val selArgs = arrayOf(
                    "${Environment.DIRECTORY_DOWNLOADS}/renbebex_export/%"
                )
                cr.query(
                    collection, projection, selection, selArgs, null
                )?.use { c ->
                    val nameCol = c.getColumnIndexOrThrow(
                        MediaStore.Downloads.DISPLAY_NAME
                    )
                    val mimeCol = c.getColumnIndexOrThrow(
                        MediaStore.Downloads.MIME_TYPE
                    )
                    val idCol = c.getColumnIndexOrThrow(
                        MediaStore.Downloads._ID
                    )
                    while (c.moveToNext()) {
                        // Rows with no display name are skipped without adding an error.
                        val name = c.getString(nameCol) ?: continue
                        val mime = c.getString(mimeCol) ?: ""
                        val uri = ContentUris.withAppendedId(
                            collection, c.getLong(idCol)
                        )
                        // Files are routed by MIME type here, but by extension in the branch for
                        // older Android.
                        if (mime == "image/png") {
                            try {
                                // The display name comes from shared storage, so it must resolve
                                // to a direct child of the templates folder before anything is
                                // written.
                                val target = childFile(tplDest, name)
                                    ?: throw IllegalArgumentException("invalid name: $name")
                                cr.openInputStream(uri)?.use { ins ->
                                    target.writeBytes(ins.readBytes())
                                }
                            } catch (e: Throwable) {
                                errors.add("模板恢复失败: $name")
                            }
                            continue
                        }
                        // The templates' index goes back beside the PNGs, not in as a task.
                        if (name == "index.json") {
                            try {
                                cr.openInputStream(uri)?.use {
                                    TemplateStore.mergeIndex(String(it.readBytes(), Charsets.UTF_8))
                                }
                            } catch (e: Throwable) {
                                errors.add("模板恢复失败: $name")
                            }
                            continue
                        }
                        // Files that are neither PNG templates nor .json are ignored without
                        // adding an error.
                        if (!name.endsWith(".json")) continue
                        try {
                            val text = cr.openInputStream(uri)?.use {
                                String(it.readBytes(), Charsets.UTF_8)
                            } ?: throw RuntimeException("read null")
                            val t = Task.fromJson(JSONObject(text))
                            // An imported task keeps its own id, so save overwrites any local task
                            // with the same id. A task without an id gets a fresh one and is added
                            // as new.
                            if (t.id.isEmpty()) t.id = UUID.randomUUID().toString()
                            if (save(t)) count++
                            else errors.add("保存失败: $name")
                        } catch (e: Throwable) {
                            errors.add("解析失败: $name")
                        }
                    }
                } ?: run { errors.add("无法访问导出目录") }
            } else {
                // Android 9-: direct file read
                val dir = File(
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS
                    ), "renbebex_export"
                )
                if (!dir.exists())
                    // Returns early with a single error. Nothing has been imported at this point.
                    return 0 to listOf("导出目录不存在")
                // PNG templates are restored before the JSON tasks are read.
                dir.listFiles { f -> f.extension == "png" }?.forEach { f ->
                    try {
                        File(tplDest, f.name).writeBytes(f.readBytes())
                    } catch (e: Throwable) {
                        errors.add("模板恢复失败: ${f.name}")
                    }
                }
                File(dir, "index.json").takeIf { it.exists() }?.let { f ->
                    try {
                        TemplateStore.mergeIndex(f.readText())
                    } catch (e: Throwable) {
                        errors.add("模板恢复失败: ${f.name}")
                    }
                }
                dir.listFiles { f -> f.extension == "json" && f.name != "index.json" }?.forEach { f ->
                    try {
                        val t = Task.fromJson(JSONObject(f.readText()))
                        if (t.id.isEmpty()) t.id = UUID.randomUUID().toString()
                        if (save(t)) count++
                        else errors.add("保存失败: ${f.name}")
                    } catch (e: Throwable) {
                        errors.add("解析失败: ${f.name}")
                    }
                }
            }
        } catch (e: Throwable) {
            // An unexpected failure ends the import early. Tasks already saved stay saved and are
            // still counted in the result.
            errors.add("导入异常: ${e.message}")
        }
        return count to errors
    }
}
