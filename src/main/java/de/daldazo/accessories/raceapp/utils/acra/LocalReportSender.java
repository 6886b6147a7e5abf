/*
 * An empty class with no fields or methods; it only declares the type.
 */
package de.daldazo.accessories.raceapp.utils.acra;

public class LocalReportSender
{

}
