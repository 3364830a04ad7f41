/*
 * Runs one blocking OkHttp call away from the caller through CASHandler.postIO; all tasks share
 * one client.
 */
package com.velvovik.internal.services

import com.velvovik.sdk.base.CASHandler
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/**
 * Sends one HTTP request on the IO thread and hands the answer to the [listener], if any.
 */
internal class HttpRequestTask(
    private val request: Request.Builder,
    private val listener: HttpResponseListener?
) : Runnable {

    fun execute() {
        CASHandler.postIO(this)
    }

    override fun run() {
        val response = try {
            // An I/O failure becomes code 0 with the exception; other exceptions aren't caught.
            // The listener is called on the thread that runs the task.
            client.newCall(request.build()).execute().use { HttpResponse(it.code, it.body?.bytes(), null) }
        } catch (e: IOException) {
            HttpResponse(0, null, e)
        }
        listener?.onReceiveHttpResponse(response)
    }

    companion object {
        private val client = OkHttpClient()
    }
}
