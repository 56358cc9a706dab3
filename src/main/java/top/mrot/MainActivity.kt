package top.mrot

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.iterator
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.navigation.NavigationView
import top.mrot.MroTUtils.MroTStrKeys
import top.mrot.mrotui.MroTcommon.MroTBalanceFragment

class MainActivity : AppCompatActivity() {
    private lateinit var mrotAppBarConfiguration: AppBarConfiguration
    private lateinit var mrotNavView: NavigationView


    override fun onCreate(mrotSavedInstanceState: Bundle?) {
        // Passing null instead of the saved state means fragments and the navigation back stack
        // are never restored after recreation, so the activity always starts from the graph's
        // start destination.
        super.onCreate(null)

        setContentView(R.layout.mrot_activity_main)
        val mrotToolbar: Toolbar = findViewById(R.id.toolbar)

        setSupportActionBar(mrotToolbar)

        val mrotDrawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)

        mrotNavView = findViewById(R.id.nav_view)
        val mrotNavController = findNavController(R.id.nav_host_fragment)

        // Destinations in this set are top level: the toolbar shows the drawer icon instead of an
        // up arrow. MroTGetLikesFragment and MroTGetFollowersFragment are not listed, so they get
        // an up arrow.
        mrotAppBarConfiguration = AppBarConfiguration.Builder(
            setOf(
                R.id.MroTGridLikesFragment,
                R.id.MroTPutLikesFragment,
                R.id.MroTOrdersLikesFragment,
                R.id.MroTBuyLikesFragment,

                R.id.MroTMeFollowersFragment,
                R.id.MroTPutFollowersFragment,
                R.id.MroTOrdersFollowersFragment,
                R.id.MroTBuyFollowersFragment,

                R.id.MroTBanFragment,

                R.id.MroTStatisticPhotoByLikesFragment,
                R.id.MroTStatisticNewUsersFragment,
                R.id.MroTStatisticUsersByLikesFragment


            )
        ).setDrawerLayout(mrotDrawerLayout).setFallbackOnNavigateUpListener {
            // Returning false lets onSupportNavigateUp fall through to super when the controller
            // cannot go up.
            return@setFallbackOnNavigateUpListener false
        }.build()


        setupActionBarWithNavController(mrotNavController, mrotAppBarConfiguration)
        mrotNavView.setupWithNavController(mrotNavController)

        // Registered after setupActionBarWithNavController, so the
        // setDisplayHomeAsUpEnabled(false) calls below run after its own up-arrow update and take
        // effect.
        mrotNavController.addOnDestinationChangedListener { _, mrotDestination, _ ->


            supportActionBar?.title?.let {
                // This runs on every destination change, so titles that were already replaced are
                // passed through mrotReplaceKey again.
                supportActionBar?.title = MroTStrKeys.mrotReplaceKey(it.toString())
            }

            mrotNavView.menu.let {
                // The menu iterator covers only direct items of the drawer menu, not items inside
                // submenus.
                for (mrotItem in it.iterator()) {
                    mrotItem.title = MroTStrKeys.mrotReplaceKey(mrotItem.title.toString())
                }
            }

            val mrotFragment = supportFragmentManager.findFragmentByTag("MroTBalanceFragment")
            // The balance view is hidden on every change, before the branch for the new
            // destination runs.
            mrotFragment?.view?.visibility = View.GONE
            when (mrotDestination.id) {
                R.id.MroTPutLikesFragment -> {
                    mrotSetBalanceLikes()
                }

                R.id.MroTOrdersLikesFragment -> {
                    mrotSetBalanceLikes()
                }

                R.id.MroTBuyLikesFragment -> {
                    mrotSetBalanceLikes()
                }


                R.id.MroTGetLikesFragment -> {
                    mrotSetBalanceLikes()
                }

                R.id.MroTGridLikesFragment -> {
                    mrotSetBalanceLikes()
                }

                R.id.MroTMeFollowersFragment -> {
                    mrotSetBalanceFollowers()
                }

                R.id.MroTPutFollowersFragment -> {
                    mrotSetBalanceFollowers()
                }

                R.id.MroTOrdersFollowersFragment -> {
                    mrotSetBalanceFollowers()
                }

                R.id.MroTGetFollowersFragment -> {
                    mrotSetBalanceFollowers()
                }

                R.id.MroTBuyFollowersFragment -> {
                    mrotSetBalanceFollowers()
                }

                R.id.MroTBanFragment -> {
                    // do nothing
                }

                R.id.MroTStatisticPhotoByLikesFragment -> {
                    mrotSetBalanceStatistics()
                }

                R.id.MroTInitUserFragment -> {
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)
                }

                R.id.MroTInitFragment -> {
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)
                }

