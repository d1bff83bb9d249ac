package com.alletia.meemo.appwidget.friend

import android.content.Context
import android.content.Intent

/**
 *@Desc 大卡的listView适配器
 */
class LargeListRemoteViewsFactory(val context: Context, val intent: Intent) :
    BaseListRemoteViewsFactory(context, intent)
