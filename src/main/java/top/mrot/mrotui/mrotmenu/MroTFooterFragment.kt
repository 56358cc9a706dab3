/*
 * Sets up the navigation footer's three controls each time the fragment starts: it relabels them
 * through mrotReplaceKey and then attaches click handlers. Changing account and a confirmed logout
 * both fire an item of the activity's NavigationView menu to switch screens, and logout clears
 * cookies first. Rating opens a dialog whose bar starts from the stored value and saves each
 * change to shared preferences, then closes itself, and a five-star rating also opens the store
 * page.
 */
package top.mrot.mrotui.mrotmenu

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.navigation.NavigationView
import top.mrot.MroTUtils.MroTStrKeys
import top.mrot.R
import top.mrot.mrotui.MroTcommon.MroTBaseFragment

class MroTFooterFragment : MroTBaseFragment(){
    override fun mrotGetLayout() = R.layout.mrot_fragment_footer

    // Advances the counter while it is between 1 and 6
    private fun mrotAdvanceCounter() {
        // For example, 6 becomes 7 and the counter then stops there, while 0 or 7 are left
        // unchanged.
        when (mrotCounter) {
            1, 2, 3, 4, 5, 6 -> mrotCounter += 1
        }
    }

    /**
     * Each start sets the listeners again, and setOnClickListener replaces the earlier ones
     * instead of stacking them.
     */
    override fun onStart() {
        mrotAdvanceCounter()
        super.onStart()
        view!!.findViewById<TextView>(R.id.mrot_id017_chang_acc).mrotReplaceKey()
        view!!.findViewById<TextView>(R.id.mrot_id018_logout).mrotReplaceKey()
        view!!.findViewById<Button>(R.id.mrot_id019_rate).mrotReplaceKey()


        view!!.findViewById<TextView>(R.id.mrot_id017_chang_acc)?.apply {
            setOnClickListener {
                // Performs the menu item's action as if it were tapped, so navigation runs through
                // the activity's drawer handling; it does nothing if the activity or nav_view is
                // missing.
                activity?.findViewById<NavigationView>(R.id.nav_view)?.menu?.performIdentifierAction(R.id.MroTChangeAccFragment, 0)
            }
        }

        view!!.findViewById<TextView>(R.id.mrot_id018_logout)?.apply {
            setOnClickListener {
                AlertDialog.Builder(it.context).setMessage("${MroTStrKeys.mrotReplaceKey(getString(R.string.mrot_footer_logout))}?").setPositiveButton(android.R.string.ok){ dialog, which ->
                    //clear cookie
                    mrotShareViewModel.mrotClearCookie()
                    activity?.findViewById<NavigationView>(R.id.nav_view)?.menu?.performIdentifierAction(R.id.MroTSignInIGFragment, 0)
                    dialog.dismiss()
                }.setNegativeButton(android.R.string.cancel){ dialog, which -> dialog.dismiss() }.show()
            }
        }

        view!!.findViewById<Button>(R.id.mrot_id019_rate)?.apply {
            setOnClickListener {
                val v = View.inflate(this@MroTFooterFragment.context, R.layout.mrot_dialog_rate, null)
                val d = AlertDialog.Builder(it.context).setView(v).show()
                d.findViewById<TextView>(R.id.mrot_id021_rate_app)?.apply tv@{
                    text = MroTStrKeys.mrotReplaceKey(getString(R.string.mrot_rate_app))
                    d.findViewById<RatingBar>(R.id.mrot_id022_rate)?.apply {
                        rating = mrotShareViewModel.mrotPref.getFloat(MroTStrKeys.mrotKeyPrefRate, 0f)
                        // The listener is attached after the stored rating is applied, so that
                        // initial value does not fire it; inside, text and setTextColor act on the
                        // enclosing TextView, because RatingBar has neither.
                        onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener{ _, value, _ ->
                            text = MroTStrKeys.mrotReplaceKey(getString(R.string.mrot_rate_app_thank))
                            setTextColor(Color.RED)
                            mrotShareViewModel.mrotPref.edit().putFloat(MroTStrKeys.mrotKeyPrefRate, value).apply()
                            this@tv.postDelayed({ d.dismiss() }, 1500)
                            // Only an exact 5.0 opens the store page, and the empty catch discards
                            // any failure to start it.
                            if (value == 5f) {
                                try{
                                    activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${v.context.packageName}")))
                                }catch (e: Exception){ }
                            }
                        }

                    }
                }
            }
        }
    }
}
