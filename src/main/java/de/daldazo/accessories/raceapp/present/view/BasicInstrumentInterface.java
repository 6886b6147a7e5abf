package de.daldazo.accessories.raceapp.present.view;

/**
 * Contract for instruments that take their reading as a decimal string.
 */
interface BasicInstrumentInterface {

    /**
     * Method to set instrument value.
     *
     * @param strValue
     */
    public void setInstrumentValue(String strValue);

}
