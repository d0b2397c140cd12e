/*
 * A stand-in for the device's screen and its MediaProjection service: the host's part, not the
 * app's. Robolectric has no MediaProjection service (getMediaProjection returns null), so these
 * shadows, named in src/test/resources/robolectric.properties, give the app a projection whose
 * virtual display shows a picture: the PNG named by -Drenbebex.screen=/path.png, scaled to the
 * display's size (a black screen when none is named). ScreenCapture and CaptureService run
 * unchanged through them.
 *
 * - getMediaProjection(RESULT_OK, data) gives a projection; any other result gives null.
 * - createVirtualDisplay draws the picture into the display's Surface (an ImageReader's) and draws
 *   it again on every acquireLatestImage, as a mirroring display sends frames all the time; the
 *   picture is read anew each time, so a run changes the screen by naming another file. The
 *   display's resize and setSurface are followed. As on Android 14 and up for an app that targets
 *   34, a projection gives one virtual display: a second createVirtualDisplay throws.
 * - stop() calls the callbacks that registerCallback registered, on their handlers.
 *
 * The pixels need NATIVE graphics (@GraphicsMode(NATIVE)): under LEGACY the grant works but the
 * frames hold no pixels.
 */
package com.renbebex.assistant.host

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.IMediaProjection
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.view.Surface
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.GraphicsShadowPicker
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowNativeImageReader
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** The system property that names the screen's picture. */
const val SCREEN_PROPERTY = "renbebex.screen"

@Implements(MediaProjectionManager::class)
class ShadowMediaProjectionManager {
    @Implementation
    protected fun getMediaProjection(resultCode: Int, resultData: Intent?): MediaProjection? {
        if (resultCode != Activity.RESULT_OK || resultData == null) return null
        val app = RuntimeEnvironment.getApplication()
        return MediaProjection(app, null, app.getSystemService(DisplayManager::class.java))
    }
}

@Implements(MediaProjection::class)
class ShadowMediaProjection {
    private val callbacks = LinkedHashMap<MediaProjection.Callback, Handler?>()
    private var stopped = false
    private var displayMade = false

    @Implementation
    protected fun __constructor__(context: Context, impl: IMediaProjection?, displayManager: DisplayManager?) {}

    @Implementation
    protected fun registerCallback(callback: MediaProjection.Callback, handler: Handler?) {
        callbacks[callback] = handler
    }

    @Implementation
    protected fun unregisterCallback(callback: MediaProjection.Callback) {
        callbacks.remove(callback)
    }

    @Implementation
    protected fun createVirtualDisplay(
        name: String, width: Int, height: Int, dpi: Int, flags: Int,
        surface: Surface?, callback: VirtualDisplay.Callback?, handler: Handler?
    ): VirtualDisplay? {
        check(!displayMade) { "one virtual display per projection: resize it or set its surface" }
        displayMade = true
        val dm = RuntimeEnvironment.getApplication().getSystemService(DisplayManager::class.java)
        val display = dm.createVirtualDisplay(name, width, height, dpi, surface, flags, callback, handler)
        val screen = Screen(this, display)
        screens.add(screen)
        screen.draw(width, height)
        return display
    }

    @Implementation
    protected fun stop() {
        if (stopped) return
        stopped = true
        screens.removeIf { it.projection === this }
        for ((cb, h) in callbacks.toList()) if (h != null) h.post { cb.onStop() } else cb.onStop()
    }

    /** A virtual display: the picture drawn into the display's current surface at width x height. */
    class Screen(val projection: ShadowMediaProjection, val display: VirtualDisplay) {
        fun draw(width: Int, height: Int) {
            val surface: Surface = display.surface ?: return
            // Read through a stream: BitmapFactory.decodeFile's close needs java.io opened to
            // Robolectric (the pom's --add-opens), which a run from elsewhere may not have.
            val picture: Bitmap? = System.getProperty(SCREEN_PROPERTY)?.takeIf { it.isNotEmpty() }
                ?.let { p -> File(p).inputStream().use { BitmapFactory.decodeStream(it) } }
            val canvas = surface.lockHardwareCanvas()
            try {
                canvas.drawColor(Color.BLACK)
                if (picture != null) {
                    canvas.drawBitmap(picture, null, Rect(0, 0, width, height), Paint(Paint.FILTER_BITMAP_FLAG))
                }
            } finally {
                surface.unlockCanvasAndPost(canvas)
            }
        }
    }

    companion object {
        /** The live virtual displays. */
        val screens = CopyOnWriteArrayList<Screen>()

        @Resetter
        @JvmStatic
        fun reset() = screens.clear()
    }
}

/**
 * Robolectric's native ImageReader always holds a buffer, so its acquireLatestImage would never
 * stop draining; here it takes a fresh frame: the display draws again and one image is acquired.
 */
@Implements(
    value = ImageReader::class, minSdk = Build.VERSION_CODES.Q,
    isInAndroidSdk = false, shadowPicker = ShadowScreenImageReader.Picker::class,
    callNativeMethodsByDefault = true
)
class ShadowScreenImageReader : ShadowNativeImageReader() {
    @RealObject
    private lateinit var reader: ImageReader

    @Implementation
    protected fun acquireLatestImage(): Image? {
        ShadowMediaProjection.screens.firstOrNull { it.display.surface === reader.surface }?.draw(reader.width, reader.height)
        return reader.acquireNextImage()
    }

    class Picker : GraphicsShadowPicker<Any>(ShadowImageReader::class.java, ShadowScreenImageReader::class.java)
}
