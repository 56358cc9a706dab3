package top.mrot

import android.content.DialogInterface
import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import top.mrot.MroTUtils.MroTStrKeys

@RunWith(RobolectricTestRunner::class)
class MroTDrawerTest : MroTAppTest() {
    private fun MainActivity.balance() = findViewById<TextView>(R.id.mrot_id023_balance)
    private fun MainActivity.uname() =
        findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(R.id.mrot_id016_prof_uname)
    private fun lastDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun theBalanceShowsLikesThenFollowersAndItsAddControlOpensTheShop() {
        val activity = signedIn("alice")
        activity.drawer(R.id.MroTGridLikesFragment)
        waitFor { activity.balance().text.toString() == "120" }
        assertEquals(R.drawable.mrot_ic006, shadowOf(activity.findViewById<ImageView>(R.id.mrot_id024_img_balance).drawable).createdFromResId)
        activity.findViewById<View>(R.id.mrot_id029_add_balance).performClick()
        waitFor { activity.current() == R.id.MroTBuyLikesFragment }

        activity.drawer(R.id.MroTMeFollowersFragment)
        waitFor { activity.balance().text.toString() == "45" }
        assertEquals(R.drawable.mrot_ic007, shadowOf(activity.findViewById<ImageView>(R.id.mrot_id024_img_balance).drawable).createdFromResId)
        activity.findViewById<View>(R.id.mrot_id029_add_balance).performClick()
        waitFor { activity.current() == R.id.MroTBuyFollowersFragment }

        activity.drawer(R.id.MroTStatisticNewUsersFragment)
        assertEquals(View.GONE, (activity.balance().parent as View).visibility)
    }

    @Test
    fun theHeaderShowsTheSignedInUserAfterSignInAndAfterARestart() {
        val activity = signedIn("alice")
        waitFor { activity.uname().text.toString() == "alice" }
        val restarted = launch()
        waitFor { restarted.uname().text.toString() == "alice" }
    }

    @Test
    fun withoutASessionBalanceAndHeaderStayAsTheyAre() {
        val activity = launch()
        activity.drawer(R.id.MroTGridLikesFragment)
        assertEquals("", activity.balance().text.toString())
        assertEquals("", activity.uname().text.toString())
    }

    @Test
    fun logOutAsksAndClearsTheSessionOnlyOnOk() {
        val activity = signedIn("alice")
        activity.findViewById<View>(R.id.mrot_id018_logout).performClick()
        lastDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(activity.share().mrotHasAuthIG())
        assertEquals(R.id.MroTProfileIGFragment, activity.current())

        activity.findViewById<View>(R.id.mrot_id018_logout).performClick()
        lastDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { activity.current() == R.id.MroTSignInIGFragment }
        assertFalse(activity.share().mrotHasAuthIG())
        assertEquals(null, pref.getString(MroTStrKeys.mrotKeyPrefCookie, null))
    }

    @Test
    fun changeAccountOpensItsScreen() {
        val activity = launch()
        activity.findViewById<View>(R.id.mrot_id017_chang_acc).performClick()
        waitFor { activity.current() == R.id.MroTChangeAccFragment }
    }

    @Test
    fun theRatingIsSavedAndFiveStarsOpenTheStore() {
        val activity = launch()
        pref.edit().putFloat(MroTStrKeys.mrotKeyPrefRate, 3f).commit()
        activity.findViewById<View>(R.id.mrot_id019_rate).performClick()
        val bar = lastDialog().findViewById<RatingBar>(R.id.mrot_id022_rate)!!
        assertEquals(3f, bar.rating)
        bar.rating = 4f
        assertEquals(4f, pref.getFloat(MroTStrKeys.mrotKeyPrefRate, 0f))
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        bar.rating = 5f
        assertEquals(Uri.parse("market://details?id=top.mrot"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun moderatorsLoseTheLikesAndFollowersEntries() {
        val activity = launch()
        val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu
        activity.mrotSetModerator(true)
        assertFalse(menu.findItem(R.id.MroTGridLikesFragment).isVisible || menu.findItem(R.id.MroTMeFollowersFragment).isVisible)
        activity.mrotSetModerator(false)
        assertTrue(menu.findItem(R.id.MroTGridLikesFragment).isVisible && menu.findItem(R.id.MroTMeFollowersFragment).isVisible)
        assertNotNull(menu.findItem(R.id.MroTStatisticPhotoByLikesFragment))
    }
}
