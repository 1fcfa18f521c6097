/*
 * Holds one ringing call's caller details, texts and ring deadline in epoch milliseconds.
 */
package com.zaldarel.app.videocall

data class RingingCall(
    val callId: String,
    val callerName: String,
    val callerChannel: String,
    val speech: String,
    val title: String,
    val message: String,
    val ringUntilMs: Long,
)
