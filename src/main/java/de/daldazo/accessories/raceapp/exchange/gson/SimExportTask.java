/*
 * Exports one lap's stored data objects to a file. The lap's mapping id selects the stored data
 * objects, each one is converted to its sim form, and the list is written as pretty-printed JSON
 * to a file with a .sim-v3 extension. Enums inside the objects go through EnumSerializer rather
 * than Gson's default handling. The written file is kept in the inherited m_exportFile, and the
 * result is reported to the listener.
 */
package de.daldazo.accessories.raceapp.exchange.gson;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.daldazo.accessories.raceapp.exchange.ExchangeManager;
import de.daldazo.accessories.raceapp.exchange.ExportTask;
import de.daldazo.accessories.raceapp.store.dao.DataObjDao;
import de.daldazo.accessories.raceapp.store.model.DataObj;
import de.daldazo.accessories.raceapp.store.model.Lap;
import de.daldazo.accessories.raceapp.store.sqlite.DatabaseManager;
import de.daldazo.accessories.raceapp.utils.AppLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SimExportTask extends ExportTask<Lap,String> {

    private static final String TAG = SimExportTask.class.getName();

    private static final String FILE_EXTENSION = ".sim-v3";

    public SimExportTask(Context context, DatabaseManager databaseManager, Listener listener) {
        super(ExchangeManager.FLAG_EXPORT_TO_SIMV3, context, databaseManager, listener);
    }

    @Override
    protected ExchangeManager.EXPORT_RESULT doInBackground(Lap... laps) {

        ExchangeManager.EXPORT_RESULT exportResult;

        // Only the first lap passed to execute is exported; any further laps are ignored.
        Lap lapToExport = laps[0];

        if(lapToExport == null)  {
            exportResult = ExchangeManager.EXPORT_RESULT.FAILED;
        } else {
            try {
                LinkedList<DataObj> dataObjectForExport;

                // Data objects are tied to a lap through its mapping id, so this value must match
                // the stored rows for anything to be exported.
                dataObjectForExport = DataObjDao.loadDataObjectsForMappingId(lapToExport.getMappingIdRef());
                Iterator<DataObj> linkedListIteratorDataObject = dataObjectForExport.iterator();
                List<DataObj.DataObjectSim> dataObjectForExportArrayList = new ArrayList<>();
                while (linkedListIteratorDataObject.hasNext()) {
                    dataObjectForExportArrayList.add(linkedListIteratorDataObject.next().convertToSim());
                }

                // The type hierarchy adapter makes every enum subtype use EnumSerializer, so an
                // enum field is written as its ordinal (the third constant becomes 2). Reordering
                // enum constants therefore changes what exported files mean.
                Gson gson = new GsonBuilder().setPrettyPrinting()
                        .registerTypeHierarchyAdapter(Enum.class, new EnumSerializer()).create();

                // Convert java object to JSON format,
                // and returned as JSON formatted string
                String json = gson.toJson(dataObjectForExportArrayList);

                // The written file is kept in the inherited m_exportFile field.
                m_exportFile = writeStringToFile(json, FILE_EXTENSION, false);

                exportResult = ExchangeManager.EXPORT_RESULT.SUCCESSFUL;

            } catch (Exception e) {
                // Any failure while loading, converting, serializing or writing ends in FAILED, so
                // the task itself throws nothing.
                AppLogger.e(TAG, "Exception during export occured. CSV Export failed. " + e.toString());
                exportResult = ExchangeManager.EXPORT_RESULT.FAILED;
            }
        }

        return exportResult;
    }

    @Override
    protected void onPostExecute(ExchangeManager.EXPORT_RESULT exportResult) {
        // The result goes only to the listener; with no listener it is dropped.
        if(listener != null) {
            listener.onExportFinished(this, exportResult);
        }
    }
}
