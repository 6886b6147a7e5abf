/*
 * Shows the stored tracks of one lap type, circuit or distance, in a list whose rows flip between
 * an initial view, an edit-options view and an edit view. A long press puts every visible row into
 * edit options. The edit button there opens a rename and type editor for one row, and accept
 * writes the track through TrackDao and reloads the list. The display state, the typed name and
 * its selection are static, so they outlive row views and fragment instances. TrackAdapter.getView
 * reads the saved bundle on its first call to reopen the edited row. In the recorder state, two
 * chained non-cancelable legal-note dialogs must be confirmed, and state must be set through
 * createNewInstance or setState before onViewCreated runs.
 */
package de.daldazo.accessories.raceapp.present.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.RApp;
import de.daldazo.accessories.raceapp.delegates.OnClickInterfaceDelegate;
import de.daldazo.accessories.raceapp.dialog.QustomDialogBuilder;
import de.daldazo.accessories.raceapp.manager.ConnectionManager;
import de.daldazo.accessories.raceapp.present.state.TrackCatalogAnalysisState;
import de.daldazo.accessories.raceapp.present.state.TrackCatalogRecorderState;
import de.daldazo.accessories.raceapp.present.state.TrackCatalogState;
import de.daldazo.accessories.raceapp.present.view.CustomEditText;
import de.daldazo.accessories.raceapp.present.view.ImageToggleButton;
import de.daldazo.accessories.raceapp.present.view.TrackFlipper;
import de.daldazo.accessories.raceapp.present.view.TrackItemState;
import de.daldazo.accessories.raceapp.present.view.TrackItemViewEditOptions;
import de.daldazo.accessories.raceapp.present.view.TrackItemViewEditmode;
import de.daldazo.accessories.raceapp.present.view.TrackItemViewInitial;
import de.daldazo.accessories.raceapp.store.dao.LapDao;
import de.daldazo.accessories.raceapp.store.dao.RecDao;
import de.daldazo.accessories.raceapp.store.dao.TrackDao;
import de.daldazo.accessories.raceapp.store.model.Lap;
import de.daldazo.accessories.raceapp.store.model.Rec;
import de.daldazo.accessories.raceapp.store.model.Track;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.FontUtils;
import de.daldazo.accessories.raceapp.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Track Catalog Fragment shows all the stored tracks from the Track catalog.
 * Furthermore the track catalog fragment differentiates between track type distance and track type circuit,
 * selected via the two toggle buttons.
 *
 * In the recorder state this fragment shows a legal note dialog until it has been confirmed, and the '+' button
 * opens the lap recorder when GPS and the vehicle connection are available.
 *
 * This fragment extends android.app.ListFragment and makes use of custom views grouped by a TrackFlipper object,
 * meaning that each list item can flip between three different modes: edit mode, edit option mode and initial mode.
 *
 * The edit state (including a track name that was changed but not yet saved and its selection) is kept
 * across configuration changes.
 */
