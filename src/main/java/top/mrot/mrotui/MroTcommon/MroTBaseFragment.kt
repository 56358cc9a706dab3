/*
 * Serves as the base for fragments in this package. It inflates the layout a subclass supplies,
 * and once the activity exists it obtains a fragment-scoped local view model and an
 * activity-scoped shared one. It also offers helpers for progress overlays, placeholder-key
 * replacement in texts, path lookups in parsed JSON trees, error navigation and hiding the
 * keyboard. Both view models are lateinit, so subclasses must not touch them before
 * onActivityCreated has run.
 */
package top.mrot.mrotui.MroTcommon

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.google.android.material.textfield.TextInputLayout
import com.google.gson.internal.LinkedTreeMap

import top.mrot.MroTUtils.MroTLocalViewModel
import top.mrot.MroTUtils.MroTShareViewModel
import top.mrot.MroTUtils.MroTStrKeys
import top.mrot.R

abstract class MroTBaseFragment : Fragment() {
    /**
     * Obtained from the activity's ViewModelProvider, so every fragment of the same activity gets
     * the same instance.
     */
    lateinit var mrotShareViewModel: MroTShareViewModel
        protected set
    /**
     * Scoped to this fragment alone.
     */
    lateinit var mrotLocalViewModel: MroTLocalViewModel
        protected set

    protected abstract fun mrotGetLayout(): Int

    /**
     * Starts at 0 and is only changed by subclasses.
     */
    protected var mrotCounter = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(mrotGetLayout(), container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mrotLocalViewModel = ViewModelProvider(this).get(MroTLocalViewModel::class.java)
        // If the activity is null here, the property stays unassigned and any later read throws
        // UninitializedPropertyAccessException.
        activity?.let { mrotShareViewModel = ViewModelProvider(it).get(MroTShareViewModel::class.java) }
    }


    /**
     * All three overlays are hidden first, so at most one is visible after mrotShowProgress.
     */
    private fun mrotHideProgress() {
        view!!.findViewById<MroTFrameLayout>(R.id.mrot_id000)?.visibility = View.GONE
        view!!.findViewById<MroTFrameLayout>(R.id.mrot_id003)?.visibility = View.GONE
        view!!.findViewById<MroTFrameLayout>(R.id.mrot_id041)?.visibility = View.GONE
    }

    /**
     * Type 0 is the default; null or any other value, such as 3, only hides all overlays. Types 0
     * and 1 need a context, while type 2 does not.
     */
    fun mrotShowProgress(type: Int? = 0) {
        mrotHideProgress()
        when (type) {
            1 -> {
                context?.let { context ->
                    view!!.findViewById<MroTFrameLayout>(R.id.mrot_id000)?.visibility =
                        View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.mrot_id002)
                        ?.setAnimation(
                            AnimationUtils.loadAnimation(
                                context,
                                R.anim.mrot_rotate
                            )
                        )
                }
            }
            0 -> {
                context?.let { context ->
                    view!!.findViewById<MroTFrameLayout>(R.id.mrot_id003)?.visibility =
                        View.VISIBLE
                    view!!.findViewById<ImageView>(R.id.mrot_id005)
                        ?.setAnimation(
                            AnimationUtils.loadAnimation(
                                context,
                                R.anim.mrot_rotate
                            )
                        )
                }
            }
            2 -> {
                view!!.let { view ->
                    view.findViewById<MroTFrameLayout>(R.id.mrot_id041)?.visibility =
                        View.VISIBLE
                    // The label's text is passed through key replacement each time this overlay is
                    // shown.
                    view.findViewById<TextView>(R.id.mrot_id040_check_late)
                        ?.let { mrotReplaceKey(it) }
                }
            }
        }
    }

    /**
     * A TextView gets both its text and its hint replaced, a TextInputLayout only its hint, and
     * any other view is left unchanged.
     */
    protected fun mrotReplaceKey(view: View) {

        if (view is TextView) {
            view.text = MroTStrKeys.mrotReplaceKey(view.text.toString())
            view.hint?.let { view.hint = MroTStrKeys.mrotReplaceKey(it.toString()) }
        } else if (view is Button) {
            view.text = MroTStrKeys.mrotReplaceKey(view.text.toString())
        } else if (view is TextInputLayout) {
            view.hint?.let { view.hint = MroTStrKeys.mrotReplaceKey(it.toString()) }
        }
    }

    /**
     * The cast to View makes the call resolve to the member function above instead of recursing
     * into this extension.
     */
    protected fun TextView.mrotReplaceKey() = mrotReplaceKey(this as View)

    fun mrotValByPath(linkedTreeMap: LinkedTreeMap<*, *>?, path: String): Any? {
        return MroTStrKeys.mrotValByPath(
            linkedTreeMap,
            path
        )
    }

    fun mrotStrByPath(linkedTreeMap: LinkedTreeMap<*, *>?, path: String): String? {
        return MroTStrKeys.mrotStrByPath(linkedTreeMap, path)
    }

    /**
     * The exception is stored under the key "Exception", the simple class name, so the destination
     * must read it under that key; a null argument is stored as null.
     */
    fun mrotFatalError(e: Exception? = null) {
        val bundle = Bundle()
        bundle.putSerializable(Exception::class.java.simpleName, e)
        findNavController().navigate(R.id.action_global_MroTFatalErrorFragment, bundle)
    }

    /**
     * Navigates straight to a destination id instead of a global action.
     */
    protected fun mrotNonFatalError(e: Exception? = null) {
        val bundle = Bundle()
        bundle.putSerializable(Exception::class.java.simpleName, e)
        findNavController().navigate(R.id.MroTNonFatalErrorFragment, bundle)
    }

    fun mrotHideKbrd() {
        activity?.let {
            val imm: InputMethodManager =
                it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // When nothing has focus the window token passed on is null.
            val view: View? = it.currentFocus
            imm.hideSoftInputFromWindow(view?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        }
    }


}
