/*
 * Lets the user paste or type a link, normalises it, and asks the local view model to resolve it.
 * When the parsed map arrives, the code packs a picture, an id, a code or username and a privacy
 * flag into a Bundle. It then navigates to the likes screen or the followers screen, depending on
 * the parent fragment. Control starts in the enter button's listener, which attaches a fresh
 * observer to mrotParsePost before it sends the request. If required fields are missing, an
 * Exception is posted back to the same LiveData, and the observer shows it as a toast.
 */
package top.mrot.mrotui.MroTcommon

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.navigation.findNavController

import com.google.gson.internal.LinkedTreeMap

import top.mrot.MroTUtils.MroTStrKeys
import top.mrot.R
import top.mrot.mrotui.mrotfollowers.MroTMeFollowersFragment
import top.mrot.mrotui.mrotlikes.MroTGridLikesFragment

/**
 * Screen used inside a likes grid or a followers list; which one it is decides where a resolved
 * link leads.
 */
class MroTPostParseFragment: MroTBaseFragment() {
    /**
     * Values 1 to 6 each step up by one, so repeated calls stop at 7; 0, negatives and anything
     * above 6 are left unchanged.
     */
    private fun mrotAdvanceCounter(){
        when(mrotCounter){1->mrotCounter+=1; 2->mrotCounter+=1; 3->mrotCounter+=1; 4->mrotCounter+=1; 5->mrotCounter+=1; 6->mrotCounter+=1
            else->{}}
    }

    override fun mrotGetLayout(): Int {
        return R.layout.mrot_fragment_post_parse
    }

