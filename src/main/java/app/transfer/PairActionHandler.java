/*
 * Sends one engine command on click through the model's callEngine: "pair" when pairing is true,
 * and "createRoom" otherwise.
 */
package app.transfer;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import top.raltavo.drop.MainActivity;

public final class PairActionHandler implements Function1 {
    public final MainActivity activity;
    /**
     * Fixed at construction, so each instance always issues the same command.
     */
    public final boolean pairing;

    public PairActionHandler(MainActivity mainActivity, boolean z) {
        this.activity = mainActivity;
        this.pairing = z;
    }

    @Override
    public final Object invoke(Object p1) {
        View view = (View) p1;
        checks.Preconditions.checkParameter(view, "it");
        MainActivity mainActivity = this.activity;
        mainActivity.getModel().callEngine(this.pairing ? "pair" : "createRoom");
        return Unit.INSTANCE;
    }
}
