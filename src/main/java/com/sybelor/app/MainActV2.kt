/*
 * Runs the launch screen, which discovers nearby devices over Bluetooth LE and lists them as
 * cards. On create it stores a random device id if none is saved. It then wires the refresh
 * gesture, the discovery controller's refreshing LiveData and the Bluetooth state callback, and
 * asks the Play update API for an immediate update. Discovery starts on each resume and stops on
 * stop and destroy. Each device found goes through the adapter's BLECardManager, which rebuilds
 * the card list the adapter reads, and tapping a discovered card opens SybelorControlV2 with its
 * MAC and finishes this screen.
 */
package com.sybelor.app

import android.app.Activity
import android.content.Context
import java.util.UUID
import android.arch.lifecycle.Observer
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.sybelor.app.connexion.AbstractBTStateController
import com.sybelor.app.connexion.AbstractDiscoverController
import com.sybelor.app.utils.getFullDeviceinfos
import com.sybelor.app.utils.slackI
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.polidea.rxandroidble2.LogConstants
import com.polidea.rxandroidble2.RxBleClient
import kotterknife.bindView
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import kotlin.system.exitProcess

/**
 * Reads the stored devId. A missing value, or one that isn't a valid UUID, makes UUID.fromString
 * throw, and any exception becomes null, so null means no usable id is saved.
 */
fun getUUID(activity: Activity): UUID? {
    val sharedPref = activity.getSharedPreferences("COMMON_Appccool", Context.MODE_PRIVATE)
    return try {
        UUID.fromString(sharedPref?.getString("devId", null))
    } catch (e: Exception) {
        null
    }
}

/**
 * Writes a fresh random UUID as devId to the same preferences file getUUID reads. apply() commits
 * in the background, so the write may finish after this returns. Nothing is written if the
 * preferences object is null.
 */
fun registerClient(activity: Activity) {
    val sharedPref = activity.getSharedPreferences("COMMON_Appccool", Context.MODE_PRIVATE)
    if (sharedPref != null) {
        with(sharedPref.edit()) {
            putString("devId", UUID.randomUUID().toString())
            apply()
        }
    }
}


class MainActV2 : SybelorActivity()
{
    /* Main view */
    private val refreshLayout : SwipeRefreshLayout by bindView(R.id.refresh_layout)
    private val tipButton : Button by bindView(R.id.btn_vid)


    /* Recycler view to show Sybelor */
    private val recyclerView : RecyclerView by bindView(R.id.recyc)

    /* Logic controllers */
    private val discoverController : AbstractDiscoverController by inject()
    private val btStateController : AbstractBTStateController by inject()

