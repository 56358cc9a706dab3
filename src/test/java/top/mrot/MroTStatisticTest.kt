/*
 * Robolectric tests that open the users-by-likes statistic screen and the ban screen from the
 * drawer of a signed-in MainActivity, using helpers inherited from MroTAppTest. They check the
 * screens through what the views and LiveData hold. rows() binds each adapter position into a
 * fresh holder, and observers() counts LiveData observers by reflection. Ban records are JSON
 * strings in the shared preferences, keyed by ban kind plus user id.
 */
package top.mrot

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.arch.core.internal.SafeIterableMap
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.mrot.MroTUtils.MroTStrKeys
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MroTStatisticTest : MroTAppTest() {
    /**
     * True when view mrot_id041 is visible; the tests expect this when there is nothing to list or
     * the request failed.
     */
    private fun MainActivity.checkLater() = view<View>(R.id.mrot_id041).visibility == View.VISIBLE

    /**
     * Reads LiveData's private mObservers map by reflection, so renaming that androidx internal
     * field makes this throw.
     */
    private fun LiveData<*>.observers() = (LiveData::class.java.getDeclaredField("mObservers")
        .apply { isAccessible = true }.get(this) as SafeIterableMap<*, *>).size()

    /**
     * Rebuilds the table without layout: each position is bound into a new holder of view type 0,
     * and its three text views are read. An absent adapter gives an empty list, so waiting for a
     * non-empty list also waits for the adapter.
     */
    private fun MainActivity.rows(): List<List<String>> {
        val list = view<RecyclerView>(R.id.mrot_id101_recyclerView)
        val adapter = list.adapter ?: return emptyList()
        return (0 until adapter.itemCount).map { position ->
            val row = adapter.createViewHolder(list, 0).also { adapter.bindViewHolder(it, position) }.itemView
            listOf(R.id.mrot_102_tv, R.id.mrot_102_tv2, R.id.mrot_102_tv3).map { row.findViewById<TextView>(it).text.toString() }
        }
    }

    @Test
    fun usersAreListedByHowManyOfThePhotosTheyLiked() {
        val activity = signedIn("alice")
        activity.drawer(R.id.MroTStatisticUsersByLikesFragment)
        waitFor { activity.rows().isNotEmpty() }
        // Each row is rank, username and like count, ordered by count descending: erin 3, carol 2,
        // bob 1.
        assertEquals(listOf(listOf("1", "erin", "3"), listOf("2", "carol", "2"), listOf("3", "bob", "1")), activity.rows())
        assertTrue(!activity.checkLater())

        leaveAndReturn()
        val share = activity.share()
        // Re-setting the value dispatches it again. Each LiveData must still have exactly one
        // observer after leaving and returning, so coming back does not stack observers.
        share.mrotPhotoByLikes.apply { value = value }
        assertEquals(listOf(1, 1), listOf(share.mrotPhotoByLikes, share.mrotUsersByLikes).map { it.observers() })

        val tab = activity.view<android.widget.ImageView>(R.id.mrot_id100_tab2)
        assertEquals(R.drawable.mrot_ic055, shadowOf(tab.drawable).createdFromResId)
        activity.view<View>(R.id.mrot_id100_tab3).performClick()
        waitFor { activity.current() == R.id.MroTStatisticNewUsersFragment }
        activity.drawer(R.id.MroTStatisticUsersByLikesFragment)
        activity.view<View>(R.id.mrot_id100_tab1).performClick()
        waitFor { activity.current() == R.id.MroTStatisticPhotoByLikesFragment }
    }

    @Test
    fun noLikesOrAFailedRequestShowTheCheckLaterOverlay() {
        val frank = signedIn("frank")
        frank.drawer(R.id.MroTStatisticUsersByLikesFragment)
        waitFor { frank.checkLater() }
        assertEquals(0, frank.rows().size)

        // Drops the stored cookie so the second sign-in does not start with frank's session.
        pref.edit().remove(MroTStrKeys.mrotKeyPrefCookie).commit()
        val alice = signedIn("alice")
        waitFor { alice.share().mrotPhotoByLikes.value != null }
        // Stops the server only after the photo data has arrived, so the later users request
        // fails.
        server.stop()
        alice.drawer(R.id.MroTStatisticUsersByLikesFragment)
        waitFor { alice.checkLater() }
        assertEquals(0, alice.rows().size)
    }

    /**
     * sleep_time is the ban's end in epoch milliseconds, written as a string; a negative leftMs
     * gives a ban that has already ended.
     */
    private fun ban(kind: String, userId: String, leftMs: Long, error: String) = pref.edit().putString(
        kind + userId, """{"sleep_time": "${System.currentTimeMillis() + leftMs}", "error": "$error"}"""
    ).commit()

    @Test
    fun theBanScreenCountsDownALikesBanBeforeAFollowersBan() {
        val activity = signedIn("alice")
        ban(MroTStrKeys.mrotKeyPrefBanFollowers, "101", 60_000, "followers ban")
        // The likes ban ends later than the followers ban, yet its message is the one shown.
        ban(MroTStrKeys.mrotKeyPrefBanLikes, "101", 125_500, "likes ban")
        activity.drawer(R.id.MroTBanFragment)
        assertEquals("likes ban", activity.view<TextView>(R.id.mrot_67_mess).text.toString())
        val left = activity.view<TextView>(R.id.mrot_66_left_time)
        // 125_500 ms left is 2 min 5.5 s, so the seconds read 5, with no zero padding.
        assertTrue(left.text.toString(), left.text.endsWith(":5"))
        // Real time must pass because the end is measured against System.currentTimeMillis;
        // idleFor then runs the queued countdown tick.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(left.text.endsWith(":4"))

        pref.edit().remove(MroTStrKeys.mrotKeyPrefBanLikes + "101").commit()
        activity.drawer(R.id.MroTBanFragment)
        assertEquals("followers ban", activity.view<TextView>(R.id.mrot_67_mess).text.toString())
    }

    @Test
    fun theBanScreenClosesWithoutARecordOrWhenTheBanIsOver() {
        val activity = signedIn("alice")
        val menu = activity.findViewById<com.google.android.material.navigation.NavigationView>(R.id.nav_view).menu
        // With no ban record, opening the ban screen leads to MroTProfileIGFragment instead.
        menu.performIdentifierAction(R.id.MroTBanFragment, 0)
        waitFor { activity.current() == R.id.MroTProfileIGFragment }

        // A record that ended one second ago also closes the screen.
        ban(MroTStrKeys.mrotKeyPrefBanLikes, "101", -1_000, "over")
        menu.performIdentifierAction(R.id.MroTBanFragment, 0)
        waitFor { activity.current() == R.id.MroTProfileIGFragment }
    }
}
