/*
 * A file being received: its target, the announced size and type, the folder tree it goes to, and
 * how many bytes have been written so far.
 */
package app.transfer

import android.net.Uri

class Incoming(val target: Target, val size: Long, val mime: String, val tree: Uri?) {
    var written: Long = 0L
}
