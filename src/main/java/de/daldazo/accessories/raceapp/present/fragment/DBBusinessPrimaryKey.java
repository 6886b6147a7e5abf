/*
 * Holds a race mode fixed at construction, together with a from and to value range that stays null
 * until its setters are called.
 */
package de.daldazo.accessories.raceapp.present.fragment;

public class DBBusinessPrimaryKey {
    private Integer raceMode;
    private Double valueFrom;
    private Double valueTo;

    /**
     * Package-private, so only classes in this package can create keys.
     */
    DBBusinessPrimaryKey(Integer raceMode){
        this.raceMode = raceMode;
    }

    public Integer getRaceMode() {
        return raceMode;
    }

    public Double getValueFrom() {
        return valueFrom;
    }

    public Double getValueTo() {
        return valueTo;
    }

    public void setValueFrom(Double valueFrom) {
        this.valueFrom = valueFrom;
    }

    public void setValueTo(Double valueTo) {
        this.valueTo = valueTo;
    }
}
