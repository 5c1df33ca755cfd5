/*
 * Button handler for the pairing dialog. Action 0 sends setAuto with the pair id and the opposite
 * of the current auto flag; any other action sends unpair for that id.
 */
package app.transfer;

import android.content.DialogInterface;

import top.raltavo.drop.MainActivity;

public final class PairActionListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;
    public final Pairing pair;

    public PairActionListener(MainActivity activity, Pairing pair, int action) {
        this.action = action;
        this.activity = activity;
        this.pair = pair;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0: {
                // The new value comes from pair.auto at click time; the local flag itself is not
                // changed here.
                activity.getModel().callEngine("setAuto", pair.id, !pair.auto);
                break;
            }
            default: {
                activity.getModel().callEngine("unpair", pair.id);
                break;
            }
        }
    }
}
