/*
 * Plain holder for a status reply with credit counts, a credited flag and a plan id.
 */
package app.telnetia.api

data class StatusResp(
    val status: String,
    val credits: Int,
    val balance: Int,
    val credited: Boolean,
    val planId: String,
)
