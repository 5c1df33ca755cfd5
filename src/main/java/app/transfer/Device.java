/*
 * A peer the engine reported: its id, name, transport mode, whether it is paired, and its
 * verification code.
 */
package app.transfer;

public final class Device {
    public final String id;
    public final String name;
    public final String mode;
    public final boolean paired;
    public final String verification;

    public Device(String id, String name, String mode, boolean paired, String verification) {
        this.id = id;
        this.name = name;
        this.mode = mode;
        this.paired = paired;
        this.verification = verification;
    }
}
