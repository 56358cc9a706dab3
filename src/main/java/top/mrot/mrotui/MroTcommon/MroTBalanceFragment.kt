/*
 * Shows one balance row in either a followers or a likes mode. Each setter makes the view visible
 * and swaps the icon, then rebinds a single observer on the shared user data to write the matching
 * balance string, and points the add button at the matching purchase screen. Both setters need the
 * view created and the shared view model assigned in the base class's onActivityCreated first,
 * since they use view!! and a lateinit property.
 */
package top.mrot.mrotui.MroTcommon

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.navigation.findNavController

import com.google.gson.internal.LinkedTreeMap

import top.mrot.MroTUtils.MroTStrKeys
import top.mrot.R

class MroTBalanceFragment : MroTBaseFragment() {
    override fun mrotGetLayout(): Int = R.layout.mrot_fragment_balance

    fun mrotSetFollow() {
        view?.visibility = View.VISIBLE
        view?.findViewById<ImageView>(R.id.mrot_id024_img_balance)?.setImageResource(R.drawable.mrot_ic007)
        // Clearing this owner's earlier observers first keeps a switch from likes to followers
        // from leaving the old observer writing the likes balance into the same text.
        mrotShareViewModel.mrotAppInitUser.removeObservers(this)
        mrotShareViewModel.mrotAppInitUser.observe(this, Observer {
            // Values that are not a parsed JSON tree map are ignored, so the text keeps whatever
            // it showed before.
            if (it is LinkedTreeMap<*, *>) {
                view!!.findViewById<TextView>(R.id.mrot_id023_balance)?.text =
                    mrotStrByPath(it, MroTStrKeys.mrotKeyAppBalanceFollowers)
            }
        })
        // setOnClickListener replaces any earlier listener, so the mode set last decides which
        // purchase screen opens.
        view!!.findViewById<ImageView>(R.id.mrot_id029_add_balance)?.setOnClickListener {
            activity?.findNavController(R.id.nav_host_fragment)?.navigate(R.id.action_global_MroTBuyFollowersFragment)
        }
    }

    fun mrotSetLikes() {
        view?.visibility = View.VISIBLE
        view?.findViewById<ImageView>(R.id.mrot_id024_img_balance)?.setImageResource(R.drawable.mrot_ic006)
        mrotShareViewModel.mrotAppInitUser.removeObservers(this)
        mrotShareViewModel.mrotAppInitUser.observe(this, Observer {
            if (it is LinkedTreeMap<*, *>) {
                view!!.findViewById<TextView>(R.id.mrot_id023_balance)?.text =
                    mrotStrByPath(it, MroTStrKeys.mrotKeyAppBalanceLikes)
            }
        })
        view!!.findViewById<ImageView>(R.id.mrot_id029_add_balance)?.setOnClickListener {
            activity?.findNavController(R.id.nav_host_fragment)?.navigate(R.id.action_global_MroTBuyLikesFragment)
        }
    }

    override fun onStart() {
        super.onStart()
        mrotAdvanceCounter()
    }

    /**
     * Values 1 through 6 step up by one and any other value is left alone, so 3 becomes 4 while 0
     * or 7 stay as they are.
     */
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
