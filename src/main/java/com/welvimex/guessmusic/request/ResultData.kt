/*
 * Bundles a result code, a message and an untyped data payload.
 */
package com.welvimex.guessmusic.request

data class ResultData (
    val code: Int,
    val msg: String,
    val data: Any
)
