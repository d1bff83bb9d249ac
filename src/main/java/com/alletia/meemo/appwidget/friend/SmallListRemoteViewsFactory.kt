package com.alletia.meemo.appwidget.friend

import android.content.Context
import android.content.Intent

/**
 *@Desc 小卡的listView适配器
 */
class SmallListRemoteViewsFactory(val context: Context, val intent: Intent) :
    BaseListRemoteViewsFactory(context, intent)
