/*
 * A session listener bound to its receiver: ClientSession.notifyListeners hands each event to the
 * MainActivity kept in b. The owner class, method name and signature only describe the bound
 * handler.
 */
package app.transfer;

public class EngineListener {
    public final Object b;

    public EngineListener(int arity, Object receiver, Class owner, String name, String signature) {
        this.b = receiver;
    }
}
