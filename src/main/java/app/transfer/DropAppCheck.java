/*
 * Creates the application's one ClientSession when DropApp's Lazy first asks for it.
 */
package app.transfer;

import android.app.Application;

import kotlin.jvm.functions.Function0;

public final class DropAppCheck implements Function0<ClientSession> {
    public final Application application;

    public DropAppCheck(Application application) {
        this.application = application;
    }

    @Override
    public ClientSession invoke() {
        return new ClientSession(application);
    }
}
