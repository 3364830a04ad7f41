/*
 * HttpRequestTask gives code 0 and a null body whenever exception is set.
 */
package com.velvovik.internal.services

/**
 * The answer to an HTTP request, or the [exception] that stopped it.
 */
internal class HttpResponse(val code: Int, val body: ByteArray?, val exception: Exception?)

internal interface HttpResponseListener {
    fun onReceiveHttpResponse(response: HttpResponse)
}
