/*
 * Launches MainActivity past the splash and checks its opening state. It expects a bottom
 * navigation with three items and the music item selected, the view pager on its first page, the
 * first question's index label and four answer rows.
 */
package com.welvimex.guessmusic

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test
    fun showsThreeTabsWithTheMusicTabAndItsQuestion() {
        launch()
        val navigation = find<BottomNavigationView>(R.id.bottomNavigationView)
        assertEquals(3, navigation.menu.size())
        assertEquals(R.id.navigation_music, navigation.selectedItemId)
        assertEquals(0, find<ViewPager>(R.id.viewPager).currentItem)
        assertEquals("第1首", find<TextView>(R.id.musicIndexTextView).text.toString())
        assertEquals(4, find<RecyclerView>(R.id.answerRecyclerView).adapter!!.itemCount)
    }
}
