/*
 * Creates the application's one ClientSession when DropApp's holder first asks for it.
 */
package app.transfer;

import android.app.Application;

public final class DropAppCheck {
    public final Application application;

    public DropAppCheck(Application application) {
        this.application = application;
    }

    public ClientSession create() {
        return new ClientSession(application);
    }
}
