/*
 * Holds the application's session: the factory runs on the first getValue, and every later call
 * returns the same instance.
 */
package l;

import app.transfer.ClientSession;
import app.transfer.DropAppCheck;

public final class d_2 {
    private final DropAppCheck factory;
    private ClientSession value;

    public d_2(DropAppCheck factory) {
        this.factory = factory;
    }

    public synchronized ClientSession getValue() {
        if (value == null) {
            value = factory.create();
        }
        return value;
    }
}
