/*
 * Compresses outgoing request bodies with gzip and sends a body with a known length. intercept
 * picks which requests qualify. gzip wraps the body in a streaming GzipSink of unknown length.
 * forceContentLength then runs that stream once into memory.
 */
package com.alletia.meemo.utils.net.interceptor

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import okio.GzipSink
import okio.Okio

/**
 * Gzips request bodies of at least 128 bytes that have no Content-Encoding yet.
 */
class GzipRequestInterceptor : Interceptor {

  private var api: String? = ""

  @Throws(IOException::class)
  override fun intercept(chain: Interceptor.Chain): Response {
    val request = chain.request()
    api = request.url().url().path
    // A body of unknown length reports -1 and is sent unchanged. A 127-byte body also passes as
    // is, while a 128-byte body is compressed.
    if ((request.body() != null
            && request.body()!!.contentLength() >= 128
            && request.header("Content-Encoding") == null)) {
      val compressedRequest = request.newBuilder()
              .header("Content-Encoding", "gzip")
              .method(request.method(), request.body()!!.gzip().forceContentLength())
              .build()
      return chain.proceed(compressedRequest)
    }
    return chain.proceed(request)
  }

  private fun RequestBody.forceContentLength(): RequestBody {
    // Writing the compressed stream into a Buffer fixes its size. contentLength can then return
    // the real compressed byte count, and each writeTo replays the same snapshot.
    val buffer = Buffer()
    writeTo(buffer)
    return object : RequestBody() {
      override fun contentType(): MediaType? {
        return this@forceContentLength.contentType()
      }

      override fun contentLength(): Long {
        return buffer.size()
      }

      override fun writeTo(sink: BufferedSink) {
        sink.write(buffer.snapshot())
      }
    }
  }

  private fun RequestBody.gzip(): RequestBody {
    return object :RequestBody(){
      override fun contentType(): MediaType? {
        return this@gzip.contentType()
      }

      override fun writeTo(sink: BufferedSink) {
        // Closing the buffered GzipSink flushes the remaining deflated data and the gzip trailer
        // into sink.
        Okio.buffer(GzipSink(sink)).also { this@gzip.writeTo(it) }.close()
      }

      override fun contentLength(): Long {
        // -1 marks the length as unknown until forceContentLength measures it.
        return -1
      }
    }
  }

  companion object{
    const val TAG = "GzipRequestInterceptor"
  }
}
