/*
 * Checked exception that carries either no message or a caller-supplied detail message.
 */
package de.daldazo.accessories.raceapp.exception;

public class TrackException extends Exception {

    public TrackException() {
        super();
    }

    public TrackException(String detailMessage) {
        super(detailMessage);
    }
}
