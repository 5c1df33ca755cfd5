/*
 * Where an incoming file is written: its URI, the open stream, the requested name, and the step
 * that turns the written part into the final file and returns that file's URI.
 */
package app.transfer

import android.net.Uri

import java.io.OutputStream

class Target(val uri: Uri, val stream: OutputStream, val name: String, val finish: () -> Uri)
