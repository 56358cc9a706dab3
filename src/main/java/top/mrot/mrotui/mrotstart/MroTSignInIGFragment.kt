/*
 * Runs a sign-in form: on start it either skips straight to the profile destination, when the
 * shared view model already reports authentication, or wires the button to check both fields and
 * call mrotSignInIG. That method resets the mrotIGSignIn live data, observes it and then sends the
 * entered name and password through the local view model. The observer sorts each map reply into
 * one outcome: stored cookies and the profile screen, an error on one field, navigation to the
 * two-factor or web screen with Bundle arguments, or a toast or non-fatal error. The two-factor
 * screen reads the Bundle keys written here.
 */
package top.mrot.mrotui.mrotstart

import android.os.Bundle
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.internal.LinkedTreeMap
import top.mrot.MroTUtils.MroTStrKeys
import top.mrot.R
import top.mrot.mrotui.MroTcommon.MroTBaseFragment

class MroTSignInIGFragment : MroTBaseFragment() {
    // Advances the inherited counter only while it is between 1 and 6
    private fun mrotAdvanceCounter(){
        // Worked values: 3 becomes 4, and 6 becomes 7, after which no case matches, so the counter
        // stops at 7; 0, negatives and anything above 6 never change.
        when(mrotCounter){
            1 -> mrotCounter += 1
            2 -> mrotCounter += 1
            3 -> mrotCounter += 1
            4 -> mrotCounter += 1
            5 -> mrotCounter += 1
            6 -> mrotCounter += 1
        }
    }
    /**
     * Supplies this screen's layout resource through the base fragment's hook.
     */
    override fun mrotGetLayout(): Int {
        return R.layout.mrot_fragment_sign_in_ig
    }

