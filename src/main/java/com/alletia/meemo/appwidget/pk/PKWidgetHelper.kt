/*
 * Fills a home-screen widget's RemoteViews from a PKWidgetReply, with updateNormalUI as the entry
 * point that picks a layout from the round's PKStatus and delegates to a per-status updater. The
 * same RemoteViews instance is mutated by every step, including the shared round, countdown and
 * popularity info written by updatePKCommonInfo. Tap targets get PendingIntents that launch this
 * app's own launcher activity with the reply's jump URI, or broadcast a refresh to
 * UserActionReceiver. Images are fetched through Glide, and each finished bitmap is pushed to the
 * widget through AppWidgetHelper.updateBitmap. Countdown texts are derived from deadlines given in
 * seconds.
 */
package com.alletia.meemo.appwidget.pk

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.RemoteViews

import androidx.annotation.VisibleForTesting

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterInside
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.DAY_IN_MILS
import com.alletia.meemo.appwidget.HOUR_IN_MILS
import com.alletia.meemo.appwidget.MIN_IN_MILS
import com.alletia.meemo.appwidget.R
import com.alletia.meemo.appwidget.UserActionReceiver
import com.alletia.meemo.appwidget.pk.PK.PKStatus
import com.alletia.meemo.appwidget.pk.PK.PKType
import com.alletia.meemo.appwidget.pk.PK.PKWidgetReply

import java.util.Calendar

import kotlin.math.roundToInt

/**
 * Upper bound for the blue side's share of the PK progress bar, used by updatePKCommonInfo.
 */
private const val MAX_RATIO = 0.9

/**
 * Lower bound for the blue side's share of the PK progress bar, so a tiny score still shows a
 * visible segment.
 */
private const val MIN_RATIO = 0.1

/**
 * Stateless helpers: nothing is kept between calls, so each update rebuilds what it needs from the
 * reply it is given.
 */
object PKWidgetHelper {
  const val TAG = "PKWidgetHelper"

  /**
   * Bind open game button
   */
  internal fun bindOpenGameEvent(
    context: Context,
    appwidgetId: Int,
    noAuth: Boolean,
    views: RemoteViews,
    uri: String? = "",
    pkStatus: PK.PKStatus?
  ) {
    // Null when the package has no launch intent; in that case no click handler is bound at all
    // and only a log line is written.
    val pendingIntentOpenGame =
      getOpenGameIntent(context, appwidgetId, uri)
    TLog.d(
      TAG,
      "bindOpenGameEvent noAuth:$noAuth pkStatus:$pkStatus $pendingIntentOpenGame"
    )
    if (pendingIntentOpenGame != null) {
      // Without authorization only the sign-in button is wired, and the PK status is ignored.
      if (noAuth) {  // 没有授权
        views.setOnClickPendingIntent(
          R.id.sign_in_game,
          pendingIntentOpenGame
        )
      } else {
        // Statuses before the match starts send the tap to the register area; in-progress, done
        // and a null status fall to the else branch and wire the match layout.
        when (pkStatus) {
          PKStatus.PK_STATUS_UNSPECIFIED, PKStatus.PK_STATUS_PREPARE,
          PKStatus.PK_STATUS_SIGN_UP -> {
            views.setOnClickPendingIntent(
              R.id.widget_vs_register,
              pendingIntentOpenGame
            )
          } // 报名按钮区域
          else -> {
            // widget_vs_layout直播状态
            views.setOnClickPendingIntent(
              R.id.widget_vs_layout,
              pendingIntentOpenGame
            )
          }
        }
      }
      // loading状态
      views.setOnClickPendingIntent(
        R.id.widget_loading_layout,
        pendingIntentOpenGame
      )
    } else {
      TLog.d(
        "AppWidgetHelper",
        "queryGameIntent is null for pkg:${context.packageName}"
      )
    }
  }

