/*
 * Lets the user pick which PK player a home-screen widget follows. onCreate reads the widget id,
 * sets a default OK result and builds the views, then load() posts a request for the supported
 * player list. On success the list is shown through CustomAdapter; on failure an error view
 * appears, and tapping it calls load() again. The chosen player's openid is stored in MMKV under
 * "follow_vs_openid", the key PkInfoReqService reads. An item tap, the close button and onPause
 * all go through updateAppWidget, which sets the final result, broadcasts a refresh to
 * UserActionReceiver, reports the outcome and finishes.
 */
package com.alletia.meemo.appwidget.pk

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterInside
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.R
import com.alletia.meemo.appwidget.UserActionReceiver
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.meemo.utils.net.INetCallback
import com.alletia.meemo.utils.report.ReportUtil

class PkConfigActivity : Activity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var loadingLayout: ViewGroup
    private lateinit var progressBar: ProgressBar
    private lateinit var errorView: ViewGroup
    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent has no "appWidgetId" extra, which makes
     * onCreate finish at once.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appWidgetId = intent?.extras?.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID)
            ?: AppWidgetManager.INVALID_APPWIDGET_ID

        // The result is set before any view work, so the caller gets RESULT_OK with the widget id
        // even if the screen closes before a choice is made.
        val resultValue = Intent().putExtra("appWidgetId", appWidgetId)
        setResult(RESULT_OK, resultValue)

        ReportUtil.reportEvent("pi", mapOf("name" to "pk_config"))

        try {
            setContentView(R.layout.activity_pk_config)

            TLog.d(TAG, "request appWidgetId:${appWidgetId}")
            // Finishing here leaves the lateinit views unassigned, but updateAppWidget, which
            // onPause then runs, reads no views.
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish()
                return
            }
            recyclerView = findViewById<RecyclerView>(R.id.pk_user_list).apply {
                layoutManager =
                    LinearLayoutManager(applicationContext)
                addItemDecoration(DividerItemDecoration(this.context, (layoutManager as LinearLayoutManager).orientation))
            }

            loadingLayout = findViewById(R.id.loading_layout)
            progressBar = findViewById(R.id.loading)
            errorView = findViewById(R.id.net_error_layout)

            findViewById<ImageView>(R.id.close_img).setOnClickListener {
                updateAppWidget(null)
            }

            // Pads the root by the system window insets so content is not drawn under the system
            // bars; the insets are returned unconsumed.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
                v.setPadding(
                    insets.systemWindowInsetLeft,
                    insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight,
                    insets.systemWindowInsetBottom
                )
                insets
            }

            load()
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e(TAG, "", t)
        }
    }

    /**
     * Shows the spinner, then posts with no request body; the callback switches to either the list
     * or the error view.
     */
    private fun load() {
        showLoading(true)
        CoreNet.getInstance().post(
            "widget/pk_support_list",
            null,
            object : INetCallback<PK.PKSupportListReply> {
                override fun onResult(
                    code: Int,
                    msg: String,
                    data: PK.PKSupportListReply?
                ) {
                    TLog.i(TAG, "code:$code data:${data?.pkPlayer?.size}")
                    // Both a zero code and a non-null list are required, so an empty list still
                    // counts as success and shows no rows.
                    if (code == 0 && data?.pkPlayer != null) {
                        updateListView(data.pkPlayer!!)
                        showError(false)
                    } else {
                        showError(true)
                    }
                }
            },
            true
        )
    }

    /**
     * Marks the previously chosen player, taken from MMKV, so its row shows the check mark; the
     * loop stops at the first match.
     */
    fun updateListView(pkPlayers: List<PK.PKPlayer>) {
        val openid = MMKVUtil.decodeString("follow_vs_openid", "")
        for (player in pkPlayers) {
            if (player.openid == openid) {
                player.selected = true
                break
            }
        }

        // Each successful load installs a new adapter. A tap stores the openid before calling
        // updateAppWidget, so there last_openid already equals the tapped openid and the reported
        // status is "0".
        recyclerView.adapter = CustomAdapter(pkPlayers, object : CustomAdapter.PlayerClickListener {
            override fun onItemClick(player: PK.PKPlayer) {
                MMKVUtil.encodeString("follow_vs_openid", player.openid)
                updateAppWidget(player)
            }
        })
    }

    /**
     * Binds each player's nickname, selection mark and avatar, and forwards row taps to the click
     * listener.
     */
    class CustomAdapter(
        private val dataSet: List<PK.PKPlayer>,
        private val clickListener: PlayerClickListener
    ) : RecyclerView.Adapter<CustomAdapter.ViewHolder>() {

        interface PlayerClickListener {
            fun onItemClick(player: PK.PKPlayer)
        }

        /**
         * The holder is its own click listener and reports whichever player was last bound to it.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

            override fun onClick(v: View) {
                // Relies on onBindViewHolder having set pkPlayer before the row can be tapped.
                clickListener.onItemClick(pkPlayer!!)
            }

            val textView: TextView
            val avatar: ImageView
            val selectedImg: ImageView
            var pkPlayer: PK.PKPlayer? = null
            val context: Context
            val radius: Int
            init {
                textView = view.findViewById(R.id.support_nick_txt)
                avatar = view.findViewById(R.id.support_avatar_img)
                selectedImg = view.findViewById(R.id.selected_img)
                // Glide is given the application context, so avatar loads are not tied to this
                // activity's lifecycle.
                context = view.context.applicationContext
                radius = context.resources.getDimensionPixelSize(R.dimen.vs_user_header_radius)
                view.setOnClickListener(this)
            }
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(viewGroup.context).inflate(R.layout.support_list_item, viewGroup, false))
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            val player = dataSet[position]
            viewHolder.textView.text = dataSet[position].nickname
            viewHolder.pkPlayer = player
            viewHolder.selectedImg.visibility = if (player.selected) View.VISIBLE else View.GONE

            // Avatars decode as RGB_565, which uses half the memory of ARGB_8888. They are fitted
            // with CenterInside, then rounded, and fall back to an error drawable if loading
            // fails.
            Glide.with(viewHolder.context)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .load(dataSet[position].avatar)
                .format(DecodeFormat.PREFER_RGB_565)
                .transform(CenterInside(), RoundedCorners(viewHolder.radius))
                .error(R.drawable.ic_head_load_error)
                .into(viewHolder.avatar)

        }

        override fun getItemCount() = dataSet.size

    }

    /**
     * Leaving the screen also commits the result and finishes. This also runs after finish() from
     * a tap, which sends the result again with the stored openid.
     */
    override fun onPause() {
        super.onPause()
        TLog.d(TAG, "onPause")
        updateAppWidget(null)
    }

    /**
     * status is "0" only when a player is passed and its openid equals the stored one; close and
     * onPause pass null, giving "1". The result carries the passed openid, or the stored one when
     * none is passed.
     */
    private fun updateAppWidget(player: PK.PKPlayer?) {
        val openid = player?.openid
        val last_openid = MMKVUtil.decodeString("follow_vs_openid")
        var status = "1"
        if (!openid.isNullOrEmpty() && !last_openid.isNullOrEmpty() && last_openid == openid) {
            status = "0"
        }
        try {

            val resultValue = Intent()
                .putExtra("appWidgetId", appWidgetId)
                .putExtra("openid", openid ?: last_openid)

            setResult(RESULT_OK, resultValue)

            // An explicit intent to UserActionReceiver asks the widget to refresh, tagged with
            // where the request came from.
            val intent = Intent(applicationContext, UserActionReceiver::class.java)
            intent.setAction("com.alletia.meemo.refresh_data")
            intent.putExtra("from", "pk_config")
            TLog.d(TAG, "notify refresh widget, openid:${openid}, last select openid:${last_openid}")
            sendBroadcast(intent)
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e(TAG, "", t)
        } finally {
            ReportUtil.reportEvent("ei", mapOf("name" to "config_result", "code" to status))
            finish()
        }
    }

    fun showLoading(loading: Boolean) {
        loadingLayout.visibility = if (loading) View.VISIBLE else View.GONE
        progressBar.visibility = if (loading) View.VISIBLE else View.GONE
        progressBar.setIndeterminate(true)
        errorView.visibility = View.GONE
    }

    /**
     * showError(false) also hides the loading layout, so it serves as the success path. The retry
     * listener is attached only when the error view is shown.
     */
    fun showError(isErr: Boolean) {
        loadingLayout.visibility = if (isErr) View.VISIBLE else View.GONE
        progressBar.visibility = View.GONE
        errorView.visibility = if (isErr) View.VISIBLE else View.GONE
        if (isErr) {
            errorView.setOnClickListener {
                load()
            }
        }
    }

    companion object {
        const val TAG = "PkConfigActivity"
    }
}
