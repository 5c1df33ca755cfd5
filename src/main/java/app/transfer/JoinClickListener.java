/*
 * Click handler for the join button. It reads the code field, passes it through StringsKt.trim and
 * lower-cases it, then checks it against six digits in pair mode or five letters otherwise. A
 * mismatch puts an error on the field; a match is sent to the model as joinPair or joinRoom.
 */
package app.transfer;

import android.view.View;
import android.widget.EditText;

import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.text.StringsKt;

import top.raltavo.drop.MainActivity;

/** Validates the room/pair code (5 letters or 6 digits) before sending it. */
public final class JoinClickListener implements View.OnClickListener {
    public final EditText codeInput;
    public final boolean pairMode;
    public final MainActivity activity;

    public JoinClickListener(EditText codeInput, boolean pairMode, MainActivity activity) {
        this.codeInput = codeInput;
        this.pairMode = pairMode;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        String code = StringsKt.trim(codeInput.getText().toString()).toString();
        Locale locale = Locale.ROOT;
        // Locale.ROOT keeps lower-casing independent of the device language, so "ABCDI" becomes
        // "abcdi" even where a Turkish locale would give a dotless i.
        String code2 = code.toLowerCase(locale);
        // matches() needs the whole string to fit, so "1234567" fails pair mode and "abcd" fails
        // room mode; only Latin a-z letters pass.
        String pattern = pairMode ? "[0-9]{6}" : "[a-z]{5}";
        Pattern compile = Pattern.compile(pattern);
        if (!compile.matcher(code2).matches()) {
            // The error asks the user to check the code, and nothing is sent.
            codeInput.setError("Проверьте код");
            return;
        }

        // The lower-cased code is what is sent, not the raw text from the field.
        activity.getModel().callEngine(pairMode ? "joinPair" : "joinRoom", code2);
    }
}
