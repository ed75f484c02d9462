package nwk.baseStation.smartrek;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import nwk.baseStation.smartrek.providers.NwkSensor;

/**
 * Keeps the active warning and error events across repeated scans. Each scan flags every held
 * object, re-inserts the rows still reported, and sweeps out what was not re-reported. The
 * difference between scans becomes the inserted and deleted lists of the report.
 */
public class NwkNodesEventsV3 {
    /** Parent debug flag. */
    public static final boolean DEBUG = true;
    /** A quick debug string for LogCat */
    public static final String TAG = "NwkNodesEvents";
    /**
     * Number of scanCursors calls during which node warnings and errors are not tracked. System
     * status is still tracked during these calls. With 1, the first call ignores them and the
     * second call tracks them.
     */
    private static final int INITIALIZATION_IGNORE_WARNINGERRORS_NUMCYCLES = 1;

    /**
     * This is a list of status objects. It is used to keep track of all active warning
     * and error events.
     */
    private final ArrayList<StatusObj> mArrayList;
    /** holds the error count. Also the number of errors in the event list */
    private int mErrorCount = 0;
    /** holds the warning count. Also the number of warnings in the event list */
    private int mWarningCount = 0;
    /** Node warnings and errors are ignored while this counter is not zero */
    private int mIsFirstInitializationCounter = INITIALIZATION_IGNORE_WARNINGERRORS_NUMCYCLES;
    /** This is the active state of the object's list. Default state is unknown */
    private int mState = -1;
    /**
     * Set from the previous scan's principal-node result. It only changes which nodes are tracked
     * on the next scan.
     */
    boolean mPagesEnabled = false;
    boolean mGroupsEnabledFlag = false;
    /** an object reference as to what the current type is (passed as argument in constructor). */
    private final NwkSensor.Constants.Type.TypePageProp mTypePageProp;
    /**
     * Our holder for error objects. This holder is used to provide easy management of pages.
     */
    private final StatusHolder mError;
    /** Our holder for warning objects. @see mError. */
    private final StatusHolder mWarning;
    /** a holder list used to manage all objects at the same time. */
    private final StatusHolder[] mStatusHolderList;

    /**
     * Sets up the objects according to the passed type.
     *
     * @param type    a type needed to determine the number of required pages.
     * @param context unused
     */
    public NwkNodesEventsV3(int type, Context context) {
        mArrayList = new ArrayList<StatusObj>();
        mTypePageProp = new NwkSensor.Constants.Type.TypePageProp(type);
        int pageCount = mTypePageProp.getPageCount();
        // scanCursors always reads page 0, so at least one page must exist.
        if (pageCount <= 0) pageCount = 1; // protect against gross errors
        mError = new StatusHolder(pageCount);
        mWarning = new StatusHolder(pageCount);

        mStatusHolderList = new StatusHolder[]{mError, mWarning};
        // set values
        reset();
    }

    /** a shortcut reset function. */
    private void reset() {
        mArrayList.clear();
        mError.clear();
        mWarning.clear();
        mErrorCount = 0;
        mWarningCount = 0;
        // -1 matches no state that updateState computes, so the first scan after construction or
        // reset always reports stateChanged.
        mState = -1;
    }

    /** moves objects through the page list into the event list. */
    private int updateEventArrayList() {
        // Errors come before warnings. Within each holder the order is by page, then by the rowID
        // order left by the TreeMap rebuild.
        mArrayList.clear();
        for (StatusHolder holder : mStatusHolderList) {
            for (int i = 0; i < holder.getPageCount(); i++) {
                ArrayList<StatusObj> list = holder.getPageArray(i);
                if (list != null) {
                    for (StatusObj entry : list) {
                        if (entry != null)
                            mArrayList.add(entry);
                    }
                }
            }
        }
        return mArrayList.size();
    }
    /**
     * this is just a reference from the constructor into the main arguments.
     *
     * @return the page properties of the type passed in the constructor.
     */
    public NwkSensor.Constants.Type.TypePageProp getTypePageProp() {
        return mTypePageProp;
    }

