/*
 * Value pairing a name with a received text body, compared field by field.
 */
package app.transfer;

import checks.Preconditions;

public final class IncomingText {
    public final String textName;

    public final String textBody;

    public IncomingText(final String textName, final String textBody) {
        this.textName = textName;
        this.textBody = textBody;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IncomingText)) {
            return false;
        }
        final IncomingText newDevice = (IncomingText) o;
        return Preconditions.areEqual(this.textName, newDevice.textName) && Preconditions.areEqual(this.textBody, newDevice.textBody);
    }

    @Override
    public final int hashCode() {
        // The name hash is multiplied by 31 and the body hash is added. For example, a name hash
        // of 2 and a body hash of 5 give 2*31+5 = 67.
        return this.textBody.hashCode() + (this.textName.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "IncomingText(name=" + textName + ", text=" + textBody + ')';
    }
}
