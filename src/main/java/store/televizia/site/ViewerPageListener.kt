/*
 * Shows a one-based counter on page change, so page 0 of 5 reads "1 / 5".
 */
package store.televizia.site

import android.widget.TextView
import androidx.viewpager.widget.ViewPager

class ViewerPageListener(private val cnt: TextView, private val urls: List<String>) : ViewPager.SimpleOnPageChangeListener() {
    override fun onPageSelected(p: Int) { cnt.text = "${p + 1} / ${urls.size}" }
}
