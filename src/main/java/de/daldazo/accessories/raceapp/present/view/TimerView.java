package de.daldazo.accessories.raceapp.present.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.DisplayTimeUtils;

/**
 * Die TimerView dient dem Anzeigen eines Timers. Hierzu hat sie ein View, dessen Layout
 * je nach Wunsch eins ist, welches sich auf die Darstellung von unabhängigen Timern fokussiert,
 * langen Rundenzeiten oder Zeitdifferenzen.
 */
public class TimerView extends LinearLayout {
    final private int largeTextFactor = 8;

    // View.
    private Context context;
    private View view;
    private LinearLayout llTime;
    private TextView tvTitle;
    private TextView tvp1;
    private TextView tvm1;
    private TextView tvm2;
    private TextView tvs1;
    private TextView tvs2;
    private TextView tvc1;
    private TextView tvc2;
    private TextView tvsep1;
    private TextView tvsep2;
    private TextView tvmin;
    private TextView tvsek;
    private TextView tvhundredths;

    private DisplayTimeUtils displayTimeUtils = new DisplayTimeUtils();

    private long startTime;
    private long initialTime;
    private long millis;
    private long displayedTime;

    private final Handler timerTaskHandler = new Handler(Looper.getMainLooper());
    private Runnable currentTimerTask;

    private boolean stop = false;
    private boolean hideCC = false;

    /**
     * Runs on the UI thread. It checks stop again, so an update posted just before
     * stopIndependentTimer cannot overwrite the frozen value. displayedTime is written only here,
     * so getTime reports the last value drawn, not the last value passed to setTime.
     */
    private Runnable displayRunnable = new Runnable() {
        @Override
        public void run() {
            if (!stop) {
                displayTimeUtils.displayTime(millis, tvp1, tvm1, tvm2, tvs1, tvs2, tvc1, tvc2);
                displayedTime = millis;
            }
        }
    };

