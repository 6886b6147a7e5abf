package de.daldazo.accessories.raceapp;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "de.daldazo.accessories.raceapp";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 5120;
    public static final String VERSION_NAME = "";
    @Deprecated
    public static final String PACKAGE_NAME = "de.daldazo.accessories.raceapp";
}
