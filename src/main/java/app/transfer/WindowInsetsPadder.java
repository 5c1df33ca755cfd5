/*
 * Insets listener that recomputes the activity root's padding on every insets pass. The left and
 * right sides get basePadding in dp, the top gets 22 or 12 dp depending on tvLayout, and the
 * bottom gets 16 dp, each added to the matching inset edge.
 */
package app.transfer;

import android.view.View;

import e.c_2;
import g.d_2;
import g.x;
import top.raltavo.drop.MainActivity;

/** Pads the root view by the base padding plus each inset edge. */
public final class WindowInsetsPadder implements d_2 {
    public final MainActivity activity;
    public final int basePadding;

    public WindowInsetsPadder(MainActivity activity, int basePadding) {
        this.activity = activity;
        this.basePadding = basePadding;
    }

    @Override
    public x a(View v, x insets) {
        int zero = MainActivity.ZERO;
        // The fields a, b, c and d of this value are added to left, top, right and bottom, in
        // setPadding's argument order.
        final c_2 b = insets.a.f(7);
        final MainActivity activity = this.activity;
        View root = activity.rootLayout;
        // Base padding is a literal dp; inset edges stay in px.
        root.setPadding(b.a + activity.dp(this.basePadding), b.b + activity.dp(activity.tvLayout ? 22 : 12), b.c + activity.dp(this.basePadding), b.d + activity.dp(16));
        return insets;
    }
}
