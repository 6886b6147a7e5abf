/*
 * Drives a shared 10 ms tick that advances a playback clock and pushes it to the displayed
 * fragment. getLapTimerTask lazily creates the single LapTimerTask and its Timer; start and
 * isPause act on that static task, so start needs getLapTimerTask to have run first. Each tick,
 * while unpaused, shows the current time and advances it; on reaching the duration the task
 * pauses, shows the final time flagged true and rewinds to zero along with any cached recording.
 * clearLapTimeTask tears both down so the next get builds them afresh.
 */
package de.daldazo.accessories.raceapp.module;

import de.daldazo.accessories.raceapp.present.fragment.BasicFragment;

import java.util.Timer;
import java.util.TimerTask;

public class TimerTaskModule
{
    private static  Timer timer;
    private static LapTimerTask lapTimerTask;

    private static final String TAG = LapTimerTask.class.getSimpleName();

    public interface Display
    {
        public void display(final long diff, final boolean pState);
    }

    public TimerTaskModule()
    {
    }
    public static void start()
    {
        lapTimerTask.start();
    }

    public static boolean isPause()
    {
        // A task that was never created, or was cleared, counts as paused.
        return lapTimerTask ==null || lapTimerTask.isPause();
    }

    //- getInstance
    private static LapTimerTask getOrCreateLapTimerTask()
    {
        // Both are created together and cleared together, so this only fires after a clear or on
        // first use; a cancelled TimerTask cannot be scheduled again, hence a new one.
        if(lapTimerTask == null && timer == null)
        {
            lapTimerTask = new LapTimerTask();
            timer = new Timer();
            // No initial delay and a fixed 10 ms period, matching the 10 ms step that run adds to
            // currentMillis.
            timer.scheduleAtFixedRate(lapTimerTask, 0, 10);
        }
        return lapTimerTask;
    }

    public static LapTimerTask getLapTimerTask()
    {
        return getOrCreateLapTimerTask();
    }

    public static void clearLapTimeTask()
    {
        if(lapTimerTask!=null)
        {
            // pause is synchronized like run, so it waits for a tick in progress before the task
            // is cancelled.
            lapTimerTask.pause();
            lapTimerTask.cancel();
            lapTimerTask = null;
        }
        if(timer != null)
        {
            lapTimerTask = null;
            // A cancelled Timer cannot be reused, so it is dropped and rebuilt by the next get.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * LapTimerTask class send a event regularly if it isn't paused
     */
    public static class LapTimerTask extends TimerTask
    {
        /**
         * Volatile because the timer thread and other callers read these; isPause and
         * getCurrentMillis read them unsynchronized.
         */
        volatile long timeDuration   = 0;
        volatile long currentMillis  = 0;

        private volatile BasicFragment displayedFragment ;
        volatile boolean pause   = true;

        @Override
        public synchronized void run()
        {
            if(!pause && displayedFragment != null)
            {
                displayedFragment.display(currentMillis, false);
                currentMillis+=10;
                // With timeDuration 25, ticks show 0, 10 and 20; currentMillis then reaches 30, so
                // display(25, true) is sent and the clock restarts at 0.
                if(currentMillis >= timeDuration)
                {
                    pause = true;
                    displayedFragment.display(timeDuration, true);
                    currentMillis=0;
                    CacheModule cacheModule = CacheModule.getInstance();
                    if(cacheModule.getCclRecording()!=null)
                    {
                        // currentMillis was just reset, so the recording seeks back to its start.
                        cacheModule.getCclRecording().seekToTime(currentMillis);
                    }
                }
            }
        }

        /**
         * - resume the timer
         */
        public synchronized void start()
        {
            pause = false;
        }
        /**
         * - pause it true
         */
        public synchronized void pause()
        {
            pause = true;
        }

        /**
         * - isPause state if it pause or not
         * @return boolean - if it true it pause also otherwise false
         */
        public boolean isPause()
        {
            return pause;
        }

        /**
         *
         * @param fragment - set Current displayed fragment
         */
        public void setDisplayedFragment(BasicFragment fragment)
        {
            this.displayedFragment = fragment;
        }

        /**
         *
         * @param durationTime - set Total timer time to care about END state
         */
        public void setTimeDuration(long durationTime)
        {
            this.timeDuration = durationTime;
        }

        /**
         * Set the current time; at zero the recording is also sought to the start.
         * @param currentMillis - the current time
         */
        public synchronized void setCurrentMillis(int currentMillis)
        {
            this.currentMillis =  currentMillis;
            if(currentMillis ==0)
            {

                CacheModule cacheModule = CacheModule.getInstance();
                if(cacheModule.getCclRecording()!=null)
                {
                    cacheModule.getCclRecording().seekToTime(currentMillis);
                }
            }
        }

        /**
         *
         * @return current time
         */
        public long getCurrentMillis()
        {
            return currentMillis;
        }
    }
}
