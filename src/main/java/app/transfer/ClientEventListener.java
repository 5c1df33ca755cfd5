/*
 * Thin subclass of EngineListener that passes all five constructor arguments through unchanged.
 */
package app.transfer;

public final class ClientEventListener extends EngineListener {
    public ClientEventListener(int arity, Object receiver, Class owner, String name, String signature) {
        super(arity, receiver, owner, name, signature);
    }
}