    /** helper function */
    private void subScanSystemStateOp(Context context,
                                      ArrayList<StatusObj> lastInsertedObjects_warnings,
                                      TreeMap<Long, StatusObj> listMapWarning,
                                      ArrayList<StatusObj> lastInsertedObjects_errors,
                                      TreeMap<Long, StatusObj> listMapError,
                                      NodesEventsReport ret,
                                      long activeNodeRowID,
                                      AtomicBoolean insertsDetected,
                                      DatabaseUIThreadSyncer.SystemStatus systemStatus) {

        String strStatus;
        int statuscode;
        long rowID;
        int statusMsgID;
        strStatus = systemStatus.getRawStatus();
        // The fixed key -2 allows at most one system entry per holder. It sorts ahead of every
        // node rowID greater than -2.
        rowID = -2; // set system id to be -2; invalid id really
        statuscode = NwkSensor.Constants.Status.fetchStatus(strStatus);
        statusMsgID = NwkSensor.Constants.Status.fetchMessageID(strStatus);
        TreeMap<Long, StatusObj> listmap = null;
        ArrayList<StatusObj> tmpBucket = null;
        // Only status 1 (warning) and 2 (error) are tracked. With any other status nothing is put
        // back, so a previously held system entry stays flagged and is swept as a deletion.
        if (statuscode == 1) {
            listmap = listMapWarning;
            tmpBucket = lastInsertedObjects_warnings;
        } else if (statuscode == 2) {
            listmap = listMapError;
            tmpBucket = lastInsertedObjects_errors;
        }
        if (listmap != null) {
            if (DEBUG) {
                Log.d(TAG, new StringBuffer().append("in scanCursors: ").
                        append("rowID = ").append(rowID).
                        append("statuscode = ").append(statuscode).
                        append("statusMsgID = ").append(statusMsgID).
                        append("msg = ").
                        toString());
            }
            boolean doNotFlagChanges = false;
            // Removing the old entry and putting a fresh one clears its deletion flag. The fresh
            // object also has a new mTimestamp, so the timestamp reflects the latest scan, not the
            // first occurrence.
            StatusObj currObj = listmap.remove(rowID);
            if (currObj != null) {
                int msgid = currObj.mMsgID;
                // The same row with the same message is kept without counting as an insertion.
                // Example: warning with message A followed by warning with message A is silent,
                // but warning A followed by warning B is reported as inserted.
                if (msgid == statusMsgID) {
                    doNotFlagChanges = true;
                }
            }
            StatusObj tmp = new StatusObj(rowID, statuscode, statusMsgID, new ContentValues());
            listmap.put(tmp.mRowID, tmp);
            if (!doNotFlagChanges) {
                insertsDetected.set(true);
                tmpBucket.add(tmp);
            }
        }
    }

