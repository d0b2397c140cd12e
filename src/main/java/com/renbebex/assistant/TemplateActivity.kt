package com.renbebex.assistant

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renbebex.assistant.databinding.ActivityTemplateBinding
import com.renbebex.assistant.databinding.ItemTemplateBinding
import com.renbebex.assistant.store.Template
import com.renbebex.assistant.store.TemplateStore
import com.renbebex.assistant.util.Logs
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 模板管理：列出 TemplateStore 中的模板（缩略图、名称、尺寸与创建时间），可删除；
 * 相册按钮选一张图片，复制到应用缓存后交给 [TemplateCropActivity] 框选保存。
 */
class TemplateActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTemplateBinding
    private val items = mutableListOf<Template>()

    private class Holder(val b: ItemTemplateBinding) : RecyclerView.ViewHolder(b.root)

    private val adapter = object : RecyclerView.Adapter<Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(ItemTemplateBinding.inflate(layoutInflater, parent, false))

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val t = items[position]
            val b = holder.b
            b.templateThumb.setImageBitmap(TemplateStore.loadBitmap(t))
            b.templateName.text = t.name
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date(t.createdAt))
            b.templateMeta.text = "${t.width}x${t.height} · $time"
            b.btnDeleteTemplate.setOnClickListener {
                AlertDialog.Builder(this@TemplateActivity)
                    .setTitle("删除模板")
                    .setMessage("删除「${t.name}」？")
                    .setPositiveButton("删除") { _, _ ->
                        TemplateStore.delete(t.id)
                        refresh()
                        Toast.makeText(this@TemplateActivity, "已删除", Toast.LENGTH_SHORT).show()
                    }.setNegativeButton("取消", null).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTemplateBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.templateList.layoutManager = LinearLayoutManager(this)
        binding.templateList.adapter = adapter
        binding.fabAlbum.setOnClickListener {
            @Suppress("DEPRECATION")
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQ_PICK)
        }
    }

    /** 从框选页返回时列表随之刷新 */
    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        items.clear(); items.addAll(TemplateStore.list())
        adapter.notifyDataSetChanged()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // 取消选择（或没有图片）时什么都不做
        val uri = data?.data
        if (requestCode != REQ_PICK || resultCode != RESULT_OK || uri == null) return
        // 复制到应用自己的文件，框选页按路径读取
        val f = File(cacheDir, "album_pick")
        try {
            contentResolver.openInputStream(uri)!!.use { input -> f.outputStream().use { input.copyTo(it) } }
        } catch (t: Throwable) {
            Logs.e("读取相册图片失败", t)
            Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show()
            return
        }
        startActivity(Intent(this, TemplateCropActivity::class.java)
            .putExtra(TemplateCropActivity.EXTRA_IMAGE_PATH, f.absolutePath))
    }

    companion object {
        private const val REQ_PICK = 2001
    }
}
