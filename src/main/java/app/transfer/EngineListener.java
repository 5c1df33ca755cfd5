/*
 * A session listener bound to its receiver: ClientSession.notifyListeners hands each event to the
 * MainActivity kept in receiver. The owner class, method name and signature only describe the
 * bound handler.
 */
package app.transfer;

public class EngineListener {
    public final Object receiver;

    public EngineListener(int arity, Object receiver, Class owner, String name, String signature) {
        this.receiver = receiver;
    }
}
