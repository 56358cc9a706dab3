package top.mrot

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MroTPostParseTest : MroTAppTest() {
    private fun MainActivity.parse(link: String) {
        view<EditText>(R.id.mrot_id038_edit).setText(link)
        view<View>(R.id.mrot_id039_enter).performClick()
    }

    private fun MainActivity.target() = screen().requireArguments().let {
        listOf(it.getString("String"), it.getString("String1"), it.getString("String2"), it.getBoolean("Boolean"))
    }

    @Test
    fun aPostLinkInTheLikesSectionOpensGetLikes() {
        val activity = signedIn("alice")
        activity.drawer(R.id.MroTGridLikesFragment)
        activity.parse("https://www.instagram.com/p/Bq1/")
        waitFor { activity.current() == R.id.MroTGetLikesFragment }
        assertEquals(listOf("http://localhost:${server.port}/pic/user.png", "9001", "Bq1", false), activity.target())
    }

    @Test
    fun theFollowersSectionOpensThePostOwnerOrTheProfile() {
        val activity = launch()
        activity.drawer(R.id.MroTMeFollowersFragment)
        activity.parse("https://instagram.com/p/Er1")
        waitFor { activity.current() == R.id.MroTGetFollowersFragment }
        val pic = "http://localhost:${server.port}/pic/user.png"
        assertEquals(listOf(pic, "105", "erin", true), activity.target())

        activity.drawer(R.id.MroTMeFollowersFragment)
        activity.parse("https://www.instagram.com/alice/")
        waitFor { activity.current() == R.id.MroTGetFollowersFragment }
        assertEquals(listOf(pic, "101", "alice", false), activity.target())
    }

    @Test
    fun unknownPostsAndProfilesInTheLikesSectionAreInvalid() {
        val activity = launch()
        activity.drawer(R.id.MroTGridLikesFragment)
        for (link in listOf("https://www.instagram.com/p/Nope/", "https://www.instagram.com/alice/")) {
            ShadowToast.reset()
            activity.parse(link)
            waitFor { ShadowToast.getTextOfLatestToast() == "Invalid link" }
            assertEquals(R.id.MroTGridLikesFragment, activity.current())
        }
    }

    @Test
    fun theFieldPastesTheClipboardAndTheClearButtonEmptiesIt() {
        val activity = launch()
        activity.drawer(R.id.MroTGridLikesFragment)
        (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("link", "https://instagram.com/p/Bq2/"))
        val field = activity.view<EditText>(R.id.mrot_id038_edit)
        field.performClick()
        assertEquals("https://instagram.com/p/Bq2/", field.text.toString())
        activity.view<View>(R.id.mrot_id037_remove).performClick()
        assertEquals("", field.text.toString())
    }
}
