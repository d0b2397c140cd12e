/*
 * Stores template images as PNG files in an app-private templates directory, with their metadata
 * kept in a JSON array index. Reads go through list(), which parses the whole index. save,
 * saveRecorded and delete rebuild the array from list(), and mergeIndex rebuilds it from list()
 * plus the imported entries; each then rewrites the index file whole. Saving shrinks the bitmap
 * with normalize(), rescales the offset to match, writes the image and then the index.
 */
package com.renbebex.assistant.store

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.renbebex.assistant.App
import com.renbebex.assistant.util.Logs
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

object TemplateStore {
    private fun dir(): File = File(App.ctx().filesDir, "templates").apply { mkdirs() }
    private fun indexFile(): File = File(dir(), "index.json")

    fun list(): List<Template> {
        // A missing or unparsable index reads as empty rather than failing.
        val idx = try { JSONArray(indexFile().readText()) } catch (e: Throwable) { JSONArray() }
        val out = mutableListOf<Template>()
        for (i in 0 until idx.length()) {
            val o=idx.getJSONObject(i)
            out.add(
                Template(
                    o.optString("id"),
                    o.optString("name","未命名"), o.optString("file"),
                    o.optInt("offsetX"),
                   o.optInt("offsetY"), o.optInt("width"), o.optInt("height"), o.optLong("createdAt"))) }
        return out }

    /**
     * Parses the full index on every call.
     */
    fun get(id:String): Template?= list().firstOrNull { it.id==id }

    /**
     * decodeFile yields null for an undecodable file, and thrown errors are logged and also give
     * null.
     */
    fun loadBitmap(t:Template): Bitmap? = try{ BitmapFactory.decodeFile(File(dir(), t.fileName).absolutePath)} catch(e:Throwable){ Logs.e("模板图片加载失败", e); null}

    /* Scale the template down so its longer side is at most 720 px,
       keeping the aspect ratio. */
    private fun normalize(bmp:Bitmap): Bitmap{
        val MAX=720
        // Bitmaps that are already small enough are returned as the same instance, unscaled.
        val longSide=max(bmp.width,bmp.height); if(longSide<=MAX) return bmp
        // Example: a 3000x20 bitmap gives s=0.24, so the width becomes 720 and the height 4.8,
        // which truncates to 4 and is raised to 8.
        val s=MAX/longSide.toFloat(); val w=(bmp.width*s).toInt().coerceAtLeast(8); val h=(bmp.height*s).toInt().coerceAtLeast(8)
        return Bitmap.createScaledBitmap(bmp,w,h,true)
    }

    /* Save the bitmap as a new template. The offsets are scaled along with
       the normalized bitmap; an empty name gets a timestamped default. */
    fun save(name:String, bmp:Bitmap, offsetX:Int, offsetY:Int): Template {
        val id= UUID.randomUUID().toString(); val fileName="$id.png"
        val f=File(dir(), fileName)
        val norm=normalize(bmp)
        val sx= if(norm.width>0) bmp.width.toFloat()/norm.width else 1f
        val sy= if(norm.height>0) bmp.height.toFloat()/norm.height else 1f
        FileOutputStream(f).use { norm.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val defName=
            "模板 "+SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(Date())
        // The offset is divided by the size ratio: 1440x900 scales by 0.5 to 720x450, sx is 2, so
        // offsetX 100 is stored as 50.
        val t=Template(
            id, name.ifEmpty{defName}, fileName,
            (offsetX/sx).toInt(), (offsetY/sy).toInt(), norm.width, norm.height, System.currentTimeMillis()
        )
        // The index is rewritten whole, with the new entry appended after all existing ones.
        val arr = JSONArray(); list().forEach{arr.put(it.toJson())}; arr.put(t.toJson())
        indexFile().writeText(arr.toString(2))
        return t }

    /* Save a recorded template, named after the given offset and the time,
       and return its id. */
    fun saveRecorded(bmp:Bitmap,offsetX:Int,offsetY:Int):String {
        // Follows the same steps as save(), but uses a generated name and returns the id instead
        // of the template.
        val id=UUID.randomUUID().toString(); val fileName="$id.png"; val f=File(dir(), fileName)
        val norm=normalize(bmp); val sx=if(norm.width>0) bmp.width.toFloat()/norm.width else 1f; val sy=if(norm.height>0) bmp.height.toFloat()/norm.height else 1f
        FileOutputStream(f).use{norm.compress(Bitmap.CompressFormat.PNG, 100, it)}; val stamp=SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(Date())
        val t=Template(id,"录制@(${offsetX},${offsetY}) "+stamp, fileName, (offsetX/sx).toInt(), (offsetY/sy).toInt(), norm.width, norm.height, System.currentTimeMillis())
        val arr = JSONArray(); list().forEach{arr.put (it.toJson())}; arr.put(t.toJson()); indexFile().writeText(arr.toString(2)); return id
    }

    /**
     * An unknown id returns without touching disk; otherwise the image file is removed first, then
     * the index is rewritten without that entry.
     */
    fun delete(id:String) { val t=get(id)?:return; File(dir(), t.fileName).delete(); val arr = JSONArray(); list().filter { it.id!=id }.forEach{arr.put(it.toJson())}; indexFile().writeText(arr.toString(2))
    }

    /** Joins an imported index into this one by id. The imported entry wins, and local-only templates stay. */
    fun mergeIndex(text: String) {
        // Malformed text throws here, before anything is written, so the index stays unchanged.
        val imported = JSONArray(text)
        val ids = (0 until imported.length()).map { imported.getJSONObject(it).optString("id") }.toSet()
        // Local entries whose id also appears in the import are dropped, so a shared id keeps only
        // the imported object.
        val arr = JSONArray(); list().filter { it.id !in ids }.forEach { arr.put(it.toJson()) }
        // Imported objects are copied verbatim after the kept local ones, without passing through
        // Template.
        for (i in 0 until imported.length()) arr.put(imported.getJSONObject(i))
        indexFile().writeText(arr.toString(2))
    }

    /**
     * Keys must match the ones list() reads, including file for fileName.
     */
    private fun Template.toJson()= JSONObject().apply { put("id",id); put("name",name); put("file",fileName); put("offsetX",offsetX); put("offsetY",offsetY); put("width",width); put("height",height); put("createdAt",createdAt) }
}
