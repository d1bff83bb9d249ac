/*
 * Groups the negative error codes, the string keys for argument and result maps, and two method
 * names. No value is checked here for clashes, so any new code must be distinct.
 */
package com.alletia.meemo.plugins.video_processer.compress

class VideoCompresserConstants {
    companion object {

        //错误码，非法参数
        const val ERRCODE_INVALID_PARAM = -100001

        //错误码，非法压缩策略
        const val ERRCODE_INVALID_POLICY = -100002

        //错误码，非法压缩输出目录
        const val ERRCODE_INVALID_OUTPUT_PATH = -100003

        //错误码，压缩结果不符合压缩策略
        const val ERRCODE_NOT_MATCH_COMPRESS_POLICY = -100004

        //错误码，文件不存在
        const val ERRCODE_SRC_NOT_EXIST = -100017

        //错误码，压缩处理过程中发生异常
        const val ERRCODE_THROW_EXCEPTION = -100018

        //错误码，不支持的格式
        const val ERRCODE_NOT_SUPPORT_FORMAT = -10000

        //错误码，文件不存在
        const val ERRCODE_FILE_NOT_EXIST = -10011

        //错误码，存储空间不足
        const val ERRCODE_NOT_ENOUGH_SPACE = -10012

        //错误码，创建文件错误
        const val ERRCODE_NOT_CREATE_FILE = -10013

        //错误码，复制sample发生异常
        const val ERRCODE_COPY_SAMPLE = -10014

        //错误码，重复的压缩任务
        const val ERRCODE_DUPLICATE_TASK = -10015

        //错误码，无VIDEO TRACK
        const val ERRCODE_NO_VIDEO_TRACK = -10016

        /**
         * Both the -1000xx and -100xxx ranges are in use, so the number of digits tells the two
         * groups apart.
         */
        const val ERRCODE_NO_NEED_COMPRESS = -10010

        /**
         * Read and write failures and cancellations each have their own code.
         */
        const val ERRCODE_RW = -10005
        const val ERRCODE_READ_FAILED = -10006
        const val ERRCODE_READ_CANCEL = -10007
        const val ERRCODE_WRITE_FAILED = -10008
        const val ERRCODE_WRITE_CANCEL = -10009

        /**
         * These strings match the keys the plugin reads from the startCompress arguments, so a
         * change must be made on both sides.
         */
        const val PATH = "path"
        const val TASK_ID = "task_id"

        const val MSG = "msg"
        const val DATA = "data"
        const val CODE = "code"

        const val METHOD_SUCCESS = "onSuccess"
        const val METHOD_FAIL = "onFail"
    }
}
