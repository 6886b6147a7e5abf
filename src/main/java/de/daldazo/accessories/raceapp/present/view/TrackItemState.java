package de.daldazo.accessories.raceapp.present.view;

/**
 * Dieses Enum zeigt alle moeglichen Zustaende eines TrackCatalogItems auf.
 */
public enum TrackItemState {
    /**
     * Ordinals serve as TrackFlipper child indices; keep this order.
     */
    INITIAL, EDITOPTIONS, EDITMODE
}
