/*
 * Application whose constructor wraps itself in a DropAppCheck and hands it to the Lazy kept in
 * appContainer; ZERO is fixed at 0 in a static block.
 */
package top.raltavo.drop;

import android.app.Application;

import kotlin.Lazy;
import kotlin.LazyKt;

import app.transfer.ClientSession;
import app.transfer.DropAppCheck;

public final class DropApp extends Application {
    public static final int ZERO;

    public final Lazy<ClientSession> appContainer;

    static {
        ZERO = 0;
    }

    public DropApp() {
        appContainer = LazyKt.lazy(new DropAppCheck(this));
    }
}
