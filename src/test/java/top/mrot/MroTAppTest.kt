package top.mrot

import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import com.google.android.material.navigation.NavigationView
import com.squareup.picasso.PicassoProvider
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.MroTStubServer
import top.mrot.MroTUtils.MroTStrKeys
import top.mrot.mrotui.MroTcommon.MroTBaseFragment

/**
 * Joins the tests to the app as a device would: the stub server on a free port, the server setting
 * pointed at it, Picasso's provider started, MainActivity launched.
 */
abstract class MroTAppTest {
    lateinit var server: MroTStubServer
    val pref get() = RuntimeEnvironment.getApplication().getSharedPreferences("mrotPref", 0)

    @Before
    fun mrotStartServer() {
        // The factory keeps the first test's Application for good: one process runs many tests here
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
        server = MroTStubServer(0).apply { start() }
        pref.edit().putString(MroTStrKeys.mrotKeyPrefServer, "http://localhost:${server.port}/").commit()
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    @After
    fun mrotStopServer() = server.stop()

    lateinit var controller: ActivityController<MainActivity>

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get()

    /** The app goes to the background and comes back: the screen stops and starts again on its view. */
    fun leaveAndReturn() {
        controller.pause().stop().start().resume()
    }

    /** Runs the main looper until the condition holds, while the server answers on its thread. */
    fun waitFor(condition: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    fun MainActivity.current() = findNavController(R.id.nav_host_fragment).currentDestination?.id

    fun MainActivity.screen(): Fragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        .childFragmentManager.primaryNavigationFragment!!

    fun MainActivity.drawer(item: Int) {
        findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(item, 0)
        waitFor { current() == item }
    }

    fun MainActivity.share() =
        (supportFragmentManager.findFragmentByTag("MroTBalanceFragment") as MroTBaseFragment).mrotShareViewModel

    fun <T : View> MainActivity.view(id: Int): T = screen().requireView().findViewById(id)

    /** Launches the app and sends the sign-in form with these fields. */
    fun signIn(login: String, password: String): MainActivity = launch().apply {
        view<android.widget.TextView>(R.id.mrot_id011_login).text = login
        view<android.widget.TextView>(R.id.mrot_id013_pass).text = password
        view<View>(R.id.mrot_id014_sign_in).performClick()
    }

    /** Signs in with the user's password from stubs/data.json and waits for the profile. */
    fun signedIn(login: String): MainActivity = signIn(login, "$login-pass").also { activity ->
        waitFor { activity.current() == R.id.MroTProfileIGFragment }
    }
}
