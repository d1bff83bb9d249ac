package com.alletia.meemo.utils.report

import androidx.annotation.Keep
import com.alletia.meemo.utils.net.Result

/**
 * Reply of /qapm/report/send: only the error part is read.
 */
@Keep
class APMReply : Result()