    /** helper function */
    private void subScanNodeReportOp(Context context,
                                     ArrayList<StatusObj> lastInsertedObjects_warnings,
                                     TreeMap<Long, StatusObj> listMapWarning,
                                     ArrayList<StatusObj> lastInsertedObjects_errors,
                                     TreeMap<Long, StatusObj> listMapError,
                                     NodesEventsReport ret,
                                     long activeNodeRowID,
                                     AtomicBoolean insertsDetected,
                                     AtomicBoolean foundOKPrincipalNode,
                                     DatabaseUIThreadSyncer.ContentValueWithGroup nodeReportItem) {
        if (nodeReportItem != null) {
            String strStatus;
            int statuscode;
            int statusMsgID;
            long rowID;
            rowID = nodeReportItem.rowId;
            strStatus = nodeReportItem.strStatus;
            statuscode = NwkSensor.Constants.Status.fetchStatus(strStatus);
            int type = nodeReportItem.type;
            boolean isLongGateway = type == 5;
            boolean matchesPrincipalNodeRowId = (rowID == activeNodeRowID);
            if (matchesPrincipalNodeRowId) {
                // copy over the group
                List<String> tmpGroup = (nodeReportItem.groups == null || nodeReportItem.groups.size() <= 0) ? new ArrayList<String>() : nodeReportItem.groups;
                // tmpGroup cannot be null after the ternary. This catches the empty-group case and
                // falls back to the single-node label. A non-empty groups list is shared with the
                // report, not copied.
                if (tmpGroup == null || tmpGroup.size() <= 0) { // no group: use the single node label
                    tmpGroup = new ArrayList<String>();
                    tmpGroup.add(context.getResources().getString(R.string.node_single_ui));
                }
                ret.groups = tmpGroup;
                ret.activeNodeType = type;
                if (isLongGateway)
                    ret.isGatewayLongActive = true;
            }
            // The active row can match without counting as principal when its type is not
            // activable. Groups and type are still copied above in that case.
            boolean isPrincipalNode = (matchesPrincipalNodeRowId &&
                    // disregard nodes that don't represent a sensor.
                    NwkSensor.Constants.Type.isNodeActivable(type));
            // A node is tracked only after the initialization cycles have passed, and only if it
            // is the principal node or the previous scan found an OK principal node.
            boolean enableWarning = (mPagesEnabled || isPrincipalNode) &&
                    mIsFirstInitializationCounter == 0;
            boolean isErrorActive = false;
            TreeMap<Long, StatusObj> listmap = null;
            ArrayList<StatusObj> tmpBucket = null;
            if (statuscode == 1) {
                if (enableWarning) {
                    listmap = listMapWarning;
                    tmpBucket = lastInsertedObjects_warnings;
                }
            } else if (statuscode == 2) {
                if (enableWarning) {
                    listmap = listMapError;
                    tmpBucket = lastInsertedObjects_errors;
                }
                // Set even when the error is not tracked. This lets the groups flag and the
                // OK-principal result reflect the real status during initialization too.
                isErrorActive = true;
            }
            if (matchesPrincipalNodeRowId) {
                // Only a scan that contains the active row updates this flag. Otherwise the
                // previous value is carried into the report.
                mGroupsEnabledFlag = !isErrorActive;
            }
            if (isPrincipalNode && !isErrorActive) {
                foundOKPrincipalNode.set(true);
            }
            if (listmap != null) {
                statusMsgID = NwkSensor.Constants.Status.fetchMessageID(strStatus);
                if (DEBUG) {
                    Log.d(TAG, new StringBuffer().append("in scanCursors: ").
                            append("rowID = ").append(rowID).
                            append("statuscode = ").append(statuscode).
                            append("statusMsgID = ").append(statusMsgID).
                            append("msg = ").
                            toString());
                }
                boolean doNotFlagChanges = false;
                // A row moving from warning to error is only removed from the error map. Its old
                // warning stays flagged and is reported as deleted in the same scan that reports
                // the new error as inserted.
                StatusObj currObj = listmap.remove(rowID);
                if (currObj != null) {
                    int msgid = currObj.mMsgID;
                    if (msgid == statusMsgID) {
                        doNotFlagChanges = true;
                    }
                }
                StatusObj tmp = new StatusObj(rowID, statuscode, statusMsgID,
                        nodeReportItem.values);
                // The TreeMap keeps one entry per rowID. If the same row appears twice in
                // nodeReport, the later item is held, but both can land in the inserted bucket.
                listmap.put(tmp.mRowID, tmp);
                if (!doNotFlagChanges) {
                    insertsDetected.set(true);
                    tmpBucket.add(tmp);
                }
            }
        }
    }
    /**
     * The core function of this class. All data should be inputted through this function to provide
     * a coherent list structure.
     *
     * <p>This function performs a scan of the node report and the system status.</p>
     *
     * <p>Please note that after calling this function, a count will automatically be made of any
     * status objects in the page arrays.</p>
     * <p>After this insertion and counting, any returned error list object will be the most up to date.</p>
     *
     * @param nodeReport        is the list of node items to scan.
     * @param activeNodeRowID   is the id of the current principal node.
     * @param systemStatus      is the current system status.
     */
    public NodesEventsReport scanCursors(Context context,
                                         List<DatabaseUIThreadSyncer.ContentValueWithGroup> nodeReport,
                                         long activeNodeRowID,
                                         DatabaseUIThreadSyncer.SystemStatus systemStatus) {
        NodesEventsReport ret = new NodesEventsReport();
        ArrayList<StatusObj> lastInsertedObjects_warnings = new ArrayList<StatusObj>();
        ArrayList<StatusObj> lastInsertedObjects_errors = new ArrayList<StatusObj>();
        Log.d(TAG, "in scanCursors: start.");
        // prepare array
        mWarning.flagAllForDeletion();
        Log.d(TAG, "in scanCursors: flagged warninglist for deletion.");
        mError.flagAllForDeletion();
        Log.d(TAG, "in scanCursors: flagged errorlist for deletion.");
        AtomicBoolean insertsDetected = new AtomicBoolean(false);
        // When nodeReport is null, nothing is re-put, and system status is skipped as well. Every
        // held object stays flagged and is swept as deleted, while mPagesEnabled keeps its old
        // value.
        if (nodeReport != null) {
            AtomicBoolean foundOKPrincipalNode = new AtomicBoolean(false);
            // Only page 0 is rebuilt here. Objects on other pages stay flagged and are removed by
            // the sweep below.
            for (int i = 0; i < 1; i++) {
                // first cache arrays to a treemap
                ArrayList<StatusObj> listError = mError.getPageArray(i);
                ArrayList<StatusObj> listWarning = mWarning.getPageArray(i);
                TreeMap<Long, StatusObj> listMapError = new TreeMap<Long, StatusObj>();
                TreeMap<Long, StatusObj> listMapWarning = new TreeMap<Long, StatusObj>();
                for (int j = 0; j < listError.size(); j++) {
                    listMapError.put(listError.get(j).mRowID, listError.get(j));
                }
                for (int j = 0; j < listWarning.size(); j++) {
                    listMapWarning.put(listWarning.get(j).mRowID, listWarning.get(j));
                }
                // start scanning system status. (non-editable)
                if (systemStatus != null) {
                    subScanSystemStateOp(context,
                            lastInsertedObjects_warnings,
                            listMapWarning,
                            lastInsertedObjects_errors,
                            listMapError,
                            ret,
                            activeNodeRowID,
                            insertsDetected,
                            systemStatus);
                }
                // now go through report and update system.
                if (nodeReport != null) {
                    for (DatabaseUIThreadSyncer.ContentValueWithGroup nodeReportItem : nodeReport) {
                        subScanNodeReportOp(context,
                                lastInsertedObjects_warnings,
                                listMapWarning,
                                lastInsertedObjects_errors,
                                listMapError,
                                ret,
                                activeNodeRowID,
                                insertsDetected,
                                foundOKPrincipalNode,
                                nodeReportItem);
                    }
                }
                // now reinsert all objects
                listError.clear();
                // The map values include entries that were not reported this time; they still
                // carry the deletion flag. They are put back only so deleteAllFlagged can collect
                // them as the deleted list.
                listError.addAll(listMapError.values());
                listMapError.clear();

                listWarning.clear();
                listWarning.addAll(listMapWarning.values());
                listMapWarning.clear();
                // done
            }
            // Takes effect on the next scan, because enableWarning for this scan has already been
            // computed.
            mPagesEnabled = foundOKPrincipalNode.get();
        }
        // sweep the lists.
        List<StatusObj> lastDeletedObjects = new ArrayList<StatusObj>();
        // The sweep must run after the reinsertion. Anything still flagged at this point was
        // absent from this scan.
        List<StatusObj> warningDeletedObjs = mWarning.deleteAllFlagged();
        List<StatusObj> errorDeletedObjs = mError.deleteAllFlagged();
        boolean deletesDetected = false;
        if (warningDeletedObjs.size() > 0)
            deletesDetected = true;
        if (errorDeletedObjs.size() > 0)
            deletesDetected = true;
        Log.d(TAG, "in scanCursors: warning list cleaned.");
        Log.d(TAG, "in scanCursors: error list cleaned.");
        lastDeletedObjects.addAll(warningDeletedObjs);
        lastDeletedObjects.addAll(errorDeletedObjs);
        // do additional work
        mWarningCount = mWarning.getNumStatusObj();
        mErrorCount = mError.getNumStatusObj();
        if (DEBUG) {
            Log.d(TAG, new StringBuffer().append("in scanCursors: ").
                    append("warning count = ").append(mWarningCount).
                    toString());
            Log.d(TAG, new StringBuffer().append("in scanCursors: ").
                    append("error count = ").append(mErrorCount).
                    toString());
        }
        // Now, update lists
        int eventArrayListCount = updateEventArrayList();
        if (DEBUG) {
            Log.d(TAG, new StringBuffer().append("in scanCursors: ").
                    append("event array list count = ").append(eventArrayListCount).
                    toString());
        }
        // Now, prepare list of objects for changes
        ArrayList<StatusObj> lastInsertedObjects = new ArrayList<StatusObj>();
        boolean foundInsertedErrors = lastInsertedObjects_errors.size() > 0;
        boolean foundInsertedWarnings = lastInsertedObjects_warnings.size() > 0;
        // add insertions
        for (StatusObj obj : lastInsertedObjects_errors) {
            lastInsertedObjects.add(obj);
        }
        for (StatusObj obj : lastInsertedObjects_warnings) {
            lastInsertedObjects.add(obj);
        }
        boolean stateChanged = updateState();
        // now reset variables for next time
        if (mIsFirstInitializationCounter > 0)
            mIsFirstInitializationCounter--;
        else mIsFirstInitializationCounter = 0;
        ret.insertsDetected = insertsDetected.get();

        ret.deletesDetected = deletesDetected;
        ret.insertedErrorsDetected = foundInsertedErrors;
        ret.insertedWarningsDetected = foundInsertedWarnings;

        ret.insertedObjectsList = lastInsertedObjects;
        ret.deletedObjectsList = lastDeletedObjects;
        ret.stateChanged = stateChanged;
        ret.state = mState;
        ret.eventList = mArrayList;
        ret.eventErrorCount = mErrorCount;
        ret.eventWarningCount = mWarningCount;
        ret.groupsEnabledFlag = mGroupsEnabledFlag;
        ret.pagesEnabledFlag = mPagesEnabled;
        // done
        return new NodesEventsReport(ret);
    }

