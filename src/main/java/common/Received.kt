/*
 * Reads back a received-file record written by Received.toJson.
 */
package common

import android.net.Uri

import app.transfer.Received

import org.json.JSONObject

fun JSONObject.toReceived(): Received = Received(
    Uri.parse(getString("uri")),
    getString("name"),
    getString("mime"),
    getLong("size"),
    optString("tree").takeIf { it.isNotEmpty() }?.let(Uri::parse),
)
