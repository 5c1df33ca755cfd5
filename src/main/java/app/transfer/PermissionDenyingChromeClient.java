/*
 * Refuses every permission request from web content, such as camera or microphone access, the
 * moment it arrives.
 */
package app.transfer;

import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import checks.Preconditions;

public final class PermissionDenyingChromeClient extends WebChromeClient {
    @Override
    public final void onPermissionRequest(final PermissionRequest request) {
        Preconditions.checkParameter(request, "request");
        request.deny();
    }
}
