package de.daldazo.accessories.raceapp.delegates;

/**
 * Callback for a copied file
 */
public interface FileCopiedDelegate {
    /**
     * Called after a file copy has finished.
     */
    void fileCopied();
}
