/*
 * Fetches images over HTTP on a 4-thread pool, downscales them by powers of two, caches them by
 * url and posts results to the main thread. The view's tag holds its latest url, so results for a
 * reassigned view are dropped.
 */
package store.televizia.site

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/** Простая загрузка картинок с кэшем в памяти (без сторонних библиотек). */
object Img {
    private val cache = object : LruCache<String, Bitmap>(32 * 1024 * 1024) {
        // Measuring in bytes makes the 32 MB limit cap bitmap memory, not entry count.
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    private val pool = Executors.newFixedThreadPool(4)
    private val main = Handler(Looper.getMainLooper())

    fun load(iv: ImageView, url: String, maxPx: Int = 1400, onFail: (() -> Unit)? = null) {
        // тег отмечает, какой url ждёт этот ImageView (защита от переиспользования view)
        iv.tag = url
        // An empty url calls `onFail` at once, on the caller's thread.
        if (url.isEmpty()) { onFail?.invoke(); return }
        cache[url]?.let { iv.setImageBitmap(it); return }
        pool.execute {
            try {
                val c = URL(url).openConnection() as HttpURLConnection
                c.connectTimeout = 10000; c.readTimeout = 20000
                c.setRequestProperty("User-Agent", "TeleviziaSiteApp")
                // Status 400 and up goes to the catch, which calls `onFail` only if the view still
                // waits for this url.
                if (c.responseCode >= 400) throw Exception("http")
                val bytes = c.inputStream.use { it.readBytes() }
                val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opt)
                // уменьшаем в 2 раза, пока ширина не станет меньше maxPx
                var scale = 1
                // Example: with width 5000 and `maxPx` 1400, 5000/2 = 2500 ≥ 1400 gives scale 2.
                // Then 5000/4 = 1250 < 1400 stops the loop, so the bitmap decodes about 2500 wide.
                while (opt.outWidth / (scale * 2) >= maxPx) scale *= 2
                val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
                    BitmapFactory.Options().apply { inSampleSize = scale })
                    ?: throw Exception("decode")
                cache.put(url, bmp)
                main.post { if (iv.tag == url) iv.setImageBitmap(bmp) }
            } catch (e: Exception) {
                main.post { if (iv.tag == url) onFail?.invoke() }
            }
        }
    }
}