  /**
   * Builds the launch intent for this app with the jump URI as its data, so the opened activity
   * can read where to go.
   */
  private fun getOpenGameIntent(
    context: Context, appWidgetId: Int, scheme: String?
  ): PendingIntent? {
    val packageName = context.packageName
    val intent = context.packageManager.getLaunchIntentForPackage(packageName)
    if (intent != null) {
      var targetScheme = scheme
      runCatching {
        if (!scheme.isNullOrEmpty()) {
          val tmpSymbol: String = if (scheme.endsWith("&")) {
            ""
          } else {
            "&"
          }
          targetScheme = scheme + tmpSymbol + "type=8&scence=default"
        }
        TLog.d(TAG, "final url:$targetScheme")
      }.onFailure {
        it.printStackTrace()
      }
      // A null scheme makes the parse fail; the exception is caught and the intent is launched
      // without data.
      runCatching {
        intent.data = Uri.parse(targetScheme)
      }.onFailure {
        it.printStackTrace()
      }
      // Android 12 and later require an explicit mutability flag on PendingIntents, so
      // FLAG_IMMUTABLE is added only there.
      val piFlag = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> { // android 12
          PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        }
        else -> {
          PendingIntent.FLAG_CANCEL_CURRENT
        }
      }
      // The widget id is the request code, so each widget gets its own PendingIntent, and
      // FLAG_CANCEL_CURRENT replaces the earlier one for that widget with the new URI.
      return PendingIntent.getActivity(context, appWidgetId, intent, piFlag)
    }
    return null
  }

  /**
   * Bind refresh button
   */
  internal fun bindRefreshEvent(context: Context, appWidgetId: Int, views: RemoteViews) {
    // Explicit broadcast to UserActionReceiver, with extras marking the refresh as manual and
    // coming from the network-error view.
    val intent = Intent(context, UserActionReceiver::class.java)
    intent.action =
      "com.alletia.meemo.refresh_data"
    intent.putExtra("from", "manual")
    val flag = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_CANCEL_CURRENT
    intent.putExtra("origin", "net_error")
    // Request code is the widget id so refresh intents of different widgets do not replace each
    // other.
    val pi = PendingIntent.getBroadcast(
      context,
      appWidgetId, intent, flag
    )
    views.setOnClickPendingIntent(
      R.id.net_error_refresh_widget_btn,
      pi
    )
  }

  /**
   * Everything runs inside runCatching, so a failure anywhere is logged and the views keep
   * whatever was set before it.
   */
  fun updateNormalUI(
    context: Context, remoteViews: RemoteViews,
    appWidgetId: Int, widgetReply: PKWidgetReply
  ) {
    runCatching {
      val status = widgetReply.pkInfo?.pkRound?.pkStatus
      TLog.i(TAG, "updateNormalUI status $status")
      when (status) {
        // A missing status is treated the same as an unspecified one and shows the register area.
        null, PKStatus.PK_STATUS_UNSPECIFIED -> {
          updateUnSpecifiedUI(remoteViews, context, appWidgetId, widgetReply, status)
        }
        PKStatus.PK_STATUS_PREPARE -> {
          updatePrepareUI(remoteViews, widgetReply, context)
        }
        PKStatus.PK_STATUS_SIGN_UP -> {
          updateSignUpUI(remoteViews, context, appWidgetId, widgetReply, status)
        }
        PKStatus.PK_STATUS_IN_PROGRESS -> {
          updateProgressUI(remoteViews, widgetReply, context, appWidgetId)
        }
        PKStatus.PK_STATUS_DONE -> {
          remoteViews.setViewVisibility(R.id.widget_vs_layout, View.VISIBLE)
          remoteViews.setViewVisibility(R.id.widget_vs_register, View.GONE)
          val pkRound = widgetReply.pkInfo?.pkRound
          // The non-null assertion throws when the round is missing; the outer runCatching catches
          // it and skips the jump binding and background below.
          if (pkRound!!.pkType == PKType.PK_TYPE_1V1) {
            remoteViews.setViewVisibility(R.id.vs_4_layout, View.GONE)
          } else {
            remoteViews.setViewVisibility(R.id.vs_4_layout, View.VISIBLE)
            remoteViews.setTextViewText(R.id.vs_4_info, pkRound.teamStat)
          }
          remoteViews.setTextViewText(
            R.id.round_info_txt, String.format(
              context.getString(R.string.vs_round),
              pkRound.round
            )
          )
          updatePKCommonInfo(remoteViews, context, widgetReply.pkInfo, appWidgetId)
          // Must come after updatePKCommonInfo, which writes the live countdown into the same
          // view; a finished round overwrites it with a zero hour/minute text.
          remoteViews.setTextViewText(
            R.id.normal_countdown_txt, String.format(
              context.getString(R.string.vs_countdown_hour),
              0, 0
            )
          )
        }
        else -> {
        }
      }

      // Bound after the status branch for every status, so it repeats the binding some updaters
      // already made with the same arguments.
      bindOpenGameEvent(
        context,
        appWidgetId,
        noAuth = false,
        remoteViews,
        widgetReply.pkInfo?.jump,
        status
      )

      val configBigBg = widgetReply.config?.bigBackground
      // The large background is only requested when the config gives a non-empty address;
      // otherwise the layout's current image stays.
      if (!configBigBg.isNullOrEmpty()) {
        val radius =
          context.resources.getDimensionPixelSize(
            R.dimen.list_corner_radius
          )
        downloadBgAsync(
          context, widgetReply.config!!.bigBackground,
          remoteViews, radius, R.id.img_vs_bg, appWidgetId
        )
      }
    }.onFailure {
      it.printStackTrace()
      TLog.e(TAG, "", it)
    }
  }

  private fun updateUnSpecifiedUI(
    rv: RemoteViews,
    context: Context,
    appWidgetId: Int,
    reply: PKWidgetReply,
    status: PKStatus?
  ) {
    rv.setViewVisibility(R.id.widget_vs_layout, View.GONE)
    rv.setViewVisibility(R.id.widget_vs_register, View.VISIBLE)
    // With a null status this binds the match layout, not the register area, because
    // bindOpenGameEvent's status check does not match null.
    bindOpenGameEvent(
      context,
      appWidgetId,
      noAuth = false,
      rv,
      reply.pkInfo?.jump,
      status
    )
  }

  private fun updatePrepareUI(
    rv: RemoteViews,
    reply: PKWidgetReply,
    context: Context
  ) {
    rv.setViewVisibility(R.id.widget_vs_layout, View.GONE)
    rv.setViewVisibility(R.id.widget_vs_register, View.VISIBLE)
    rv.setViewVisibility(R.id.register_btn_disable_layout, View.VISIBLE)
    var signUpStartSec = reply.pkInfo?.pkRound?.signUpStartTime
    // The deadline is in seconds, so the current time is divided by 1000 before comparing; a start
    // time already passed hides the countdown.
    if (signUpStartSec != null && signUpStartSec >= System.currentTimeMillis() / 1000) {
      rv.setViewVisibility(R.id.countdown_layout, View.VISIBLE)
      val countdownStr = getCountdownStr(context, signUpStartSec)
      rv.setTextViewText(R.id.countdown_txt, countdownStr)
    } else {
      rv.setViewVisibility(R.id.countdown_layout, View.GONE)
      TLog.d(TAG, "signStart time ($signUpStartSec) less than cur time")
    }
  }

  private fun updateSignUpUI(
    rv: RemoteViews,
    context: Context,
    appWidgetId: Int,
    reply: PKWidgetReply,
    status: PKStatus?
  ) {
    rv.setViewVisibility(R.id.widget_vs_layout, View.GONE)
    rv.setViewVisibility(R.id.widget_vs_register, View.VISIBLE)
    rv.setViewVisibility(R.id.register_btn_disable_layout, View.GONE)
    rv.setViewVisibility(R.id.countdown_layout, View.GONE)
    bindOpenGameEvent(
      context, appWidgetId, noAuth = false, rv,
      reply.pkInfo?.jump, status
    )
    val pkRound = reply.pkInfo?.pkRound
    getCountdownStr(context, pkRound?.signUpEndTime)

    val radius = 1
    // The gift image is loaded only when the round has a non-empty gift background address.
    if (!pkRound?.giftBackground.isNullOrEmpty()) {
      downloadBgAsync(
        context, pkRound!!.giftBackground,
        rv, radius, R.id.bg_vs_gift, appWidgetId
      )
    }
  }

  private fun updateProgressUI(
    rv: RemoteViews,
    reply: PKWidgetReply,
    context: Context,
    appWidgetId: Int
  ) {
    // Has its own runCatching, so a failure here is only logged and updateNormalUI still binds the
    // jump and loads the background.
    runCatching {
      rv.setViewVisibility(R.id.widget_vs_layout, View.VISIBLE)
      rv.setViewVisibility(R.id.widget_vs_register, View.GONE)
      val pkRound = reply.pkInfo?.pkRound
      val type = pkRound?.pkType
      val pkPopularity = reply.pkInfo?.pkPopularity
      TLog.d(
        TAG,
        "pk type:$type pkPopularity:${pkPopularity?.size}"
      )
      if (type == PKType.PK_TYPE_1V1) {
        rv.setViewVisibility(R.id.vs_4_layout, View.GONE)
      } else if (type == PKType.PK_TYPE_4V4) {
        rv.setViewVisibility(R.id.vs_4_layout, View.VISIBLE)
        rv.setTextViewText(R.id.vs_4_info, pkRound!!.teamStat)
      } else {
        // An unknown type only logs; the shared round info below is still written.
        TLog.e(TAG, "no such status")
      }
      updatePKCommonInfo(rv, context, reply.pkInfo, appWidgetId)
    }.onFailure {
      it.printStackTrace()
      TLog.e(TAG, "", it)
    }
  }

  private fun updatePKCommonInfo(
    rv: RemoteViews,
    context: Context,
    pkInfo: PK.PKInfo?,
    appWidgetId: Int
  ) {
    val pkRound = pkInfo?.pkRound
    val pkPopularity = pkInfo?.pkPopularity
    rv.setViewVisibility(R.id.layout_countdown, View.VISIBLE)
    // Falls back to round 0 when the round is missing.
    rv.setTextViewText(
      R.id.round_info_txt, String.format(
        context.getString(R.string.vs_round),
        pkRound?.round ?: 0
      )
    )
    // The round's end time is in seconds and is turned into a countdown string.
    rv.setTextViewText(
      R.id.normal_countdown_txt,
      getCountdownStr(context, pkRound?.endTime)
    )
    // Without popularity data the names are cleared and the values, bar and avatars keep their
    // earlier content.
    if (pkPopularity == null) {
      rv.setTextViewText(R.id.blue_name, "")
      rv.setTextViewText(R.id.red_name, "")
      return
    }
    // Only the first two entries are read, as blue and red; a list with fewer than two changes
    // nothing more.
    if (pkPopularity.size >= 2) {
      val bluePK = pkPopularity[0]
      val redPK = pkPopularity[1]
      val blue = bluePK.player
      val red = redPK.player
      val blueVal = bluePK.popularity.toInt()
      val redVal = redPK.popularity.toInt()
      val sum = blueVal + redVal
      // keep the blue share of the bar between MIN_RATIO and MAX_RATIO
      val blueRatio = blueVal / sum.toDouble()
      var blueProgress = blueVal
      // Example: blue 95 and red 5 give sum 100 and ratio 0.95, so the bar is drawn at 90; blue 3
      // and red 97 are drawn at 10. With sum 0 the ratio is NaN, neither branch matches and the
      // progress stays 0.
      if (blueRatio > MAX_RATIO) {
        blueProgress = (sum * MAX_RATIO).roundToInt()
      } else if (blueRatio < MIN_RATIO) {
        blueProgress = (sum * MIN_RATIO).roundToInt()
      }
      // The bar's maximum is the sum of both scores, while the value texts below still show the
      // unclamped numbers.
      rv.setProgressBar(
        R.id.pk_progress, sum, blueProgress,
        false
      )

      rv.setTextViewText(R.id.blue_val_txt, blueVal.toString())
      rv.setTextViewText(R.id.red_val_txt, redVal.toString())

      val roundRadius =
        context.resources.getDimensionPixelSize(
          R.dimen.vs_user_header_radius
        )

      // Both avatars use the same corner radius and write into their own image views of the shared
      // RemoteViews.
      downloadBgAsync(
        context, blue.avatar,
        rv, roundRadius, R.id.img_blue_head, appWidgetId
      )
      downloadBgAsync(
        context, red.avatar,
        rv, roundRadius, R.id.img_red_head, appWidgetId
      )
      rv.setTextViewText(R.id.blue_name, blue.nickname)
      rv.setTextViewText(R.id.red_name, red.nickname)
    }
  }

  private fun downloadBgAsync(
    context: Context,
    configBigBg: String?,
    rv: RemoteViews,
    radius: Int,
    viewId: Int,
    appWidgetId: Int
  ) {
    // Caches on disk, decodes as RGB_565 and fits the image inside the target before rounding its
    // corners by the given radius.
    Glide.with(context).asBitmap()
      .diskCacheStrategy(DiskCacheStrategy.ALL)
      .load(configBigBg)
      .format(DecodeFormat.PREFER_RGB_565)
      .transform(CenterInside(), RoundedCorners(radius))
      .into(
        object : CustomTarget<Bitmap>() {
          override fun onResourceReady(
            resource: Bitmap,
            transition: Transition<in Bitmap>?
          ) {
            TLog.e(
              TAG,
              "${Thread.currentThread().name} onResourceReady size:" +
                  "${resource.byteCount} url:$configBigBg"
            )
            // Pushes the bitmap only to the widget this update belongs to.
            AppWidgetHelper.updateBitmap(
              resource, context, rv,
              viewId, intArrayOf(appWidgetId)
            )
          }

          // A failed load leaves the view's previous image in place.
          override fun onLoadFailed(errorDrawable: Drawable?) {
            TLog.e(TAG, "onLoadFailed")
          }

          override fun onLoadCleared(placeholder: Drawable?) {
            TLog.e(TAG, "onLoadCleared")
            // When Glide clears the target, a null bitmap is passed so the view stops pointing at
            // the recycled one.
            AppWidgetHelper.updateBitmap(
              null, context, rv, viewId, intArrayOf(appWidgetId)
            )
          }
        }
      )
  }

  private fun getCountdownStr(
    context: Context, deadLineTimeInSecond: Long?
  ): String {
    val calendar = Calendar.getInstance()
    // A null deadline becomes 0, the epoch, which is in the past and therefore yields the seconds
    // string rather than a zero hour text.
    return getCountdownStr(
      context, calendar.time.time,
      (deadLineTimeInSecond ?: 0L) * 1000
    )
  }

  @VisibleForTesting
  fun getCountdownStr(
    context: Context,
    nowTimeInMils: Long,
    deadLineTimeInMils: Long?
  ): String {
    // Only a direct call with a null deadline reaches this zero hour/minute text.
    if (deadLineTimeInMils == null) return String.format(
      context.getString(R.string.vs_countdown_hour, 0, 0)
    )
    // Negative when the deadline has passed; the integer divisions then give zero or negative
    // parts, which fall to the seconds string.
    val countdownInMill = deadLineTimeInMils - nowTimeInMils
    val days = countdownInMill / DAY_IN_MILS
    val hours = countdownInMill / HOUR_IN_MILS % 24
    val min = countdownInMill / MIN_IN_MILS % 60
    TLog.d(TAG, "days:$days hour:$hours min:$min")
    return when {
      // Any whole day left shows days and the remaining hours, dropping the minutes.
      days > 0L -> {
        String.format(
          context.getString(R.string.vs_countdown_day, days, hours)
        )
      }
      // Needs a whole hour or at least two whole minutes; anything shorter, or a deadline already
      // passed, shows the seconds string.
      days.toInt() == 0 && (hours > 0L || min > 1L) -> {
        String.format(
          context.getString(R.string.vs_countdown_hour, hours, min)
        )
      }
      else -> {
        // Reached with one minute or less remaining, and for any passed deadline.
        context.getString(R.string.vs_countdown_sec)
      }
    }
  }
}
