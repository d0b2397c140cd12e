/*
 * Lets the user drag a rectangle over a full-screen image and saves the enclosed pixels as a named
 * template in TemplateStore. The image comes from the file path passed as EXTRA_IMAGE_PATH. If no
 * path is given, or the user taps recapture, it comes from ScreenCapture instead. The crop view
 * reports its selection in view coordinates, and the activity keeps it that way in cropRect.
 * fitCenterToImage maps it to bitmap pixels only when showing coordinates or saving, so the
 * mapping uses the image view's current size; cropSelection then cuts the bitmap.
 */
package com.renbebex.assistant

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.renbebex.assistant.capture.ScreenCapture
import com.renbebex.assistant.databinding.ActivityTemplateCropBinding
import com.renbebex.assistant.store.TemplateStore

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 模板区域框选页。
 * 启动时：如果 intent 携带截图文件路径，直接用这张图；
 * 否则启动时临时截一张。用户在屏幕上拖拽框选目标区域，
 * 点保存后区域内图像作为模板（区域中心点即点击坐标）存入 TemplateStore。
 */
class TemplateCropActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTemplateCropBinding
    /**
     * Bitmap shown in cropImage; stays null until a load or capture succeeds, and while null, save
     * does nothing.
     */
    private var fullShot: Bitmap? = null
    /**
     * Selection in view coordinates, not image pixels; reset to null whenever a new image is
     * shown.
     */
    private var cropRect: RectF? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTemplateCropBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.cropView.onCropChanged = { rect ->
            if (rect == null) {
                cropRect = null
                binding.cropCoords.text = "请拖拽框选"
            } else {
                // Stores a copy, so later changes to the rect object passed in by the view don't
                // alter the stored selection.
                cropRect = RectF(rect)
                updateCropCoords(rect)
            }
        }
        binding.btnRecapture.setOnClickListener { capture() }
        binding.btnSaveTemplate.setOnClickListener { save() }

        val path = intent.getStringExtra(EXTRA_IMAGE_PATH)
        if (!path.isNullOrEmpty()) {
            loadFromFile(path)
        } else {
            capture()
        }
    }

    /** 视图坐标 → 图片像素坐标（fitCenter 缩放换算） */
    private fun viewToImage(r: RectF): RectF {
        val bmp = fullShot ?: return r
        val iv = binding.cropImage
        return fitCenterToImage(bmp, iv.width.toFloat(), iv.height.toFloat(), r)
    }

    private fun updateCropCoords(r: RectF) {
        // Before layout the image view has zero size and the mapping would return view coordinates
        // unchanged, so no text is shown then.
        if (fullShot == null || binding.cropImage.width <= 0 || binding.cropImage.height <= 0) return
        val t = cropCoordsText(viewToImage(r))
        if (binding.cropCoords.text != t) binding.cropCoords.text = t
    }

    private fun loadFromFile(path: String) {
        // A null decode result or a thrown error both close the activity, since there is no image
        // to crop.
        val bmp: Bitmap? = try { BitmapFactory.decodeFile(path) } catch (e: Throwable) { null }
        if (bmp == null) {
            Toast.makeText(this, "截图加载失败，请重试", Toast.LENGTH_LONG).show()
            finish()
            return
        }
        fullShot = bmp
        binding.cropImage.setImageBitmap(bmp)
        cropRect = null
        binding.cropView.clearSelection()
        binding.cropCoords.text = "请拖拽框选"
        binding.templateName.setText("模板 ${SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(Date())}")
    }

    private fun capture() {
        // Unlike a failed file load, a failed capture keeps the activity open along with any image
        // already shown.
        val bmp = ScreenCapture.capture()
        if (bmp == null) { Toast.makeText(this, "截图失败，请确认已授权截屏", Toast.LENGTH_LONG).show(); return }
        fullShot = bmp
        binding.cropImage.setImageBitmap(bmp)
        cropRect = null
        binding.cropView.clearSelection()
        binding.cropCoords.text = "请拖拽框选"
    }

    private fun save() {
        val bmp = fullShot ?: return
        val r = cropRect
        if (r == null) {
            Toast.makeText(this, "请先在屏幕上拖拽框选目标区域", Toast.LENGTH_SHORT).show()
            return
        }
        val cropped = cropSelection(bmp, viewToImage(r))
        if (cropped == null) {
            Toast.makeText(this, "框选区域太小", Toast.LENGTH_SHORT).show()
            return
        }
        // 大小自检：裁切尺寸相对屏幕过大时，识别匹配易失败，提示用户缩小框选
        val dw = resources.displayMetrics.widthPixels / 2f
        val cw = cropped.width.toFloat()
        if (cw > dw * 0.9f) {
            Toast.makeText(this, "框选区域偏宽（${cropped.width}px），保存后识别匹配可能失败，建议缩小框选区域", Toast.LENGTH_LONG).show()
        }
        val name = binding.templateName.text.toString()
        // 偏移量记为矩形中心 (width/2, height/2)
        val t = TemplateStore.save(name, cropped, cropped.width / 2, cropped.height / 2)
        Toast.makeText(this, "模板已保存: ${t.name}", Toast.LENGTH_SHORT).show()
        finish()
    }

    companion object {
        const val EXTRA_IMAGE_PATH = "image_path"
    }
}

/** 视图坐标 → 图片像素坐标（fitCenter 缩放换算），框选页与悬浮面板的截图框选共用 */
internal fun fitCenterToImage(bmp: Bitmap, vw: Float, vh: Float, r: RectF): RectF {
    val iw = bmp.width.toFloat(); val ih = bmp.height.toFloat()
    // With no laid-out view there is no scale to apply, so the rect comes back unmapped.
    if (vw <= 0 || vh <= 0) return r
    // Example: a 1080x2400 bitmap in a 540x1000 view gives scale min(0.5, 0.4167) = 0.4167. The
    // image then shows 450 px wide, so offX is 45 and offY is 0, and view x 270 maps to
    // (270-45)/0.4167 = 540.
    val scale = minOf(vw / iw, vh / ih)
    val offX = (vw - iw * scale) / 2f
    val offY = (vh - ih * scale) / 2f
    // Clamping keeps each edge inside the bitmap, so a drag past the letterbox bars lands on the
    // image border.
    fun fx(x: Float) = ((x - offX) / scale).toInt().coerceIn(0, bmp.width - 1)
    fun fy(y: Float) = ((y - offY) / scale).toInt().coerceIn(0, bmp.height - 1)
    return RectF(fx(r.left).toFloat(), fy(r.top).toFloat(),
                 fx(r.right).toFloat(), fy(r.bottom).toFloat())
}

/** 选区（图片像素）的坐标文字：左上、右下与宽高 */
internal fun cropCoordsText(ir: RectF): String =
    "(${ir.left.toInt()},${ir.top.toInt()}) " +
        "(${ir.right.toInt()},${ir.bottom.toInt()})  " +
        "${ir.width().toInt()}x${ir.height().toInt()}"

/** 按图片像素选区裁出模板图；两边都按图片像素计，任一边不足 8 时返回 null */
internal fun cropSelection(bmp: Bitmap, ir: RectF): Bitmap? {
    // Mapped edges lie within 0..size-1, so left plus width never passes the bitmap edge; an
    // inverted rect gives a negative size and is rejected below.
    val width = (ir.right - ir.left).toInt()
    val height = (ir.bottom - ir.top).toInt()
    if (width < 8 || height < 8) return null
    return Bitmap.createBitmap(bmp, ir.left.toInt(), ir.top.toInt(), width, height)
}
