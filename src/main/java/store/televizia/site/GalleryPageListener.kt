/*
 * Forwards each selected page index to the `upd` callback.
 */
package store.televizia.site

import androidx.viewpager.widget.ViewPager

class GalleryPageListener(private val upd: (Int) -> Unit) : ViewPager.SimpleOnPageChangeListener() {
    override fun onPageSelected(i: Int) = upd(i)
}