    private val recyclerAdapter = SybelorRecyclerAdapter(this)

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)


        RxBleClient.setLogLevel(LogConstants.VERBOSE)

        println("App started yeah")


        // The id is created only once: later launches find a parseable devId and skip
        // registration.
        if(getUUID(this@MainActV2) == null)
        {
            registerClient(this@MainActV2)
        }

        slackI(this@MainActV2, "Launched APP with info dev : ${getFullDeviceinfos(this@MainActV2)}")

        // The gesture only restarts discovery and hides the spinner at once. While the discovery
        // controller reports refreshing, the list shows the searching card instead.
        refreshLayout.setOnRefreshListener {

            startDiscovery()
            refreshLayout.isRefreshing = false
        }

        discoverController.refreshing.observe(this, Observer{ newRefresh ->
            if(newRefresh != null){
                // Only a changed value is forwarded because onRefreshChanged(true) clears every
                // discovered card, so a repeated true would wipe devices found since the last
                // start.
                if(recyclerAdapter.cardManager.refreshing != newRefresh) {
                    recyclerAdapter.cardManager.onRefreshChanged(newRefresh)
                }
                // Both states are passed to slackI, even when the card manager already held the
                // same value.
                if(newRefresh)
                    slackI(this, "Started Discovery")
                else
                    slackI(this, "Ended Discovery")
            }
        })


        // The adapter's item count comes from its card manager, which always yields at least one
        // card (the no-Sybelor card when nothing is found), so the list is never empty.
        recyclerView.adapter = recyclerAdapter
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager= LinearLayoutManager(this)

        // Registered once per creation. Whenever the state controller reports it is not ready,
        // discovery stops and doNeeded is called again with this activity.
        btStateController.onNotReady {
            println("OnNotReady")
            discoverController.stop()
            btStateController.doNeeded(this)
        }

        tipButton.setOnClickListener {
            println("Hey i'm pressed")
            val vidIntent =  Intent(Intent.ACTION_VIEW,
                          Uri.parse("https://www.youtube.com/watch?v=2Mr44P-dJ4c"))
            startActivity(vidIntent)
        }

        // The update check runs on GlobalScope, and its result arrives through the success
        // listener. Only an available update that allows the IMMEDIATE type starts the flow,
        // tagged with request code 1973, which onActivityResult checks.
        GlobalScope.launch {

            val manager = AppUpdateManagerFactory.create(this@MainActV2)

            val appUpdateInfo = manager.appUpdateInfo
            appUpdateInfo.addOnSuccessListener{
                if( it.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && it.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    manager.startUpdateFlowForResult(
                                    // The update info returned by 'getAppUpdateInfo()'.
                                    appUpdateInfo.result,
                                    AppUpdateType.IMMEDIATE,
                                    // The current activity making the update request.
                                    this@MainActV2,
                                    // Include a request code to later monitor this update request.
                                    1973)
                }
            }

        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // When the immediate update flow returns anything other than RESULT_OK, the screen
        // finishes and the whole process exits with status 0. Declining or cancelling the update
        // therefore closes the app. Other request codes are ignored.
        if (requestCode == 1973 && resultCode != RESULT_OK) { // request code
            finish()
            exitProcess(0)
        }
    }

    /**
     * With Bluetooth ready, each candidate the controller reports is merged into the card manager
     * (by MAC) and passed to slackI. Otherwise doNeeded is called and waitForChange starts; this
     * method does not retry discovery itself.
     */
    private fun startDiscovery()
    {
        if(btStateController.isReady()) {
            discoverController.startDiscovery(this) { candidate ->
                recyclerAdapter.cardManager.onNewSybelorDiscovered(candidate)
                slackI(this, "Discovered ${candidate.displayName}")
            }
        }else{
            btStateController.doNeeded(this)

            btStateController.waitForChange()
        }
    }

    /**
     * Discovery restarts each time the screen returns to the foreground, pairing with the stop in
     * onStop.
     */
    override fun onResume() {
        super.onResume()
        startDiscovery()
    }

    /**
     * Stops both the Bluetooth wait and the scan when the screen is hidden; onDestroy repeats the
     * same two calls.
     */
    override fun onStop() {
        super.onStop()
        btStateController.stopWait()
        discoverController.stop()
    }

    override fun onDestroy()
    {
        super.onDestroy()
        println("Ending MainAct")

        btStateController.stopWait()
        discoverController.stop()
        println("Ended MainAct")
        slackI(this@MainActV2, "Ended discovering")
    }


    /* This is the adapter that will display every 'card' available in BT list */
    class SybelorRecyclerAdapter(val app : AppCompatActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
        {


            var connecting: Boolean = false

            /**
             * The manager keeps this adapter and calls notifyDataSetChanged on it after every
             * refresh change or discovery, so the whole list is rebound each time.
             */
            val cardManager = BLECardManager(this)

            /* This is the base holder of our recycler */
            abstract class BLECustomHolder(v: View, cvid: Int) : RecyclerView.ViewHolder(v) {
                val cardView = v.findViewById<CardView>(cvid)
            }

            /* Holder for the card. */
            class BLENearHolder(v: View) : BLECustomHolder(v, R.id.cv3) {
                val sybelorName = v.findViewById<TextView>(R.id.sybelor_name)
                val connect = v.findViewById<Button>(R.id.btn_conect)
                val relLay = v.findViewById<RelativeLayout>(R.id.layid)
            }

            class BLESearchHolder(v: View) : BLECustomHolder(v, R.id.card_search) {}

            class BLENoSybelorHolder(v: View) : BLECustomHolder(v, R.id.card_search){}




            /**
             * type is the BLEViewType ID returned by getItemViewType, so each card kind gets its
             * own layout: 0 uses card_near, 1 uses card_search and 2 uses card_nocooxy.
             */
            override fun onCreateViewHolder(viewGroup: ViewGroup, type: Int) : RecyclerView.ViewHolder{

                return when(type){
                    BLEViewType.DISCOVER.ID  -> BLENearHolder (inflate(viewGroup,  R.layout.card_near))
                    BLEViewType.SEARCHING.ID -> BLESearchHolder(inflate(viewGroup, R.layout.card_search))
                    BLEViewType.NO_SYBELOR.ID  -> BLENoSybelorHolder(inflate(viewGroup, R.layout.card_nocooxy))
                    else ->
                    {
                        Log.e("[MainActV2-Recyc-onCre]", "We can't inflate un unknown view")
                        // An unknown type falls back to the no-Sybelor card instead of throwing, so
                        // a holder is always returned.
                        BLENoSybelorHolder(inflate(viewGroup, R.layout.card_nocooxy))
                    }
                }


            }


            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int)
            {
                // Only discovered cards take data. Search and no-Sybelor cards are static layouts.
                when(holder)
                {
                    is BLENearHolder -> {

                        // A BLENearHolder is only created for the DISCOVER type, so the card at
                        // the position it is bound to is a DiscoveredCard. allCards is rebuilt on
                        // each access.
                        val card = cardManager.allCards[pos] as DiscoveredCard

                        holder.sybelorName.text = card.displayName

                        // The handler reads allCards[pos] again at click time instead of using
                        // card, so it opens whichever card sits at that position when tapped.
                        holder.relLay.setOnClickListener {

                            GlobalScope.launch {


                                // The row and the connect button both open SybelorControlV2 with
                                // this card's MAC under the "SybelorDevice" extra, then close this
                                // screen.
                                val intent = Intent(app, SybelorControlV2 :: class.java).apply {
                                    putExtra("SybelorDevice", (cardManager.allCards[pos] as DiscoveredCard).mac)
                                }

                                // startActivity is posted to the UI thread, while finish() is
                                // called straight from the coroutine right after the post.
                                app.runOnUiThread {
                                    app.startActivity(intent)
                                }
                                app.finish()
                            }
                        }

                        holder.connect.setOnClickListener {

                            GlobalScope.launch {


                                val intent = Intent(app, SybelorControlV2 :: class.java).apply {
                                    putExtra("SybelorDevice", (cardManager.allCards[pos] as DiscoveredCard).mac)
                                }

                                app.runOnUiThread {
                                    app.startActivity(intent)
                                }
                                app.finish()
                            }
                        }
                    }
                }
            }

            /**
             * Builds a fresh array from the card manager on every call. With 3 devices and
             * refreshing on, positions 0 to 2 return 0 and position 3 returns 1.
             */
            override fun getItemViewType(position: Int): Int {
                return cardManager.allCards[position].getType().ID
            }

            /**
             * Example: no devices with refreshing on gives 2 (no-Sybelor card, then searching
             * card); no devices with refreshing off gives 1.
             */
            override fun getItemCount(): Int {
                return cardManager.allCards.size
            }


            /**
             * attachToRoot is false because RecyclerView attaches holder views itself. The parent
             * is still passed so the card's layout params are resolved against it.
             */
            private fun inflate(viewGroup: ViewGroup, id : Int): View {
                return LayoutInflater.from(viewGroup.context).inflate(id, viewGroup, false)
            }
        }


}
