package top.mrot.mrotui.mrotlikes

import top.mrot.R
import top.mrot.mrotui.MroTcommon.MroTBaseFragment

/** The likes section: its MroTPostParseFragment child takes the link. */
class MroTGridLikesFragment : MroTBaseFragment() {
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
