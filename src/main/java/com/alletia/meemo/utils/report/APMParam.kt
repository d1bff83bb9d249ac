/*
 * Parameter key that QAPMReport.report moves a business "from" value into.
 */
package com.alletia.meemo.utils.report

internal object APMParam {
    const val S_FROM = "s_from"
}
