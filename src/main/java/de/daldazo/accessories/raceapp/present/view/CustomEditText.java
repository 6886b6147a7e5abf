/*
 * Text field that closes the keyboard and reselects its text when the user presses Done. It also
 * reports Back presses and selection changes to optional delegates. The listener set in init
 * handles Done by dropping focus, hiding the soft keyboard and regaining focus shortly after with
 * select-all enabled. onKeyPreIme catches Back ahead of the input method, notifies the back
 * delegate, clears focus and moves the cursor to the end, and its result stays readable through
 * isOnKeyPreImeResult.
 */
package de.daldazo.accessories.raceapp.present.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import de.daldazo.accessories.raceapp.delegates.BackPressedDelegate;

public class CustomEditText extends EditText {

    private OnSelectionChangeDelegate onSelectionChangeDelegate;
    private BackPressedDelegate viewBackPressDelegate;
    /**
     * Result of the most recent onKeyPreIme call; the public setter can overwrite it.
     */
    private boolean onKeyPreImeResult = false;

    public interface OnSelectionChangeDelegate {
        public void onSelectionChanged(int start, int end);
    }

    public CustomEditText(final Context context) {
        super(context);
        init();
    }

    public CustomEditText(final Context context, AttributeSet attrs) {

        super(context, attrs);

        init();
    }

    public CustomEditText(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    void init() {

        // Fetched once and captured by the listener below.
        final InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                boolean handled = false;
                // Only Done is handled; other actions return false and go to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    clearFocus();
                    setSelected(false);
                    inputMethodManager.hideSoftInputFromWindow(getApplicationWindowToken(), 0);

                    // Focus comes back 5 ms later, after the clear above has run. Because
                    // select-all on focus is set first, the whole text is selected at that point.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setSelectAllOnFocus(true);
                            requestFocus();
                        }
                    }, 5);

                    handled = true;
                }

                return handled;
            }
        });
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // The delegate is optional and is told of each change after the superclass has handled it.
        super.onSelectionChanged(selStart, selEnd);
        if (null != onSelectionChangeDelegate) {
            onSelectionChangeDelegate.onSelectionChanged(selStart, selEnd);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // Reset on each call so the flag reflects only the current key. Keys other than Back
        // return false without calling the superclass.
        onKeyPreImeResult = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true consumes Back before the input method handles it. The event action is
            // not checked, so a down and an up event each notify the delegate.
            onKeyPreImeResult = true;

            if (viewBackPressDelegate != null) {
                viewBackPressDelegate.onBackPress();
            }

            clearFocus();
            // The cursor moves to the end of the text, which drops any selection.
            setSelection(getText().length());
        }

        return onKeyPreImeResult;
    }

    public boolean isOnKeyPreImeResult() {
        return onKeyPreImeResult;
    }

    public void setOnKeyPreImeResult(boolean onKeyPreImeResult) {
        this.onKeyPreImeResult = onKeyPreImeResult;
    }

    public BackPressedDelegate getViewBackPressDelegate() {
        return viewBackPressDelegate;
    }

    public void setViewBackPressDelegate(BackPressedDelegate viewBackPressDelegate) {
        this.viewBackPressDelegate = viewBackPressDelegate;
    }

    public OnSelectionChangeDelegate getOnSelectionChangeDelegate() {
        return onSelectionChangeDelegate;
    }

    public void setOnSelectionChangeDelegate(OnSelectionChangeDelegate onSelectionChangeDelegate) {
        this.onSelectionChangeDelegate = onSelectionChangeDelegate;
    }
}
