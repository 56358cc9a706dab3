package top.mrot

import android.view.View
import android.widget.ImageView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import top.mrot.mrotui.MroTcommon.MroTPostParseFragment
import top.mrot.mrotui.mrotlikes.MroTGridLikesFragment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : MroTAppTest() {
    @Test
    fun startsOnSignInAndOpensTheLikesSection() {
        val activity = launch()
        assertEquals(R.id.MroTSignInIGFragment, activity.current())

        activity.drawer(R.id.MroTGridLikesFragment)
        val screen = activity.screen()
        assertTrue(screen is MroTGridLikesFragment)
        assertTrue(screen.childFragmentManager.fragments.single() is MroTPostParseFragment)
        val icon = activity.findViewById<NavigationView>(R.id.nav_view).menu
            .findItem(R.id.MroTGridLikesFragment).actionView!!.findViewById<ImageView>(R.id.mrot_id030)
        assertEquals(R.drawable.mrot_ic021, shadowOf(icon.drawable).createdFromResId)
        val balance = activity.supportFragmentManager.findFragmentByTag("MroTBalanceFragment")!!
        assertEquals(View.VISIBLE, balance.requireView().visibility)
    }
}
