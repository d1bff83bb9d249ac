/*
 * Names the two widget kinds; @Keep stops code shrinking from renaming or removing them.
 */
package com.alletia.meemo.appwidget

import androidx.annotation.Keep

@Keep
enum class WidgetType{
    TYPE_PK,
    TYPE_FRIEND;
}
