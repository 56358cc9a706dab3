/*
 * Collects a six-character two-factor code for a sign-in started on the previous screen, using the
 * user name, obscured phone value and identifier passed as Bundle strings under "String",
 * "String1" and "String2". On start it pops back at once if the user is already authenticated or
 * if any of the three arguments is missing. Otherwise it shows the phone value and watches the
 * code field. Once the field holds six characters, mrotCheckCode observes mrotCheckTwoFact and
 * sends the check through the local view model. The reply either completes authentication and pops
 * back, opens the web screen, or is shown as a toast.
 */
package top.mrot.mrotui.mrotstart

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import top.mrot.MroTUtils.MroTStrKeys
import top.mrot.R
import top.mrot.mrotui.MroTcommon.MroTBaseFragment

class MroTTwoFactFragment : MroTBaseFragment() {
    // The code field's listener from the last start, dropped when the screen starts again.
    private var mrotCodeWatcher: TextWatcher? = null

    // Advances the inherited counter only while it is between 1 and 6
    private fun mrotAdvanceCounter(){
        // Worked values: 1 becomes 2, and 6 becomes 7, after which no case matches; 0, negatives
        // and values above 6 are left alone.
        when(mrotCounter){
            1 -> mrotCounter += 1
            2 -> mrotCounter += 1
            3 -> mrotCounter += 1
            4 -> mrotCounter += 1
            5 -> mrotCounter += 1
            6 -> mrotCounter += 1
        }
    }
    override fun mrotGetLayout(): Int {
        return R.layout.mrot_fragment_two_fact
    }

    override fun onStart() {
        mrotAdvanceCounter()
        super.onStart()
        // Popping back returns to the sign-in screen, whose own start check then goes on to the
        // profile.
        if (mrotShareViewModel.mrotHasAuthIG()) {
            findNavController().popBackStack()
        } else {

            // Each nested let runs only if its argument is present; any null falls through to the
            // popBackStack below.
            arguments?.getString(String::class.java.simpleName)?.let { mrotTwoFactUName ->
                arguments?.getString(String::class.java.simpleName + 1)
                    ?.let {  mrotTwoFactObscured ->
                        arguments?.getString(String::class.java.simpleName + 2)
                            ?.let {  mrotTwoFactId ->
                                view!!.findViewById<TextView>(R.id.mrot_id035_phone)
                                    ?.text = "***${mrotTwoFactObscured}"

                                // Removing the watcher saved on the last start keeps a restarted
                                // screen from firing two checks per edit.
                                view!!
                                    .findViewById<EditText>(R.id.mrot_id034_code)
                                    ?.apply { removeTextChangedListener(mrotCodeWatcher) }
                                    ?.addTextChangedListener(
                                        object : TextWatcher {
                                            override fun afterTextChanged(s: Editable?) {
                                            }

                                            override fun beforeTextChanged(
                                                s: CharSequence?,
                                                start: Int,
                                                count: Int,
                                                after: Int
                                            ) {
                                            }

                                            override fun onTextChanged(
                                                s: CharSequence?,
                                                start: Int,
                                                before: Int,
                                                count: Int
                                            ) {
                                                // Each edit that leaves exactly six characters
                                                // starts a check, so changing one digit of a full
                                                // code sends a new request.
                                                if (s != null && s.length == 6) {
                                                    mrotHideKbrd()
                                                    mrotCheckCode(s, mrotTwoFactUName, mrotTwoFactId)
                                                }
                                            }
                                        }.also { mrotCodeWatcher = it })
                                // Returning skips the popBackStack that runs when an argument is
                                // missing.
                                return
                            }
                    }
            }

            findNavController().popBackStack()
        }
    }

    /**
     * Uses the same reset pattern as the sign-in screen: drop old observers, clear the value,
     * observe, then send the request.
     */
    internal fun mrotCheckCode(
        code: CharSequence,
        mrotTwoFactUName: String,
        mrotTwoFactId: String
    ) {
        mrotLocalViewModel.mrotCheckTwoFact.removeObservers(this)
        mrotLocalViewModel.mrotCheckTwoFact.value = null
        mrotLocalViewModel.mrotCheckTwoFact.observe(this, object : Observer<Any> {
            override fun onChanged(t: Any?) {
                // Progress is hidden on every delivery, including the null received while
                // registering; mrotShowProgress(0) is called after observe, so it comes after
                // that.
                mrotShowProgress(null)
                if (t is LinkedTreeMap<*, *>) {
                    // A non-blank profile PK saves and then restores cookies before the
                    // authentication test.
                    if (!mrotValByPath(t, MroTStrKeys.mrotKeyApiV1ProfilePK)
                            ?.toString().isNullOrBlank()
                    ) {
                        mrotShareViewModel.mrotStoreCookieApiV1()
                        mrotShareViewModel.mrotRestoreCookie()
                    }

                    // On success this pops back instead of navigating forward.
                    if (mrotShareViewModel.mrotHasAuthIG()) {
                        mrotShareViewModel.mrotStoreCookie()

                        this@MroTTwoFactFragment.findNavController().popBackStack()
                    } else if (mrotStrByPath(
                            t,
                            MroTStrKeys.mrotKeyMessage
                        ) == MroTStrKeys.mrotDataChallengeRequired
                    ) {
                        val mrotChallengePathURL =
                            mrotStrByPath(t, MroTStrKeys.mrotKeyApiPathChallenge)

                        // A missing challenge path shows the whole reply as Gson JSON instead.
                        if (null != mrotChallengePathURL) {
                            this@MroTTwoFactFragment.findNavController().navigate(
                                R.id.MroTWebFragment, Bundle().apply {
                                    putString(
                                        String::class.java.simpleName,
                                        mrotChallengePathURL
                                    )
                                })
                        } else {
                            Toast.makeText(context, Gson().toJson(t), Toast.LENGTH_LONG).show()
                        }
                    } else if (mrotStrByPath(
                            t,
                            MroTStrKeys.mrotKeyMessage
                        ) == MroTStrKeys.mrotDataCheckPointRequired
                    ) {
                        val mrotCheckPointURL =
                            mrotStrByPath(t, MroTStrKeys.mrotKeyCheckPointUrl)

                        // A missing checkpoint URL also shows the raw JSON reply.
                        if (null != mrotCheckPointURL) {
                            this@MroTTwoFactFragment.findNavController().navigate(
                                R.id.MroTWebFragment, Bundle().apply {
                                    putString(
                                        String::class.java.simpleName,
                                        mrotCheckPointURL
                                    )
                                })
                        } else {
                            Toast.makeText(context, Gson().toJson(t), Toast.LENGTH_LONG).show()
                        }
                    } else {
                        // Any other map reply, with no known message, is shown as JSON.
                        Toast.makeText(context, Gson().toJson(t), Toast.LENGTH_LONG).show()
                    }
                } else if (t is Exception) {
                    // Exceptions are shown by their message text only.
                    Toast.makeText(context, t.message, Toast.LENGTH_LONG).show()
                }
            }
        })
        mrotShowProgress(0)
        // The code is passed as the CharSequence from the watcher, together with the user name and
        // identifier taken from the arguments.
        mrotLocalViewModel.mrotCheckTwoFactRequest(
            mrotShareViewModel, code, mrotTwoFactUName, mrotTwoFactId
        )
    }
}