    /**
     * This function updates the state of the active lists and determines if a state change was
     * made or not.
     *
     * @return true if the state is different from what it was this last update.
     */
    private boolean updateState() {
        boolean ret = false;
        int newState = 0;
        // Errors outrank warnings. Example: 1 error and 3 warnings give state 2, and 0 errors with
        // 3 warnings give state 1.
        if (mErrorCount > 0) {
            newState = 2;
        } else if (mWarningCount > 0) {
            newState = 1;
        }
        if (newState != mState) {
            mState = (newState);
            ret = true;
        }
        return ret;
    }

    /**
     * This is used as a holder for elements of type StatusObj, it is used here to hold information
     * per page.
     *
     * @see #getPageArray(int)
     * @see #getPageCount()
     * @see StatusObj
     */
    private static class StatusHolder {
        private final ArrayList<ArrayList<StatusObj>> mPageList;

        /**
         * Creates a holder that can be used to coordinate lists such as object lists that contain
         * error or warning objects.
         *
         * @param pageCount is the number of page lists to create.
         */
        public StatusHolder(int pageCount) {
            mPageList = new ArrayList<ArrayList<StatusObj>>();
            for (int i = 0; i < pageCount; i++) {
                mPageList.add(new ArrayList<StatusObj>());
            }
        }

