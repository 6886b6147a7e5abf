/*
 * Builds an AlertDialog whose whole content is one inflated layout. Chained setters fill its
 * title, message, icon, custom view, checkbox list, progress bar and image accept and abort
 * buttons by editing that layout directly. Most setters only record visibility flags, gravity and
 * listeners. show() creates the dialog once and then applies these settings: it hides the header
 * when the title is empty, calls the custom-view delegate, leaves the background undimmed and sets
 * immersive flags. The dialog is kept in mDialog, so button callbacks, dismiss() and later show()
 * calls all act on the same instance. The constructor installs a dismissing accept button, so that
 * button stays visible unless it is replaced or hidden.
 */
package de.daldazo.accessories.raceapp.dialog;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.FontUtils;
import de.daldazo.accessories.raceapp.utils.ViewUtils;

/**
 * Custom Dialog with own layout, image buttons and optional progress bar
 */
public class QustomDialogBuilder extends AlertDialog.Builder {

    private static final String TAG = QustomDialogBuilder.class.getName();
    private final TextView mTitle;
    private final TextView mMessage;
    private final ImageView mIcon;
    private final View mDivider;
    private final View mDialogView;
    private final Context context;
    /**
     * Set on the first show() and reused afterwards. Button callbacks read it when clicked, not
     * when registered.
     */
    private AlertDialog mDialog;
    private View customView;
    private CustomViewCreatedDelegate customViewCreatedDelegate;

    /**
     * Window gravity that show() writes to the window as is; it stays 0 unless setGravity is
     * called.
     */
    private int gravity;

    /**
     * True once a dismiss listener is stored before show(); it tells show() to attach that
     * listener to the dialog.
     */
    private boolean lazyAttachOnDismissListener;

    private boolean positiveButtonVisible = false;
    private boolean negativeButtonVisible = false;

    private DialogInterface.OnDismissListener onDismissListener;

    /**
     * When true, show() passes title, message and custom view to FontUtils.
     */
    private boolean processViewGroup = true;

    public QustomDialogBuilder(Context context) {
        super(context);

        this.context = context;

        // The inflated layout becomes the dialog's only view, and the overridden setters write
        // into it instead of the stock AlertDialog fields.
        mDialogView = View.inflate(context, R.layout.qustom_dialog_layout, null);
        setView(mDialogView);

        mTitle = (TextView) mDialogView.findViewById(R.id.alertTitle);
        mMessage = (TextView) mDialogView.findViewById(R.id.message);
        mIcon = (ImageView) mDialogView.findViewById(R.id.icon);
        mDivider = mDialogView.findViewById(R.id.titleDivider);

        // positive button dismisses the dialog per default

        setPositiveButtonDismiss();
    }

    public QustomDialogBuilder setContentPanelVisibility(int visibility) {
        mDialogView.findViewById(R.id.contentPanel).setVisibility(visibility);
        return this;
    }

    public QustomDialogBuilder setHeaderVisibility(int visibility) {
        mDialogView.findViewById(R.id.topPanel).setVisibility(visibility);
        return this;
    }

    public int getGravity() {
        return gravity;
    }

