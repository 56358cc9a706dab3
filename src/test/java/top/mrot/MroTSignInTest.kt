package top.mrot

import android.widget.EditText
import android.widget.TextView
import androidx.navigation.findNavController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import top.mrot.MroTUtils.MroTStrKeys
import top.mrot.mrotui.MroTcommon.MroTBaseFragment

@RunWith(RobolectricTestRunner::class)
class MroTSignInTest : MroTAppTest() {
    @Test
    fun signInOpensTheProfileAndStaysAfterARestart() {
        signedIn("alice")
        assertNotNull(pref.getString(MroTStrKeys.mrotKeyPrefCookie, null))

        val restarted = launch()
        waitFor { restarted.current() == R.id.MroTProfileIGFragment }
    }

    @Test
    fun twoFactorShowsThePhoneRejectsAWrongCodeAndSignsInWithTheRightOne() {
        val activity = signIn("bob", "bob-pass")
        waitFor { activity.current() == R.id.MroTTwoFactFragment }
        assertEquals("***1234", activity.view<TextView>(R.id.mrot_id035_phone).text.toString())
        val watchers = shadowOf(activity.view<EditText>(R.id.mrot_id034_code)).watchers.size
        leaveAndReturn()
        assertEquals(watchers, shadowOf(activity.view<EditText>(R.id.mrot_id034_code)).watchers.size)

        activity.view<EditText>(R.id.mrot_id034_code).setText("000000")
        waitFor { ShadowToast.getTextOfLatestToast()?.contains("invalid code") == true }
        assertEquals(R.id.MroTTwoFactFragment, activity.current())

        activity.view<EditText>(R.id.mrot_id034_code).setText("123456")
        waitFor { activity.current() == R.id.MroTProfileIGFragment }
    }

    @Test
    fun emptyFieldsAreMarkedAndNothingIsSent() {
        val activity = signIn("", "secret")
        assertNotNull(activity.view<TextView>(R.id.mrot_id011_login).error)
        activity.view<TextView>(R.id.mrot_id011_login).text = "alice"
        activity.view<TextView>(R.id.mrot_id013_pass).text = " "
        activity.view<TextView>(R.id.mrot_id014_sign_in).performClick()
        assertNotNull(activity.view<TextView>(R.id.mrot_id013_pass).error)
        assertNull((activity.screen() as MroTBaseFragment).mrotLocalViewModel.job)
    }

    @Test
    fun wrongCredentialsMarkTheirFieldAndARetrySignsInOnce() {
        val unknown = signIn("nobody", "x")
        waitFor { unknown.view<TextView>(R.id.mrot_id011_login).error != null }
        assertNull(unknown.view<TextView>(R.id.mrot_id013_pass).error)

        val wrong = signIn("alice", "wrong")
        waitFor { wrong.view<TextView>(R.id.mrot_id013_pass).error != null }
        assertNull(wrong.view<TextView>(R.id.mrot_id011_login).error)
        assertEquals(R.id.MroTSignInIGFragment, wrong.current())

        var profiles = 0
        wrong.findNavController(R.id.nav_host_fragment).addOnDestinationChangedListener { _, destination, _ ->
            if (destination.id == R.id.MroTProfileIGFragment) profiles++
        }
        wrong.view<TextView>(R.id.mrot_id013_pass).text = "alice-pass"
        wrong.view<TextView>(R.id.mrot_id014_sign_in).performClick()
        waitFor { wrong.current() == R.id.MroTProfileIGFragment }
        assertEquals(1, profiles)
    }

    @Test
    fun checkpointAndChallengeOpenTheWebScreenWithTheUrl() {
        for ((login, url) in listOf(
            "carol" to "http://localhost:${server.port}/challenge/103/", "dave" to "/challenge/104/"
        )) {
            val activity = signIn(login, "$login-pass")
            waitFor { activity.current() == R.id.MroTWebFragment }
            assertEquals(url, activity.screen().requireArguments().getString("String"))
        }
    }
}
