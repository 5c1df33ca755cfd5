/*
 * Immutable value describing a file offer from a peer: its id, name, file list and total byte
 * count, with equality and hashing over all four fields.
 */
package app.transfer;

import java.util.ArrayList;

public final class IncomingOffer {
    public final String offerId;

    public final String offerName;

    public final ArrayList offerFiles;

    public final long offerBytes;

    public IncomingOffer(final String offerId, final String offerName, final ArrayList offerFiles, final long offerBytes) {
        this.offerId = offerId;
        this.offerName = offerName;
        this.offerFiles = offerFiles;
        this.offerBytes = offerBytes;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IncomingOffer)) {
            return false;
        }
        final IncomingOffer newDevice = (IncomingOffer) o;
        return this.offerId.equals(newDevice.offerId) && this.offerName.equals(newDevice.offerName)
                && this.offerFiles.equals(newDevice.offerFiles) && this.offerBytes == newDevice.offerBytes;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in order id, name, files, bytes, multiplying by 31 between steps. For
        // example, field hashes 1, 2, 3 and 0 give ((1*31+2)*31+3)*31+0 = 31806.
        return Long.hashCode(this.offerBytes) + (this.offerFiles.hashCode() + ((this.offerName.hashCode() + (this.offerId.hashCode() * 31)) * 31)) * 31;
    }

    @Override
    public final String toString() {
        return "IncomingOffer(id=" + offerId + ", name=" + offerName + ", files=" + offerFiles + ", bytes=" + offerBytes + ')';
    }
}
