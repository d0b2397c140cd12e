/*
 * Robolectric tests with native graphics. They cover Node and Task JSON round trips and defaults,
 * and TaskStore rejecting ids and imported names that would leave its folders. They also cover
 * TemplateStore scaling the long side down to 720 px, TemplateMatcher on seeded synthetic images,
 * and Recorder turning click and scroll events into timed steps. After each test the recorder is
 * stopped and its steps drained, so no recording carries over.
 */
package com.renbebex.assistant

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.provider.MediaStore
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.renbebex.assistant.model.ConditionType
import com.renbebex.assistant.model.FailStrategy
import com.renbebex.assistant.model.Node
import com.renbebex.assistant.model.NodeType
import com.renbebex.assistant.model.Task
import com.renbebex.assistant.model.VarOp
import com.renbebex.assistant.record.Recorder
import com.renbebex.assistant.store.TaskStore
import com.renbebex.assistant.store.TemplateStore
import com.renbebex.assistant.vision.TemplateMatcher
import java.io.File
import java.time.Duration
import java.util.Random
import org.json.JSONException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RulesTest {
    /**
     * A getter, so every use fetches the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun resetRecorder() { Recorder.stop(); Recorder.consumeSteps() }

    @Test
    fun nodeAndTaskJsonRoundTripAndDefaults() {
        // Every constructor field gets a value other than its default, so the round trip covers
        // each one.
        val n = Node("n7", NodeType.IF, "看见按钮", 1, 2, 3, 4, 450, "t1", 0.9, 1, "0,0,10,10", "custom", 5, 100,
            7, 8, FailStrategy.GOTO, 20, 30, 9, "n1", "你好", ConditionType.VARIABLE, "p", VarOp.GE, "3", "v", "4", "com.other")
        assertEquals(n, Node.fromJson(JSONObject(n.toJson().toString())))
        val bare = Node("n0", NodeType.CLICK_COORD)
        // An empty object decodes to a node equal to Node("n0", CLICK_COORD), so every field has a
        // default.
        assertEquals(bare, Node.fromJson(JSONObject()))
        // A null region is left out of the JSON and reads back as null.
        assertFalse(bare.toJson().has("region"))
        assertNull(Node.fromJson(bare.toJson()).region)
        // 未知的枚举名回落到默认值
        assertEquals(Node("n2", NodeType.CLICK_COORD),
            Node.fromJson(JSONObject("""{"id":"n2","type":"NOPE","onFail":"X","conditionType":"Y","varOp":"Z"}""")))

        val t = Task("t1", "任务", "说明", 3, 500, mutableListOf(n, bare), 1.5, 2, 100, 200)
        assertEquals(t, Task.fromJson(JSONObject(t.toJson().toString())))
        // A "nodes" value that is not an array gives no nodes, and every other field takes the
        // default listed below.
        val d = Task.fromJson(JSONObject("""{"nodes":"x"}"""))
        assertEquals(listOf("", "未命名任务", "", 1, 1000L, 1.0, 0, 0),
            listOf(d.id, d.name, d.description, d.loopCount, d.loopIntervalMs, d.speed, d.retryOnFail, d.nodes.size))
        // An array holding a non-object element throws instead.
        assertThrows(JSONException::class.java) { Task.fromJson(JSONObject("""{"nodes":[1]}""")) }
    }

    @Test
    fun taskStoreKeepsNamesInsideItsFolders() {
        val ok = TaskStore.create("正常")
        assertEquals("正常", TaskStore.get(ok.id)!!.name)
        // A decoy file that "../escape" would reach if task files sat one directory below
        // filesDir.
        val outside = File(app.filesDir, "escape.json").apply { writeText(ok.toJson().toString()) }
        for (bad in listOf("../escape", "a/b")) {
            // Ids containing a path separator or ".." are refused by save, get and delete alike.
            assertFalse(TaskStore.save(Task(bad, "坏")))
            assertNull(TaskStore.get(bad))
            assertFalse(TaskStore.delete(bad))
        }
        // The decoy survives, and the list holds only the valid task.
        assertTrue(outside.exists())
        assertEquals(listOf(ok.id), TaskStore.list().map { it.id })

        // 共享目录里的文件名同样不得跳出 templates 目录
        val cr = app.contentResolver
        // An entry in the export folder whose display name tries to climb out of the templates
        // directory.
        val uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "../evil.png")
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/renbebex_export")
        })!!
        cr.openOutputStream(uri)!!.use { it.write(byteArrayOf(1, 2, 3)) }
        // The result pairs the number of tasks imported with the error lines; here no task is
        // imported and the bad name is reported.
        assertEquals(0 to listOf("模板恢复失败: ../evil.png"), TaskStore.importFromDownload())
        assertFalse(File(app.filesDir, "evil.png").exists())
    }

    @Test
    fun templateStoreScalesLongSideTo720() {
        fun bmp(w: Int, h: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // 1440x360 is scaled by 0.5 to 720x180, and the offsets 100,50 are halved with it to
        // 50,25.
        val wide = TemplateStore.save("宽", bmp(1440, 360), 100, 50)
        assertEquals(listOf(720, 180, 50, 25), listOf(wide.width, wide.height, wide.offsetX, wide.offsetY))
        assertEquals(720 to 180, TemplateStore.loadBitmap(wide)!!.let { it.width to it.height })
        // Images already within 720 px keep their size and offsets; a blank name gets a generated
        // name starting "模板 ".
        val small = TemplateStore.save("", bmp(100, 50), 10, 5)
        assertEquals(listOf(100, 50, 10, 5), listOf(small.width, small.height, small.offsetX, small.offsetY))
        assertTrue(small.name.startsWith("模板 "))
        // 2000x10 scales by 0.36, and the 3.6 px short side comes out as 8, not 4.
        val thin = TemplateStore.save("细", bmp(2000, 10), 0, 0)
        assertEquals(720 to 8, thin.width to thin.height)
        // The list returns templates in save order.
        assertEquals(listOf(wide.id, small.id, thin.id), TemplateStore.list().map { it.id })
    }

    @Test
    fun matcherFindsPlantedTemplateOnly() {
        // A fixed seed makes every image identical from run to run.
        val rnd = Random(7)
        // 8x8 的随机灰度块
        fun blocks(w: Int, h: Int): Bitmap {
            val px = IntArray(w * h)
            for (by in 0 until h step 8) for (bx in 0 until w step 8) {
                // An opaque gray: alpha 0xFF and the same value in each channel.
                val g = rnd.nextInt(256); val c = (0xFF shl 24) or (g shl 16) or (g shl 8) or g
                for (y in by until minOf(by + 8, h)) for (x in bx until minOf(bx + 8, w)) px[y * w + x] = c
            }
            return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888)
        }
        val screen = blocks(480, 800)
        // The template is a 96x96 copy cut from the screen at (200,320), so a perfect match exists
        // there.
        val tpl = Bitmap.createBitmap(screen, 200, 320, 96, 96)
        // A null region searches the whole screen; hits carry their top-left corner.
        val hit = TemplateMatcher.findMatches(screen, tpl, 0.9, null).first()
        assertEquals(200 to 320, hit.x to hit.y)
        assertTrue(hit.score > 0.99)
        // A region that contains the spot still reports full-screen coordinates.
        assertEquals(200 to 320, TemplateMatcher.findMatches(screen, tpl, 0.9, Rect(150, 300, 400, 500)).first().let { it.x to it.y })
        // The region ends at y=300, above the spot's top edge at 320, so nothing is found.
        assertTrue(TemplateMatcher.findMatches(screen, tpl, 0.9, Rect(0, 0, 480, 300)).isEmpty())
        // A region wholly outside the 480-wide screen gives no matches instead of an error.
        assertTrue(TemplateMatcher.findMatches(screen, tpl, 0.9, Rect(500, 0, 600, 200)).isEmpty())
        // Unrelated random blocks score below 0.9 everywhere.
        assertTrue(TemplateMatcher.findMatches(screen, blocks(96, 96), 0.9, null).isEmpty())

        // 平滑图案一处原样、三处带噪声：四处都要找到
        fun gray(g: Int) = Color.rgb(g.coerceIn(0, 255), g.coerceIn(0, 255), g.coerceIn(0, 255))
        val smooth = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
        // A smooth sine-cosine pattern with grays from about 28 to 228.
        for (y in 0 until 96) for (x in 0 until 96) smooth.setPixel(x, y, gray((128 + 100 * Math.sin(x / 40.0) * Math.cos(y / 30.0)).toInt()))
        val field = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        // The background is noise in the range 100–139.
        for (y in 0 until 800) for (x in 0 until 480) field.setPixel(x, y, gray(100 + rnd.nextInt(40)))
        val spots = listOf(41 to 43, 300 to 60, 60 to 400, 320 to 600)
        spots.forEachIndexed { i, (sx, sy) ->
            for (y in 0 until 96) for (x in 0 until 96) field.setPixel(sx + x, sy + y,
                gray(Color.red(smooth.getPixel(x, y)) + if (i == 0) 0 else rnd.nextInt(81) - 40))
        }
        // The threshold is lowered to 0.8 for the noisy copies. Exactly four results means each
        // spot yields one hit, within 3 px of its corner.
        val found = TemplateMatcher.findMatches(field, smooth, 0.8, null)
        assertEquals(4, found.size)
        for ((sx, sy) in spots) assertTrue(found.any { Math.abs(it.x - sx) <= 3 && Math.abs(it.y - sy) <= 3 })
    }

    @Test
    fun recorderTurnsClicksAndScrollsIntoSteps() {
        // Builds an event for a package, with an optional source node whose screen bounds serve as
        // the click or scroll position.
        fun event(type: Int, pkg: String, bounds: Rect?, dy: Int = 0) = AccessibilityEvent.obtain(type).apply {
            packageName = pkg; scrollDeltaX = 0; scrollDeltaY = dy
            if (bounds != null) shadowOf(this).setSourceNode(AccessibilityNodeInfo.obtain().apply { setBoundsInScreen(bounds) })
        }
        fun advance(ms: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
        // Trace of this sequence. The click in the app's own package and the click with empty
        // bounds are dropped. The com.other click lands at the centre (200,230) of its bounds,
        // 1000 ms after start. The two scrolls, 500 ms and 600 ms after the click, add 100 + 50 =
        // 150 px to a swipe starting at the centre (160,200) of (0,100,320,300).
        Recorder.start()
        advance(1000)
        Recorder.onEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, app.packageName, Rect(0, 0, 50, 50)))
        Recorder.onEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.other", Rect(100, 200, 300, 260)))
        Recorder.onEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.other", Rect()))
        advance(500)
        Recorder.onEvent(event(AccessibilityEvent.TYPE_VIEW_SCROLLED, "com.other", Rect(0, 100, 320, 300), 100))
        advance(100)
        Recorder.onEvent(event(AccessibilityEvent.TYPE_VIEW_SCROLLED, "com.other", null, 50))
        advance(299)
        // At 299 ms after the last scroll, only the click has been emitted; the swipe is still
        // open.
        val click = Recorder.consumeSteps().single()
        assertEquals(Recorder.StepType.CLICK, click.type)
        assertEquals(listOf(200, 230, 1000L, "com.other"), listOf(click.x, click.y, click.deltaMs, click.packageName))
        advance(1)
        // stop() returns the swipe from (160,200) to (160,350). Its deltaMs is 500 from the click,
        // and its swipeMs of 100 spans the first to the last scroll.
        val swipe = Recorder.stop().single()
        assertEquals(Recorder.StepType.SWIPE, swipe.type)
        assertEquals(listOf(160, 200, 160, 350), listOf(swipe.x, swipe.y, swipe.x2, swipe.y2))
        assertEquals(500L to 100L, swipe.deltaMs to swipe.swipeMs)

        // 合计不超过 20 px 的滚动视为抖动
        Recorder.start()
        // A total of 15 px is within the 20 px limit, so no step is made.
        Recorder.onEvent(event(AccessibilityEvent.TYPE_VIEW_SCROLLED, "com.other", null, 15))
        advance(300)
        assertTrue(Recorder.stop().isEmpty())

        // 最后一次滚动后不足 300ms 就停止：滑动照样记下，下次录制不带旧滑动
        Recorder.start()
        Recorder.onEvent(event(AccessibilityEvent.TYPE_VIEW_SCROLLED, "com.other", null, 200))
        advance(100)
        // stop() closes the open swipe even though 300 ms had not passed.
        assertEquals(listOf(Recorder.StepType.SWIPE), Recorder.stop().map { it.type })
        Recorder.start()
        advance(1000)
        Recorder.onEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.other", Rect(100, 200, 300, 260)))
        // The new recording holds only the click, so stop() left no swipe behind for it.
        assertEquals(listOf(Recorder.StepType.CLICK), Recorder.stop().map { it.type })
    }
}
