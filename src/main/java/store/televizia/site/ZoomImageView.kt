/*
 * Shows one image fitted to the view and lets the user zoom and pan it by editing a single Matrix.
 * That Matrix is then assigned as the image matrix. Both detectors see every touch, and each
 * gesture changes the matrix and curS, calls fix to clamp the translation, then reassigns
 * imageMatrix so the view redraws. reset recomputes the fitted scale whenever the image or the
 * view size changes.
 */
package store.televizia.site

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

/** Image view with zooming:
 *  pinch to zoom (with focus), drag to pan when zoomed in, double-tap to toggle zoom,
 *  a single tap calls [onTap]. */
class ZoomImageView(c: Context) : ImageView(c) {
    var onTap: (() -> Unit)? = null
    private val matrix = Matrix()
    /**
     * Scratch buffer for the nine matrix values that fix reads, adjusts and writes back.
     */
    private val vals = FloatArray(9)
    /**
     * minS is the fit scale from reset and the lower zoom bound. curS tracks the current total
     * scale so gestures can apply relative factors.
     */
    private var minS = 1f
    private var curS = 1f

    private val scaleDetector = ScaleGestureDetector(c,
        object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(d: ScaleGestureDetector): Boolean {
                // Clamps the scale between fit and five times fit. For example, with minS 0.5,
                // curS 2.4 and factor 1.2, the result 2.88 clamps to 2.5, so f = 2.5 / 2.4 ≈ 1.042
                // is posted onto the existing matrix.
                val s = (curS * d.scaleFactor).coerceIn(minS, minS * 5f)
                val f = s / curS
                matrix.postScale(f, f, d.focusX, d.focusY)
                curS = s; fix(); imageMatrix = matrix
                return true
            }
        })

    private val gestureDetector = GestureDetector(c, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true here lets the detector go on to report taps, double-taps and scrolls for
        // this gesture.
        override fun onDown(e: MotionEvent) = true
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            onTap?.invoke(); return true
        }
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // The 1.1 margin treats a nearly fitted image as fitted. With minS 0.5, curS 0.52
            // zooms to 1.25 around the tap point, and curS 1.25 returns to 0.5.
            val target = if (curS > minS * 1.1f) minS else minS * 2.5f
            val f = target / curS
            matrix.postScale(f, f, e.x, e.y)
            curS = target; fix(); imageMatrix = matrix
            return true
        }
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            if (curS <= minS * 1.01f) return false // no panning unless zoomed in
            // dx and dy are the scroll distances since the last event, so they are negated to move
            // the image with the finger.
            matrix.postTranslate(-dx, -dy); fix(); imageMatrix = matrix
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
        setBackgroundColor(Color.BLACK)
    }

    /**
     * post defers reset until after layout, because reset does nothing while width or height is 0.
     */
    override fun setImageBitmap(bm: Bitmap?) { super.setImageBitmap(bm); post { reset() } }
    override fun setImageDrawable(d: Drawable?) { super.setImageDrawable(d); post { reset() } }
    /**
     * Refitting here discards any zoom the user had applied.
     */
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) { super.onSizeChanged(w, h, ow, oh); reset() }

    private fun reset() {
        val d = drawable ?: return
        // Skips views without a size yet and drawables that report no intrinsic size, which avoids
        // division by zero below.
        if (width == 0 || height == 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return
        val w = d.intrinsicWidth.toFloat(); val h = d.intrinsicHeight.toFloat()
        // For example, a 1080x1920 view and a 2000x1000 image give min(0.54, 1.92) = 0.54. The
        // image is drawn at 1080x540 and shifted down by 690 to center it.
        minS = minOf(width / w, height / h)
        matrix.reset()
        matrix.postScale(minS, minS)
        matrix.postTranslate((width - w * minS) / 2f, (height - h * minS) / 2f)
        curS = minS; imageMatrix = matrix
    }

    /** keep the image inside the view (center when smaller than the viewport) */
    private fun fix() {
        val d = drawable ?: return
        matrix.getValues(vals)
        val w = d.intrinsicWidth * vals[Matrix.MSCALE_X]
        val h = d.intrinsicHeight * vals[Matrix.MSCALE_Y]
        var tx = vals[Matrix.MTRANS_X]
        var ty = vals[Matrix.MTRANS_Y]
        // When the scaled image is wider than the view, tx stays between width - w and 0 so no gap
        // shows at either edge. For example, width 1080 and w 2700 allow tx in [-1620, 0].
        tx = if (w <= width) (width - w) / 2f else tx.coerceIn(width - w, 0f)
        ty = if (h <= height) (height - h) / 2f else ty.coerceIn(height - h, 0f)
        vals[Matrix.MTRANS_X] = tx; vals[Matrix.MTRANS_Y] = ty
        matrix.setValues(vals)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(e)
        gestureDetector.onTouchEvent(e)
        // Stops the parent from intercepting while zoomed in or pinching, so its scrolling cannot
        // take the gesture. At fit scale, one-finger drags remain available to the parent.
        parent?.requestDisallowInterceptTouchEvent(curS > minS * 1.01f || e.pointerCount > 1)
        return true
    }
}
