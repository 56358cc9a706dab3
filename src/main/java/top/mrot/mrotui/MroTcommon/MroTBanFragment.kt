/*
 * Loads a ban record that was saved as JSON in preferences, under a key made of a prefix plus the
 * current user-id cookie. It tries the likes prefix and then the followers prefix. The screen then
 * shows the record's error text and a countdown that reschedules itself every second until the
 * sleep time passes, and then leaves the screen.
 */
package top.mrot.mrotui.MroTcommon

import android.widget.TextView

import androidx.navigation.fragment.findNavController

import com.google.gson.Gson

import java.util.Calendar

import top.mrot.MroTUtils.MroTStrKeys
import top.mrot.R

class MroTBanFragment : MroTBaseFragment() {
    /**
     * Ban record parsed by Gson; it is read for the sleep-time and error entries and stays null
     * when no record was found.
     */
    private var hm: HashMap<Any, Any>? = null
    override fun onStart() {
        // The counter is advanced before super.onStart, unlike in the balance fragment.
        mrotAdvanceCounter()
        super.onStart()
        // With a user-id cookie of 42, the key read is the likes prefix followed by 42.
        var str: String? =
            mrotShareViewModel.mrotPref.getString(
                MroTStrKeys.mrotKeyPrefBanLikes + mrotShareViewModel.mrotCurrCookieByName(
                    MroTStrKeys.mrotKeyCookieUserId
                ), null
            )
        // A likes record takes precedence, and the followers key is read only when no likes record
        // exists.
        if (str != null) {
            hm = Gson().fromJson(str, HashMap::class.java) as HashMap<Any, Any>
        } else {
            str = mrotShareViewModel.mrotPref.getString(
                MroTStrKeys.mrotKeyPrefBanFollowers + mrotShareViewModel.mrotCurrCookieByName(
                    MroTStrKeys.mrotKeyCookieUserId
                ), null
            )
            if (str != null) {
                hm = Gson().fromJson(str, HashMap::class.java) as HashMap<Any, Any>
            } else {
                // The return stops mrotCheckTimeBan from running with no record.
                findNavController().popBackStack()
                return
            }
        }
        mrotCheckTimeBan()
    }

    // Shows the remaining ban time and refreshes it every second until it runs out.
    fun mrotCheckTimeBan() {
        // The refresh chain stops quietly once the fragment's view is gone or the record has no
        // sleep time, because these lets then do nothing and nothing is reposted.
        view?.let { view ->
            hm?.let { hm ->
                hm.get(MroTStrKeys.mrotKeyAppSleepTime)?.let { time ->
                    try {
                        // A sleep time that does not parse as a long throws and is caught below,
                        // which ends the refresh. A time at or before now closes the screen.
                        if (time.toString().toLong() > System.currentTimeMillis()) {
                            view.findViewById<TextView>(R.id.mrot_67_mess)
                                ?.setText(hm.get(MroTStrKeys.mrotKeyAppError).toString())
                            // The current time is read again here, so the remainder can already be
                            // zero or less even though the check above passed, and the else branch
                            // covers that case.
                            val leftTime =
                                hm.get(MroTStrKeys.mrotKeyAppSleepTime).toString()
                                    .toLong() - System.currentTimeMillis()
                            if (leftTime > 0) {
                                // Only the minute and second fields are read, so seconds are not
                                // zero-padded and whole hours are dropped: 125000 ms shows as 2:5.
                                val calendar: Calendar = Calendar.getInstance()
                                calendar.timeInMillis = leftTime
                                val strLeftTime =
                                    calendar.get(Calendar.MINUTE)
                                        .toString() + ":" + calendar.get(Calendar.SECOND)
                                this.view?.findViewById<TextView>(R.id.mrot_66_left_time)
                                    ?.setText(strLeftTime)
                                // Each pass posts exactly one follow-up on the view, so at most
                                // one chain runs per call of this method.
                                view.postDelayed({ mrotCheckTimeBan() }, 1000L)
                            } else {
                                findNavController().popBackStack()
                            }
                        } else {
                            findNavController().popBackStack()
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    override fun mrotGetLayout(): Int = R.layout.mrot_fragment_ban

    private fun mrotAdvanceCounter() {
        when (mrotCounter) {
            1 -> mrotCounter++
            2 -> mrotCounter++
            3 -> mrotCounter++
            4 -> mrotCounter++
            5 -> mrotCounter++
            6 -> mrotCounter++
        }
    }

}
