/*
 * Application whose constructor wraps itself in a DropAppCheck and hands it to the d_2 kept in
 * appContainer; ZERO is fixed at 0 in a static block.
 */
package top.raltavo.drop;

import android.app.Application;

import l.d_2;

import app.transfer.DropAppCheck;

public final class DropApp extends Application {
    public static final int ZERO;

    public final d_2 appContainer;

    static {
        ZERO = 0;
    }

    public DropApp() {
        final DropAppCheck c = new DropAppCheck(this);
        appContainer = new d_2(c);
    }
}