        /**
         * Clears all lists found in the page array.
         */
        public void clear() {
            for (int i = 0; i < mPageList.size(); i++) {
                ArrayList<StatusObj> list = getPageArray(i);
                list.clear();
            }
        }

        /**
         * This function returns the number of pages currently being managed.
         *
         * @return the amount of pages being used
         * @see #StatusHolder(int pageCount)
         * @see #getPageArray(int pageID)
         */
        public int getPageCount() {
            return mPageList.size();
        }

        /**
         * This function returns an array list of status object events on a page specified by the
         * given pageID.
         *
         * @param pageID is the identifier for the desired list of elements.
         * @return the referenced array list.
         * @see #StatusHolder(int pageCount)
         * @see #getPageCount()
         */
        public ArrayList<StatusObj> getPageArray(int pageID) {
            return mPageList.get(pageID);
        }

        /**
         * useful function to find the number of active StatusObj objects being held.
         *
         * @return the total number of StatusObj objects
         */
        public int getNumStatusObj() {
            int ret = 0;
            for (ArrayList<StatusObj> entry : mPageList) {
                if (entry != null) {
                    ret += entry.size();
                }
            }
            return ret;
        }

        /**
         * flags all objects found in the arrays for deletion.
         */
        public void flagAllForDeletion() {
            for (int i = 0; i < mPageList.size(); i++) {
                ArrayList<StatusObj> tmpList = getPageArray(i);
                for (StatusObj obj : tmpList) {
                    obj.mToBeDeleted = true;
                }
            }
        }

