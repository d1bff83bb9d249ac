/*
 * Groups string constants; User holds the sns_info key name.
 */
package com.alletia.meemo

class Const {
    class User {
        companion object {

            const val SNS_INFO = "sns_info"

        }
    }
}
