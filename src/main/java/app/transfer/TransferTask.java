/*
 * Runs the two halves of preparing a picked set of files for sending. Kind 0 hands the file list
 * to the session's pending cache and turns any throwable into a FailureResult, so a kind 1 task is
 * always posted afterwards. Kind 1 then runs on the session's main handler, where it records the
 * outcome on the session and informs listeners.
 */
package app.transfer;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import checks.Preconditions;
import core.FailureResult;
import core.Results;
import util.StringUtils;

public final class TransferTask implements Runnable {
    /**
     * 0 selects the preparation step. Any other value takes the default branch, which expects
     * payload to be a JSONArray or a FailureResult.
     */
    public final int kind;
    public final ClientSession session;
    public final Object payload;

    public TransferTask(final ClientSession session, final Object payload, final int kind) {
        this.kind = kind;
        this.session = session;
        this.payload = payload;
    }


    // Kind 0 prepares the picked files and posts the outcome back as kind 1, which applies it to the session.
    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 0:
                    final ClientSession session = this.session;
                    // In kind 0 the payload must be a List of picked items; StringUtils converts
                    // it before prepare sees it.
                    final List files = (List)this.payload;
                    Object prepared;
                    try {
                        prepared = session.pendingCache.prepare(StringUtils.collect(StringUtils.asItems(files)));
                    } catch (final Throwable t) {
                        prepared = new FailureResult(t);
                    }
                    session.mainHandler.post(new TransferTask(session, prepared, 1));
                    return;
                default:
                    final ClientSession session2 = this.session;
                    final Object result = payload;
                    // A successful result replaces the current selection. A failure leaves the
                    // previous selection untouched.
                    if (!(result instanceof FailureResult)) {
                        final JSONArray selected = (JSONArray)result;
                        session2.clearSelection();
                        session2.pendingFiles = selected;
                    }
                    // Cleared only once the new selection is in place, so the "selection" that
                    // clearSelection emits cannot hand a waiting device the empty selection; a
                    // failed preparation clears it too, leaving the session free for another send.
                    session2.sending = false;
                    final Throwable error = Results.exceptionOrNull(result);
                    if (error != null) {
                        // The message is chosen by error type: SizeLimitException gets the
                        // per-transfer size limit text, and any other error gets the generic
                        // "could not open or not enough space" text.
                        JSONObject put = new JSONObject().put(
                                "message", error instanceof SizeLimitException ? "Размер одной передачи — не более 600 МБ. " +
                                "Учитывается сумма файлов." : "Не удалось открыть выбранные файлы или " +
                                        "недостаточно места для подготовки.");
                        Preconditions.checkValue(put, "put(...)");
                        session2.notifyListeners("notice", put);
                    }
                    // Emitted on both paths, so listeners refresh whether or not the selection
                    // changed.
                    ClientSession.emitSimple(session2, "selection");
            }
        } catch (final Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions of the JSON API without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

}
