/*
 * Exposes the session's stores to the engine page's JavaScript. Each method wraps its store call
 * so that any throwable becomes a FailureResult, which is then turned into a value the script can
 * test: an empty string for text results and false for boolean ones. WebView calls these methods
 * on its own background thread, so event hands work to the session's main handler rather than
 * touching session state directly. finishFile and readPairs reuse that same path to report back.
 */
package app.transfer;

import android.util.Base64;
import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

import app.downloads.DownloadStore;
import checks.Preconditions;
import core.FailureResult;
import core.Results;

public final class JsBridge {
    public final ClientSession session;

    public JsBridge(final ClientSession session) {
        this.session = session;
    }

    /**
     * Returns the token from pairStore.begin that the later writeFile, finishFile and cancelFile
     * calls use. An empty string means the file could not be started.
     */
    @JavascriptInterface
    public final String beginFile(String name, String mime, long size) {
        Preconditions.checkParameter(name, "name");
        Preconditions.checkParameter(mime, "mime");
        ClientSession session = this.session;
        Object result;
        try {
            result = session.pairStore.clearPoll(name, mime, size);
        } catch (Throwable e) {
            result = new FailureResult(e);
        }
        return (String)(result instanceof FailureResult ? "" : result);
    }


    /**
     * Any failure is swallowed, so the script gets no signal either way.
     */
    @JavascriptInterface
    public final void cancelFile(String token) {
        Preconditions.checkParameter(token, "token");
        ClientSession session = this.session;
        try {
            session.pairStore.abort(token);
        } catch (Throwable e) {

        }
    }


    @JavascriptInterface
    public final String deviceName() {
        return this.session.getDeviceName();
    }



    // Payloads above the size limit are dropped silently.
    @JavascriptInterface
    public final void event(String type, String payload) {
        Preconditions.checkParameter(type, "type");
        Preconditions.checkParameter(payload, "payload");
        // The limit counts characters: a payload of 3,000,001 characters returns here without
        // posting anything.
        if (payload.length() > 3000000) {
            return;
        }
        ClientSession session = this.session;
        // Posted rather than handled inline, so ClientSession.onEngineMessage always runs on the
        // main handler's thread.
        session.mainHandler.post(new EventTask(this, session, type, payload));
    }


    /**
     * Finishes the token, serializes the resulting record to JSON and reports it as a "file" event
     * before returning true. Because event drops oversized payloads, true only means the finish
     * succeeded, not that the event was posted.
     */
    @JavascriptInterface
    public final boolean finishFile(String token) {
        Preconditions.checkParameter(token, "token");
        ClientSession session = this.session;
        Object result;
        try {
            String json = session.pairStore.postFinal(token).toJson().toString();
            Preconditions.checkValue(json, "toString(...)");
            event("file", json);
            result = true;
        } catch (Throwable e) {
            result = new FailureResult(e);
        }
        return (boolean)(result instanceof FailureResult ? false : result);
    }


    /**
     * Any failure reports false, so the script treats a storage check that threw the same as too
     * little space.
     */
    @JavascriptInterface
    public final boolean hasSpace(long bytes) {
        ClientSession session = this.session;
        Object result;
        try {
            result = session.pairStore.hasFreeSpace(bytes);
        } catch (Throwable e) {
            result = new FailureResult(e);
        }
        return (boolean)(result instanceof FailureResult ? false : result);
    }

    @JavascriptInterface
    public final String publicIdentity() {
        ClientSession session = this.session;
        Object result;
        try {
            result = session.fileStore.identityPublicKey();
        } catch (Throwable e) {
            result = new FailureResult(e);
        }
        return (String)(result instanceof FailureResult ? "" : result);
    }


    /**
     * Unlike the other readers, this reports its failure: it posts a notice through event and
     * returns "[]", so the script always receives a parseable, possibly empty array. The declared
     * JSONException comes from JSONObject.put.
     */
    @JavascriptInterface
    public final String readPairs() throws JSONException {
        ClientSession session = this.session;
        Object result;
        try {
            result = session.fileStore.loadPairings();
        } catch (Throwable e) {
            result = new FailureResult(e);
        }
        Throwable error = Results.exceptionOrNull(result);
        if (error != null) {
            String put = new JSONObject().put("message",
                    "Не удалось прочитать сохранённые пары.").toString();
            Preconditions.checkValue(put, "toString(...)");
            event("notice", put);
            result = "[]";
        }
        return (String)result;
    }


    /**
     * Returns pendingCache.read's string for the slice of source id starting at offset, or an
     * empty string on any failure.
     */
    @JavascriptInterface
    public final String readSource(String id, long offset, int requestedBytes) {
        Preconditions.checkParameter(id, "id");
        ClientSession session = this.session;
        Object result;
        try {
            result = session.pendingCache.read(id, offset, requestedBytes);
        } catch (Throwable e) {
            result = new FailureResult(e);
        }
        return (String)(result instanceof FailureResult ? "" : result);
    }


    /**
     * Not wrapped, so an exception from release propagates out of the bridge call instead of
     * becoming a sentinel.
     */
    @JavascriptInterface
    public final void releaseSource(String id) {
        Preconditions.checkParameter(id, "id");
        this.session.pendingCache.release(id);
    }


    @JavascriptInterface
    public final String sign(String data) {
        Preconditions.checkParameter(data, "data");
        // Input longer than 12000 characters returns empty before any decoding. Decoding uses flag
        // 2, Base64.NO_WRAP, and malformed input throws inside the try, which also yields an empty
        // string.
        if (data.length() > 12000) {
            return "";
        }
        ClientSession session = this.session;
        Object result;
        try {
            DownloadStore store = session.fileStore;
            byte[] decoded = Base64.decode(data, 2);
            Preconditions.checkValue(decoded, "decode(...)");
            result = store.sign(decoded);
        } catch (Throwable e) {
            result = new FailureResult(e);
        }
        return (String)(result instanceof FailureResult ? "" : result);
    }


    /**
     * Passes data for the token to pairStore.write and returns its boolean. False covers both a
     * refused write and a throwing one.
     */
    @JavascriptInterface
    public final boolean writeFile(String token, String data) {
        Preconditions.checkParameter(token, "token");
        Preconditions.checkParameter(data, "data");
        ClientSession session = this.session;
        Object result;
        try {
            result = session.pairStore.buildMutations(token, data);
        } catch (Throwable e) {
            result = new FailureResult(e);
        }
        return (boolean)(result instanceof FailureResult ? false : result);
    }


    /**
     * True only if fileStore.saveEncrypted returned without throwing.
     */
    @JavascriptInterface
    public final boolean writePairs(String text) {
        Preconditions.checkParameter(text, "text");
        ClientSession session = this.session;
        Object result;
        try {
            session.fileStore.savePairings(text);
            result = true;
        } catch (Throwable e) {
            result = new FailureResult(e);
        }
        return (boolean)(result instanceof FailureResult ? false : result);
    }
}