    public QustomDialogBuilder setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }


    public QustomDialogBuilder setMessageGravity(int gravity) {
        mMessage.setGravity(gravity);
        return this;
    }

    public QustomDialogBuilder setMessageTextSize(float size) {
        mMessage.setTextSize(size);
        return this;
    }

    public CustomViewCreatedDelegate getCustomViewCreatedDelegate() {
        return customViewCreatedDelegate;
    }

    public QustomDialogBuilder setOnCustomViewCreatedDelegate(CustomViewCreatedDelegate customViewCreatedDelegate) {
        this.customViewCreatedDelegate = customViewCreatedDelegate;
        return this;
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a color string it cannot parse.
     */
    public QustomDialogBuilder setDividerColor(String color) {
        mDivider.setBackgroundColor(Color.parseColor(color));
        return this;
    }

    @Override
    public QustomDialogBuilder setTitle(CharSequence text) {
        mTitle.setText(text);
        return this;
    }


    @Override
    public QustomDialogBuilder setTitle(int rId) {
        // get String from resource-ID and put it in the TextView
        mTitle.setText(getContext().getString(rId));
        return this;
    }

    public QustomDialogBuilder setTitleColor(String color) {
        mTitle.setTextColor(Color.parseColor(color));
        return this;
    }

    /**
     * Unlike the CharSequence overloads, this makes the message view itself visible rather than
     * the content panel.
     */
    @Override
    public QustomDialogBuilder setMessage(int textResId) {
           mMessage.setVisibility(View.VISIBLE);
           mMessage.setText(context.getString(textResId));
          
        return this;
    }
    
    @Override
    public QustomDialogBuilder setMessage(CharSequence msg) {
        mDialogView.findViewById(R.id.contentPanel).setVisibility(View.VISIBLE);
        mMessage.setText(msg);
        return this;
    }
    
    public QustomDialogBuilder setMessage(CharSequence msg, boolean textSizeBig) {
        mDialogView.findViewById(R.id.contentPanel).setVisibility(View.VISIBLE);
        mMessage.setText(msg);

        // Only enlarges the text to 20; false leaves the current size unchanged.
        if (textSizeBig) {
            mMessage.setTextSize(20f);
        }
        return this;
    }

    @Override
    public QustomDialogBuilder setIcon(int resId) {

        mIcon.setImageResource(resId);
        return this;
    }

    @Override
    public QustomDialogBuilder setIcon(Drawable icon) {

        mIcon.setImageDrawable(icon);
        return this;
    }

    /**
     * Only clears the flag, and show() then hides the accept button based on it.
     */
    public AlertDialog.Builder hidePositiveButton() {
        positiveButtonVisible = false;
        return this;
    }

    @Override
    public AlertDialog.Builder setPositiveButton(int textId, final DialogInterface.OnClickListener listener) {
        mDialogView.findViewById(R.id.buttonPanel).setVisibility(View.VISIBLE);
        mDialogView.findViewById(R.id.dialog_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback gets 0 for accept and 1 for abort, not the AlertDialog
                // BUTTON_POSITIVE or BUTTON_NEGATIVE constants. The text argument is never
                // displayed because the buttons are images.
                listener.onClick(mDialog, 0);
            }
        });
        ViewUtils.generateStateSelector(mDialogView.findViewById(R.id.dialog_accept), "image");
        positiveButtonVisible = true;
        return this;
    }

    @Override
    public QustomDialogBuilder setPositiveButton(CharSequence textId, final DialogInterface.OnClickListener listener) {
        mDialogView.findViewById(R.id.buttonPanel).setVisibility(View.VISIBLE);
        mDialogView.findViewById(R.id.dialog_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(mDialog, 0);
            }
        });
        ViewUtils.generateStateSelector(mDialogView.findViewById(R.id.dialog_accept), "image");
        positiveButtonVisible = true;
        return this;
    }

    public QustomDialogBuilder setPositiveButtonInActive() {
        ImageButton acceptButton = ((ImageButton) mDialogView.findViewById(R.id.dialog_accept));
        // An alpha of 63 out of 255 draws the button at about a quarter of full opacity, and it
        // then ignores clicks.
        acceptButton.setImageAlpha(63);
        acceptButton.setClickable(false);

        return this;
    }

    public QustomDialogBuilder setPositiveButtonActive() {
        ImageButton acceptButton = ((ImageButton) mDialogView.findViewById(R.id.dialog_accept));
        acceptButton.setImageAlpha(255);
        acceptButton.setClickable(true);
        acceptButton.setEnabled(true);
        return this;
    }

    @Override
    public QustomDialogBuilder setNegativeButton(CharSequence textId, final DialogInterface.OnClickListener listener) {
        mDialogView.findViewById(R.id.buttonPanel).setVisibility(View.VISIBLE);
        mDialogView.findViewById(R.id.dialog_abort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(mDialog, 1);
            }
        });
        ViewUtils.generateStateSelector(mDialogView.findViewById(R.id.dialog_abort), "image");
        negativeButtonVisible = true;
        return this;
    }

    @Override
    public QustomDialogBuilder setNegativeButton(int textId, final DialogInterface.OnClickListener listener) {
        mDialogView.findViewById(R.id.buttonPanel).setVisibility(View.VISIBLE);
        mDialogView.findViewById(R.id.dialog_abort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(mDialog, 1);
            }
        });
        ViewUtils.generateStateSelector(mDialogView.findViewById(R.id.dialog_abort), "image");
        negativeButtonVisible = true;
        return this;
    }

    /**
     * The view is added to the panel at once, but the delegate only receives it in show(), once
     * the dialog exists.
     */
    public QustomDialogBuilder setCustomView(int resId, Context context) {
        View customView = View.inflate(context, resId, null);
        FrameLayout customPanel = (FrameLayout) mDialogView.findViewById(R.id.customPanel);
        customPanel.addView(customView);
        this.customView = customView;

        return this;
    }

    /**
     * items and checked are read by the same index, so checked needs at least as many entries as
     * items and no null entry, because each entry is unboxed. The checked array is updated in
     * place on every click and passed to the listener, so the caller's own array always holds the
     * current states.
     */
    public QustomDialogBuilder setItems(CharSequence[] items, final Boolean[] checked, final OnMultiChoiceClickListener listener) {

        final LinearLayout itemList = (LinearLayout) mDialogView.findViewById(R.id.items_list);

        final Boolean[] checkedCheckBoxes = checked;
        for (int i = 0; i < items.length; i++) {
            final int currentItem = i;
            final CheckBox listItem = (CheckBox) inflateCheckboxItem(items[i].toString(), checked[i]);
            listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkedCheckBoxes[currentItem] = listItem.isChecked();
                    listener.onClick(mDialog, currentItem, listItem.isChecked(), checkedCheckBoxes);
                }
            });
            itemList.addView(listItem);
        }

        // Runs after all checkboxes are added, so every checkbox gets the font handling.
        FontUtils.processViewGroup(itemList, getContext());

        return this;
    }

    private View inflateItem(String text) {
        final View listItem = View.inflate(getContext(), R.layout.qustom_dialog_item_layout, null);
        TextView itemTextView = (TextView) listItem.findViewById(R.id.item_text);
        itemTextView.setText(text);
        return listItem;
    }

    private View inflateCheckboxItem(String text, boolean checked) {
        CheckBox checkBox = new CheckBox(getContext());
        checkBox.setText(text);
        checkBox.setChecked(checked);
        return checkBox;
    }

    private View inflateDivider(String text) {
        final View listItem = View.inflate(getContext(), R.layout.qustom_dialog_item_layout, null);
        TextView itemTextView = (TextView) listItem.findViewById(R.id.item_text);
        itemTextView.setText(text);
        return listItem;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void toggleHideBar(AlertDialog dialog) {

        final int uiOptions = dialog.getWindow().getDecorView().getSystemUiVisibility();
        int newUiOptions = uiOptions;
        // OR-ing in the sticky flag leaves the value unchanged only when that flag is already set,
        // and this choice picks the logged message.
        boolean isImmersiveModeEnabled = ((uiOptions | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == uiOptions);
        if (isImmersiveModeEnabled) {
            AppLogger.d(TAG, "Turning immersive mode off.");
        } else {
            AppLogger.d(TAG, "Turning immersive mode on.");
        }

        // Status bar hiding
        if (Build.VERSION.SDK_INT >= 16) {
            // Each flag is XOR-ed in only when its bit is clear, so flags are added here and never
            // removed. For example, starting from 0 on API 18 or later, both the fullscreen and
            // the sticky immersive flags end up set.
            if ((newUiOptions & View.SYSTEM_UI_FLAG_FULLSCREEN) <= 0) {
                newUiOptions ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
        }

        // Sticky immersive mode
        if (Build.VERSION.SDK_INT >= 18) {
            if ((newUiOptions & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) <= 0) {
                newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
        }

        dialog.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }


    @Override
    public AlertDialog show() {
        // do not show dialog if activity was destroyed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // context is cast to Activity here, so on API 17 and later the builder needs an
            // Activity. show() returns null without building anything when that Activity is
            // already destroyed.
            if (((Activity) context).isDestroyed()) {
                return null;
            }
        }

        // Only the first call creates and shows the dialog. Later calls do not show it again but
        // re-apply the settings below to the same instance.
        if (mDialog == null) {
            mDialog = super.show();
            toggleHideBar(mDialog);
        }
        if (lazyAttachOnDismissListener) {
            mDialog.setOnDismissListener(onDismissListener);
        }

        // An empty title hides the whole header panel.
        if (mTitle.getText().equals("")) {
            mDialogView.findViewById(R.id.topPanel).setVisibility(View.GONE);
        }

        // The delegate runs on every show() call, not only the first.
        if (customViewCreatedDelegate != null && customView != null) {
            customViewCreatedDelegate.onCustomViewCreated(customView, mDialog);
        }

        if (processViewGroup) {
            FontUtils.processViewGroup(mTitle, getContext());
            FontUtils.processViewGroup(mMessage, getContext());
            FontUtils.processViewGroup(customView, getContext());
        }

        View negativeButton = mDialogView.findViewById(R.id.dialog_abort);
        // Visibility is decided here from the flags, which overrides whatever the setters set on
        // the views earlier.
        if (negativeButtonVisible) {
            negativeButton.setVisibility(View.VISIBLE);
        } else {
            negativeButton.setVisibility(View.GONE);
        }

        View positiveButton = mDialogView.findViewById(R.id.dialog_accept);
        if (positiveButtonVisible) {
            positiveButton.setVisibility(View.VISIBLE);
        } else {
            positiveButton.setVisibility(View.GONE);
        }

        Window window = mDialog.getWindow();

        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = this.gravity;

        // Clearing FLAG_DIM_BEHIND leaves the screen behind the dialog undimmed.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        window.setAttributes(wlp);

        return mDialog;

    }

    /**
     * Requires show() to have run, since mDialog is null before. The stored listener is called
     * by the dialog itself once show() has attached it.
     */
    public void dismiss() {
        if (onDismissListener != null && !lazyAttachOnDismissListener) {
            onDismissListener.onDismiss(mDialog);
        }
        // Dialog.dismiss() also fires any listener that show() attached through
        // setOnDismissListener.
        mDialog.dismiss();
    }

    public void processViewGroup(boolean processViewGroup) {
        this.processViewGroup = processViewGroup;
    }

    /**
     * The dismissing listener receives mDialog at click time, so it closes the dialog that is
     * currently shown.
     */
    public QustomDialogBuilder setPositiveButtonDismiss() {
        setPositiveButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        positiveButtonVisible = true;
        mDialogView.findViewById(R.id.dialog_accept).setVisibility(View.VISIBLE);
        return this;
    }

    public QustomDialogBuilder setNegativeButtonDismiss() {
        setNegativeButton("", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        negativeButtonVisible = true;
        mDialogView.findViewById(R.id.dialog_abort).setVisibility(View.VISIBLE);
        return this;
    }


    /**
     * Edits the live layout, so it also takes effect when called after show().
     */
    public void showProgressBar() {
        mDialogView.findViewById(R.id.contentPanel).setVisibility(View.VISIBLE);
        mDialogView.findViewById(R.id.dialog_progressBar).setVisibility(View.VISIBLE);
    }


    /**
     * Before show() the listener is stored and attached later. After show() it goes straight to
     * the dialog, and the stored field keeps its earlier value for getOnDismissListener.
     */
    @Override
    @SuppressLint("Override")
    public AlertDialog.Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
        if (mDialog == null) {
            lazyAttachOnDismissListener = true;
            this.onDismissListener = listener;
        } else {
            mDialog.setOnDismissListener(listener);
        }
        return this;
    }

    /**
     * Returns only a listener stored before show(); a listener set afterwards goes straight to the
     * dialog and is not kept here.
     */
    public DialogInterface.OnDismissListener getOnDismissListener() {
        return onDismissListener;
    }

    public TextView getMessage() {
        return mMessage;
    }

    /**
     * Called from show() with the view added by setCustomView and the shown dialog, so callers can
     * look up widgets inside the custom view.
     */
    public interface CustomViewCreatedDelegate {
        void onCustomViewCreated(View inflatedCustomView, Dialog ownerDialog);
    }

    /**
     * Receives the clicked index, its new state and the whole shared checked array.
     */
    public interface OnMultiChoiceClickListener {
        void onClick(DialogInterface dialog, int which, boolean isChecked, Boolean[] checked);
    }


}