        /**
         * deletes all objects that are flagged and moves these objects into a new array.
         *
         * @return the deleted objects
         */
        public List<StatusObj> deleteAllFlagged() {
            List<StatusObj> deleted = new ArrayList<StatusObj>();
            for (int i = 0; i < mPageList.size(); i++) {
                ArrayList<StatusObj> tmpList = getPageArray(i);
                for (int k = 0; k < tmpList.size(); k++) {
                    StatusObj entry = tmpList.get(k);
                    if (entry.mToBeDeleted) {
                        // Stepping k back keeps the element that shifted into slot k from being
                        // skipped.
                        deleted.add(tmpList.remove(k));
                        k--;
                    }
                }
            }
            return deleted;
        }
    }

    /**
     * An internal class that can be used to set up an adapter using the ArrayList (or other List)
     * objects in this class.
     */
    public static class StatusObjAdapter extends ArrayAdapter<StatusObj> {
        /**
         * Simple constructor for ArrayAdapter class.
         *
         * @param context  a reference to a context.
         * @param resource resource id for layout.
         * @param objects  list of StatusObj elements.
         */
        public StatusObjAdapter(Context context, int resource, List<StatusObj> objects) {
            super(context, resource, objects);
        }

        /**
         * view adapters for use with list views. This function sets text and background colors.
         *
         * @see ArrayAdapter
         */
        @Override
        @SuppressLint("ResourceAsColor")
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast requires the layout resource to have a TextView root.
            TextView tv = (TextView) super.getView(position, convertView, parent);
            tv.setTextColor(getContext().getResources().getColor(R.color.eventlist_font));
            StatusObj item = getItem(position);
            if (StatusObj.isStatusObjValid(item)) {
                // Code 2 gets the error background, code 1 the warning background, and any other
                // code no background.
                if (item.mCode == 2) {
                    tv.setBackgroundResource(R.drawable.nodes_event_list_error);
                } else if (item.mCode == 1) {
                    tv.setBackgroundResource(R.drawable.nodes_event_list_warning);
                } else {
                    tv.setBackgroundColor(0);
                }
                // set message
                String name = item.mValues.getAsString("name");
                String mac = item.mValues.getAsString("mac");
                StringBuffer msg = new StringBuffer();
                if (name != null) {
                    msg.append(name).append(" ");
                }
                if (mac != null) {
                    msg.append("(").append(mac).append(") ");
                }
                String payloadMsg = getContext().getResources().getString(item.mMsgID);
                if (payloadMsg != null) {
                    msg.append(payloadMsg);
                }
                tv.setText(msg.toString());
            } else {
                // An item with null mValues is drawn as a blank transparent row, not skipped.
                tv.setText(""); // set empty
                tv.setBackgroundColor(getContext().getResources().getColor(R.color.transparent));
            }
            return tv;
        }
    }

    /**
     * An object of this class is designed to keep track of a) its rowid, b) its status code and c)
     * its status message id if any.
     */
    public static class StatusObj {
        /**
         * Flags this object for removal on the next sweep.
         */
        public boolean mToBeDeleted = false;
        /** creation time of this object */
        public final long mTimestamp;
        /**
         * This is a unique identifier that uses the rowID as found in the database for this
         * element.
         */
        public final long mRowID;
        /**
         * This is a code indicating a state of the element.
         */
        public final int mCode;
        /**
         * This is a message id referencing the cause of an event.
         */
        public final int mMsgID;
        /** values needed for displaying the event or other data. */
        public final ContentValues mValues;

        /**
         * Standard Constructor.
         *
         * @param rowID is the row id
         * @param code  is the current error/warning code. 0 means that everything is ok.
         * @param msgID is the current error's identifier code found in a string resource.
         * @param value provides additional values for displaying this element.
         * @see StatusObjAdapter
         */
        public StatusObj(long rowID, int code, int msgID, ContentValues value) {
            mTimestamp = System.currentTimeMillis();
            mRowID = rowID;
            mCode = code;
            mMsgID = msgID;
            mValues = value;
        }

        /**
         * Copy Constructor.
         *
         * @param obj is the object from where to copy.
         */
        public StatusObj(StatusObj obj) {
            mTimestamp = obj.mTimestamp;
            mRowID = obj.mRowID;
            mCode = obj.mCode;
            mMsgID = obj.mMsgID;
            mValues = new ContentValues(obj.mValues);
            mToBeDeleted = obj.mToBeDeleted;
        }

        /**
         * Valid means non-null with non-null mValues. The adapter relies on this before reading
         * name and mac.
         */
        public static final boolean isStatusObjValid(StatusObj testObj) {
            return ((testObj != null) && (testObj.isValid()));
        }

        public boolean isValid() {
            return mValues != null;
        }
    }

    /**
     * a simple data container for holding data corresponding to an update of the node list.
     */
    public static class NodesEventsReport {
        /**
         * this is only a reference to the group the active node is a member of.
         */
        List<String> groups;
        /**
         * indicates whether the active node is a long gateway.
         */
        boolean isGatewayLongActive = false;
        /**
         * this is only a reference to the type of the node.
         */
        int activeNodeType = -1;
        /**
         * indicates whether new items were inserted into the warning or error lists (or both).
         */
        boolean insertsDetected = false;
        /**
         * indicates whether items were deleted from the warning or error lists (or both).
         */
        boolean deletesDetected = false;
        /**
         * indicates whether new items inserted into the error list.
         */
        boolean insertedErrorsDetected = false;
        /**
         * indicates whether new items inserted into the warning list.
         */
        boolean insertedWarningsDetected = false;
        /**
         * contains list of insertions in the warning and error lists.
         */
        List<StatusObj> insertedObjectsList = new ArrayList<StatusObj>();
        /**
         * contains list of deletions for the warning and error lists.
         */
        List<StatusObj> deletedObjectsList = new ArrayList<StatusObj>();
        /**
         * indicates if the state of the lists was changed.
         */
        boolean stateChanged = false;
        /**
         * contains the alert state value.
         */
        int state = -1;
        /**
         * contains an updated version of the active list of objects, at the time of the update.
         */
        List<StatusObj> eventList = new ArrayList<StatusObj>();
        /**
         * contains the active number of errors.
         */
        int eventErrorCount = 0;
        /**
         * contains the active number of warnings.
         */
        int eventWarningCount = 0;
        boolean pagesEnabledFlag = false;
        boolean groupsEnabledFlag = false;
        /** Standard Constructor. */
        public NodesEventsReport() {
        }

        public NodesEventsReport(NodesEventsReport src) {
            copy(src);
        }

        public final void clear() {
            // Resets every field by copying from a fresh report. The object lists are cleared and
            // left empty, and groups becomes null.
            copy(new NodesEventsReport());
        }

        /** Copies every field of src into this report, with deep copies of the object lists. */
        private final void copy(NodesEventsReport src) {
            // Copying a report into itself would clear each list before reading from it, so
            // self-copy is skipped.
            if (src != this) {
                this.isGatewayLongActive = src.isGatewayLongActive;
                this.activeNodeType = src.activeNodeType;
                this.insertsDetected = src.insertsDetected;
                this.deletesDetected = src.deletesDetected;
                this.insertedErrorsDetected = src.insertedErrorsDetected;
                this.insertedWarningsDetected = src.insertedWarningsDetected;
                this.stateChanged = src.stateChanged;
                this.state = src.state;
                this.insertedObjectsList.clear();
                for (StatusObj obj : src.insertedObjectsList) {
                    this.insertedObjectsList.add(new StatusObj(obj));
                }
                this.deletedObjectsList.clear();
                for (StatusObj obj : src.deletedObjectsList) {
                    this.deletedObjectsList.add(new StatusObj(obj));
                }
                this.eventList.clear();
                for (StatusObj obj : src.eventList) {
                    this.eventList.add(new StatusObj(obj));
                }
                this.eventErrorCount = src.eventErrorCount;
                this.eventWarningCount = src.eventWarningCount;
                this.pagesEnabledFlag = src.pagesEnabledFlag;
                this.groupsEnabledFlag = src.groupsEnabledFlag;
                this.groups = src.groups;
            } // otherwise do nothing.
        }

        public boolean getEnableFlag() {
            return pagesEnabledFlag;
        }

        public int getEventsColor() {
            int ret = 0;
            // A state outside the table, including the initial -1, gives color 0.
            if (state >= 0 && state < NwkSensor.Constants.Status.tagC.length)
                ret = NwkSensor.Constants.Status.tagC[state];
            return ret;
        }

        public List<StatusObj> getEventList() {
            return eventList;
        }

        public int getErrorCount() {
            return eventErrorCount;
        }

        public int getWarningCount() {
            return eventWarningCount;
        }

        public int getState() {
            return state;
        }

        public boolean getGroupsEnableFlag() {
            return groupsEnabledFlag;
        }

        public boolean areErrorsInInsertedObjects() {
            return insertedErrorsDetected;
        }

        public boolean areWarningsInInsertedObjects() {
            return insertedWarningsDetected;
        }

        /**
         * A helper function. This function replaces the objects in the given adapter with the
         * event list of this report and notifies the adapter of the change.
         *
         * @param adapter is the adapter that needs updating
         * @return always false.
         */
        public boolean updateAdapter(StatusObjAdapter adapter) {
            boolean ret = false;
            if (adapter != null && eventList != null) {
                adapter.clear();
                for (StatusObj obj : eventList)
                    adapter.add(obj);
                adapter.notifyDataSetChanged();
            }
            return ret;
        }
    }
}
