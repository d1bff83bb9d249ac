/*
 * Re-creates POST bodies of JSON type longer than 2 bytes from their bytes in memory. The media
 * type is kept and other requests pass through.
 */
package com.alletia.meemo.utils.net.interceptor

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer

/**
 * Rebuilds non-trivial JSON POST bodies as plain byte bodies.
 */
class JsonBodyIntercept:Interceptor {

  @Throws(IOException::class)
  override fun intercept(chain: Interceptor.Chain): Response {
    var request = chain.request()
    val edit = (request.method() == "POST")
    val body = request.body()
    // A missing body counts as -1. "{}" is 2 bytes and stays as is, while "{"a":1}" qualifies.
    if (edit && body?.contentLength() ?: -1 > 2) {
      if (body?.contentType()?.subtype() == "json") {
        //copy请求   //wrap body
        val buffer = Buffer()
        // The whole body is read into memory here.
        body.writeTo(buffer)
        var newBody = buffer.readByteArray()
        //wrapper body
        request = request.newBuilder().post(
            RequestBody.create(
                body.contentType(),
                newBody
            )
        ).build()
      }
    }
    return chain.proceed(request)
  }

}
