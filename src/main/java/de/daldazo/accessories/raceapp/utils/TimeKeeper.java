/*
 * Remembers the last displayed time split into hours, minutes, seconds and hundredths, so callers
 * can ask which digit of a new value differs and redraw only that digit.
 */
package de.daldazo.accessories.raceapp.utils;

class TimeKeeper {
    private int hsec, sec, min, hrs;
    private long millis;

    void setTime(long millis) {
        this.millis = millis;
        long absMillis = Math.abs(millis);

        // Each step removes the part already counted. For example, 3,723,450 ms gives 1 h, 2 min,
        // 3 s and 45 hundredths. The fields hold no sign, but millis keeps it.
        this.hrs = (int) absMillis / (1000 * 60 * 60);
        absMillis -= this.hrs * (1000 * 60 * 60);

        this.min = (int) absMillis / (1000 * 60);
        absMillis -= this.min * (1000 * 60);

        this.sec = (int) absMillis / 1000;
        absMillis -= this.sec * 1000;

        this.hsec = (int) absMillis / 10;
    }

    public boolean isMinTensModified(int min) {
        return this.min / 10 != min / 10;
    }

    public boolean isMinUnitsModified(int min) {
        return this.min != min;
    }

    public boolean isSecTensModified(int sec) {
        return this.sec / 10 != sec / 10;
    }

    public boolean isSecUnitsModified(int sec) {
        return this.sec != sec;
    }

    public boolean isHSecTensModified(int hsec) {
        return this.hsec / 10 != hsec / 10;
    }

    public boolean isHSecUnitsModified(int hsec) {
        return this.hsec != hsec;
    }

    public boolean isPrefixModified(long millis) {
        return (this.millis > 0) != (millis > 0);
    }
}