    override fun onStart() {
        // Runs on every start of the fragment, before the base class's onStart.
        mrotAdvanceCounter()
        super.onStart()
        mrotReplaceKey(requireView().findViewById<EditText>(R.id.mrot_id038_edit))
        mrotReplaceKey(requireView().findViewById<Button>(R.id.mrot_id039_enter))
        // Clears both the text and any error left by an earlier failed submit.
        requireView().findViewById<ImageView>(R.id.mrot_id037_remove)?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                requireView().findViewById<EditText>(R.id.mrot_id038_edit)?.error=null
                requireView().findViewById<EditText>(R.id.mrot_id038_edit)?.setText(null)
            }
        })
        // Tapping the field replaces its content with the text of the first clipboard item; an
        // empty clipboard or a non-text first item leaves the field as it was.
        requireView().findViewById<EditText>(R.id.mrot_id038_edit)?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                activity?.let { act ->
                    (act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).apply{
                        if(primaryClip != null && (primaryClip?.itemCount ?: 0)>0){
                            primaryClip?.getItemAt(0)?.text?.apply{
                                requireView().findViewById<EditText>(R.id.mrot_id038_edit)?.error=null
                                requireView().findViewById<EditText>(R.id.mrot_id038_edit).setText(this.toString())
                                // Leaves onClick at once, because the paste is done.
                                return
                            }
                        }
                    }
                }
            }
        })
        // Only a link whose rebuilt form starts with one of the two accepted prefixes is sent on;
        // every other input falls through to the error at the end of onClick.
        requireView().findViewById<Button>(R.id.mrot_id039_enter)?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                requireView().findViewById<EditText>(R.id.mrot_id038_edit)?.text?.apply{
                    Uri.parse(this.toString())?.apply{
                        // A null encodedPath, as in an opaque URI, ends the chain and leads to the
                        // error. Only one trailing slash is dropped, so "/p/abc/" becomes "/p/abc"
                        // while "/a//" becomes "/a/".
                        encodedPath?.trim()?.let{
                            if(it.endsWith("/")) it.substring(0,it.length-1) else it
                        }?.let{
                            "$scheme://$host$it"
                        }?.let{ url ->
                            if(url.startsWith(MroTStrKeys.mrotUrlIGWww) or url.startsWith(MroTStrKeys.mrotUrlIG)){
                                // Old observers are removed and the value is cleared before
                                // re-observing. LiveData hands its current value to a new
                                // observer, so a stale map could otherwise navigate at once; null
                                // matches neither branch and is ignored.
                                mrotLocalViewModel.mrotParsePost.removeObservers(this@MroTPostParseFragment)
                                mrotLocalViewModel.mrotParsePost.value=null
                                mrotLocalViewModel.mrotParsePost.observe(this@MroTPostParseFragment,object : Observer<Any>{
                                    override fun onChanged(t: Any?) {
                                        if(t is LinkedTreeMap<*, *>){
                                            Bundle().apply{
                                                // A parent of any other type gets no navigation and
                                                // no error.
                                                when (parentFragment){
                                                    is MroTGridLikesFragment->{
                                                        // All four fields must resolve; if any is missing,
                                                        // the chain stops and control reaches the Exception
                                                        // below.
                                                        mrotStrByPath(t, MroTStrKeys.mrotKeyPostPic)?.let{ lsPic ->
                                                            mrotStrByPath(t, MroTStrKeys.mrotKeyPostId)?.let {
                                                                    lsId ->  mrotStrByPath(t, MroTStrKeys.mrotKeyPostShortCode)?.let {
                                                                        lsCode -> mrotValByPath(t, MroTStrKeys.mrotKeyPostIspriv)?.let { isPriv ->
                                                                            run {
                                                                                // The keys come out as "String", "String1",
                                                                                // "String2" and "Boolean", so the destination must
                                                                                // read these exact names.
                                                                                putString(String::class.java.simpleName, lsPic)
                                                                                putString("${String::class.java.simpleName}1",lsId)
                                                                                putString("${String::class.java.simpleName}2",lsCode)
                                                                                putBoolean(Boolean::class.javaObjectType.simpleName,isPriv as Boolean)
                                                                            }
                                                                            activity?.findNavController(R.id.nav_host_fragment)?.navigate(R.id.MroTGetLikesFragment,this)
                                                                            // Returns so that the Exception fallback after the
                                                                            // chain is not set.
                                                                            return
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        // Posting an Exception calls this same observer
                                                        // again, which then shows the invalid-link toast.
                                                        mrotLocalViewModel.mrotParsePost.value=Exception()
                                                    }
                                                    is MroTMeFollowersFragment->{
                                                        // A post link opens its owner's followers
                                                        mrotStrByPath(t, MroTStrKeys.mrotKeyPostPicOwner)?.let{ lsPic ->
                                                            mrotStrByPath(t, MroTStrKeys.mrotKeyPostIdOwner)?.let {
                                                                    // The third value is the owner's username, not a
                                                                    // short code, so the followers screen receives a
                                                                    // username under "String2".
                                                                    lsId ->  mrotStrByPath(t, MroTStrKeys.mrotKeyPostUnameOwner)?.let {
                                                                    lsUname -> mrotValByPath(t, MroTStrKeys.mrotKeyPostIspriv)?.let { isPriv ->
                                                                    run {
                                                                        putString(String::class.java.simpleName, lsPic)
                                                                        putString("${String::class.java.simpleName}1",lsId)
                                                                        putString("${String::class.java.simpleName}2",lsUname)
                                                                        putBoolean(Boolean::class.javaObjectType.simpleName,isPriv as Boolean)
                                                                    }
                                                                    activity?.findNavController(R.id.nav_host_fragment)?.navigate(R.id.MroTGetFollowersFragment,this)
                                                                    // Skips the profile-field attempt and the Exception
                                                                    // fallback.
                                                                    return
                                                                }
                                                            }
                                                        }
                                                        }
                                                        // Otherwise it is a profile link
                                                        mrotStrByPath(t, MroTStrKeys.mrotKeyFollowerPic)?.let{ lsPic ->
                                                            mrotStrByPath(t, MroTStrKeys.mrotKeyFollowerId)?.let {
                                                                    // Same key layout as the post-owner case, filled
                                                                    // from the profile fields instead.
                                                                    lsId ->  mrotStrByPath(t, MroTStrKeys.mrotKeyFollowerUname)?.let {
                                                                    lsUname -> mrotValByPath(t, MroTStrKeys.mrotKeyFollowerIspriv)?.let { isPriv ->
                                                                    run {
                                                                        putString(String::class.java.simpleName, lsPic)
                                                                        putString("${String::class.java.simpleName}1",lsId)
                                                                        putString("${String::class.java.simpleName}2",lsUname)
                                                                        putBoolean(Boolean::class.javaObjectType.simpleName,isPriv as Boolean)
                                                                    }
                                                                    activity?.findNavController(R.id.nav_host_fragment)?.navigate(R.id.MroTGetFollowersFragment,this)
                                                                    return
                                                                }
                                                            }
                                                        }
                                                        }
                                                        // Reached only when neither the post-owner fields
                                                        // nor the profile fields are all present.
                                                        mrotLocalViewModel.mrotParsePost.value=Exception()
                                                    }
                                                }
                                            }
                                        }
                                        else if(t is Exception){
                                            // The message text is passed through
                                            // MroTStrKeys.mrotReplaceKey before it is shown.
                                            Toast.makeText(context,MroTStrKeys.mrotReplaceKey(getString(R.string.mrot_inval_link)),Toast.LENGTH_LONG).show()
                                        }
                                    }
                                })
                                // The request is sent only after the observer is attached, so its
                                // result reaches the new observer.
                                mrotLocalViewModel.mrotParsePostRequest(mrotShareViewModel,url)
                                // Returns so that the error at the end of onClick is not set for
                                // an accepted link.
                                return
                            }
                        }
                    }
                }
                // This is reached when the text yields no accepted post or profile link.
                requireView().findViewById<EditText>(R.id.mrot_id038_edit)?.error=getString(android.R.string.unknownName)
            }
        })
    }
}
