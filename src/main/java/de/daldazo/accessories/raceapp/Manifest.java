package de.daldazo.accessories.raceapp;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Full permission name, prefixed with the application id so it is unique to this app.
         */
        public static final String MAPS_RECEIVE="de.daldazo.accessories.raceapp.permission.MAPS_RECEIVE";
    }
}