    public TimerView(Context context) {
        super(context);
        init(context, null);
    }

    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Diese Methode initialisiert die View anhand der XML-Attribute. Dies ist
     * Teil des Konstruktors. Die Entscheidung, welches Layout geladen wird, wird hier, begleitet
     * von den entsprechenden Methodenaufrufen, vollzogen.
     *
     * @param context der Context der View
     * @param attrs   die XML-Attribute der View
     */
    private void init(Context context, AttributeSet attrs) {
        // setTime and displayTime cast this context to Activity, so the view must be created with
        // an Activity context.
        this.context = context;

        // Standardbelegung
        int viewLayoutId = -1;
        boolean isTimeDiff = true;
        boolean hideTitle = false;
        boolean hideDescription = false;
        boolean hideSign = true;
        int digitColor = getResources().getColor(R.color.text);
        String roundTitle = "";

        viewLayoutId = R.layout.view_laptimer_regular;

        // Views are inflated and looked up only when attrs is non-null. A TimerView built with the
        // context-only constructor keeps all TextView fields null. It must come from XML before
        // any setter or display call.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TimerView);
            try {
                a.getInt(R.styleable.TimerView_textSize, 0);
                isTimeDiff = a.getBoolean(R.styleable.TimerView_timeDiff, false);
                a.getBoolean(R.styleable.TimerView_large, false);
                hideTitle = a.getBoolean(R.styleable.TimerView_hideRound, false);
                hideSign = a.getBoolean(R.styleable.TimerView_hideSign, true);
                // The theme's color_text_active is the fallback digit color when digitColor is not
                // set.
                TypedArray ta = context.obtainStyledAttributes(new int[]{R.attr.color_text_active});
                int active = ta.getColor(0, getResources().getColor(R.color.textActive));
                ta.recycle();
                digitColor = a.getColor(R.styleable.TimerView_digitColor, active);
                timerRefreshInterval = a.getInt(R.styleable.TimerView_timerRefreshInterval, 1);
                roundTitle = a.getString(R.styleable.TimerView_roundTitle);
                hideDescription = a.getBoolean(R.styleable.TimerView_hideLabel, false);
                hideCC = a.getBoolean(R.styleable.TimerView_hideCC, false);
                viewLayoutId = a.getResourceId(R.styleable.TimerView_styleLayout, R.layout.view_laptimer_regular);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                a.recycle();
            }

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With attachToRoot true, the returned view is this TimerView, and the lookups below
            // search its inflated children.
            view = inflater.inflate(viewLayoutId, this, true);

            llTime = (LinearLayout) view.findViewById(R.id.time);
            tvTitle = (TextView) view.findViewById(R.id.title);
            tvp1 = (TextView) view.findViewById(R.id.p1);
            tvm1 = (TextView) view.findViewById(R.id.m1);
            tvm2 = (TextView) view.findViewById(R.id.m2);
            tvs1 = (TextView) view.findViewById(R.id.s1);
            tvs2 = (TextView) view.findViewById(R.id.s2);
            tvc1 = (TextView) view.findViewById(R.id.c1);
            tvc2 = (TextView) view.findViewById(R.id.c2);
            tvsep1 = (TextView) view.findViewById(R.id.sep1);
            tvsep2 = (TextView) view.findViewById(R.id.sep2);
            tvmin = (TextView) view.findViewById(R.id.min);
            tvsek = (TextView) view.findViewById(R.id.sec);
            tvhundredths = (TextView) view.findViewById(R.id.hundredths);

            if (hideTitle) {
                hideTitle();
            } else {
                setTitle(roundTitle);
            }

            if (hideSign) {
                hideP1();
            }

            if (hideDescription) {
                tvmin.setVisibility(GONE);
                tvsek.setVisibility(GONE);
                tvhundredths.setVisibility(GONE);
            }

            if (hideCC) {
                tvsep2.setVisibility(GONE);
                tvc1.setVisibility(GONE);
                tvc2.setVisibility(GONE);
            }

            // setTimeDiff sets a digit color that the next line overwrites. The XML or theme digit
            // color therefore wins; swapping these two calls changes the result.
            setTimeDiff(isTimeDiff);

            setDigitColor(digitColor);
        }
    }

    /**
     * Diese Methode dient dem Versetzen der TimerView auf einem bestimmten Wert.
     *
     * @param millis
     */
    public void setTime(long millis) {

        // While stopped, values are dropped until startIndependentTimer clears stop.
        if (!stop) {
            this.millis = millis;
            ((Activity) context).runOnUiThread(displayRunnable);
        }
    }

    /**
     * Diese Methode dient dem Resetten der TimerView.
     */
    public void resetTimer() {
        // Stopping first keeps a pending task from redrawing over the zero. The display below is
        // direct, not posted, so this must be called on the UI thread. displayedTime is left
        // unchanged, so getTime still returns the value shown before the reset.
        stopIndependentTimer();
        millis = 0;
        displayTimeUtils.displayTime(millis, tvp1, tvm1, tvm2, tvs1, tvs2, tvc1, tvc2);
    }

    /**
     * Setter des Titels
     *
     * @param title TextView-Title
     */
    public void setTitle(String title) {
        this.tvTitle.setText(title);
    }

    /**
     * Macht das Titel-TextView unsichtbar.
     */
    public void hideTitle() {
        tvTitle.setVisibility(GONE);
        invalidate();
    }

    /**
     * Diese Methode macht das p1 TextView unsichtbar.
     */
    public void hideP1() {
        tvp1.setVisibility(GONE);
        invalidate();
    }

    /**
     * Diese Methode macht das p1 TextView sichtbar.
     */
    public void showP1() {
        tvp1.setVisibility(VISIBLE);
        invalidate();
    }

    /**
     * Diese Methode schaltet je nach Bedarf zwischen Schriftfarben fuer RundenTimer und
     * TimeDiffTimer um.
     *
     * @param isTimeDiffView
     */
    public void setTimeDiff(boolean isTimeDiffView) {
        // The round color is read as a resource id from the theme. The time-difference color is
        // always R.color.text.
        TypedArray ta = context.obtainStyledAttributes(new int[]{R.attr.color_text_active});
        final int roundColor = ta.getResourceId(0, R.color.textActive);
        ta.recycle();
        final int timeDiffColor = R.color.text;

        int color = isTimeDiffView ? timeDiffColor : roundColor;
        setDigitColor(getResources().getColor(color));
    }

    /**
     * Diese Methode dient dem Setzen der Textfarbe aller Texte.
     *
     * @param color als int.
     */
    public void setTextColor(int color) {
        setRoundColor(color);
        setDigitColor(color);
        setDescriptionColor(color);
    }

    /**
     * Diese Methode dient dem Setzen der Textfarbe der Ueberschrift.
     *
     * @param color als int.
     */
    public void setRoundColor(int color) {
        tvTitle.setTextColor(color);
    }

    /**
     * Diese Methode dient dem Setzen der Textfarbe der Digits.
     *
     * @param color als int.
     */
    public void setDigitColor(int color) {
        tvp1.setTextColor(color);
        tvsep1.setTextColor(color);
        tvsep2.setTextColor(color);
        tvm1.setTextColor(color);
        tvm2.setTextColor(color);
        tvs1.setTextColor(color);
        tvs2.setTextColor(color);
        tvc1.setTextColor(color);
        tvc2.setTextColor(color);
    }

    /**
     * Diese Methode dient dem Setzen der Textfarbe der Minuten-, Sekunden- und
     * Hundertstelbezeichnung.
     *
     *
     * @param color
     */
    public void setDescriptionColor(int color) {
        tvmin.setTextColor(color);
        tvsek.setTextColor(color);
        tvhundredths.setTextColor(color);
    }

    /**
     * Startet den unabhaengigen Timer bei 0.
     *
     * @return startTime Startzeitpunkt des Timers.
     */
    public synchronized long startIndependentTimer() {
        // Only this overload writes the field initialTime. The other overload's parameter shadows
        // it, and the task adds the field, so it has to be 0 for the offset to count once.
        initialTime = 0;
        return startIndependentTimer(initialTime);
    }

    /**
     * Startet den unabhaengigen Timer, der die Anzeige der Digits periodisch alle 10 ms
     * ueber {@code currentTimerTask} aktualisiert.
     *
     * @param initialTime Zeit, bei der der Timer beginnt.
     * @return startTime Startzeitpunkt des Timers.
     */
    public synchronized long startIndependentTimer(long initialTime) {
        AppLogger.d("TimerView", "startIndependentTimer " + initialTime);
        // Backdating the start makes elapsed time begin at initialTime. Example: start(5000) at
        // clock 100000 gives startTime 95000; at 100250 the task computes 100250 + 0 - 95000 =
        // 5250.
        startTime = System.currentTimeMillis() - initialTime;

        // Cleared before posting, so neither the first tick nor displayRunnable is skipped.
        stop = false;

        // Only currentTimerTask is ever removed. Starting again without stopIndependentTimer keeps
        // the earlier task rescheduling itself.
        currentTimerTask = createTask();

        timerTaskHandler.postDelayed(currentTimerTask, 10 /*delay in ms */);

        return startTime;
    }

    /**
     * Stoppt den unabhaengigen Timer.
     * @return correctMillis die zuletzt angezeigte Zeit in Millisekunden.
     */
    public synchronized long stopIndependentTimer() {
        // Set before reading, so later ticks or posted displays cannot change displayedTime. The
        // returned value is the last drawn one, which can be up to one tick behind the real
        // elapsed time.
        stop = true;
        long correctMillis = getTime();
        timerTaskHandler.removeCallbacks(currentTimerTask);
        AppLogger.d("correctMillis", "correctMillis1: " + correctMillis);
        return correctMillis;
    }

    /**
     * Erzeugt einen Task, der die aktuelle Timerzeit setzt und sich alle 10 ms neu einplant,
     * solange der Timer nicht gestoppt ist.
     *
     * @return Runnable task
     */
    private Runnable createTask() {
        return new Runnable() {

            @Override
            public void run() {
                // The reschedule sits inside this check, so the chain ends once stop is set, even
                // if a run was already queued.
                if (!stop) {

                    final long currentSystemMillis = System.currentTimeMillis();

                    final long millis = currentSystemMillis +
                            TimerView.this.initialTime -
                            TimerView.this.startTime;

                    // The handler uses the main looper, so runOnUiThread inside setTime runs the
                    // display at once instead of posting it.
                    TimerView.this.setTime(millis);
                    timerTaskHandler.postDelayed(this, 10); // try again a few msecs later

                }
            }
        };
    }

    /**
     * This bypasses stop and does not touch displayedTime. It can show a value while stopped
     * without changing what getTime returns.
     */
    public void displayTime(final long displayTime) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayTimeUtils.displayTime(displayTime,
                        tvp1,
                        tvm1,
                        tvm2,
                        tvs1,
                        tvs2,
                        tvc1,
                        tvc2);
            }
        });
    }

    public long getTime() {
        return displayedTime;
    }

    /**
     * The inflated root reference is dropped and any running task is stopped. The child TextView
     * fields are left as they are.
     */
    public void destroy() {
        stopIndependentTimer();
        view = null;
    }

    private int timerRefreshInterval = 1;
}
