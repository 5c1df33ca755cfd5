/*
 * A trusted device from the engine's "pairs" list, with its auto-accept flag.
 */
package app.transfer;

public final class Pairing {
    public final String id;
    public final String name;
    public final boolean auto;

    public Pairing(String id, String name, boolean auto) {
        this.id = id;
        this.name = name;
        this.auto = auto;
    }
}
