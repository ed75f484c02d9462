package nwk.baseStation.smartrek;

import java.util.ArrayList;
import java.util.List;

/**
 * This class handles the usage of the NwkNodesEventsV3 class. It passes the report and the
 * event array list on to the UI. It incorporates a listener interface with which the class has
 * support for multiple users.
 *
 * @see NwkNodesEventsV3.NodesEventsReport
 */
public class NwkNodesEventsListenersV3 {
    /**
     * Define default settings
     */
    private NwkNodesEventsV3.NodesEventsReport mReport = new NwkNodesEventsV3.NodesEventsReport();
    /**
     * Adapters and listeners are each kept once per equals() match. Registration order is the
     * order in which they are updated and notified.
     */
    private List<NwkNodesEventsV3.StatusObjAdapter> mAdapterList = new ArrayList<>();
    /**
     * Create listener list.
     */
    private List<OnNodesEventsListener> mListenerList = new ArrayList<>();

    /**
     * This function clears listeners and adapters.
     */
    public void clearListenersAndAdapters() {
        clearListeners();
        clearAdapters();
    }

    /**
     * This function adds a listener.
     * @param listener
     */
    public void addListener(OnNodesEventsListener listener) {
        // A listener that is already registered is not added again, so it is notified only once
        // per swapReport. A null listener can be stored once and is skipped when notifying.
        if (!mListenerList.contains(listener))
            mListenerList.add(listener);
    }

    /**
     * This function removes a listener.
     * @param listener
     */
    public void removeListener(OnNodesEventsListener listener) {
        if (mListenerList.contains(listener))
            mListenerList.remove(listener);
    }

    /**
     * This function clears all listeners.
     */
    public void clearListeners() {
        mListenerList.clear();
    }

    /**
     * This function adds an adapter to the listAdapter of the ListView.
     * @param adapter should be of the type NwkNodesEventsV3.StatusObjAdapter.
     */
    public void addAdapter(NwkNodesEventsV3.StatusObjAdapter adapter) {
        if (!mAdapterList.contains(adapter))
            mAdapterList.add(adapter);
    }

    /**
     * This function removes an adapter to the listAdapter of the ListView.
     * @param adapter should be of the type NwkNodesEventsV3.StatusObjAdapter.
     */
    public void removeAdapter(NwkNodesEventsV3.StatusObjAdapter adapter) {
        if (mAdapterList.contains(adapter))
            mAdapterList.remove(adapter);
    }

    /**
     * This function clears all adapters.
     */
    public void clearAdapters() {
        mAdapterList.clear();
    }

    /**
     * This function swaps the report. It also updates any adapters as well as notifies listeners of
     * related changes.
     *
     * <p>Every registered adapter is updated with the new report.</p>
     *
     * <p>The listeners are notified if inserts or deletes were made or if the alert state
     * changed.</p>
     * @param report is the new report.
     */
    public void swapReport(NwkNodesEventsV3.NodesEventsReport report) {
        // A null report is replaced with an empty one. All its flags are false, so no listener is
        // notified, and every adapter is emptied because its event list is empty.
        if (report != null)
            mReport = report;
        else mReport = new NwkNodesEventsV3.NodesEventsReport();
        // now update adapters
        for (NwkNodesEventsV3.StatusObjAdapter adapter : mAdapterList) {
            // Adapters are filled with the StatusObj instances held by mReport itself. Changing
            // those objects later also changes what the adapters show.
            if (adapter != null)
                mReport.updateAdapter(adapter);
        }
        // now give notices
        if (mReport.insertsDetected || mReport.deletesDetected) {
            // Listeners must not add or remove listeners from inside a callback. The for-each over
            // the ArrayList would then throw ConcurrentModificationException.
            for (OnNodesEventsListener listener : mListenerList) {
                if (listener != null)
                    listener.onEvents(mReport, mReport.insertsDetected, mReport.deletesDetected,
                            mReport.insertedErrorsDetected, mReport.insertedWarningsDetected,
                            mReport.insertedObjectsList, mReport.deletedObjectsList);
            }
        }
        // This check is separate from the inserts/deletes check, so a single swap can call
        // onEvents first and then onStateChange on each listener.
        if (mReport.stateChanged) {
            for (OnNodesEventsListener listener : mListenerList) {
                if (listener != null)
                    listener.onStateChange(getReport(), mReport.getState(), mReport.getEventsColor());
            }
        }
    }
    /**
     * This function returns the report.
     * @return a NwkNodesEventsV3.NodesEventsReport.
     */
    public NwkNodesEventsV3.NodesEventsReport getReport() {
        return mReport;
    }
    /**
     * This is an interface used for communication with the UI
     *
     * @see nwk.baseStation.smartrek.NwkNodesEventsV3.NodesEventsReport
     */
    public static interface OnNodesEventsListener {
        /**
         * Called when the alert state of the report changed.
         *
         * @param report    is all active state data
         * @param state     is 0 for normal, 1 for warnings and 2 for errors.
         * @param colorCode  is a color corresponding to the state (same state codes)
         */
        public void onStateChange(NwkNodesEventsV3.NodesEventsReport report, int state,
                                  int colorCode);

        /**
         * Called when objects were inserted or deleted during an update.
         *
         * @param report  is the same reference as in onStateChange
         * @param insertsDetected        is true when an object was inserted (errors or warnings).
         * @param deletesDetected        is true when an object was deleted (errors or warnings)
         * @param insertedErrorsDetected is true when an error object was inserted.
         * @param insertedWarningsDetected is true when a warning object was inserted.
         * @param insertedObjsList       is a reference to a list that contains insertions (if any);
         *                               It is empty if no insertions happened during this update.
         * @param deletedObjsList        is a list that contains objects that were deleted.
         *                               This is a list of objects that are not found in the active
         *                               state reference.
         */
        public void onEvents(NwkNodesEventsV3.NodesEventsReport report, boolean insertsDetected,
                             boolean deletesDetected, boolean insertedErrorsDetected,
                             boolean insertedWarningsDetected,
                             List<NwkNodesEventsV3.StatusObj> insertedObjsList,
                             List<NwkNodesEventsV3.StatusObj> deletedObjsList);
    }
}
