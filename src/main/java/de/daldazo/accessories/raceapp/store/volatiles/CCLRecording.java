/*
 * Loads one lap's recorded signal values from DataObjDao into memory and replays them by time.
 * initWithMappingIdGD reads the Start and Stop markers, then the GeoLocation, DspVehicleSpeed and
 * device objects, filing each into a signal-to-timestamp map and appending its timestamp to one
 * list that is sorted at the end, while reporting each phase to an optional delegate. The playback
 * methods share that sorted list and two cursors: _currentPos, moved by seekToTime and the
 * subscriber form of dataObjectsToTime, and _nextPos, moved by the nextObject methods and reset by
 * resetNextPos. The delegate and the metric flag must be set before loading, because clear drops
 * the delegate and units are converted as objects are created. markStepwiseMinMaxWithMappingId
 * works on the database directly, writing min/max markers per signal.
 */
package de.daldazo.accessories.raceapp.store.volatiles;

import de.daldazo.accessories.raceapp.store.dao.DataObjDao;
import de.daldazo.accessories.raceapp.store.model.DataObj;
import de.daldazo.accessories.raceapp.store.model.Lap;
import de.daldazo.accessories.raceapp.utils.AppLogger;
import de.daldazo.accessories.raceapp.utils.UnitConversions;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.device.devicehandler.GpsHandler;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.message.DataObject;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.registry.SubscriptionManager;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DataObjectUrl;
import de.daldazo.mobile.module.carconnectivitylayer.carconnectivitymanager.types.DeviceUrl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class CCLRecording {

	private static final String TAG = CCLRecording.class.getSimpleName();

	/**
	 * Signal name, or the string value when an object has no URL, mapped to that signal's objects
	 * keyed by timestamp in insertion order; a later object with the same signal and timestamp
	 * replaces the earlier one.
	 */
	private LinkedHashMap<String, LinkedHashMap<Long, DataObject>> _dataObject;

	/**
	 * Stores the flag createDataObject uses for unit conversion and passes it to DataObjDao; it
	 * only affects objects loaded afterwards.
	 */
	public void setMetric(boolean metric) {
		this.metric = metric;
		DataObjDao.setMetric(metric);
	}

	private boolean metric;

	public Long getLapStartTime() {
		return lapStartTime;
	}

	/**
	 * Absolute base added to the millisecond offsets passed to seekToTime and dataObjectsToTime;
	 * taken from the lap's start timestamp during loading.
	 */
	private Long lapStartTime = 0L;

	public long getStartTime() {
		return _startTime;
	}

	/**
	 * Timestamp of the Start marker; duration, buffering time and the progress reported to the
	 * delegate are all measured from it.
	 */
	private long _startTime;

	private DataObject _startDataObject;
	private DataObject _finishDataObject;

	private long _duration = 0L;
	/**
	 * Difference between the Stop and Start marker ids, for example ids 100 and 350 give 250.
	 */
	private long _recordSize;

	/**
	 * One entry per loaded object, so a timestamp shared by several signals appears more than
	 * once; sorted ascending once loading finishes, which binarySearch relies on.
	 */
	private ArrayList<Long> _timestamps;

	/**
	 * Playback cursor: the first index not yet delivered by the subscriber form of
	 * dataObjectsToTime.
	 */
	private int _currentPos = 0;
	/**
	 * Mirrors _timestamps.size() as of the last append; clear resets it to 0.
	 */
	private int _size = 0;

	/**
	 * Cursor for the nextObject methods holding the last index already handed out, so -1 means the
	 * next scan starts at index 0.
	 */
	private int _nextPos = -1;
	/**
	 * Sentinel binarySearch returns only when the searched range is empty from the start.
	 */
	private int CCLRecordingInvalid = -1;
	/**
	 * Once true, each loading loop in initWithMappingIdGD stops after its first entry; within this
	 * class only clear sets it, and only to true.
	 */
	private boolean moveToLast = false;

	/**
	 * Empties the map and timestamp list but keeps the start time, duration and cursors; the
	 * delegate is dropped, so it must be set again before the next load.
	 */
	public void clear() {
		if (_dataObject != null) {
			_dataObject.clear();
		}

		if (_timestamps != null) {
			_timestamps.clear();
		}
		this._size = 0;

		this.moveToLast = true;
		this.ccldbRecordingDelegate = null;
		this.loadingComplete =false;
	}

	public long getDuration() {
		return _duration;
	}

	public boolean isLoadingComplete() {
		return loadingComplete;
	}

	private boolean loadingComplete = false;

	/**
	 * Span from the Start marker to the last listed timestamp; during loading that is the most
	 * recently appended one, after the final sort the latest one. Returns 0 when nothing is
	 * loaded.
	 */
	public long getBufferingTime() {
		long buferzeiten = 0;

		if (_timestamps != null && _timestamps.size() != 0) {

			buferzeiten = (long) _timestamps.get(_timestamps
					.size() - 1) - _startTime;
		}

		return buferzeiten;
	}

	public long getRecordSize() {
		return _recordSize;
	}

	private CCLDBRecordingDelegate ccldbRecordingDelegate;

	public void setCCLDBRecordingDelegate(
			CCLDBRecordingDelegate ccldbRecordingDelegate) {
		this.ccldbRecordingDelegate = ccldbRecordingDelegate;
	}

	/**
	 * Callbacks invoked directly from initWithMappingIdGD, on the calling thread, as each loading
	 * phase ends.
	 */
	public interface CCLDBRecordingDelegate {
		void finishedStartTimeAndDurationRecording(final CCLRecording recording, final boolean success);

		void finishedGeoPositionRecording(final CCLRecording recording, final boolean success, LinkedHashMap<Long, DataObject> signal);

		void finishedLoadingRecording(final CCLRecording recording, final boolean success);

		void finishedLoadingSignalRecording(final CCLRecording recording, final boolean success);

		void finishedBufferingRecording(final CCLRecording recording, final boolean success, DataObject dataObject, long progress);
	}

	/**
	 * Calls the delegate in this order: start time and duration, a copy of the GeoLocation map,
	 * signals loaded, one buffering call per device object, loading finished, then a final
	 * buffering call for the Stop marker. Without a Start marker only a failed loading-finished
	 * call is made.
	 */
	public void initWithMappingIdGD(Lap lap) {

		Long mappingId = lap.getMappingIdRef();
		AppLogger.d(TAG, "sql start");
		_dataObject = new LinkedHashMap<>();

		DataObj iDataObj = DataObjDao.loadMarkerByTypeForMappingId("Start", mappingId);

		if (iDataObj != null) {

			_startTime = (long) iDataObj.getTimestamp();
			this._startDataObject = createDataObject(iDataObj);
			Long startId = iDataObj.getId();


			DataObj stopDataObject = DataObjDao.loadMarkerByTypeForMappingId("Stop", mappingId);

			// Both duration and record size expect a Stop marker for this mapping id.
			_duration = stopDataObject.getTimestamp() - _startTime;
			_recordSize = stopDataObject.getId() - startId;
			this._finishDataObject = createDataObject(stopDataObject);

			if (ccldbRecordingDelegate != null) {
				ccldbRecordingDelegate.finishedStartTimeAndDurationRecording(this, true);
			}


			List<DataObj> signalDataObjs = DataObjDao.loadAllGeolocationDataObj(mappingId);

			_timestamps = new ArrayList<>();
			lapStartTime = lap.getTimestampStart();
			if (signalDataObjs != null) {
				for (DataObj dataObj : signalDataObjs) {
					DataObject dataObject = createDataObject(dataObj);
					putDataObjectInMap(dataObject);

					_timestamps.add(dataObj.getTimestamp());
					_size = _timestamps.size();

					if (moveToLast) {
						break;
					}
				}
			}

			if (ccldbRecordingDelegate != null) {
				LinkedHashMap<Long, DataObject> geoLocation = _dataObject.get("GeoLocation");
				if (geoLocation != null) {
					// The delegate gets a shallow copy, so later puts into the live map do not
					// change the map it holds.
					LinkedHashMap<Long, DataObject> clonedGeoPositions = (LinkedHashMap<Long, DataObject>) geoLocation.clone();
					ccldbRecordingDelegate.finishedGeoPositionRecording(this, true, clonedGeoPositions);
				}
			}

			signalDataObjs = DataObjDao.loadAllDspVehicleSpeedDataObj(mappingId);
			if (signalDataObjs != null) {
				for (DataObj dataObj : signalDataObjs) {
					DataObject dataObject = createDataObject(dataObj);
					putDataObjectInMap(dataObject);

					_timestamps.add(dataObj.getTimestamp());
					_size = _timestamps.size();

					if (moveToLast) {
						break;
					}
				}
			}

			// Sorted before the device objects are appended; the list is sorted again once those
			// are in.
			Collections.sort(_timestamps);



			if (ccldbRecordingDelegate != null) {

				ccldbRecordingDelegate.finishedLoadingSignalRecording(this, true);
			}

			AppLogger.d(TAG, "load dataObjectMap");
			LinkedList<DataObject> dataObjectsList = DataObjDao.loadAllDeviceDataObjects(mappingId);

			if (dataObjectsList != null) {

				for (DataObject dataObject : dataObjectsList) {
					putDataObjectInMap(dataObject);

					_timestamps.add(dataObject.getTimestamp());
					_size = _timestamps.size();

					if (ccldbRecordingDelegate != null) {
						// Progress is the object's offset in milliseconds from the Start marker.
						ccldbRecordingDelegate.finishedBufferingRecording(this, true, dataObject, dataObject.getTimestamp() - _startTime);
					}
					if (moveToLast) {
						break;
					}
				}
			}
			AppLogger.d(TAG, "loading dataObjectMap done: "+ _timestamps.size());

			try {
				Collections.sort(_timestamps);
			} catch (ConcurrentModificationException e) {
				// A failed sort is only logged.
				AppLogger.e(TAG, e.getMessage(), e);
			}

			// Both cursors restart so playback and signal scans begin at the first timestamp.
			_currentPos = 0;
			_nextPos = -1;
			loadingComplete = true;

			if (ccldbRecordingDelegate != null) {
				ccldbRecordingDelegate.finishedLoadingRecording(this, true);
				ccldbRecordingDelegate.finishedBufferingRecording(this, true, _finishDataObject, _finishDataObject.getTimestamp() - _startTime);
			}
		}

		else {
			if (ccldbRecordingDelegate != null) {
				ccldbRecordingDelegate.finishedLoadingRecording(this, false);
			}
		}
	}

	/**
	 * A null object, or any call before initWithMappingIdGD has created the map, is ignored.
	 */
	public void putDataObjectInMap(DataObject dataObject) {
		if (dataObject != null && _dataObject != null) {

			String key = "";
			if (dataObject.getUrl() != null) {
				key = dataObject.getUrl().getSignal();
			} else {
				key = dataObject.getStringValue();
			}

			if (_dataObject.containsKey(key)) {

				LinkedHashMap<Long, DataObject> dataObjectMap = _dataObject.get(key);
				dataObjectMap.put(dataObject.getTimestamp(), dataObject);
			} else {
				LinkedHashMap<Long, DataObject> dataObjectMap = new LinkedHashMap<>();
				dataObjectMap.put(dataObject.getTimestamp(), dataObject);
				_dataObject.put(key, dataObjectMap);
			}
		}
	}

	/**
	 * Walks the signal's keys in insertion order, taken as time order, and returns the object at
	 * the key just before the first key at or after timestamp. If the very first key already
	 * reaches timestamp it looks up key 0; if no key reaches it, null is returned. Errors are
	 * logged and give null.
	 */
	private DataObject getLastDataObjectForSignal(String signal, Long timestamp) {
		if (_dataObject != null) {
			try {
				LinkedHashMap<Long, DataObject> dataObjectMap = _dataObject.get(signal);
				if (dataObjectMap == null)
					return null;

				Set<Long> entrySet = dataObjectMap.keySet();
				long lastV = 0;
				for (Long v : entrySet) {
					if (v >= timestamp)
						return dataObjectMap.get(lastV);
					lastV = v;
				}
			} catch (Throwable e) {
				AppLogger.e(TAG, e.getMessage(), e);
			}
		}

		return null;
	}

	/**
	 * For each signal, binary-searches its timestamps for the first one at or after timestamp and
	 * adds that object; an empty signal map ends the loop, and an index past the end raises an
	 * error that is logged, keeping what was collected so far.
	 */
	private LinkedList<DataObject> getLastDataObjectFromSignalMap(Long timestamp) {
		LinkedList<DataObject> dataObjectList = new LinkedList<DataObject>();

		// Iterating over keys only
		try {
			for (String key : _dataObject.keySet()) {

				LinkedHashMap<Long, DataObject> dataObjectMap = _dataObject.get(key);

				Set<Long> entrySet = dataObjectMap.keySet();
				Long[] actualLongArray = entrySet.toArray(new Long[entrySet.size()]);

				final List<Long> longList = Arrays.asList(actualLongArray);

				int position = binarySearch(longList, 0, longList.size() - 1, timestamp);

				if (position != CCLRecordingInvalid) {
					Long lastLong = longList.get(position);
					dataObjectList.add(dataObjectMap.get(lastLong));

				}else {
					break;
				}
			}
		} catch (Throwable e) {
			AppLogger.e(TAG, e.getMessage(), e);
		}
		return dataObjectList;
	}

	/**
	 * Returns each signal's object stored at exactly this timestamp, at most one per signal, in
	 * the map's signal order; every call scans all signals.
	 */
	private LinkedList<DataObject> getDataObjectFromSignalMap(Long timestamp) {
		LinkedList<DataObject> dataObjectList = new LinkedList<>();

		// Iterating over keys only
		for (String key : _dataObject.keySet()) {

			LinkedHashMap<Long, DataObject> dataObjectMap = _dataObject.get(key);

			if (dataObjectMap != null) {


				if (dataObjectMap.containsKey(timestamp)) {

					dataObjectList.add(dataObjectMap.get(timestamp));

				}
			}

		}
		return dataObjectList;
	}

	/**
	 * Exact-timestamp lookup within one signal; null when the signal or the timestamp is absent.
	 */
	private DataObject getDataObjectFromSignalMapWithSignal(long timestamp, String signal) {

		if (_dataObject.containsKey(signal)) {
			LinkedHashMap<Long, DataObject> dataObjectMap = _dataObject.get(signal);
			return dataObjectMap.get(Long.valueOf(timestamp));
		}

		return null;
	}

	/**
	 * GeoLocation values are rebuilt as a location parsed from their GPS sentence; all other
	 * values keep the stored object value. The result is unit-converted with the current metric
	 * flag.
	 */
	private DataObject createDataObject(DataObj dataobj) {
		DeviceUrl deviceUrl = new DeviceUrl(dataobj.getDeviceUrl());
		DataObjectUrl dataObjectUrl = new DataObjectUrl(dataobj.getUrl());
		DataObject dataOb;

		if(dataObjectUrl.getSignal() != null && dataObjectUrl.getSignal().equals("GeoLocation")){
			// GPS sentences are sometimes stored in the object value field instead of the string value field
			String conversionSentence = dataobj.getStringValue();
			// A string value starting with "<+" or a space is not parsed; the object value is
			// parsed instead, while the stored string value is still kept on the new object.
			if (conversionSentence != null && (conversionSentence.startsWith("<+") || conversionSentence.startsWith(" "))) {
				conversionSentence = dataobj.getObjectValue();
			}

			dataOb = new DataObject(dataobj.getTimestamp(), deviceUrl, dataObjectUrl, dataobj.getStringValue(), dataobj.getDoubleValue(), GpsHandler.sentenceToLocation(conversionSentence));
			AppLogger.d(TAG, "dataObject: " + conversionSentence);
		}
		else{
			dataOb = new DataObject(dataobj.getTimestamp(), deviceUrl, dataObjectUrl, dataobj.getStringValue(), dataobj.getDoubleValue(), dataobj.getObjectValue());
		}

		UnitConversions.convertUnitsIfNeeded(dataOb, metric);

		return dataOb;
	}

	/**
	 * Offset 0 goes to the first index, offsets at or past the duration to the last, others to the
	 * first timestamp at or after lapStartTime plus the offset. Returns false only when the list
	 * is missing or empty. A search result equal to _size is accepted, after which the subscriber
	 * form of dataObjectsToTime returns nothing until the next seek.
	 */
	public boolean seekToTime(long timeInMillis) {
		boolean found = false;

		if (_timestamps == null || _timestamps.size() == 0) {
			return found;
		}

		if (timeInMillis == 0) {
			_currentPos = 0;
			found = true;
		} else if (timeInMillis >= _duration) {
			_currentPos = _size - 1;
			found = true;
		} else {

			Long longValue = getLapStartTime();
			long startTime = longValue + timeInMillis;

			int position = binarySearch(this._timestamps, 0, _size - 1, startTime);
			if (position != CCLRecordingInvalid) {
				_currentPos = position;
				found = true;
			}
		}

		return found;
	}

	/**
	 * Delivers everything subscribed from _currentPos up to, but not including, lapStartTime plus
	 * the offset, then leaves _currentPos at the first undelivered index, so calls with growing
	 * offsets stream the recording forward. After an error the cursor does not move.
	 */
	public LinkedList<DataObject> dataObjectsToTime(long timeInMillis, Object recordSubscriber) {
		LinkedList<DataObject> dataObjectList = new LinkedList<>();

		if (_timestamps == null || _timestamps.size() == 0 || _currentPos >= _size)
			return dataObjectList;

		int i = _currentPos;

		// Collect all subscribed objects from the current position up to the target time
		long lapStartTime = getLapStartTime();

		try {
			long startTime = lapStartTime + timeInMillis;

			while (i < _size && _timestamps.get(i) < startTime) {

				// Equal neighbouring timestamps are skipped because getDataObjectFromSignalMap
				// already returns every signal at that time; the starting index is always
				// processed.
				if (i != _currentPos && _timestamps.get(i).equals(_timestamps.get(i - 1))) {
					i++;
					continue;
				}

				LinkedList<DataObject> dataObjectsAtTimestamp = getDataObjectFromSignalMap(_timestamps.get(i));

				for (DataObject dataObject : dataObjectsAtTimestamp) {
					if (SubscriptionManager.getInstance().hasSubscribedToRecording(recordSubscriber, dataObject.getUrl())) {
						dataObjectList.add(dataObject);
					}
				}

				i++;
			}
			_currentPos = i;
		} catch (Exception e) {
			AppLogger.e(TAG, e.getMessage(), e);
		}

		return dataObjectList;
	}

	/**
	 * Does not use or move any cursor: finds the first timestamp at or after the target minus 50
	 * ms, returns all objects stored there, then adds for each listed signal missing from them a
	 * copy of its earlier value restamped to the target. For example lapStartTime 1000 and offset
	 * 500 search from 1450 and restamp copies to 1500.
	 */
	public LinkedList<DataObject> dataObjectsToTime(long timeInMillis) {

		LinkedList<DataObject> dataObjectList = new LinkedList<>();

		long lapStartTime = getLapStartTime();
		long startTime = lapStartTime + timeInMillis;

		int position = binarySearch(this._timestamps, 0, _timestamps.size()-1, startTime - 50);

		if (position != CCLRecordingInvalid){

			// binarySearch returns the list size when every timestamp is earlier, so the last
			// timestamp is used instead.
			if (position == _timestamps.size()) {
				position = position - 1;
			}

			Long aLong = _timestamps.get(position);
			LinkedList<DataObject> dataObjectFromTimeSignalMapWithSignal = getDataObjectFromSignalMap(aLong);
			dataObjectList.addAll(dataObjectFromTimeSignalMapWithSignal);

			ArrayList<String> signalList2 = new ArrayList<>();

			for (DataObject object : dataObjectList) {

				signalList2.add(object.getUrl().getSignal());

			}

			// Signals without a value at this time get a copy of their last value
			for (String signal : signalList) {

				if (!signalList2.contains(signal)){

					DataObject lastDataObject = getLastDataObjectForSignal(signal,startTime);
					if (lastDataObject != null) {
						try {

							AppLogger.d(TAG, "2 result: "+lastDataObject.getTimestamp() + " "+ lastDataObject.toString());

							DataObject dataObject = lastDataObject.clone();
							dataObject.setTimestamp(startTime);
							dataObjectList.add(dataObject);
						} catch (CloneNotSupportedException e) {
							AppLogger.e(TAG, e.getMessage(), e);
						}
					}
				}

			}

		}

		return dataObjectList;
	}



	/**
	 * The signals filled in by dataObjectsToTime(long) and processed by
	 * markStepwiseMinMaxWithMappingId.
	 */
	private final ArrayList<String> signalList =  new ArrayList<String>() {{
		add("DisplayedVehicleSpeed");
		add("LateralAcceleration");
		add("LongitudinalAcceleration");
		add("EngineTorque");
		add("BrakingPressure");
		add("BoostPressure");
	}};

	/**
	 * Scans forward from just after _nextPos for the first timestamp holding this signal, returns
	 * that object and moves _nextPos past all equal timestamps so the same time is not visited
	 * again. When nothing is found it returns null and leaves the cursor unchanged.
	 */
	public DataObject nextObjectWithSignal(String signal) {

		DataObject dataObject = null;

		int k = _nextPos + 1;

		search:
		while (k < _size) {

			Long aLong = _timestamps.get(k);

			LinkedList<DataObject> dataObjsList = getDataObjectFromSignalMap(aLong);

			for (DataObject obj : dataObjsList) {

				if (obj.getUrl().getSignal().equals(signal)) {

					break search;

				}

			}


			k++;
		}

		if (k < _size) {
			dataObject = getDataObjectFromSignalMapWithSignal(_timestamps.get(k), signal);
			while (k + 1 < _size && _timestamps.get(k + 1).equals(_timestamps.get(k))) {
				k++;
			}
			_nextPos = k;
		}
		return dataObject;

	}

	/**
	 * Ignores the cursor: starts after the last entry exactly equal to timeInMillis, an absolute
	 * timestamp, or at index 0 when none matches, and returns the signal's next object.
	 */
	public DataObject nextObjectWithSignal(String signal, long timeInMillis) {

		DataObject dataObject = null;

		int k = _timestamps.lastIndexOf(timeInMillis) + 1;

		while (k < _size) {

			Long aLong = _timestamps.get(k);
			dataObject = getDataObjectFromSignalMapWithSignal(aLong, signal);

			if (dataObject != null) {
				return dataObject;
			}

			k++;
		}
		return null;
	}

	/**
	 * Collects the signal's objects at each distinct timestamp from just after _nextPos up to and
	 * including the first timestamp at or past timeInMillis, and leaves _nextPos there. If the end
	 * is reached first the cursor stays, so the next call scans the same range again.
	 */
	public LinkedList<DataObject> nextObjectsWithSignal(String signal, long timeInMillis) {

		LinkedList<DataObject> dataObjects = new LinkedList<>();

		int k = _nextPos + 1;
		while (k < _size) {

			Long aLong = _timestamps.get(k);

			DataObject dataObject = getDataObjectFromSignalMapWithSignal(aLong, signal);

			if (dataObject != null && (k == 0 || !aLong.equals(_timestamps.get(k - 1)))) {
				dataObjects.add(dataObject);
			}

			if (aLong >= timeInMillis) {
				break;
			}
			k++;
		}

		if (k < _size) {
			_nextPos = k;
		}

		return dataObjects;

	}

	public void resetNextPos() {
		_nextPos = -1;
	}

	/**
	 * The list must be ascending. Returns the index of an entry equal to searchPosition, else of
	 * the first larger entry, else right + 1 when all are smaller; ranges of four or fewer entries
	 * are scanned linearly. Example with 10,20,30,40,50,60 and 35: the middle value 30 is smaller,
	 * so the scan of indexes 3 to 5 returns 3; 70 returns 6.
	 */
	private int binarySearch(List<Long> searchList, int left, int right, long searchPosition) {

		while (left <= right) {

			if ((right - left) <= 3) {

				for (int i = left; i <= right; i++) {

					if (searchList.get(i) >= searchPosition) {
						return i;
					}
				}

				return right + 1;
			} else {

				int m = left + (right - left) / 2;

				if (searchPosition > searchList.get(m)) {
					left = m + 1;
				} else if (searchPosition < searchList.get(m)) {
					right = m - 1;
				} else {
					return m;
				}
			}
		}

		return CCLRecordingInvalid;
	}

	/**
	 * Adds the Start and Stop marker objects to the live map before returning it; repeated calls
	 * overwrite the same keys. Before loading the map is null and null is returned.
	 */
	public LinkedHashMap<String, LinkedHashMap<Long, DataObject>> getDataObjects() {

		putDataObjectInMap(_startDataObject);
		putDataObjectInMap(_finishDataObject);

		return _dataObject;
	}

	/**
	 * For each signal in the signalList with more entries than getMaxSizeForCurrentHardware(),
	 * the values are inspected stepwise: at each step the current minimum and maximum entries
	 * are marked (marker 12 for the minimum, 13 for the maximum) and stored in the db.
	 * Signals with fewer entries get all their markers set to 0.
	 */
	public void markStepwiseMinMaxWithMappingId(long mappingId) {
		AppLogger.d(TAG, String.format("markStepwiseMinMaxWithMappingId: %d", mappingId));
		LinkedList<DataObj> updateDataObjsList = new LinkedList<>();
		for(String signal : this.signalList) {
			List<DataObj> allValuesOftheSignal = DataObjDao.loadAllDataObjForSignal(mappingId, new DataObjectUrl(signal, null));
			AppLogger.d(TAG, String.format("%d dataObjects loaded ", allValuesOftheSignal.size()));
			//get the value length of list...
			//choose step length to analyse
			long entriesCount = allValuesOftheSignal.size();
			long maxDataEntries = getMaxSizeForCurrentHardware();
			if(entriesCount > maxDataEntries){
				DataObj minDataObj = null;
				double currentMin = Integer.MAX_VALUE;
				DataObj maxDataObj = null;
				double currentMax = Integer.MIN_VALUE;
				int pos = 0;
				// Because entriesCount exceeds maxDataEntries the step is at least 1; 1500 entries
				// over 600 gives round(2.5) = 3, so a minimum and maximum are marked at indexes 0,
				// 3, 6 and so on.
				int stepWidth = Math.round((float)entriesCount / (float)maxDataEntries);
				AppLogger.d(TAG, "start min/max search: " + allValuesOftheSignal.size());
				for(int i=0; i < allValuesOftheSignal.size(); i++) {
					DataObj temp = allValuesOftheSignal.get(i);
					double value = temp.getDoubleValue();
					//set minimum value...
					if(value < currentMin) {
						// The strict comparison keeps the earliest of equal minimums, while the >=
						// below keeps the latest of equal maximums.
						currentMin = value;
						minDataObj = temp;
					}
					//set maximum value...
					if(value >= currentMax) {
						currentMax = value;
						maxDataObj = temp;
					}
					// after each step...
					if(i == pos) {
						// create list for all found max and min markers
						pos += stepWidth;
						// At index 0 one entry is both minimum and maximum, so it ends with marker
						// 13 and is queued twice; values after the last step index are never
						// marked.
						if(minDataObj != null) {
							minDataObj.setMarker(12);
							updateDataObjsList.add(minDataObj);
						}
						if(maxDataObj != null) {
							maxDataObj.setMarker(13);
							updateDataObjsList.add(maxDataObj);
						}
						// reset
						currentMin = Integer.MAX_VALUE;
						currentMax = Integer.MIN_VALUE;
					}
				}
				AppLogger.d(TAG, "start update dataObj List: " + updateDataObjsList.size());
				// store the new marker entries to the database
				DataObjDao.updateMarker(updateDataObjsList);
				AppLogger.d(TAG, "end update dataObj List");
				// Cleared so each signal's update carries only its own entries.
				updateDataObjsList.clear();
			}
			else{
				// Also taken when the count equals the limit.
				DataObjDao.updateAllMarkerForSignal(mappingId, signal, 0);
			}
		}
	}

	/**
	 * Always returns 600; the processor count and each /proc/cpuinfo line are only logged, and the
	 * stream and process are released afterwards.
	 */
	public long getMaxSizeForCurrentHardware() {
		int cpuCounter = Runtime.getRuntime().availableProcessors();
		AppLogger.d(TAG, "cpuCounter: " + cpuCounter);
		String[] DATA = {"/system/bin/cat", "/proc/cpuinfo"};
		ProcessBuilder processBuilder = new ProcessBuilder(DATA);
		Process process = null;
		InputStream inputStream = null;
		try {
			process = processBuilder.start();
			inputStream = process.getInputStream();
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		 	String strLine;
			while((strLine = bufferedReader.readLine())!=null){
				AppLogger.d(TAG, strLine + "\n");
			}
		} catch(IOException e){
			AppLogger.e(TAG, e.getMessage(), e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					AppLogger.e(TAG, e.getMessage(), e);
				}
			}
			if (process != null) {
				process.destroy();
			}
		}
		return 600;
	}
}
