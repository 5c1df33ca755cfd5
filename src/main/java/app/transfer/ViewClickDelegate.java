/*
 * Adapts an l_2 to View.OnClickListener by passing each clicked view on to target.b.
 */
package app.transfer;

import android.view.View;

import s.l_2;
import top.raltavo.drop.MainActivity;

/** A click listener that simply delegates to the wrapped handler. */
public final class ViewClickDelegate implements View.OnClickListener {
    /**
     * Set once in the constructor; every click goes to it.
     */
    public final l_2 target;

    public ViewClickDelegate(l_2 view) {
        this.target = view;
    }

    @Override
    public void onClick(View view) {
        int zero = MainActivity.ZERO;
        target.b(view);
    }
}