    override fun onStart() {
        // The counter is already advanced by the time super.onStart runs.
        mrotAdvanceCounter()
        super.onStart()
        mrotReplaceKey(view!!.findViewById<TextInputLayout>(R.id.mrot_id010))
        mrotReplaceKey(view!!.findViewById<TextInputLayout>(R.id.mrot_id012))
        mrotReplaceKey(view!!.findViewById<AutoCompleteTextView>(R.id.mrot_id011_login))
        mrotReplaceKey(view!!.findViewById<AutoCompleteTextView>(R.id.mrot_id013_pass))
        mrotReplaceKey(view!!.findViewById<Button>(R.id.mrot_id014_sign_in))
        // Progress is shown with 1 during the auth check, cleared with null in the else branch,
        // and shown again with 0 when a click passes validation.
        mrotShowProgress(1)
        // When already authenticated, the screen leaves before any click listener is attached.
        if (mrotShareViewModel.mrotHasAuthIG()) {
            findNavController().navigate(R.id.action_global_MroTProfileIGFragment)
        } else {
            mrotShowProgress(null)

            // setOnClickListener replaces the listener from an earlier start, so each click sends
            // at most one request.
            view!!
                .findViewById<Button>(R.id.mrot_id014_sign_in)
                .setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(p0: View) {
                            // The `?.let {…} == true` form skips the check if the view is not
                            // found, since null == true is false; text that is empty or only
                            // whitespace counts as blank. The login field is checked first, so one
                            // click marks at most one field.
                            if (view!!.findViewById<AutoCompleteTextView>(R.id.mrot_id011_login)?.let { it.text.isNullOrBlank() } == true) {
                                view!!.findViewById<AutoCompleteTextView>(R.id.mrot_id011_login)
                                    ?.error = getString(android.R.string.unknownName)

                                return
                            }

                            if (view!!.findViewById<AutoCompleteTextView>(R.id.mrot_id013_pass)?.let { it.text.isNullOrBlank() } == true) {
                                view!!.findViewById<AutoCompleteTextView>(R.id.mrot_id013_pass)
                                    ?.error = getString(android.R.string.unknownName)

                                return
                            }

                            mrotShowProgress(0)
                            mrotSignInIG()
                        }
                    }
                )
        }
    }

    /**
     * Hides the keyboard, resets and re-observes the result live data, then starts the request.
     */
    private fun mrotSignInIG() {
        mrotHideKbrd()

        // Dropping the previous attempt's observer and clearing the value first stop a response
        // from being handled twice, or a previous attempt's from being handled again.
        mrotLocalViewModel.mrotIGSignIn.removeObservers(this)
        mrotLocalViewModel.mrotIGSignIn.value = null
        mrotLocalViewModel.mrotIGSignIn.observe(this, object : Observer<Any> {
            override fun onChanged(t: Any?) {
                // Setting null above means the new observer first receives null; skipping it keeps
                // the progress shown until a real reply arrives.
                if (null != t) {
                    mrotShowProgress(null)
                }
                // Only map replies and Exceptions are handled; any other non-null value hides
                // progress and nothing else.
                if (t is LinkedTreeMap<*, *>) {
                    // A non-blank profile PK saves and then restores cookies, and this runs before
                    // the mrotHasAuthIG check below.
                    if (!mrotValByPath(t, MroTStrKeys.mrotKeyApiV1ProfilePK)?.toString().isNullOrBlank()) {
                        mrotShareViewModel.mrotStoreCookieApiV1()
                        mrotShareViewModel.mrotRestoreCookie()
                    }
                    // Branch order matters: authentication wins over every flag in the reply. The
                    // `== true` and `== false` tests compare against a Boolean, so a missing
                    // mrotKeyAuthUser yields null and falls through to the two-factor test.
                    if (mrotShareViewModel.mrotHasAuthIG()) {
                        mrotShareViewModel.mrotStoreCookie()

                        this@MroTSignInIGFragment.findNavController()
                            .navigate(R.id.action_global_MroTProfileIGFragment)
                    } else if (mrotValByPath(t, MroTStrKeys.mrotKeyAuthUser) == true) {
                        view!!.findViewById<AutoCompleteTextView>(R.id.mrot_id013_pass)
                            ?.error = getString(android.R.string.unknownName)
                    } else if (mrotValByPath(t, MroTStrKeys.mrotKeyAuthUser) == false) {
                        view!!.findViewById<AutoCompleteTextView>(R.id.mrot_id011_login)
                            ?.error = getString(android.R.string.unknownName)
                    } else if (mrotValByPath(t, MroTStrKeys.mrotKeyTwoFactor) == true) {
                        // All three strings are needed; if any is missing, the error is reported
                        // and the observer stays registered on this screen.
                        val mrotTwoFactUName = mrotStrByPath(t, MroTStrKeys.mrotKeyTwoFactorUserName)
                        val mrotTwoFactObscured =
                            mrotStrByPath(t, MroTStrKeys.mrotKeyTwoFactorPhone)
                        val mrotTwoFactId = mrotStrByPath(t, MroTStrKeys.mrotKeyTwoFactorId)

                        if ((null == mrotTwoFactUName) || (null == mrotTwoFactObscured) || (null == mrotTwoFactId)) {
                            mrotNonFatalError(Exception(getString(android.R.string.unknownName)))
                        } else {
                            // Removing the observer before navigating keeps later values of
                            // mrotIGSignIn from reaching it while another screen is shown.
                            mrotLocalViewModel.mrotIGSignIn.removeObservers(this@MroTSignInIGFragment)
                            // String::class.java.simpleName is "String", so the keys are "String",
                            // "String1" and "String2", which MroTTwoFactFragment reads back in the
                            // same order.
                            val mrotTwoFactBD = Bundle().apply {
                                putString(
                                    String::class.java.simpleName,
                                    mrotTwoFactUName
                                )
                                putString(
                                    String::class.java.simpleName + 1,
                                    mrotTwoFactObscured
                                )
                                putString(
                                    String::class.java.simpleName + 2,
                                    mrotTwoFactId
                                )
                            }

                            this@MroTSignInIGFragment.findNavController()
                                .navigate(R.id.MroTTwoFactFragment, mrotTwoFactBD)
                        }
                    } else if (mrotStrByPath(t, MroTStrKeys.mrotKeyMessage) == MroTStrKeys.mrotDataCheckPointRequired) {
                        val mrotCheckPointURL =
                            mrotStrByPath(t, MroTStrKeys.mrotKeyCheckPointUrl)
                        if (null == mrotCheckPointURL) {
                            mrotNonFatalError(Exception(getString(android.R.string.unknownName)))
                        } else {
                            mrotLocalViewModel.mrotIGSignIn.removeObservers(this@MroTSignInIGFragment)
                            val mrotWebBD = Bundle().apply {
                                putString(
                                    String::class.java.simpleName,
                                    mrotCheckPointURL
                                )
                            }

                            this@MroTSignInIGFragment.findNavController()
                                .navigate(R.id.MroTWebFragment, mrotWebBD)
                        }
                    } else if (mrotStrByPath(t, MroTStrKeys.mrotKeyMessage) == MroTStrKeys.mrotDataChallengeRequired) {
                        val mrotChallengePathURL =
                            mrotStrByPath(t, MroTStrKeys.mrotKeyApiPathChallenge)
                        if (null == mrotChallengePathURL) {
                            mrotNonFatalError(Exception(getString(android.R.string.unknownName)))
                        } else {
                            mrotLocalViewModel.mrotIGSignIn.removeObservers(this@MroTSignInIGFragment)
                            val mrotWebBD = Bundle().apply {
                                putString(
                                    String::class.java.simpleName,
                                    mrotChallengePathURL
                                )
                            }

                            this@MroTSignInIGFragment.findNavController()
                                .navigate(R.id.MroTWebFragment, mrotWebBD)
                        }
                    } else {
                        // This branch looks up the literal "message" key instead of a MroTStrKeys
                        // constant.
                        val mrotMsg = mrotStrByPath(t, "message")
                        if (null != mrotMsg) {
                            context?.let {
                                Toast.makeText(it, mrotMsg, Toast.LENGTH_LONG).show()
                                // Returning here skips the non-fatal error below; if there is no
                                // message or no context, the error is reported instead.
                                return
                            }
                        }
                        mrotNonFatalError(Exception(getString(android.R.string.unknownName)))
                    }
                } else if (t is Exception) {
                    mrotNonFatalError(t)
                }
            }
        })
        // The request is sent only after the observer is in place; a field whose view or text is
        // missing is sent as an empty string.
        mrotLocalViewModel.mrotIGSignInRequest(mrotShareViewModel, hashMapOf(
            MroTStrKeys.mrotKeyUName to
                    (view!!.findViewById<AutoCompleteTextView>(R.id.mrot_id011_login)?.text?.toString()
                        ?: ""),
            MroTStrKeys.mrotKeyUPass to
                    (view!!.findViewById<AutoCompleteTextView>(R.id.mrot_id013_pass)?.text?.toString()
                        ?: "")
        ))

    }
}
