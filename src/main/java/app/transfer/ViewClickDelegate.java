/*
 * Adapts a Function1 to View.OnClickListener by passing each clicked view on to target.invoke.
 */
package app.transfer;

import android.view.View;

import kotlin.jvm.functions.Function1;

/** A click listener that simply delegates to the wrapped handler. */
public final class ViewClickDelegate implements View.OnClickListener {
    /**
     * Set once in the constructor; every click goes to it.
     */
    public final Function1 target;

    public ViewClickDelegate(Function1 view) {
        this.target = view;
    }

    @Override
    public void onClick(View view) {
        target.invoke(view);
    }
}
