/*
 * Shows a track's recordings as an expandable list where each group is one Rec, labelled with its
 * start date and time, and each child is one of its laps with its lap time, with icons marking
 * laps that appear in the track's statistic elements. A one-thread executor runs
 * ReloadListRunnable, which queries the statistic elements and builds RecordListAdapter off the UI
 * thread, then binds the adapter and restores the expanded group on the UI thread. Long-pressing a
 * group toggles group delete mode; long-pressing a lap puts the visible lap rows into delete mode,
 * and each delete button opens a confirm dialog that removes data through RecDao or LapDao and
 * updates the track's Rec list and the adapter. The delete-mode flags, lastExpandedGroupPosition,
 * lastLongClickedChild and the set of flagged positions are shared by the listeners and the row
 * binders, and are read again whenever rows rebind. Tapping a lap opens AnalysisActivity with that
 * lap's id.
 */
package de.daldazo.accessories.raceapp.present.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import de.daldazo.accessories.raceapp.R;
import de.daldazo.accessories.raceapp.delegates.BackPressedDelegate;
import de.daldazo.accessories.raceapp.dialog.QustomDialogBuilder;
import de.daldazo.accessories.raceapp.modell.StatisticElement;
import de.daldazo.accessories.raceapp.present.activity.AnalysisActivity;
import de.daldazo.accessories.raceapp.store.dao.LapDao;
import de.daldazo.accessories.raceapp.store.dao.RecDao;
import de.daldazo.accessories.raceapp.store.model.Lap;
import de.daldazo.accessories.raceapp.store.model.Rec;
import de.daldazo.accessories.raceapp.store.model.Track;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.FontUtils;
import de.daldazo.accessories.raceapp.utils.LocalStoreUtils;
import de.daldazo.accessories.raceapp.utils.TimeUtils;
import de.daldazo.accessories.raceapp.utils.ViewUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TrackRecordingFragment extends BasicFragment implements BackPressedDelegate {
	private static final String TAG = TrackRecordingFragment.class.getSimpleName();
	/**
	 * Bundle keys for state written in onSaveInstanceState; DELETEMODE_ACTIVE and
	 * LAST_EXPANDED_GROUP are read back by the adapter constructor and by the delayed restore in
	 * ReloadListRunnable.
	 */
	private final static String DELETEMODE_ACTIVE = "DELETEMODE_ACTIVE";
	private static final String CHILDS_IN_EDIT_MODE = "CHILDS_IN_EDIT_MODE";
	private static final String FIRST_VISIBLE_POSITION = "FIRST_VISIBLE_POSITION";
	private static final String LAST_EXPANDED_GROUP = "LAST_EXPANDED_GROUP";
	/**
	 * Bundle key under which lastLongClickedChild is saved.
	 */
	private static final String GROUP_POSITION_WITH_CHILDS_IN_EDIT_MODE = "meow";
	/**
	 * Row tags passed to showStatisticIcons; a child row may show per-record best icons, a group
	 * row only the track-wide ones.
	 */
	private static final String TYPE_CHILD = "typeChild";
	private static final String TYPE_GROUP = "typeGroup";

    /**
     * Cached instance handed out by getInstance while the requested track keeps the same id.
     */
    private static TrackRecordingFragment trackRecordingFragment = null;

    /**
     * Static, so every instance reads whichever track setTrack stored last.
     */
    private static Track track;

	ExpandableListView recordListView;
	TextView emptyMessage;

	/**
	 * When true, group rows show the delete page of their flipper instead of the stats icons.
	 */
	private boolean showGroupDeleteOption;

	/**
	 * When true, every bound lap row shows its delete page; toggled by toggleChildMode and cleared
	 * on group expand and on reset.
	 */
	private boolean showChildDeleteOption;

	/**
	 * Flat list positions of long-pressed lap rows; getChildView checks them against groupPosition
	 * + 1 + childPosition, and they are dropped on collapse and on reset.
	 */
	private HashSet<Integer> showChildDeleteModePositions;

	private ProgressDialog dialog;

	private final DatabaseManager databaseManager = DatabaseManager.getInstance();

	/**
	 * -1 means no group is expanded; the 0xDEADBEEF literal used elsewhere is a negative int, so
	 * the >= 0 checks treat it the same way.
	 */
	private int lastExpandedGroupPosition = -1;
	/**
	 * Flat list position of the last long-pressed lap row, compared in getChildView the same way
	 * as the flagged position set.
	 */
	private int lastLongClickedChild = -1;

	private RecordListAdapter recordListAdapter;

	/**
	 * Keeps repeated taps from starting AnalysisActivity more than once; onResume clears it when
	 * the user comes back.
	 */
	private boolean lapSelected = false;

	/**
	 * A new fragment is created only when none is cached or the ids differ; the short-circuit
	 * keeps the static track from being read before any instance exists. Either way the static
	 * track is replaced with the argument.
	 */
	public static TrackRecordingFragment getInstance(Track track) {
		if (trackRecordingFragment == null || TrackRecordingFragment.track.getId() != track.getId()) {
            trackRecordingFragment = new TrackRecordingFragment();
        }
		trackRecordingFragment.setTrack(track);
        return trackRecordingFragment;
    }

    /**
     * Fading to alpha 0 hides both icons while keeping their visibility and layout space; callers
     * pass 0 for an expanded group and 1 to show them again.
     */
    private static void handleVisibility(View view, float alpha) {
        ImageView bestSpeedView = (ImageView) view.findViewById(R.id.bestSpeed);
        ImageView bestTimeView = (ImageView) view.findViewById(R.id.bestTime);
        bestSpeedView.setAlpha(alpha);
        bestTimeView.setAlpha(alpha);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Used by the long-click listener for a 20 ms vibration when the device has a vibrator.
		vibratorService = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

		View trackRecordingView = inflater.inflate(R.layout.fragment_track_recording, container, false);
        recordListView = (ExpandableListView) trackRecordingView.findViewById(android.R.id.list);
		emptyMessage = (TextView) trackRecordingView.findViewById(android.R.id.empty);
		FontUtils.processViewGroup(trackRecordingView, getActivity());
		return trackRecordingView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        // Recreated on each view creation so flat positions flagged in an earlier view do not
        // apply to the new list.
        showChildDeleteModePositions = new HashSet<>();
        // Without a track no title is set, no listeners are attached and the list stays unbound.
        if (track == null) {
            AppLogger.wtf(TAG, "Track is null");
            return;
        }
		String trackName = track.getName();
		String textName = getString(R.string.trackRecordingTitle);
		String textNameTrackName = textName + " " + trackName;
		setNavigationText(textNameTrackName, textName, trackName);

        // A single worker runs the reload; shutdown lets that queued task finish and then ends the
        // thread.
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.execute(new ReloadListRunnable(savedInstanceState));
        executor.shutdown();

		FontUtils.processViewGroup(emptyMessage, getActivity());
        recordListView.setGroupIndicator(null);
        recordListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPos, int childPos, long id) {
				// The flag stays set until onResume, so further taps before the activity opens are
				// swallowed.
				if (!lapSelected) {
					lapSelected = true;
					ExpandableListAdapter expandableListAdapter = expandableListView.getExpandableListAdapter();
					Lap lap = (Lap) (expandableListAdapter.getChild(groupPos, childPos));

					Intent trackRecIntent = new Intent(getActivity(), AnalysisActivity.class);
					trackRecIntent.putExtra("LAP_ID", lap.getId());
					startActivity(trackRecIntent);
				}
				return true;
			}
		});
        recordListView.setOnGroupClickListener(onGroupClickListener);

		recordListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	    	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// On an ExpandableListView the long-click id is a packed position, which yields
				// the row type and its group and child indexes.
				int type = ExpandableListView.getPackedPositionType(id);
				if ((vibratorService != null) && (vibratorService.hasVibrator())) {
                    vibratorService.vibrate(20);
                }
	    		// Lap rows: group flippers go back to stats, the visible lap rows switch mode, and
	    		// the flat position is stored so rebinding keeps this row in delete mode.
	    		if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                    int lapIndex = ExpandableListView.getPackedPositionChild(id);
                    Integer groupPosition = ExpandableListView.getPackedPositionGroup(id);
                    recordListAdapter.setListItemsToInitialMode();
                    recordListAdapter.toggleChildMode(groupPosition, lapIndex, view);
					lastLongClickedChild = position;
					showChildDeleteModePositions.add(position);
                    return true;
	            }
				else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
					Integer groupPosition = ExpandableListView.getPackedPositionGroup(id);
                    recordListAdapter.toggleGroupsMode();
                    // Entering or leaving group delete mode also collapses the open group, leaving
                    // only group rows on screen.
                    if (lastExpandedGroupPosition >= 0) {
                        recordListView.collapseGroup(lastExpandedGroupPosition);
                    }
                    return true;
	            }
	        	return false;
	    	}
        });
	}

	@Override
	public void onBackPress() {
		// Back first leaves group delete mode; only when that is off does it collapse the open
		// group and mark no group as expanded.
		if ((recordListAdapter != null) && showGroupDeleteOption) {
			recordListAdapter.setListItemsToInitialMode();
			showGroupDeleteOption = false;
        } else if (lastExpandedGroupPosition >= 0) {
			recordListView.collapseGroup(lastExpandedGroupPosition);
			lastExpandedGroupPosition = 0xDEADBEEF;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The loading dialog is shown from ReloadListRunnable and may still be up; it is dismissed
		// so it does not outlive the paused screen.
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		lapSelected = false;
	}

	/**
	 * Keeps the Rec-to-laps map for the list and builds group and lap rows; delete and expansion
	 * state live in the enclosing fragment, so the fragment's listeners and this adapter change
	 * the same fields.
	 */
	private class RecordListAdapter extends BaseExpandableListAdapter {
        private final Activity context;
        /**
         * Insertion order of the Rec list defines group indexes, since getRec walks the keys in
         * iteration order.
         */
        private final LinkedHashMap<Rec, LinkedList<Lap>> dataSet = new LinkedHashMap<>();
        private final ArrayList<StatisticElement> statisticElements;

        /**
         * Built on the executor thread; saved state sets the delete flag and expanded group before
         * any row binds, and the scroll is posted so it runs after the list has laid out.
         */
        private RecordListAdapter(Activity context, List<Rec> recList, ArrayList<StatisticElement> statisticElements, Bundle savedInstanceState) {
			this.context = context;
            this.statisticElements = statisticElements;

			loadData(recList);

			// getInt without a default returns 0 when LAST_EXPANDED_GROUP is missing, so the
			// scroll then targets the first row.
			if (savedInstanceState != null) {
				showGroupDeleteOption = savedInstanceState.getBoolean(DELETEMODE_ACTIVE, false);
				lastExpandedGroupPosition = savedInstanceState.getInt(LAST_EXPANDED_GROUP);

				if (recordListView != null) {
					recordListView.post(new Runnable() {
						@Override
						public void run() {
							if (recordListView != null) {
								recordListView.smoothScrollToPosition(lastExpandedGroupPosition);
							}
						}
					});
				}
			}
		}

		@Override
		public int getGroupCount() {
			return this.dataSet.size();
		}

		/**
		 * Out-of-range groups yield null from getRec and therefore 0 children.
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			return this.getRec(groupPosition) == null ? 0 : this.dataSet.get(this.getRec(groupPosition)).size();
		}

		/**
		 * Linear walk over the keys: with keys [A, B, C], group 1 returns B and group 5 returns
		 * null.
		 */
		private Rec getRec(int group) {
			int groupCount = 0;
			for (Rec rec : this.dataSet.keySet()) {
				if (group == groupCount) {
					return rec;
				}
				groupCount++;
			}
			return null;
		}

		@Override
		public Rec getGroup(int groupPosition) {
			return this.getRec(groupPosition);
		}

		/**
		 * Expects a group index in range, since the map lookup is done on whatever getRec returns.
		 */
		@Override
		public Lap getChild(int groupPosition, int childPosition) {
			return this.dataSet.get(this.getRec(groupPosition)).get(childPosition);
		}

		/**
		 * Ids are plain positions and hasStableIds is false, so ids shift whenever a record is
		 * deleted.
		 */
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Rows are recycled through the tag holder; icons are reset to invisible and full alpha on
		 * every bind because a reused row keeps the previous record's state.
		 */
		@Override
		public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup viewGroup) {
			ViewHolderItem viewHolder;
			if (convertView == null) {
				LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.view_record_item, null);
                FontUtils.processViewGroup(convertView, this.context);

				viewHolder = new ViewHolderItem();
				viewHolder.dateView = (TextView) convertView.findViewById(R.id.date);
				viewHolder.bestSpeedView = (ImageView) convertView.findViewById(R.id.bestSpeed);
				viewHolder.bestTimeView = (ImageView) convertView.findViewById(R.id.bestTime);

				viewHolder.flipper = (ViewFlipper) convertView.findViewById(R.id.statsDeleteFlipper);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderItem) convertView.getTag();
			}

            final Rec rec = this.getGroup(groupPosition);

			viewHolder.dateView.setText(String.valueOf(TimeUtils.msToDDMMYYYY(rec.getTimestampStart()) + " "
					+ TimeUtils.msToHHMM(rec.getTimestampStart())));

            viewHolder.bestTimeView.setVisibility(View.INVISIBLE);
            viewHolder.bestSpeedView.setVisibility(View.INVISIBLE);
            viewHolder.bestTimeView.setAlpha(1f);
            viewHolder.bestSpeedView.setAlpha(1f);

            // Flipper page 1 holds the delete button, page 0 the statistics icons.
            viewHolder.flipper.setDisplayedChild(showGroupDeleteOption ? 1 : 0);

			LinkedList<Lap> laps = this.dataSet.get(rec);
            // In delete mode only the button listener is bound for this Rec; otherwise each lap is
            // checked, and with TYPE_GROUP only track-wide bests light up the group's icons.
            if (showGroupDeleteOption) {
                setGroupDeleteModeAndAttachDialogWithListeners(viewHolder.flipper, rec);
            }
            else {
                for (final Lap lap : laps) {
                    showStatisticIcons(lap,  viewHolder.bestTimeView, viewHolder.bestSpeedView, TYPE_GROUP);
                }
            }

			// The open group's own icons are faded out while its laps are shown.
			if ((lastExpandedGroupPosition == groupPosition) && recordListView.isGroupExpanded(lastExpandedGroupPosition)) {
                handleVisibility(convertView, 0);
			}

			return convertView;
		}

		/**
		 * Rebuilds the map from the given list, notifies the list, then re-expands the remembered
		 * group when it still exists and has laps. A negative sentinel passes the != -1 test but
		 * stops at getChildrenCount, which returns 0 for it.
		 */
		private void loadData(List<Rec> recList) {
			this.dataSet.clear();

			for (Rec rec : recList) {
				this.dataSet.put(rec, Rec.createLinkedListForLap(rec.getLapList()));
			}

			this.notifyDataSetChanged();

			if ((getLastExpandedGroupPosition() != -1) && (dataSet.size() > 0) && (getChildrenCount(getLastExpandedGroupPosition()) > 0) && (recordListView != null) && (recordListView.getExpandableListAdapter() != null)) {
				Object group = recordListView.getExpandableListAdapter().getGroup(getLastExpandedGroupPosition());
				if(group!=null) {
					recordListView.expandGroup(getLastExpandedGroupPosition());
				}
			}
		}

		/**
		 * Each bind starts on the stats page and switches to delete mode if child or group delete
		 * mode is on, or if this row's flat position was flagged.
		 */
		@Override
		public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup viewGroup) {
			ViewHolderItem viewHolder;
			if (convertView == null) {
				LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.view_lap_item, null);
                FontUtils.processViewGroup(convertView, this.context);

				viewHolder = new ViewHolderItem();
				viewHolder.lap = (TextView) convertView.findViewById(R.id.lap);
				viewHolder.timeView = (TextView) convertView.findViewById(R.id.time);
				viewHolder.bestSpeedView = (ImageView) convertView.findViewById(R.id.bestSpeed);
				viewHolder.bestTimeView = (ImageView) convertView.findViewById(R.id.bestTime);
				viewHolder.flipper = (ViewFlipper) convertView.findViewById(R.id.viewFlipper);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderItem) convertView.getTag();
			}

			Lap lap = this.getChild(groupPosition, childPosition);

			// getChildId returns its second argument, so childPosition 0 gives the label number 1
			// and childPosition 2 gives 3.
			viewHolder.lap.setText(getString(R.string.lap) + " " + getChildId(groupPosition, childPosition + 1));
			viewHolder.timeView.setText(TimeUtils.msToMMSSCC(lap.getLapTime()));

            viewHolder.bestTimeView.setVisibility(View.INVISIBLE);
            viewHolder.bestSpeedView.setVisibility(View.INVISIBLE);

			viewHolder.flipper.setDisplayedChild(0);

            // The flat position is computed as groupPosition + 1 + childPosition: group 0, child 2
            // checks position 3 in the set and in lastLongClickedChild.
            if (showChildDeleteOption || showGroupDeleteOption || trackRecordingFragment.showChildDeleteModePositions.contains(groupPosition + 1 + childPosition) || (lastLongClickedChild == groupPosition + childPosition + 1)) {
                viewHolder.flipper.setDisplayedChild(1);
                setGroupChildDeleteModeAndAttachDialogWithListeners(viewHolder.flipper, recordListAdapter.getChild(groupPosition, childPosition), groupPosition, childPosition);
            }
            // Icons are evaluated on the stats page even when the delete page is shown, so they
            // are correct once the flipper goes back to page 0.
            showStatisticIcons(lap,  viewHolder.bestTimeView, viewHolder.bestSpeedView, TYPE_CHILD);

			return convertView;
		}

		/**
		 * Touches only rows now on screen and only group rows, found by having a date view; the
		 * delete flags themselves are left for callers to reset.
		 */
		public void setListItemsToInitialMode() {
			for(int i=0; i < recordListView.getChildCount(); i++) {
				View maybeBestElement = recordListView.getChildAt(i);
				if (maybeBestElement.findViewById(R.id.date) != null) {
					ViewFlipper flipper = (ViewFlipper) maybeBestElement.findViewById(R.id.statsDeleteFlipper);
					flipper.setDisplayedChild(0);
				}
			}
		}

		/**
		 * The listener is attached on every bind so a recycled row's button always deletes the Rec
		 * that row currently shows.
		 */
		public void setGroupDeleteModeAndAttachDialogWithListeners(final ViewFlipper flipper, final Rec rec) {
			flipper.setDisplayedChild(1);
			// Events setzen
			final ImageButton deleteButton = (ImageButton) flipper.findViewById(R.id.btn_delete);
			ViewUtils.generateStateSelector(deleteButton, "image");
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
                    AlertDialog.Builder alertDialogBuilder;
			        DateFormat dateFormat = new SimpleDateFormat("E', den' dd.MM.yy 'um' HH:mm");
	                alertDialogBuilder = new QustomDialogBuilder(getActivity()).setTitle(getResources().getString(R.string.track_record_deletion_popup_title)).setNegativeButtonDismiss();
				    alertDialogBuilder.setMessage(getResources().getString(R.string.track_record_deletion_popup_msg)).setPositiveButton("", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int id) {
	                        // Removes the record from storage, the adapter, the track's list and
	                        // its local video, in that order, before closing the dialog.
	                        RecDao.deleteRecord(rec);
	                        recordListAdapter.deleteRecord(rec);
	                        track.getRecList().remove(rec);
	                        LocalStoreUtils.deleteVideo(rec);
	                        dialog.dismiss();

							// alle aufgeklappten Gruppen wieder freigeben, wenn "Gruppe" leer
							if (recordListView.getChildCount() == 0) {
								// Once no rows remain visible, all delete and expansion state is
								// cleared so an empty list does not stay in delete mode.
								totalReset();
							}
	                    }
	                }).show();
				}
			});
		}

		/**
		 * Maps each visible row to its group: with first visible position 4, row index 1 is flat
		 * position 5, whose packed position gives the group for that row's listener.
		 */
		public void setGroupViewsDeleteMode() {
			for(int i=0; i < recordListView.getChildCount(); i++) {
				View maybeBestElement = recordListView.getChildAt(i);
				if (maybeBestElement.findViewById(R.id.date) != null) {
					ViewFlipper flipper = (ViewFlipper) maybeBestElement.findViewById(R.id.statsDeleteFlipper);
					int rowGroup = ExpandableListView.getPackedPositionGroup(recordListView.getExpandableListPosition(recordListView.getFirstVisiblePosition() + i));
	                setGroupDeleteModeAndAttachDialogWithListeners(flipper, recordListAdapter.getGroup(rowGroup));
				}
			}
		}

		/**
		 * Flips the flag and redraws the visible group rows to match; rows bound later follow the
		 * flag in getGroupView.
		 */
		public void toggleGroupsMode() {
			showGroupDeleteOption = !showGroupDeleteOption;
			if (showGroupDeleteOption) {
				setGroupViewsDeleteMode();
			} else {
				setListItemsToInitialMode();
			}
		}

		/**
		 * Resets every delete and expansion field; the negative sentinel fails every >= 0 check
		 * and never equals a real row position.
		 */
		private void totalReset() {
			showChildDeleteModePositions = new HashSet<>();
			showChildDeleteOption = false;
			showGroupDeleteOption = false;
			lastExpandedGroupPosition = 0xDEADBEEF;
			lastLongClickedChild = 0xDEADBEEF;
		}

		/**
		 * Puts one lap row on its delete page and binds its button to a confirm dialog for that
		 * lap.
		 */
		public void setGroupChildDeleteModeAndAttachDialogWithListeners(final ViewFlipper flipper, final Lap lap, final int groupPosition, final int childPosition) {
			ViewGroup parent = (ViewGroup)flipper.getParent();
	        TextView lapTextView = (TextView)parent.findViewById(R.id.lap);

	        flipper.setDisplayedChild(1);

            // Events setzen
	        final ImageButton deleteButton = (ImageButton) flipper.findViewById(R.id.btn_delete);
			ViewUtils.generateStateSelector(deleteButton, "image");
			deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	                AlertDialog.Builder alertDialogBuilder;
	                alertDialogBuilder = new QustomDialogBuilder(getActivity()).setTitle(getResources().getString(R.string.track_record_lap_deletion_popup_title)).setNegativeButtonDismiss();
	                alertDialogBuilder.setMessage(getResources().getString(R.string.track_record_lap_deletion_popup_msg)).setPositiveButton("", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int id) {
	                    	// The Rec is fetched by group index when the dialog is confirmed, and
	                    	// its lap count is read before the lap is removed; a count of 1 means
	                    	// this was its last lap, so the Rec itself is deleted too.
	                    	final Rec rec = getGroup(groupPosition);
	                    	int recLapCount = rec.getLapList().size();
	                    	LapDao.deleteLap(lap);
	                    	rec.getLapList().remove(lap);
	                        if (recLapCount <= 1) {
	                        	RecDao.deleteRecord(rec);
	                            recordListAdapter.deleteRecord(rec);
	                            dataSet.remove(rec);
	                            track.getRecList().remove(rec);
	                        }
	                        // The map is rebuilt from the track's list so group and lap indexes
	                        // match the remaining data.
	                        loadData(track.getRecList());
	                        dialog.dismiss();

							if (recordListView.getChildCount() == 0) {
								totalReset();
							}

	                        // Visible group rows go back to stats, while this flipper is put back
	                        // on its delete page so the row stays in delete mode.
	                        setListItemsToInitialMode();
	                        flipper.setDisplayedChild(1);
	                    }
	                }).show();
				}
			});
		}

		/**
		 * Every sibling row with a lap flipper is switched to delete mode, and each gets a delete
		 * listener for the lap shown in that row.
		 */
		public void setGroupChildsDeleteMode(int groupPosition, int childPosition, View convertView) {
	        ViewGroup parent = (ViewGroup)convertView.getParent();
	        for(int i=0; i<parent.getChildCount(); i++) {
	            View maybeBestElement = parent.getChildAt(i);
	            if (maybeBestElement.findViewById(R.id.viewFlipper) != null) {
	                ViewFlipper flipper = (ViewFlipper) maybeBestElement.findViewById(R.id.viewFlipper);
	                // Each row's own flat position is turned into its group and child, so every
	                // button deletes the lap that row displays.
	                long packedPosition = recordListView.getExpandableListPosition(recordListView.getPositionForView(maybeBestElement));
	                int rowGroup = ExpandableListView.getPackedPositionGroup(packedPosition);
	                int rowChild = ExpandableListView.getPackedPositionChild(packedPosition);
	                setGroupChildDeleteModeAndAttachDialogWithListeners(flipper, getChild(rowGroup, rowChild), rowGroup, rowChild);
	            }
	        }
		}

		/**
		 * Unlike setGroupChildsDeleteMode, every sibling row's button is bound to the lap at the
		 * given group and child.
		 */
		public void setGroupChildsDeleteModeFromSavedInstanceState(int groupPosition, int childPosition, View convertView) {
	        ViewGroup parent = (ViewGroup)convertView.getParent();
			for(int i=0; i<parent.getChildCount(); i++) {
	            View maybeBestElement = parent.getChildAt(i);
	            if (maybeBestElement.findViewById(R.id.viewFlipper) != null) {
	                ViewFlipper flipper = (ViewFlipper) maybeBestElement.findViewById(R.id.viewFlipper);
	                setGroupChildDeleteModeAndAttachDialogWithListeners(flipper, getChild(groupPosition, childPosition), groupPosition, childPosition);
	            }
	        }
		}

		/**
		 * Puts every lap row among the view's siblings back on its stats page.
		 */
		public void setGroupChildsInitialMode(int groupPosition, int lapIndex, View convertView) {
	        ViewGroup parent = (ViewGroup)convertView.getParent();
	        for(int i=0; i<parent.getChildCount(); i++) {
	            View maybeBestElement = parent.getChildAt(i);
	            if (maybeBestElement.findViewById(R.id.viewFlipper) != null) {
	                ViewFlipper flipper = (ViewFlipper) maybeBestElement.findViewById(R.id.viewFlipper);
	                setGroupChildInitialMode(flipper, recordListAdapter.getChild(groupPosition, lapIndex));
	            }
	        }
		}

        public void setGroupChildInitialMode(final ViewFlipper flipper, final Lap lap) {
        	flipper.setDisplayedChild(0);
        }

        /**
         * Applies the opposite of the current child mode to the visible lap rows, then stores the
         * new flag; group delete mode is switched off so group rows do not rebind with delete
         * buttons.
         */
        public void toggleChildMode(int groupPosition, int lapIndex, View convertView) {
            if (showChildDeleteOption) {
                setGroupChildsInitialMode(groupPosition, lapIndex, convertView);
            }
            else {
                setGroupChildsDeleteMode(groupPosition, lapIndex, convertView);
            }
            showChildDeleteOption = !showChildDeleteOption;
            showGroupDeleteOption = false;
        }

		/**
		 * Keeps at most one group open by collapsing the previous one, and clears lap delete state
		 * so the new group's laps start on their stats page.
		 */
		@Override
		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);
			if (lastExpandedGroupPosition >= 0) {
				if (lastExpandedGroupPosition != groupPosition) {
					recordListView.collapseGroup(lastExpandedGroupPosition);
				}
			}
			lastExpandedGroupPosition = groupPosition;
			lastLongClickedChild = 0xDEADBEEF;
			showChildDeleteOption = false;
		}

        /**
         * Lap rows' flat positions no longer match once a group's children are hidden, so the
         * flagged set is emptied.
         */
        @Override
        public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);
            trackRecordingFragment.showChildDeleteModePositions.clear();
        }

        @Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

        /**
         * For each statistic element whose lap id matches, per-record bests show only on child
         * rows and track-wide bests on both row types. When one lap has both kinds, the element
         * that comes later in the list sets the image last.
         */
        private void showStatisticIcons(final Lap lap, ImageView bestTimeView, ImageView bestSpeedView, String rowType) {
            for(StatisticElement statisticElement : statisticElements) {
                if(lap.getId().equals(statisticElement.getLap().getId())) {
                    if(rowType.equals(TYPE_CHILD) && statisticElement.getType() == StatisticElement.StatisticElementType.STATISTIC_ELEMENT_TYPE_LAP_TIME_IN_REC.getType()) {
                        bestTimeView.setImageResource(R.drawable.icon_top_time);
                        bestTimeView.setVisibility(View.VISIBLE);
                    }
                    if(statisticElement.getType() == StatisticElement.StatisticElementType.STATISTIC_ELEMENT_TYPE_LAP_TIME.getType()) {
                        bestTimeView.setImageResource(R.drawable.icon_top_time_gold);
                        bestTimeView.setVisibility(View.VISIBLE);
                    }
                    if(rowType.equals(TYPE_CHILD) && statisticElement.getType()  == StatisticElement.StatisticElementType.STATISTIC_ELEMENT_TYPE_SPEED_IN_REC.getType()) {
                        bestSpeedView.setImageResource(R.drawable.icon_top_speed);
                        bestSpeedView.setVisibility(View.VISIBLE);
                    }
                    if(statisticElement.getType() == StatisticElement.StatisticElementType.STATISTIC_ELEMENT_TYPE_SPEED.getType()) {
                        bestSpeedView.setImageResource(R.drawable.icon_top_speed_gold);
                        bestSpeedView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

		/**
		 * Drops the group from the map and redraws; the caller still removes the Rec from storage
		 * and from the track.
		 */
		public void deleteRecord(Rec rec) {
			dataSet.remove(rec);
			notifyDataSetChanged();
		}

		/**
		 * One holder type serves both row layouts: group rows fill dateView and child rows fill
		 * lap and timeView, and both fill the icons and the flipper.
		 */
		class ViewHolderItem {
			public ImageView bestSpeedView;
			public ImageView bestTimeView;
			public TextView lap;
			public TextView dateView;
			public TextView timeView;
			public ViewFlipper flipper;
		}
	}

	public boolean isShowGroupDeleteOption() {
		return showGroupDeleteOption;
	}

	public void setShowGroupDeleteOption(boolean showGroupDeleteOption) {
		this.showGroupDeleteOption = showGroupDeleteOption;
	}

	public boolean isShowChildDeleteOption() {
		return showChildDeleteOption;
	}

	public void setShowChildDeleteOption(boolean showChildDeleteOption) {
		this.showChildDeleteOption = showChildDeleteOption;
	}

	public int getLastExpandedGroupPosition() {
		return lastExpandedGroupPosition;
	}

	public void setLastExpandedGroupPosition(int lastExpandedGroupPosition) {
		this.lastExpandedGroupPosition = lastExpandedGroupPosition;
	}

	/**
	 * Copies the query result into a new list; called on the executor thread.
	 */
	private ArrayList<StatisticElement> getStatisticElementsForTrack() {
		return new ArrayList<>(databaseManager.queryStatisticElementForTrack(track));
	}

	/**
	 * State is saved only when the view exists; the expanded group and the delete flag are read
	 * back on the next creation.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		if (recordListView != null) {
			savedState.putBoolean(DELETEMODE_ACTIVE, isShowGroupDeleteOption());
			savedState.putInt(FIRST_VISIBLE_POSITION, recordListView.getFirstVisiblePosition());
			savedState.putInt(LAST_EXPANDED_GROUP, lastExpandedGroupPosition);
			savedState.putInt(GROUP_POSITION_WITH_CHILDS_IN_EDIT_MODE, lastLongClickedChild);
		}
		super.onSaveInstanceState(savedState);
	}

    /**
     * Loads statistics and builds the adapter on the worker thread, then binds the adapter and
     * restores the expanded group on the UI thread.
     */
    class ReloadListRunnable implements Runnable {

		private final Bundle savedInstanceState;

        ReloadListRunnable(Bundle savedInstanceState) {
			this.savedInstanceState = savedInstanceState;
        }

        @Override
        public void run() {
            // The fragment may already be detached by the time the worker starts.
            if (track == null || getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A progress dialog is shown only when there is more than one recording; it is
                    // posted to the UI thread and does not hold up the work that follows.
                    if (track.getRecList().size() > 1) {
                        if (getActivity() != null) {
	                        dialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.track_recordings_loading_progress), true, false);
                        }
                    } else if (track.getRecList().size() == 0) {
                    }
                }
            });
            // The database query and the adapter construction both run here, off the UI thread.
            ArrayList<StatisticElement> statisticElements = getStatisticElementsForTrack();
            recordListAdapter = new RecordListAdapter(getActivity(), track.getRecList(), statisticElements, savedInstanceState);

            // Checked again because the activity may have gone away during the query.
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
					// Binding only happens if the view still exists; the dialog is dismissed once
					// the adapter is set.
					if (recordListView != null) {
                       recordListView.setAdapter(recordListAdapter);
					   if (dialog != null) {
						   dialog.dismiss();
						}
						try {
							 // The 10 ms delay lets the list lay out rows for the new adapter
							 // before getChildCount is checked.
							 recordListView.postDelayed(new Runnable() {
								 @Override
								 public void run() {
									 if ((savedInstanceState != null) && (recordListView != null)) {
										 // A missing key gives the negative sentinel, which leads
										 // to the reset branch below.
										 lastExpandedGroupPosition = ReloadListRunnable.this.savedInstanceState.getInt(LAST_EXPANDED_GROUP, 0xDEADBEEF);
										 if ((lastExpandedGroupPosition >= 0) && (recordListView.getChildCount() > 0)) {
											 showChildDeleteModePositions = new HashSet<>();
											 recordListView.expandGroup(lastExpandedGroupPosition);
										 } else {
										 	 showChildDeleteModePositions = new HashSet<>();
											 showChildDeleteOption = false;
											 showGroupDeleteOption = false;
											 lastExpandedGroupPosition = 0xDEADBEEF;
											 lastLongClickedChild = 0xDEADBEEF;
										 }
									 }
								 }
							 }, 10);
						} catch (Exception e) {
							AppLogger.e(TAG, e.getMessage(), e);
						}
					}
                }
            });
        }
    }

	private Vibrator vibratorService;

	ExpandableListView.OnGroupClickListener onGroupClickListener = new ExpandableListView.OnGroupClickListener() {
		// For each lap index of the tapped group, setGroupChildsDeleteMode walks all rows under
		// the list and binds delete listeners to lap rows. Returning false lets the list expand or
		// collapse the group as usual.
		@Override
		public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
			for (int i=0; i < recordListAdapter.getChildrenCount(groupPosition); i++) {
				recordListAdapter.setGroupChildsDeleteMode(groupPosition, i, view);
			}

			if (showChildDeleteOption) {
				showGroupDeleteOption = false;
			}
			// An expanded group is about to collapse, so its icons get alpha 1; a collapsed group
			// is about to open, so they get alpha 0.
			handleVisibility(view, parent.isGroupExpanded(groupPosition) ? 1 : 0);
			return false;
		}
	};

	/**
	 * Writes the static field shared by every instance, which getInstance compares by id.
	 */
	void setTrack(Track track) {
		TrackRecordingFragment.track = track;
	}
}
