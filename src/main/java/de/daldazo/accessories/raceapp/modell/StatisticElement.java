/*
 * Builds the row data for one statistic entry from a stored Lap. The constructor reads the lap's
 * recording to fill in a formatted date and time and the start and end timestamps. For lap-time
 * types it also replaces the given value with the formatted lap time. All of this is computed once
 * in the constructor, and afterwards the class only offers getters.
 */
package de.daldazo.accessories.raceapp.modell;

import de.daldazo.accessories.raceapp.store.model.Lap;
import de.daldazo.accessories.raceapp.store.model.Rec;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.TimeUtils;

import java.io.Serializable;

/**
 * <p>
 * This statistic element contains all needed data for the statistic screen.
 */
public class StatisticElement implements Serializable {

    private static final String TAG = StatisticElement.class.getSimpleName();
    private final Lap lap;
    private final int type;
    private String value;
    private String recordDate;
    private String recordTime;
    private long recordTimestampStart;
    private long recordTimestampEnd;
    private long valueAsMs;


    /**
     * This class contains the needed fields for the statistic view.
     *
     * @param lap  The corresponding lap for this elemnt
     * @param type The {@link StatisticElement.StatisticElementType}
     */
    public StatisticElement(final Lap lap, final int type, final String value) {
        this.lap = lap;
        this.type = type;
        this.value = value;

        // lap must not be null. Without a recording, the record fields stay null or 0, valueAsMs
        // stays 0 and value keeps the string passed in.
        final Rec recRef = lap.getRec();
        if (recRef != null) {
            recordDate = TimeUtils.msToDDMMYY(recRef.getTimestampStart());
            recordTime = TimeUtils.msToHHMM(recRef.getTimestampStart());
            recordTimestampStart = recRef.getTimestampStart();
            recordTimestampEnd = recRef.getTimestampEnd();

            // Only codes 3 and 4 (lap time, lap time in recording) overwrite value with the lap
            // time formatted from milliseconds and keep the raw milliseconds. Speed codes 1 and 2
            // keep the given value and leave valueAsMs at 0.
            if (type == StatisticElementType.STATISTIC_ELEMENT_TYPE_LAP_TIME.getType()
                    || type == StatisticElementType.STATISTIC_ELEMENT_TYPE_LAP_TIME_IN_REC.getType()) {
                this.value = TimeUtils.msToMMSSCC(lap.getLapTime());
                valueAsMs = lap.getLapTime();
            }

            AppLogger.d(TAG,
                    "recordDate: " + recordDate + " recordTime: " + recordTime + " value: "
                            + value);
        }
    }

    public String getRecordTime() {
        return recordTime;
    }

    public String getRecordDate() {
        return recordDate;
    }

    public long getRecordTimestampStart() {
        return recordTimestampStart;
    }

    public long getRecordTimestampEnd() {
        return recordTimestampEnd;
    }

    public String getValue() {
        return value;
    }

    public long getValueAsMs() {
        return valueAsMs;
    }

    public int getType() {
        return type;
    }

    public Lap getLap() {
        return lap;
    }

    /**
     * The element stores the int code from getType, not the enum itself, so the constructor
     * compares codes.
     */
    public enum StatisticElementType {
        STATISTIC_ELEMENT_TYPE_SPEED(1), STATISTIC_ELEMENT_TYPE_SPEED_IN_REC(2), STATISTIC_ELEMENT_TYPE_LAP_TIME(
                3), STATISTIC_ELEMENT_TYPE_LAP_TIME_IN_REC(4);

        private final int type;

        StatisticElementType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }
}