public class TrackCatalogFragment extends ListFragment implements View.OnClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Bundle keys, written in onSaveInstanceState and read back in onViewCreated, loadTracks and
     * TrackAdapter.getView.
     */
    private static final String EDITMODE_LIST_POS = "EDITMODE_LIST_POS";
    private static final String LIST_WAS_IN_EDIT_MODE = "LIST_WAS_IN_EDIT_MODE";
    private static final String EDITOPTIONS_ACTIVE = "EDITOPTIONS_ACTIVE";
    private static final String LAST_SCROLLED_POSITION = "LAST_SCROLLED_POSITION";
    private static final String EDITED_NAME_SELECTION_START = "EDITED_NAME_SELECTION_START";
    private static final String EDITED_NAME_SELECTION_END = "EDITED_NAME_SELECTION_END";
    private static final String EDITED_NAME = "EDITED_NAME";
    private static final String LAST_CHOOSEN_TRACKSTYLE_CIRCUIT = "LAST_CHOOSEN_TRACKSTYLE_CIRCUIT";
    private static final String TAG = TrackCatalogFragment.class.getSimpleName();

    /**
     * ########### Member Variables ###########
     */


    private static TrackCatalogState state;
    /**
     * These are static so the typed name and its selection survive after the edit row is
     * discarded. The shared TextWatcher and the selection delegates write them, and getView reads
     * them to refill the name field.
     */
    private static String lastEditModeName;
    private static int lastEditModeNameSelectionStart;
    private static int lastEditModeNameSelectionEnd;
    /**
     * Created in onViewCreated; refreshData does nothing while this is still null.
     */
    private TrackAdapter trackAdapter;

    private final DatabaseManager databaseManager = DatabaseManager.getInstance();

    /**
     * True while rows show edit options or an edit view. onItemLongClick toggles on it, and
     * getView reads it to decide which view each new row shows.
     */
    private boolean inEditMode;

    /**
     * Adapter position of the row in edit view. The same constant is written wherever edit mode
     * ends. As a hex int literal it is negative, so the range check in getView rejects it as a row
     * to restore.
     */
    private int lastEditModeItemPosition = 0xdeadbeef;
    /**
     * Position of the last long-pressed row, written to the bundle under LAST_SCROLLED_POSITION.
     */
    private int lastScrolledPosition = 0xdeadbeef;

    /**
     * The references stay set after the dialogs are closed. onResume uses them to tell which
     * dialog was last open, and a set legalNoteDetailDialog feeds the saved detail flag.
     */
    private AlertDialog legalNoteDialog;
    private AlertDialog legalNoteDetailDialog;
    private final String detailDialogWasShown = "DETAIL_WAS_SHOWN";
    /**
     * Starts as CIRCUIT. loadTracks and onViewCreated replace it from a saved bundle, and a toggle
     * click replaces it through reloadTrackAdapterItemsAndSetNavigationWithTypeHistory.
     */
    private int lapType = Track.TYPE.CIRCUIT.ordinal();
    /**
     * The row last long-pressed or put into edit view. onBackPressed and onSaveInstanceState read
     * it, and a type switch clears it.
     */
    private TrackFlipper lastEditModeView;
    /**
     * Compared in onClick, so a second click on the already active toggle does nothing.
     */
    private View lastClickedButton;
    private Vibrator vibrator;

    /**
     * The four widget fields are bound from the layout in onCreateView and used from onViewCreated
     * on.
     */
    ImageToggleButton btnSelectDistance;

    ImageToggleButton btnSelectCircuit;

    ImageButton btnAddTrack;

    ImageView topDivider;

    /**
     * ########### Constructor and factory methods ###########
     */

    public TrackCatalogFragment() {
        // required constructor for fragments
    }

    /**
     * state is static, so this stores it on the class rather than on the new instance. The last
     * call decides the state for every TrackCatalogFragment, including ones created by the system
     * on recreation.
     */
    public static Fragment createNewInstance(TrackCatalogState state) {
        Fragment instance = new TrackCatalogFragment();
        TrackCatalogFragment.state = state;
        return instance;
    }


    /**
     * ########### Method overrides for the Fragment class and all related event handlers ###########
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_track_catalog, container, false);
        btnSelectDistance = (ImageToggleButton) view.findViewById(R.id.btn_select_distance);
        btnSelectCircuit = (ImageToggleButton) view.findViewById(R.id.btn_select_circuit);
        btnAddTrack = (ImageButton) view.findViewById(R.id.btn_add_track);
        topDivider = (ImageView) view.findViewById(R.id.topDivider);
        // Fonts are applied to the whole inflated tree before it is returned.
        FontUtils.processViewGroup(view, getActivity());
        // Used only in onItemLongClick, where a null vibrator is skipped.
        vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // loadTracks sets lapType from the bundle before it queries, so the list matches the
        // toggle restored below.
        List<Track> tracks = loadTracks(savedInstanceState);
        // The bundle goes to the adapter, which restores the edited row on its first getView.
        trackAdapter = new TrackAdapter(getActivity(), R.layout.view_track_catalog_track_flipper, tracks, this, savedInstanceState);

        // Runs after loadTracks, so the title already names the restored lap type.
        setNavigation();

        getListView().setOnItemLongClickListener(this);
        ViewUtils.generateStateSelectors("image", btnSelectDistance, btnSelectCircuit, btnAddTrack);

        setListAdapter(trackAdapter);

        // With a saved bundle, exactly one toggle is marked to match the flag, the same way
        // loadTracks set lapType. Without one, the toggles keep their layout state.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(LAST_CHOOSEN_TRACKSTYLE_CIRCUIT)) {
                btnSelectDistance.setClicked(false);
                btnSelectCircuit.setClicked(true);
                lapType = Track.TYPE.CIRCUIT.ordinal();
            } else {
                btnSelectDistance.setClicked(true);
                btnSelectCircuit.setClicked(false);
                lapType = Track.TYPE.DISTANCE.ordinal();
            }
        }

        btnSelectDistance.setOnClickListener(this);
        btnSelectCircuit.setOnClickListener(this);
        btnAddTrack.setOnClickListener(this);

        // the add button is only available when recording
        if (state instanceof TrackCatalogAnalysisState) {
            btnAddTrack.setVisibility(View.GONE);
        } else if (state instanceof TrackCatalogRecorderState) {
            btnAddTrack.setVisibility(View.VISIBLE);
        }

        // If the note has not been confirmed, a saved detail flag reopens the second dialog
        // directly. Otherwise the flow starts with the first note.
        if (state instanceof TrackCatalogRecorderState) {
            btnAddTrack.setVisibility(View.VISIBLE);

            if (!RApp.legalNoteWasShownAndConfirmed) {
                if (savedInstanceState != null && savedInstanceState.getBoolean(detailDialogWasShown)) {
                    showLegalNoteDetailDialog();
                } else {
                    showLegalNoteDialog();
                }
            }
        }
    }

    /**
     * First legal note. Its only button closes it and opens the detail dialog.
     */
    private void showLegalNoteDialog() {
        QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(getActivity()).setTitle(getString(R.string.recordernote_caution))
            .setMessage(Html.fromHtml(getString(R.string.recordernote_caution_message)))
            .setPositiveButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showLegalNoteDetailDialog();
                }
            });

        legalNoteDialog = qustomDialogBuilder.show();
        // Set after show, so back presses and outside touches cannot close the note.
        legalNoteDialog.setCancelable(false);
    }

    /**
     * Second legal note. Accept sets the app-wide flag that onViewCreated, onResume and
     * onSaveInstanceState check, so the note is not shown again. Decline closes the dialog and
     * sends a back press to the activity.
     */
    private void showLegalNoteDetailDialog() {
        QustomDialogBuilder builder = new QustomDialogBuilder(getActivity()).setTitle(getString(R.string.recordernote_caution))
            .setMessage(Html.fromHtml(getString(R.string.recordernote_caution_detail)))
            .setPositiveButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RApp.legalNoteWasShownAndConfirmed = true;
                    dialog.dismiss();
                }
            });

        // declining leaves the screen
        builder.setNegativeButton("", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                getActivity().onBackPressed();
            }

        });

        legalNoteDetailDialog = builder.show();
        legalNoteDetailDialog.setCancelable(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The detail dialog is checked first because once it has been created, its reference stays
        // set. If neither dialog was ever created, nothing is shown here; onViewCreated starts the
        // flow.
        if (state instanceof TrackCatalogRecorderState && !RApp.legalNoteWasShownAndConfirmed) {
            if (legalNoteDetailDialog != null) {
                if (!legalNoteDetailDialog.isShowing()) {
                    showLegalNoteDetailDialog();
                }
            } else if (legalNoteDialog != null && !legalNoteDialog.isShowing()) {
                showLegalNoteDialog();
            }
        }
    }

    @Override
    public void onStop() {
        // Both dialogs are closed when the fragment stops. onResume or onViewCreated shows the
        // open one again while the note has not been confirmed.
        if (legalNoteDialog != null) {
            // Only the dialogs are closed here; their fields keep pointing at them for onResume.
            legalNoteDialog.dismiss();
            legalNoteDialog.hide();
            legalNoteDialog.cancel();
        }

        if (legalNoteDetailDialog != null) {
            legalNoteDetailDialog.dismiss();
            legalNoteDetailDialog.hide();
            legalNoteDetailDialog.cancel();
        }

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        System.gc();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // The list hands in the long-clicked row, the item's TrackFlipper. If the cast fails,
            // the error is logged and lastEditModeView keeps its old value.
            lastEditModeView = (TrackFlipper) view;
        } catch (Exception e) {
            AppLogger.e(TAG, e.getMessage(), e);
        }

        // A long press toggles between the two modes. The first puts all visible rows into edit
        // options; the next returns them to the initial view.
        if (!inEditMode) {
            setListViewItemsToEditOptionsMode();
        } else {
            setListViewItemsToInitialMode();
        }

        if (vibrator != null && vibrator.hasVibrator()) {
            // A short 20 ms pulse, only when the device reports a vibrator.
            vibrator.vibrate(20);
        }

        lastScrolledPosition = position;

        // Returning true marks the long click as handled.
        return true;
    }

    // ######## methods related to the ListView component  ########

    void lazyInitializeEditOptionsListenersAndShowEditOptionsItem(final TrackFlipper trackFlipper, final Track track) {
        final TrackItemViewEditOptions editOptionsView = trackFlipper.getEditOptionsView();

        setInEditMode(true);

        editOptionsView.setTrack(track);
        editOptionsView.updateViewsBasedOnTrack();

        View.OnClickListener editOptionsClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int clickedButtonId = v.getId();

                // Delete asks for confirmation first. On confirm, it removes each lap of each
                // recording, then each recording, then the track itself, so children go before
                // parents. Null lists are skipped.
                if (clickedButtonId == R.id.btn_delete) {
                    final QustomDialogBuilder qustomDialogBuilder = new QustomDialogBuilder(getActivity());
                    final String title = getResources().getString(R.string.track_deletion_popup_title);
                    final String message = getResources().getString(R.string.track_deletion_popup_msg);

                    qustomDialogBuilder.setTitle(title).setMessage(message).setPositiveButton("", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            List<Rec> recList = track.getRecList();
                            if (recList != null) {
                                for (Rec rec : recList) {
                                    List<Lap> lapList = rec.getLapList();
                                    if (lapList != null) {
                                        for (Lap lap : lapList) {
                                            LapDao.deleteLap(lap);
                                        }
                                    }
                                    RecDao.deleteRecord(rec);
                                }
                            }
                            TrackDao.deleteTrack(track);
                            // Reloads the tracks for the current lapType, so the deleted track
                            // drops out of the adapter.
                            refreshData();

                            dialog.dismiss();
                            // Scrolls to the position the deleted row had.
                            getListView().setSelection(trackFlipper.getListPosition());
                        }
                    }).setNegativeButtonDismiss().show();
                } else if (clickedButtonId == R.id.btn_edit && listIsInEditMode() == true) {
                    lastEditModeItemPosition = trackFlipper.getListPosition();

                    editOptionsView.setTrack(track);
                    editOptionsView.updateViewsBasedOnTrack();

                    // The previously edited row goes back to its options view before this row
                    // opens its editor.
                    if (lastEditModeView != null) {
                        lastEditModeItemPosition = trackFlipper.getListPosition();
                        lastEditModeView.showEditOptionsView();
                        lastEditModeView.setMeasureAllChildren(false);
                        lastEditModeView.requestLayout();
                    }

                    lazyAttachEditModeListenersAndSwitchToEditMode(trackFlipper, track);

                    final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    final CustomEditText nameDisplay = (CustomEditText) trackFlipper.getEditmodeView().getNameDisplay();

                    // IME Done clears focus, hides the keyboard and detaches the name watcher.
                    // After 10 ms it refocuses with select-all and reattaches the watcher, so the
                    // watcher is off between those two steps.
                    nameDisplay.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            boolean consumed = false;

                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                nameDisplay.clearFocus();
                                nameDisplay.setSelected(false);
                                nameDisplay.removeTextChangedListener(nameDisplayKeepTemporaryNameWatcher);

                                inputMethodManager.hideSoftInputFromWindow(nameDisplay.getApplicationWindowToken(), 0);

                                nameDisplay.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        nameDisplay.setSelectAllOnFocus(true);
                                        nameDisplay.requestFocus();
                                        nameDisplay.addTextChangedListener(nameDisplayKeepTemporaryNameWatcher);
                                    }
                                }, 10);

                                consumed = true;
                            }

                            return consumed;
                        }
                    });

                    // From here on, lastEditModeName follows every keystroke in this field.
                    nameDisplay.addTextChangedListener(nameDisplayKeepTemporaryNameWatcher);

                    // The selection is stored statically so getView can put the cursor back when
                    // the row is rebuilt.
                    nameDisplay.setOnSelectionChangeDelegate(new CustomEditText.OnSelectionChangeDelegate() {

                        @Override
                        public void onSelectionChanged(int selStart, int selEnd) {
                            lastEditModeNameSelectionStart = selStart;
                            lastEditModeNameSelectionEnd = selEnd;
                        }
                    });

                    // Opens the soft keyboard for the name field.
                    inputMethodManager.toggleSoftInputFromWindow(nameDisplay.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 1);

                    nameDisplay.setSelectAllOnFocus(true);
                    nameDisplay.requestFocus();

                    if (lastEditModeView != trackFlipper) { // if this is a different edit mode layout, reset the last edit mode name if it was previously set
                        lastEditModeName = null;
                    }

                    // This snapshot is taken after the comparison above and before
                    // lastEditModeView is reassigned, so the comparison still sees the row that
                    // was edited before.
                    lastEditModeNameSelectionStart = nameDisplay.getSelectionStart();
                    lastEditModeNameSelectionEnd = nameDisplay.getSelectionEnd();
                    lastEditModeName = nameDisplay.getText().toString();

                    lastEditModeView = trackFlipper;
                }
            }
        };

        // One listener serves both buttons and branches on the clicked view's id.
        editOptionsView.getEditButton().setOnClickListener(editOptionsClickListener);
        editOptionsView.getDeleteButton().setOnClickListener(editOptionsClickListener);
        editOptionsView.getEditButton().setOnClickListener(editOptionsClickListener);

        trackFlipper.setMeasureAllChildren(false);
        // The row flips last, after the options view holds the track and its listeners are in
        // place.
        trackFlipper.showEditOptionsView();
    }

    // returns all visible list items to their initial view
    void setListViewItemsToInitialMode() {

        inEditMode = false;
        // Leaving edit mode forgets the edited row, so a later rebuild does not reopen it.
        lastEditModeItemPosition = 0xdeadbeef;

        int firstVisible = getListView().getFirstVisiblePosition();
        int lastVisible = getListView().getLastVisiblePosition();
        // getChildAt counts from the first visible row. Example: if rows 3 to 7 are visible, there
        // are 5 children, and child i shows adapter position i + 3. The reset posted after
        // refreshData can run before the list has laid out a shorter list (a renamed track moved
        // to the other type), so rows past the last item are skipped.
        int visibleChilds = Math.min(lastVisible - firstVisible + 1, trackAdapter.trackAdapterItems.size() - firstVisible);

        for (int i = 0; i < visibleChilds; i++) {
            final TrackFlipper trackFlipper = (TrackFlipper) getListView().getChildAt(i);
            final TrackItemViewInitial initialView = trackFlipper.getInitialView();

            // The adapter's list is indexed directly, using the same first-visible offset as
            // getChildAt.
            final Track track = trackAdapter.trackAdapterItems.get(i + firstVisible);
            if (track != null) {
                initialView.setTrack(track);
                initialView.updateViews();
                trackFlipper.showInitialView();
            }
        }
    }

    /**
     * Opens edit options on every visible row, offsetting child indices by the first visible
     * position as in setListViewItemsToInitialMode.
     */
    void setListViewItemsToEditOptionsMode() {
        inEditMode = true;

        int firstVisible = getListView().getFirstVisiblePosition();
        int lastVisible = getListView().getLastVisiblePosition();
        int visibleChilds = lastVisible - firstVisible + 1;

        for (int i = 0; i < visibleChilds; i++) {
            final TrackFlipper trackFlipper = (TrackFlipper) getListView().getChildAt(i);
            final Track track = trackAdapter.getItem(i + firstVisible);

            if (track != null) {
                lazyInitializeEditOptionsListenersAndShowEditOptionsItem(trackFlipper, track);

                // Each row's item layout gets a delegate built with the current state, so tapping
                // it still acts on that track.
                OnClickInterfaceDelegate onClickInterfaceDelegate = new OnClickInterfaceDelegate(track, getActivity(), state);
                trackFlipper.getEditOptionsView().getItemLayout().setOnClickListener(onClickInterfaceDelegate);
            }
        }
    }

    /**
     * ########### Start of Edit Mode methods ###########
     */
    private static final TextWatcher nameDisplayKeepTemporaryNameWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // keep name in static String variable accessible, so that it can be restored correctly after this view has been removed and instantiated again.
            lastEditModeName = s.toString();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Fills the edit view from the track, wires cancel and accept, and flips the row into the edit
     * view. inEditMode stays true, so onBackPressed and getView still see the list as editing.
     */
    void lazyAttachEditModeListenersAndSwitchToEditMode(final TrackFlipper trackFlipper, final Track track) {

        inEditMode = true;

        final TrackItemViewEditmode editmodeView = trackFlipper.getEditmodeView();

        editmodeView.setTrack(track);
        editmodeView.updateViews();

        View.OnClickListener editModeClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final int clickId = v.getId();
                // The delete button in the edit view cancels without saving.
                if (clickId == R.id.btn_delete) {

                    // hide the soft keyboard when the name field loses focus
                    editmodeView.getNameDisplay().setOnFocusChangeListener(new View.OnFocusChangeListener() {

                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                    });

                    // clearFocus fires the listener set just above, which hides the keyboard. The
                    // listener is then removed, so later focus changes leave the keyboard alone.
                    editmodeView.clearFocus();
                    editmodeView.getNameDisplay().setOnFocusChangeListener(null);

                    // All visible rows return to the initial view; the track is not written.
                    setListViewItemsToInitialMode();
                    return;
                }

                if (clickId == R.id.btn_accept) {
                    // Same as cancel, but the focus listener also resets the rows once the field
                    // loses focus.
                    editmodeView.getNameDisplay().setOnFocusChangeListener(new View.OnFocusChangeListener() {

                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                            setListViewItemsToInitialMode();
                        }
                    });

                    editmodeView.clearFocus();
                    editmodeView.getNameDisplay().setOnFocusChangeListener(null);

                    final Track trackUpdate = editmodeView.getTrack();

                    // update track and store it
                    track.setName(editmodeView.getNameDisplay().getText().toString());
                    // The distance toggle decides the type. Example: a circuit track saved with
                    // the distance toggle on becomes DISTANCE, so the reload below, still for
                    // CIRCUIT, no longer lists it.
                    track.setLapType(editmodeView.getChooseDistance().isClicked()
                            ? Track.TYPE.DISTANCE.ordinal()
                            : Track.TYPE.CIRCUIT.ordinal());

                    TrackDao.insertOrUpdateTrack(trackUpdate);

                    // Clearing the edit position and the kept name stops getView from reopening an
                    // editor when the list is rebuilt.
                    lastEditModeItemPosition = 0xdeadbeef;
                    lastEditModeName = null;

                    // This observer is registered only while refreshData runs. Its onChanged and
                    // onInvalidated post the reset to the initial view, so the reset runs after
                    // the list has processed the new data.
                    final DataSetObserver observer = new DataSetObserver() {

                        @Override
                        public void onChanged() {
                            super.onChanged();
                            getListView().post(new Runnable() {

                                @Override
                                public void run() {
                                    setListViewItemsToInitialMode();
                                }
                            });
                        }

                        @Override
                        public void onInvalidated() {
                            super.onInvalidated();
                            onChanged();
                        }
                    };

                    // ArrayAdapter notifies its observers synchronously, so the invalidation from
                    // setTrackAdapterItems inside refreshData reaches this observer. Unregistering
                    // right after means later data changes do not trigger the reset.
                    getListAdapter().registerDataSetObserver(observer);

                    refreshData();

                    getListAdapter().unregisterDataSetObserver(observer);
                }
            }
        };
        editmodeView.getDeleteButton().setOnClickListener(editModeClickListener);
        editmodeView.getAcceptButton().setOnClickListener(editModeClickListener);

        trackFlipper.getEditmodeView().setChildElementsClickability(false);
        trackFlipper.showEditmodeView();
    }

    public TrackFlipper getLastEditModeView() {
        return lastEditModeView;
    }

    /**
     * The title is the catalog title, a space and the label of the current lap type. The two parts
     * are also passed separately along with the fragment manager.
     */
    void setNavigation() {
        BasicFragment.setNavigationText(getString(R.string.streckenkatalog_title) + " "
                + (lapType == Track.TYPE.DISTANCE.ordinal()
                        ? getString(R.string.distance_lap)
                        : getString(R.string.circuit_lap)),
            getString(R.string.streckenkatalog_title), (lapType == Track.TYPE.DISTANCE.ordinal()
                    ? getString(R.string.distance_lap)
                    : getString(R.string.circuit_lap)), getFragmentManager());

        // The divider is hidden in landscape and shown otherwise. It is skipped while the view is
        // not yet bound.
        if (topDivider != null) {
            if (BasicFragment.isLandscape(getActivity())) {
                topDivider.setVisibility(View.GONE);
            } else {
                topDivider.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With a bundle, lapType comes from the saved circuit flag. A missing key reads as false,
     * which selects DISTANCE. refreshData passes null, which keeps the current lapType.
     */
    private List<Track> loadTracks(Bundle savedInstanceState) {
        List<Track> tracks = new ArrayList<Track>();

        if (savedInstanceState != null) {
            boolean circuitClicked = savedInstanceState.getBoolean(LAST_CHOOSEN_TRACKSTYLE_CIRCUIT, false);
            if (circuitClicked) {
                lapType = Track.TYPE.CIRCUIT.ordinal();
            } else {
                lapType = Track.TYPE.DISTANCE.ordinal();
            }
        }

        // The empty list created above is replaced by the query result.
        tracks = TrackDao.queryTracksForLapType(lapType);

        AppLogger.d(TAG, "load tracks: " + tracks);
        return tracks;
    }

    @Override
    public void onClick(View v) {
        // Exactly one toggle stays marked: both are cleared, then the clicked one is set.
        if (v == btnSelectCircuit || v == btnSelectDistance) {
            btnSelectCircuit.setClicked(false);
            btnSelectDistance.setClicked(false);

            ((ImageToggleButton) v).setClicked(true);
        }

        // a repeated click on the same button is ignored, except for the add button
        if (lastClickedButton == v && lastClickedButton.getId() != R.id.btn_add_track) {
            lastClickedButton = v;
            return;
        }

        // The recorder opens only when both the GPS and the vehicle connection checks pass. It
        // replaces the catalog container and goes on the back stack, so back returns here.
        if (v.getId() == R.id.btn_add_track
                && ConnectionManager.getInstance().isGpsConnected(true)
                && ConnectionManager.getInstance().isLogBoxConnected()) {

            final FragmentManager manager = getFragmentManager();
            final FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.replace(R.id.track_catalog, LapRecorderFragment.getInstance(),
                LapRecorderFragment.class.getSimpleName());
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        } else if (v.getId() == R.id.btn_select_distance || v.getId() == R.id.btn_select_circuit) {
            // Switching type drops all edit state, because kept positions and names refer to rows
            // of the old list.
            lastEditModeName = null;
            lastEditModeNameSelectionStart = 0;
            lastEditModeNameSelectionEnd = 0;
            lastEditModeItemPosition = 0xdeadbeef;
            lastEditModeView = null;
            inEditMode = false;

            reloadTrackAdapterItemsAndSetNavigationWithTypeHistory(v.getId() == R.id.btn_select_distance
                    ? Track.TYPE.DISTANCE.ordinal()
                    : Track.TYPE.CIRCUIT.ordinal());

        } else {
            // Otherwise a toast names what is missing. " &\n" is added only when both are missing.
            // Example: no GPS and no vehicle gives the GPS text, " &", a newline, then the vehicle
            // text.
            StringBuilder message = new StringBuilder();

            if (!ConnectionManager.getInstance().isGpsConnected(true)) {
                message.append(RApp.getStringText(R.string.track_catalog_no_gps));
            }

            if (!ConnectionManager.getInstance().isLogBoxConnected() && !ConnectionManager.getInstance().isGpsConnected(
                true)) {
                message.append(" &\n");
            }

            if (!ConnectionManager.getInstance().isLogBoxConnected()) {
                message.append(RApp.getStringText(R.string.track_catalog_no_vehicle_connection));
            }

            ViewUtils.displayToast(getActivity(), message.toString());
        }

        // Recorded for every path that did not return early, including the add button.
        lastClickedButton = v;
    }

    /**
     * lapType is set before the query and before the title update, so both use the new type.
     */
    private void reloadTrackAdapterItemsAndSetNavigationWithTypeHistory(int type) {
        lapType = type;
        TrackAdapter adapter = (TrackAdapter) getListAdapter();
        List<Track> tracks = TrackDao.queryTracksForLapType(lapType);
        adapter.setTrackAdapterItems(tracks);
        setNavigation();
    }

    /**
     * ########### Start of state management:
     * onSaveInstanceState(Bundle) and related helper methods ###########
     */

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // getListView throws while the fragment has no content view.
        ListView listView = null;
        try {
            listView = getListView();
        } catch (IllegalStateException e) {
            // no list view available, skip the item states
        }

        if (listView != null) {
            TrackFlipper trackFlipper;
            // EDITMODE_LIST_POS here is a child index among visible rows. The put further down,
            // when lastEditModeView is set, writes over it with the adapter position.
            for (int i = 0; i < listView.getChildCount(); i++) {
                trackFlipper = (TrackFlipper) listView.getChildAt(i);
                if (trackFlipper.getMode() == TrackItemState.EDITMODE) {
                    outState.putInt(EDITMODE_LIST_POS, i);
                } else if (trackFlipper.getMode() == TrackItemState.EDITOPTIONS) {
                    // Only one flag is needed, however many rows show options.
                    if (!outState.containsKey(EDITOPTIONS_ACTIVE)) {
                        outState.putBoolean(EDITOPTIONS_ACTIVE, true);
                    }
                }
            }
        }

        // The flag is true for CIRCUIT, which onViewCreated and loadTracks read back as CIRCUIT.
        outState.putBoolean(LAST_CHOOSEN_TRACKSTYLE_CIRCUIT, lapType == Track.TYPE.CIRCUIT.ordinal());
        outState.putBoolean(LIST_WAS_IN_EDIT_MODE, inEditMode);

        // The selection is read live from the field, while the name comes from the static copy
        // kept by the watcher.
        if (lastEditModeView != null) {
            if (lastEditModeView.getEditmodeView() != null && lastEditModeView.getEditmodeView().getNameDisplay() != null) {
                outState.putInt(EDITED_NAME_SELECTION_START, lastEditModeView.getEditmodeView().getNameDisplay().getSelectionStart());
                outState.putInt(EDITED_NAME_SELECTION_END, lastEditModeView.getEditmodeView().getNameDisplay().getSelectionEnd());
            }

            outState.putCharSequence(EDITED_NAME, lastEditModeName);
            // Read back by getView, which drops the bundle if this position is outside the list.
            outState.putInt(EDITMODE_LIST_POS, lastEditModeItemPosition);
        }

        outState.putInt(LAST_SCROLLED_POSITION, lastScrolledPosition);
        // Records whether the detail dialog has been reached and not yet confirmed. onViewCreated
        // then reopens the detail dialog instead of starting again with the first note.
        outState.putBoolean(detailDialogWasShown, legalNoteDetailDialog != null && !RApp.legalNoteWasShownAndConfirmed);

        super.onSaveInstanceState(outState);
    }

    /**
     * Returns false when it used the back press to leave edit mode, and true when the caller
     * should handle it.
     */
    public boolean onBackPressed() {
        boolean shouldPropagate = true;
        if (lastEditModeView != null && listIsInEditMode()) {
            // an edit mode is open: close it instead of leaving the screen
            setListViewItemsToInitialMode();
            // Cleared so the next back press is passed on.
            lastEditModeView = null;
            shouldPropagate = false; // don't propagate event
        }
        return shouldPropagate;
    }

    /**
     * Read by TrackAdapter to build each row's click delegate.
     */
    TrackCatalogState getState() {
        return state;
    }

    /**
     * Writes the static field, so it changes the state for every instance.
     */
    public void setState(TrackCatalogState state) {
        TrackCatalogFragment.state = state;
    }

    public void refreshData() {
        if (trackAdapter != null) {
            // Passing null keeps the current lapType instead of rereading a bundle.
            trackAdapter.setTrackAdapterItems(loadTracks(null));
            setNavigation();
        }
    }

    // ############### Getters and Setters ###############

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    /**
     * Read by the edit button handler and by onBackPressed.
     */
    public boolean listIsInEditMode() {
        return inEditMode;
    }

    void setInEditMode(boolean inEditMode) {
        this.inEditMode = inEditMode;
    }

    // ############### Inner Classes ###############

    /**
     * Note: this Adapter creates a new TrackFlipper for every requested position and restores the saved edit state once
     */
    public static class TrackAdapter extends ArrayAdapter<Track> {
        /**
         * This is the list handed to ArrayAdapter, which keeps the same reference. Changing it in
         * place in setTrackAdapterItems changes what getCount and getItem report.
         */
        private final List<Track> trackAdapterItems;
        private final TrackCatalogFragment trackCatalogFragment;
        private Bundle savedInstanceState;
        /**
         * stateHasBeenRestored makes the bundle restore run for one row only. savedStateRead makes
         * the bundle fields be read only once.
         */
        private boolean stateHasBeenRestored = false;
        private boolean savedStateRead = false;

        public TrackAdapter(Context context,
            int textViewResourceId,
            List<Track> trackAdapterItems,
            TrackCatalogFragment trackCatalogFragment,
            Bundle savedInstanceState) {

            super(context, textViewResourceId, trackAdapterItems);
            this.trackAdapterItems = trackAdapterItems;
            this.trackCatalogFragment = trackCatalogFragment;
            this.savedInstanceState = savedInstanceState;
        }

        /**
         * The contents are replaced in place, not the list object, so the adapter keeps seeing the
         * same list.
         */
        public void setTrackAdapterItems(List<Track> trackAdapterItems) {
            this.trackAdapterItems.clear();
            this.trackAdapterItems.addAll(trackAdapterItems);

            // This sends an invalidation rather than a change event; the accept observer forwards
            // onInvalidated to onChanged.
            notifyDataSetInvalidated();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final LayoutInflater inflaterService = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final TrackFlipper trackFlipper = (TrackFlipper) inflaterService.inflate(R.layout.view_track_catalog_track_flipper, null);
            final TrackItemViewInitial trackItemViewInitial = (TrackItemViewInitial) inflaterService.inflate(R.layout.view_track_catalog_item_initial, null);
            trackItemViewInitial.setTrack(trackAdapterItems.get(position));
            trackItemViewInitial.setFragment(trackCatalogFragment);
            trackItemViewInitial.updateViews();
            // Row clicks go to the fragment's onClick; the item layout's own clicks go to the
            // delegate below.
            trackItemViewInitial.setOnClickListener(trackCatalogFragment);

            final OnClickInterfaceDelegate onClickInterfaceDelegate = new OnClickInterfaceDelegate(trackAdapterItems.get(position), getContext(), trackCatalogFragment.getState());
            trackItemViewInitial.getItemLayout().setOnClickListener(onClickInterfaceDelegate);

            trackFlipper.addView(trackItemViewInitial);
            // Set again at the end of this method, after the edit branches.
            trackFlipper.setListPosition(position);

            // The edit state is read from the bundle once, on the first getView; the bundle is
            // dropped at once when no item can be restored. The bundle's edit flag overrides
            // inEditMode here, before the checks below read it.
            if (savedInstanceState != null && !savedStateRead) {
                savedStateRead = true;
                lastEditModeName = savedInstanceState.getString(EDITED_NAME);
                // A missing key yields the "no row" constant.
                trackCatalogFragment.lastEditModeItemPosition = savedInstanceState.getInt(EDITMODE_LIST_POS, 0xdeadbeef);

                lastEditModeNameSelectionStart = savedInstanceState.getInt(EDITED_NAME_SELECTION_START, 0);
                lastEditModeNameSelectionEnd = savedInstanceState.getInt(EDITED_NAME_SELECTION_END, 0);

                trackCatalogFragment.setInEditMode(savedInstanceState.getBoolean(LIST_WAS_IN_EDIT_MODE, false));
                // The bundle is dropped when the list was not editing, or when the saved position
                // is outside 0 to getCount() minus one. Example: position 5 with 3 tracks now
                // listed means no editor is reopened.
                if (!trackCatalogFragment.inEditMode || trackCatalogFragment.lastEditModeItemPosition < 0 || trackCatalogFragment.lastEditModeItemPosition >= getCount()) {
                    savedInstanceState = null;
                }
            }

            // While editing, every new row starts in the options view. The branches below may then
            // move one row on to the edit view.
            if (trackCatalogFragment.inEditMode) {
                // edit options
                trackCatalogFragment.lazyInitializeEditOptionsListenersAndShowEditOptionsItem(trackFlipper, trackAdapterItems.get(position));
            }

            // Used after the bundle is spent, when the edited row is scrolled back into view or
            // the list is rebuilt during editing. It reopens the editor on a fresh row with the
            // kept name.
            if (savedInstanceState == null && trackCatalogFragment.inEditMode && trackCatalogFragment.lastEditModeView != null && trackCatalogFragment.lastEditModeItemPosition == position) {
                trackCatalogFragment.lazyAttachEditModeListenersAndSwitchToEditMode(trackFlipper, trackAdapterItems.get(position));
                trackCatalogFragment.lastEditModeView = trackFlipper;
                trackCatalogFragment.lastEditModeItemPosition = position;

                final CustomEditText nameDisplay = (CustomEditText) trackCatalogFragment.lastEditModeView.getEditmodeView().getNameDisplay();

                // A name typed but not saved takes precedence over the stored track name.
                nameDisplay.setText(lastEditModeName != null ? lastEditModeName : trackAdapterItems.get(position).getName());

                nameDisplay.addTextChangedListener(nameDisplayKeepTemporaryNameWatcher);
                nameDisplay.setOnSelectionChangeDelegate(new CustomEditText.OnSelectionChangeDelegate() {

                    @Override
                    public void onSelectionChanged(int selStart, int selEnd) {
                        TrackCatalogFragment.lastEditModeNameSelectionStart = selStart;
                        TrackCatalogFragment.lastEditModeNameSelectionEnd = selEnd;
                    }
                });

                // Restores the selection by case. A selection covering the whole name selects all
                // on focus; 0 to 0 puts the cursor at the start; any other collapsed cursor is
                // placed back. Example: for "Ring", 0..4 selects all and 2..2 sets the cursor
                // after "Ri". A partial range matches no branch.
                if (lastEditModeNameSelectionStart == 0 && lastEditModeNameSelectionEnd == lastEditModeName.length()) {
                    nameDisplay.setSelectAllOnFocus(true);
                } else if (lastEditModeNameSelectionStart == 0 && lastEditModeNameSelectionEnd == 0) {
                    nameDisplay.setSelectAllOnFocus(false);
                    final CustomEditText n = nameDisplay;
                    // Posted, so the cursor is placed after the requestFocus below has run.
                    nameDisplay.post(new Runnable() {

                        @Override
                        public void run() {
                            n.setSelection(0);
                        }
                    });
                } else if (lastEditModeNameSelectionStart == lastEditModeNameSelectionEnd) {
                    nameDisplay.setSelectAllOnFocus(false);
                    nameDisplay.setSelection(lastEditModeNameSelectionStart, lastEditModeNameSelectionEnd);
                }

                nameDisplay.requestFocus();
            }

            // Restores the editor from the bundle on the saved row, once. The flags set at the end
            // send later calls for this row through the branch above instead.
            if (savedInstanceState != null && trackCatalogFragment.lastEditModeItemPosition == position && trackCatalogFragment.inEditMode && stateHasBeenRestored == false) {
                trackCatalogFragment.lastEditModeView = trackFlipper;
                trackCatalogFragment.lastEditModeItemPosition = position;

                // edit mode
                trackCatalogFragment.lazyAttachEditModeListenersAndSwitchToEditMode(trackFlipper, trackAdapterItems.get(position));
                final CustomEditText nameDisplay = (CustomEditText) trackCatalogFragment.lastEditModeView.getEditmodeView().getNameDisplay();

                nameDisplay.setText(lastEditModeName != null ? lastEditModeName : trackAdapterItems.get(position).getName());
                nameDisplay.addTextChangedListener(nameDisplayKeepTemporaryNameWatcher);
                nameDisplay.setOnSelectionChangeDelegate(new CustomEditText.OnSelectionChangeDelegate() {

                    @Override
                    public void onSelectionChanged(int selStart, int selEnd) {
                        TrackCatalogFragment.lastEditModeNameSelectionStart = selStart;
                        TrackCatalogFragment.lastEditModeNameSelectionEnd = selEnd;
                    }
                });

                if (lastEditModeNameSelectionStart == 0 && lastEditModeNameSelectionEnd == lastEditModeName.length()) {
                    nameDisplay.setSelectAllOnFocus(true);
                } else if (lastEditModeNameSelectionStart == 0 && lastEditModeNameSelectionEnd == 0) {
                    nameDisplay.setSelectAllOnFocus(false);
                    final CustomEditText n = nameDisplay;
                    nameDisplay.post(new Runnable() {

                        @Override
                        public void run() {
                            n.setSelection(0);
                        }
                    });
                } else if (lastEditModeNameSelectionStart == lastEditModeNameSelectionEnd) {
                    nameDisplay.setSelectAllOnFocus(false);
                    nameDisplay.setSelection(lastEditModeNameSelectionStart, lastEditModeNameSelectionEnd);
                }

                nameDisplay.requestFocus();
                trackCatalogFragment.lastEditModeView = trackFlipper;
                trackCatalogFragment.lastEditModeItemPosition = position;
                stateHasBeenRestored = true;
                // Clearing the bundle makes the branch above handle any later rebuild of this row.
                savedInstanceState = null;
            }

            // Sets the row's position again after the edit branches have run.
            trackFlipper.setListPosition(position);

            return trackFlipper;
        }
    }
}
