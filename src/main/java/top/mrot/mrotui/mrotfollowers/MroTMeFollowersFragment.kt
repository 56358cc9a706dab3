package top.mrot.mrotui.mrotfollowers

import top.mrot.R
import top.mrot.mrotui.MroTcommon.MroTBaseFragment

/** The followers section: its MroTPostParseFragment child takes the link. */
class MroTMeFollowersFragment : MroTBaseFragment() {
    override fun mrotGetLayout(): Int = R.layout.mrot_fragment_link

    override fun onStart() {
        mrotAdvanceCounter()
        super.onStart()
    }

    private fun mrotAdvanceCounter() {
        when (mrotCounter) {
            1, 2, 3, 4, 5, 6 -> mrotCounter++
        }
    }
}
