package top.mrot.MroTUtils

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.google.gson.internal.LinkedTreeMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import top.mrot.R
import java.io.IOException
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpCookie
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder

/**
 * Activity-wide: the preferences, the one cookie store of every request, and the signed-in user's
 * data (profile, balances, photos) loaded from the server.
 */
class MroTShareViewModel(application: Application) : AndroidViewModel(application) {
    val mrotPref: SharedPreferences =
        application.getSharedPreferences("mrotPref", Context.MODE_PRIVATE)
    private val mrotCookies = CookieManager(null, CookiePolicy.ACCEPT_ALL)
    // Whole numbers read without ".0", since screens show them as text
    private val mrotGson: Gson =
        GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

    val mrotShareDataIG = MutableLiveData<Any>()
    val mrotAppInitUser = MutableLiveData<Any>()
    val mrotPhotoByLikes = MutableLiveData<Any>()
    val mrotUsersByLikes = MutableLiveData<Any>()

    init {
        mrotRestoreCookie()
    }

    /** The base URL of every request: a setting, by default this machine. */
    private fun mrotServerUrl(): String = mrotPref.getString(
        MroTStrKeys.mrotKeyPrefServer, getApplication<Application>().getString(R.string.mrot_server_url)
    )!!

    /**
     * Sends a GET, or a form POST when fields are given, with the stored cookies, keeps the cookies
     * of the answer and returns its parsed JSON. Blocks: call it off the main thread.
     */
    fun mrotRequest(path: String, fields: Map<String, String>? = null): LinkedTreeMap<*, *> {
        val uri = URI(mrotServerUrl() + path)
        val connection = uri.toURL().openConnection() as HttpURLConnection
        try {
            mrotCookies.get(uri, emptyMap()).forEach { (name, values) ->
                values.forEach { connection.addRequestProperty(name, it) }
            }
            fields?.let {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.outputStream.use { out ->
                    out.write(it.entries.joinToString("&") { (key, value) ->
                        key + "=" + URLEncoder.encode(value, "UTF-8")
                    }.toByteArray())
                }
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode}: $path")
            }
            mrotCookies.put(uri, connection.headerFields)
            return connection.inputStream.reader().use { mrotGson.fromJson(it, Any::class.java) }
                    as LinkedTreeMap<*, *>
        } finally {
            connection.disconnect()
        }
    }

    fun mrotCurrCookieByName(name: String): String? =
        mrotCookies.cookieStore.cookies.firstOrNull { it.name == name }?.value

    fun mrotHasAuthIG(): Boolean =
        mrotCurrCookieByName(MroTStrKeys.mrotKeyCookieSession) != null &&
                mrotCurrCookieByName(MroTStrKeys.mrotKeyCookieUserId) != null

    fun mrotStoreCookieApiV1() = mrotStoreCookie()

    /** Saves the cookies to mrotPref, so that the session outlives the app. */
    fun mrotStoreCookie() {
        val cookies = mrotCookies.cookieStore.cookies.associate { it.name to it.value }
        mrotPref.edit().putString(MroTStrKeys.mrotKeyPrefCookie, mrotGson.toJson(cookies)).apply()
    }

    /** Puts the saved cookies back; when they make a session, loads its data. */
    fun mrotRestoreCookie() {
        val saved = mrotPref.getString(MroTStrKeys.mrotKeyPrefCookie, null) ?: return
        val uri = URI(mrotServerUrl())
        (mrotGson.fromJson(saved, Map::class.java) as Map<*, *>).forEach { (name, value) ->
            mrotCookies.cookieStore.add(uri, HttpCookie(name.toString(), value.toString()).apply {
                path = "/"
                version = 0
            })
        }
        if (mrotHasAuthIG()) {
            mrotLoadSession()
        }
    }

    fun mrotClearCookie() {
        mrotCookies.cookieStore.removeAll()
        mrotPref.edit().remove(MroTStrKeys.mrotKeyPrefCookie).apply()
    }

    private fun mrotLoadSession() {
        val id = mrotCurrCookieByName(MroTStrKeys.mrotKeyCookieUserId)
        viewModelScope.launch(Dispatchers.IO) {
            mrotLoad(mrotShareDataIG) { mrotRequest("api/v1/users/$id/info/") }
            mrotLoad(mrotAppInitUser) { mrotRequest("app/init_user/") }
            mrotLoad(mrotPhotoByLikes) {
                mrotRequest("api/v1/feed/user/$id/")[MroTStrKeys.mrotKeyFeedItems]!!
            }
        }
    }

    /** Posts what the request gives, or the Exception where it fails; a cancelled one posts nothing. */
    fun mrotLoad(liveData: MutableLiveData<Any>, request: () -> Any) {
        liveData.postValue(
            try {
                request()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                e
            }
        )
    }
}
