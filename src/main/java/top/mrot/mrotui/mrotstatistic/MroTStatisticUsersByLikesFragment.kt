/*
 * Shows a ranked list of users ordered by a count field, marks the second tab image and wires the
 * first and third tabs to sibling statistic screens. On each start it observes the shared model's
 * photo list. When a list arrives, it shows progress, subscribes to the shared users result and
 * asks the local model to build that result from the list. A map result is turned into a list,
 * sorted and bound to the recycler view. An exception at either stage calls mrotShowProgress(2),
 * and destroying the view cancels the local model's job.
 */
package top.mrot.mrotui.mrotstatistic

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.internal.LinkedTreeMap
import com.squareup.picasso.Picasso
import kotlin.comparisons.compareValues
import top.mrot.MroTUtils.MroTCircle
import top.mrot.MroTUtils.MroTStrKeys
import top.mrot.R
import top.mrot.mrotui.MroTcommon.MroTBaseFragment

class MroTStatisticUsersByLikesFragment : MroTBaseFragment() {
    override fun mrotGetLayout(): Int = R.layout.mrot_fragment_statistic

    /*двигаем счётчик дальше, пока он в пределах 1..6*/
    private fun mrotAdvanceCounter() {
        // Only the values 1 to 6 step up, so the counter stops at 7; zero, negatives and anything
        // above 6 are left as they are.
        when (mrotCounter) {
            1, 2, 3, 4, 5, 6 -> mrotCounter++
        }
    }

    override fun onStart() {
        mrotAdvanceCounter()
        super.onStart()
        requireView().findViewById<ImageView>(R.id.mrot_id100_tab2)?.setImageResource(
            R.drawable.mrot_ic055
        )
        requireView().findViewById<ImageView>(R.id.mrot_id100_tab1)?.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    findNavController().navigate(R.id.action_global_MroTStatisticPhotoByLikesFragment)
                }
            })

        requireView().findViewById<ImageView>(R.id.mrot_id100_tab3)?.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    findNavController().navigate(R.id.action_global_MroTStatisticNewUsersFragment)
                }
            })

        // The observer from an earlier start is dropped, so a restart does not stack observers.
        mrotShareViewModel.mrotPhotoByLikes.removeObservers(this)
        mrotShareViewModel.mrotPhotoByLikes.observe(this, object : Observer<Any> {
            override fun onChanged(obj: Any?) {

                // Only a list starts the users request; any value that is neither a list nor an
                // exception is ignored.
                if (obj is java.util.ArrayList<*>) {
                    mrotShowProgress()
                    // Earlier observers are removed first, so each new photo list leaves just one
                    // observer on the users result.
                    mrotShareViewModel.mrotUsersByLikes.removeObservers(this@MroTStatisticUsersByLikesFragment)
                    mrotShareViewModel.mrotUsersByLikes.observe(
                        this@MroTStatisticUsersByLikesFragment,
                        object : Observer<Any?> {
                            override fun onChanged(obj: Any?) {
                                if (obj is java.util.HashMap<*, *>) {
                                    // Only the map's values are kept, in the map's own iteration
                                    // order, through an unchecked cast; mrotShowUsers then sets
                                    // the final order.
                                    mrotShowUsers(java.util.ArrayList(obj.values) as java.util.ArrayList<LinkedTreeMap<Any, Any>>)
                                } else if (obj is Exception) {
                                    mrotShowProgress(2)
                                }
                            }
                        })
                    // The arriving photo list is passed on, and the request's outcome comes back
                    // through mrotUsersByLikes to the observer registered just above.
                    mrotLocalViewModel.mrotUsersByLikesRequest(
                        mrotShareViewModel,
                        obj as java.util.ArrayList<LinkedTreeMap<Any?, Any?>>?
                    )

                } else if (obj is Exception) {
                    mrotShowProgress(2)
                }
            }
        })
    }

    override fun onDestroyView() {
        // Cancels the local model's job when one is set, before the view goes away.
        mrotLocalViewModel.job?.cancel()
        super.onDestroyView()
    }

    /**
     * Sorts the given list in place, binds it to a fresh adapter and then picks the progress state
     * from the resulting item count.
     */
    internal fun mrotShowUsers(values: ArrayList<LinkedTreeMap<Any, Any>>) {

        /*сортируем - самые залайканные сверху*/
        if (values.size > 1) {

            // The lambda parameters are swapped, so the order is descending: counts 3 and 10
            // compare as compareValues(10, 3) > 0, placing 10 first; since compareValues ranks
            // null lowest, entries without a count end up last.
            values.sortWith(Comparator { o2, o1 ->
                compareValues(
                    mrotStrByPath(o1, MroTStrKeys.mrotKeyEdgeUsersCnt)?.toDouble(),
                    mrotStrByPath(o2, MroTStrKeys.mrotKeyEdgeUsersCnt)?.toDouble()
                )
            })
        }


        // A new layout manager and adapter are set on every call, replacing whatever the previous
        // result showed.
        requireView().findViewById<RecyclerView>(R.id.mrot_id101_recyclerView)?.layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.mrot_id101_recyclerView).adapter =

            object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int)
                        : RecyclerView.ViewHolder {
                    val view: View =
                        layoutInflater.inflate(
                            R.layout.mrot_view_item_users_by_like,
                            parent,
                            false
                        )
                    return object : RecyclerView.ViewHolder(view) {
                    }
                }

                override fun getItemCount(): Int {
                    return values.size
                }

                // A row is filled only when count, name and picture are all present in the map;
                // otherwise its views are left untouched.
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    values[position][MroTStrKeys.mrotKeyEdgeUsersCnt]
                        ?.let {
                            values[position][MroTStrKeys.mrotKeyEdgeUsersUname]
                                ?.let { uname ->
                                    values[position][MroTStrKeys.mrotKeyEdgeUsersPic]
                                        ?.let { pic ->
                                            holder.itemView.findViewById<ImageView>(R.id.mrot_102_img)
                                                ?.let { it1 ->
                                                    Picasso.get().load(pic as String).transform(
                                                        MroTCircle()
                                                    ).into(it1)
                                                }
                                            // The rank is the position plus one, so the top row
                                            // shows "1".
                                            holder.itemView.findViewById<TextView>(R.id.mrot_102_tv)?.text =
                                                (position + 1).toString()

                                            holder.itemView.findViewById<TextView>(R.id.mrot_102_tv2)?.text =
                                                uname.toString()
                                            holder.itemView.findViewById<TextView>(R.id.mrot_102_tv3)?.text =
                                                it.toString()
                                        }
                                }
                        }
                }
            }
        // A missing recycler view or adapter counts as zero items. An empty result therefore gets
        // the same mrotShowProgress(2) call as the error paths, and any other result gets
        // mrotShowProgress(null).
        if (requireView().findViewById<RecyclerView>(R.id.mrot_id101_recyclerView)?.adapter?.itemCount
                ?: 0 == 0
        ) {
            mrotShowProgress(2)
        } else {
            mrotShowProgress(null)
        }
    }
}
