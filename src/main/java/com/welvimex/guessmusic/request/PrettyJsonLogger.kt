/*
 * Receives each line from the HTTP logging interceptor and forwards it to RequestManager.print,
 * re-indenting lines that parse as JSON.
 */
package com.welvimex.guessmusic.request

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import okhttp3.logging.HttpLoggingInterceptor

class PrettyJsonLogger : HttpLoggingInterceptor.Logger {
    override fun log(message: String) {
        if (message.startsWith("{") || message.startsWith("[")) {
            // A line that starts like JSON but fails to parse falls through to the plain print
            // below.
            try {
                RequestManager.print(" \n" + GsonBuilder().setPrettyPrinting().create().toJson(JsonParser.parseString(message)))
                return
            } catch (e: Exception) {
            }
        }
        RequestManager.print(message)
    }
}
