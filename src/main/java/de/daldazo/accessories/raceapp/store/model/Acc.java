/*
 * Holds one record of an id, a start timestamp, a time, two Integer codes for mode and context,
 * and two Double values vfrom and vto. Its constructors and setters store what they are given
 * without checks.
 */
package de.daldazo.accessories.raceapp.store.model;

public class Acc {

    /** enum for stored Acc.mode */
    public enum MODE{NONE, SPEED, DISTANCE};

    /** enum for stored Acc.context */
    public enum CONTEXT{BEST, LAST};

    private Long id;
    private Long timestampStart;
    private Long time;
    /**
     * Held as a raw Integer; nothing in this class converts it to or from a MODE constant.
     */
    private Integer mode;
    /**
     * Also a raw Integer, with no conversion to or from CONTEXT in this class.
     */
    private Integer context;
    private Double vfrom;
    private Double vto;



    /**
     * Leaves every field null until the setters fill it.
     */
    public Acc()
    {}

    /**
     * Copies each argument as given, nulls included.
     */
    public Acc(Long id, Long timestampStart, Long time, Integer mode, Integer context, Double vfrom, Double vto) {
        this.id = id;
        this.timestampStart = timestampStart;
        this.time = time;
        this.mode = mode;
        this.context = context;
        this.vfrom = vfrom;
        this.vto = vto;
    }


    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTimestampStart() {
        return timestampStart;
    }

    public void setTimestampStart(Long timestampStart) {
        this.timestampStart = timestampStart;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public Integer getMode() {
        return mode;
    }

    public void setMode(Integer mode) {
        this.mode = mode;
    }

    public Integer getContext() {
        return context;
    }

    public void setContext(Integer context) {
        this.context = context;
    }

    public Double getVfrom() {
        return vfrom;
    }

    public void setVfrom(Double vfrom) {
        this.vfrom = vfrom;
    }

    public Double getVto() {
        return vto;
    }

    public void setVto(Double vto) {
        this.vto = vto;
    }
}
