package top.mrot.MroTUtils

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.internal.LinkedTreeMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * Per screen: each request runs off the main thread, held in job, and posts the server's parsed
 * JSON, or the Exception, to its LiveData.
 */
class MroTLocalViewModel : ViewModel() {
    val mrotIGSignIn = MutableLiveData<Any>()
    val mrotCheckTwoFact = MutableLiveData<Any>()
    val mrotParsePost = MutableLiveData<Any>()
    var job: Job? = null

    /** Runs the request off the main thread, held in job. */
    private fun mrotLaunch(
        share: MroTShareViewModel, liveData: MutableLiveData<Any>, request: CoroutineScope.() -> Any
    ) {
        job = viewModelScope.launch(Dispatchers.IO) { share.mrotLoad(liveData) { request() } }
    }

    fun mrotIGSignInRequest(share: MroTShareViewModel, fields: HashMap<String, String>) =
        mrotLaunch(share, mrotIGSignIn) { share.mrotRequest("accounts/login/", fields) }

    fun mrotCheckTwoFactRequest(
        share: MroTShareViewModel, code: CharSequence, uname: String, id: String
    ) = mrotLaunch(share, mrotCheckTwoFact) {
        share.mrotRequest(
            "accounts/login/two_factor/", mapOf(
                MroTStrKeys.mrotKeyUName to uname,
                MroTStrKeys.mrotKeyTwoFactCode to code.toString(),
                MroTStrKeys.mrotKeyTwoFactId to id
            )
        )
    }

    /** Asks the server for the post or profile of an accepted link: same path, "?__a=1". */
    fun mrotParsePostRequest(share: MroTShareViewModel, url: String) = mrotLaunch(share, mrotParsePost) {
        val path = url.removePrefix(MroTStrKeys.mrotUrlIGWww).removePrefix(MroTStrKeys.mrotUrlIG)
        share.mrotRequest("$path/?__a=1")
    }

    /**
     * Counts per user how many of the photos they liked: a map from user id to the liker's data
     * with the count added.
     */
    fun mrotUsersByLikesRequest(
        share: MroTShareViewModel, photos: ArrayList<LinkedTreeMap<Any?, Any?>>?
    ) = mrotLaunch(share, share.mrotUsersByLikes) {
        val users = HashMap<Any, LinkedTreeMap<Any, Any>>()
        photos?.forEach { photo ->
            ensureActive()
            val likers = share.mrotRequest(
                "api/v1/media/${photo[MroTStrKeys.mrotKeyFeedId]}/likers/"
            )[MroTStrKeys.mrotKeyLikers] as List<*>
            likers.forEach {
                val liker = it as LinkedTreeMap<Any, Any>
                val user = users.getOrPut(liker[MroTStrKeys.mrotKeyLikerPk]!!) {
                    liker.apply { put(MroTStrKeys.mrotKeyEdgeUsersCnt, 0L) }
                }
                user[MroTStrKeys.mrotKeyEdgeUsersCnt] = user[MroTStrKeys.mrotKeyEdgeUsersCnt] as Long + 1
            }
        }
        users
    }
}