                R.id.MroTSignInIGFragment -> {
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)
                }

                R.id.MroTProfileIGFragment -> {
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)
                }

                R.id.MroTUpdateFragment -> {
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)
                }

                R.id.MroTFatalErrorFragment -> {
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)
                }
            }
        }
    }

    private fun mrotSetBalanceStatistics() {
        mrotUnSelectAll()
        val mrotMenuItem = mrotNavView.menu.findItem(R.id.MroTStatisticPhotoByLikesFragment)
        val mrotActionView = mrotMenuItem.actionView
        // Each of these menu items must declare an action view that contains mrot_id030. Otherwise
        // `!!` throws.
        val mrotImage = mrotActionView!!.findViewById<ImageView>(R.id.mrot_id030)
        mrotImage.setImageResource(R.drawable.mrot_ic050)
    }

    /**
     * Resets the three section icons to their unselected drawables. Callers run this before
     * setting one highlighted icon, or an old highlight would stay.
     */
    private fun mrotUnSelectAll() {
        val mrotMenuItemLikes = mrotNavView.menu.findItem(R.id.MroTGridLikesFragment)
        val mrotActionViewLikes = mrotMenuItemLikes.actionView
        val mrotImageLikes = mrotActionViewLikes!!.findViewById<ImageView>(R.id.mrot_id030)
        mrotImageLikes.setImageResource(R.drawable.mrot_ic024)

        val mrotMenuItemFollowers = mrotNavView.menu.findItem(R.id.MroTMeFollowersFragment)
        val mrotActionViewFollowers = mrotMenuItemFollowers.actionView
        val mrotImageFollowers = mrotActionViewFollowers!!.findViewById<ImageView>(R.id.mrot_id030)
        mrotImageFollowers.setImageResource(R.drawable.mrot_ic025)

        val mrotMenuItemStatistic = mrotNavView.menu.findItem(R.id.MroTStatisticPhotoByLikesFragment)
        val mrotActionViewStatistic = mrotMenuItemStatistic.actionView
        val mrotImageStatistic = mrotActionViewStatistic!!.findViewById<ImageView>(R.id.mrot_id030)
        mrotImageStatistic.setImageResource(R.drawable.mrot_ic051)
    }

    private fun mrotSetBalanceFollowers() {
        mrotUnSelectAll()
        val mrotMenuItem = mrotNavView.menu.findItem(R.id.MroTMeFollowersFragment)
        val mrotActionView = mrotMenuItem.actionView
        val mrotImage = mrotActionView!!.findViewById<ImageView>(R.id.mrot_id030)
        mrotImage.setImageResource(R.drawable.mrot_ic022)

        val mrotFragment = supportFragmentManager.findFragmentByTag("MroTBalanceFragment")
        // A fragment tagged "MroTBalanceFragment" must be a MroTBalanceFragment, or the cast
        // throws ClassCastException.
        mrotFragment?.let {
            (it as MroTBalanceFragment).mrotSetFollow()
        }
    }

    private fun mrotSetBalanceLikes() {
        mrotUnSelectAll()
        val mrotMenuItem = mrotNavView.menu.findItem(R.id.MroTGridLikesFragment)
        val mrotActionView = mrotMenuItem.actionView
        val mrotImage = mrotActionView!!.findViewById<ImageView>(R.id.mrot_id030)
        mrotImage.setImageResource(R.drawable.mrot_ic021)
        val mrotFragment = supportFragmentManager.findFragmentByTag("MroTBalanceFragment")
        mrotFragment?.let {
            (it as MroTBalanceFragment).mrotSetLikes()
        }

    }

    override fun onSupportNavigateUp(): Boolean {
        val mrotNavController = findNavController(R.id.nav_host_fragment)
        // With the configuration, navigating up from a top-level destination opens the drawer.
        return mrotNavController.navigateUp(mrotAppBarConfiguration) || super.onSupportNavigateUp()
    }

    /**
     * Moderators lose the likes and followers entries. The items stay in the menu, so the findItem
     * calls in mrotUnSelectAll still find them.
     */
    fun mrotSetModerator(mrotIsModerator: Boolean) {
        mrotNavView.menu.findItem(R.id.MroTGridLikesFragment)?.let { it.isVisible = !mrotIsModerator }
        mrotNavView.menu.findItem(R.id.MroTMeFollowersFragment)?.let { it.isVisible = !mrotIsModerator }
    }
}
