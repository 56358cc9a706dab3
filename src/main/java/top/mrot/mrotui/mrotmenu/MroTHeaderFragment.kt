/*
 * Watches the view model's shared data while the fragment is started and fills the header from it.
 * When the data is a Gson LinkedTreeMap, it reads the profile picture URL and username by path
 * keys, loads the picture with Picasso through the MroTCircle transform, and shows the name as
 * text.
 */
package top.mrot.mrotui.mrotmenu

import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.google.gson.internal.LinkedTreeMap
import com.squareup.picasso.Picasso
import top.mrot.MroTUtils.MroTCircle
import top.mrot.MroTUtils.MroTStrKeys
import top.mrot.R
import top.mrot.mrotui.MroTcommon.MroTBaseFragment

class MroTHeaderFragment : MroTBaseFragment(){
    override fun mrotGetLayout() = R.layout.mrot_nav_header_main

    // Advances the counter while it is between 1 and 6
    private fun mrotAdvanceCounter() {
        when (mrotCounter) {
            1, 2, 3, 4, 5, 6 -> mrotCounter += 1
        }
    }

    override fun onStart() {
        mrotAdvanceCounter()
        super.onStart()
        mrotShareViewModel.mrotShareDataIG.observe(this, Observer<Any> { t ->
            if (t is LinkedTreeMap<*, *>) {
                // Each field is applied on its own, so a path that yields nothing skips only that
                // view.
                mrotStrByPath(t, MroTStrKeys.mrotKeyShareDataProfPic)?.let { url ->
                    view!!.findViewById<ImageView>(R.id.mrot_id015_prof_img)?.apply {
                        Picasso.get().load(url).transform(MroTCircle()).into(this)
                    }
                }
                mrotStrByPath(t, MroTStrKeys.mrotKeyShareDataUname)?.let { uname ->
                    view!!.findViewById<TextView>(R.id.mrot_id016_prof_uname)?.apply {
                        text = uname
                    }
                }
            }
        })
    }

}
