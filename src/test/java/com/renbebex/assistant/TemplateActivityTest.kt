/*
 * Robolectric tests for TemplateActivity, run with native graphics so real bitmaps are encoded and
 * their pixels read back. listAndDelete covers row rendering, delete with a confirm dialog, and
 * leaving through the toolbar. pickCropThenListed follows a picked album image through
 * TemplateCropActivity into TemplateStore and back into the list after the activity resumes.
 */
package com.renbebex.assistant

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.renbebex.assistant.capture.cropLeftAndSave
import com.renbebex.assistant.capture.picture
import com.renbebex.assistant.store.TemplateStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TemplateActivityTest {

    /**
     * rowsOf takes the row views of the template RecyclerView in adapter order.
     */
    private fun rows(a: Activity): List<View> = rowsOf(a.findViewById<RecyclerView>(R.id.templateList)!!)

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun listAndDelete() {
        // Rows follow save order, so 甲 is listed first.
        TemplateStore.save("甲", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), 20, 15)
        TemplateStore.save("乙", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 4, 4)
        val a = Robolectric.buildActivity(TemplateActivity::class.java).setup().get()
        val first = rows(a)[0]
        assertEquals(listOf("甲", "乙"), rows(a).map { text(it, R.id.templateName) })
        // The meta line is the pixel size, then " · " and a minute-precision timestamp in the form
        // yyyy-MM-dd HH:mm.
        assertTrue(text(first, R.id.templateMeta).matches(Regex("40x30 · \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d")))
        // The thumbnail keeps the saved bitmap's width of 40.
        assertEquals(40, (first.findViewById<ImageView>(R.id.templateThumb)!!.drawable as BitmapDrawable).bitmap.width)

        // 删除先询问：取消不删，确认才删
        first.findViewById<View>(R.id.btnDeleteTemplate)!!.performClick()
        // Cancel must leave both templates in place. The idle lets the dialog's click handling
        // finish first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, TemplateStore.list().size)
        first.findViewById<View>(R.id.btnDeleteTemplate)!!.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("乙"), TemplateStore.list().map { it.name })
        // The list view refreshes after the confirmed delete, not only the store.
        assertEquals(listOf("乙"), rows(a).map { text(it, R.id.templateName) })

        val toolbar = a.findViewById<Toolbar>(R.id.toolbar)!!
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun pickCropThenListed() {
        val c = Robolectric.buildActivity(TemplateActivity::class.java).setup()
        val a = c.get()
        val sa = shadowOf(a)
        // 取消选择：什么都不发生
        a.findViewById<View>(R.id.fabAlbum)!!.performClick()
        val pick = sa.nextStartedActivity
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("image/*", pick.type)
        // A cancelled picker result opens no crop screen.
        sa.receiveResult(pick, Activity.RESULT_CANCELED, null)
        assertNull(sa.nextStartedActivity)

        val uri = Uri.parse("content://media/external/images/media/7")
        // Registers the PNG under a content URI so the activity can read it through its
        // ContentResolver as if it came from the album.
        shadowOf(a.contentResolver).registerInputStream(uri, picture("album", Color.BLUE, Color.RED).inputStream())
        a.findViewById<View>(R.id.fabAlbum)!!.performClick()
        sa.receiveResult(sa.nextStartedActivity, Activity.RESULT_OK, Intent().setData(uri))
        val crop = sa.nextStartedActivity
        assertEquals(TemplateCropActivity::class.java.name, crop.component!!.className)
        // Launches the crop screen with the exact intent the picker result produced, so the picked
        // URI reaches it.
        cropLeftAndSave(Robolectric.buildActivity(TemplateCropActivity::class.java, crop).setup().get())

        val t = TemplateStore.list().single()
        val img = TemplateStore.loadBitmap(t)!!
        // picture fills the left half blue and the crop lies in that half, so the template's
        // center pixel is blue.
        assertEquals(Color.BLUE, img.getPixel(img.width / 2, img.height / 2))
        // The list reloads on resume, which is how the new template appears.
        c.pause().resume()
        assertEquals(listOf(t.name), rows(a).map { text(it, R.id.templateName) })
    }
}
