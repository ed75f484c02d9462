/*
 * Shows the logged history of one sensor node as stacked time-series graphs and can export that
 * history as tab-separated text. onCreate reads the node's MAC, type, name, serial and time window
 * from the launching intent, builds a small header and starts a background load of raw log records
 * for that window. listUpdate decodes every record once per graph set into TimeSeries on a
 * background thread, then on the UI thread builds one grapher view per graph and attaches the
 * series in the same order they were produced. The raw record list is kept in mRawDataList so
 * exportToTSV can turn it into rows through the node and saveExportedTableAs can write them under
 * Download after a filename prompt.
 */
package nwk.baseStation.smartrek.providers.node;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import javax.measure.unit.Unit;

import nwk.baseStation.smartrek.CustomAsyncTask;
import nwk.baseStation.smartrek.NwkBaseStationActivity;
import nwk.baseStation.smartrek.NwkDebugClient;
import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.ViewContainer;
import nwk.baseStation.smartrek.customUIViews.MaterialDesignIconsButton;
import nwk.baseStation.smartrek.dialogs.NwkDialog;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.sensors.displayV2.NodeLogGrapherView;
import nwk.baseStation.smartrek.units.UnitMap;
import nwk.baseStation.smartrek.util.GraphicsMisc;

import org.achartengine.model.TimeSeries;
import org.apache.commons.io.FileUtils;

public class NwkNodeLogActivity extends Activity {
	public static final String TAG = "NwkNodeLogActivity";
	public static final String EXTRA_TSTAMP = "timestamp";
	public static final String EXTRA_TSTAMP_START = "timestamp_start";
	public static final String EXTRA_TSTAMP_END = "timestamp_end";
	
	/**
	 * One percent of the VM's maximum heap in bytes, passed to the log loader in onCreate; for
	 * example a 268435456-byte heap gives 2684354.
	 */
	private static final int MAX_LOG_SIZE = (int) (Runtime.getRuntime().maxMemory()/100);
	
	@SuppressWarnings("unused")
	private static final long MAX_TIMESTAMP_SCAN = -1; // No bound
	/**
	 * Passed to the log loader as its minimum timestamp interval, in milliseconds.
	 */
	private static final long MIN_TIMESTAMP_INTERVAL_AT_SDCARDLOADTIME = 10000; // 10 seconds
	
	/**
	 * Node identity and time window, reset and then refilled from intent extras at the start of
	 * every onCreate; 0 and -1 mean no MAC or type was supplied.
	 */
	int mMacInt = 0;
	int mTypeID = -1;
	long mReferenceTimestampStart = -1;
	long mReferenceTimestampEnd = -1;
    String mName = "";
    String mSerial = "";
    
    /**
     * Raw records delivered by the loader, or null; read only by exportToTSV, which does nothing
     * while this is null.
     */
    List<byte[]> mRawDataList = null;
    
	LinearLayout mMainLL;
	private static final int MENU_GROUP1_ID = 1;
	/**
	 * Kept so onActivityResult can run onCreate again with the same bundle after units change.
	 */
	private Bundle savedInstanceState;
	/**
	 * Set to true only when the unit chooser returns RESULT_OK and never reset here, so the unit
	 * remapping in listUpdate applies to every later reload.
	 */
	private boolean unitsHasChanged = false;
	
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		// On API 33 and above the menu is invalidated on close, so onCreateOptionsMenu runs again
		// and re-checks whether the export item should appear.
		super.onOptionsMenuClosed(menu);
		
		//Invalidate the menu each time it is closed
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
			invalidateOptionsMenu();
		}
	}
	
	@Override
    public void openOptionsMenu() {
        // When the screen size class is above LARGE, screenLayout is set to LARGE only for the
        // duration of the super call and then restored, so the platform opens the menu as it would
        // on a large screen.
        Configuration config = getResources().getConfiguration();
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// A fresh node of the intent's type is built only to ask whether it has exportable table
		// columns; with an unknown type createNode's null result leaves the menu without the
		// export item.
		NwkNode node = NwkSensor.Constants.Type.createNode(mTypeID);
		
		//Only show option if we are able to export data
		if (node!=null){
			if (! node.isTableExportEmpty()){
				// Item id 2 matches the export case in onOptionsItemSelected.
				menu.add(MENU_GROUP1_ID, 2, 2, R.string.menu_logactivity_exportdata);
			}
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Request code 1 matches the unit chooser launch in onOptionsItemSelected; on RESULT_OK
		// the whole screen is rebuilt and the log reloaded with the new units.
		if (requestCode==1){
			if (resultCode==Activity.RESULT_OK){
				unitsHasChanged=true;
				onCreate(savedInstanceState);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch(id){
		
		case MENU_GROUP1_ID:
			// Stored graph display unit settings are loaded only until the first successful unit
			// change; after that the chooser is opened without reloading them.
			if (!unitsHasChanged) NwkGlobals.Units.loadSettingsforGrpahDisplay();
			Intent intent = new Intent(getApplicationContext(), ChooseUnitInGraph_Activity.class);
			startActivityForResult(intent, 1);
			return true;
		case 2:
			exportToTSV();

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.savedInstanceState = savedInstanceState;

		// Fields are reset here because onActivityResult may call onCreate again on the same
		// instance; both timestamps default to now when the intent carries no window.
		mMacInt = 0;
		mTypeID = -1;
		mReferenceTimestampStart = System.currentTimeMillis();
		mReferenceTimestampEnd = System.currentTimeMillis();
		{
			Intent intent = getIntent();
			if (intent != null) {
				String macStr = intent.getStringExtra("mac");
				if (macStr!=null){
					mMacInt = NwkSensor.Constants.Mac.getMACInteger(macStr);
				}
				mTypeID = intent.getIntExtra("type", -1);
				mReferenceTimestampStart = intent.getLongExtra(EXTRA_TSTAMP_START, mReferenceTimestampStart);
				mReferenceTimestampEnd = intent.getLongExtra(EXTRA_TSTAMP_END, mReferenceTimestampEnd);
				Calendar c2 = Calendar.getInstance();
				c2.setTimeInMillis(mReferenceTimestampStart);
				c2.setTimeInMillis(mReferenceTimestampEnd);
				// getStringExtra returns null for a missing key, so the two checks below keep
				// later equals and concatenation calls from failing.
				mName = intent.getStringExtra("name");
				mSerial = intent.getStringExtra("serialNumber");

				//Ensure such strings are not null
				if (mName==null) mName = "";
				if (mSerial==null) mSerial = "";
			}
		}
		// Root column that gets the menu button, name and info line now; the graph views are
		// appended later by listUpdate's onPostExecute in graph order.
		mMainLL = new LinearLayout(this);
		mMainLL.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams graphViewParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mMainLL.setLayoutParams(graphViewParams);
		setContentView(mMainLL);
		
        Typeface tf_droidsans = Typeface.createFromAsset(this.getAssets(),"DroidSans.ttf");

        TextView tvName = new TextView(this);
        tvName.setTypeface(tf_droidsans);
        tvName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18 * GraphicsMisc.getScreenScalingMultiplier(this));
        tvName.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        tvName.setTextColor(0xffc2e3ff);
        tvName.setText(new StringBuffer().append(getResources().getString(R.string.str_sensors_display_label)).append(" ").append(mName));
        
        TextView tvInfo = new TextView(this);
        tvInfo.setTypeface(tf_droidsans);
        tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * GraphicsMisc.getScreenScalingMultiplier(this));
        tvInfo.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
        tvInfo.setTextColor(0x80c2e3ff);
        
        // Info line is the MAC label followed by the MAC and the serial label followed by the
        // serial; the MAC is omitted when mMacInt is 0 and the serial when it is empty, leaving
        // the labels.
        StringBuilder infoStr = new StringBuilder();
        infoStr.append(getResources().getString(R.string.str_sensors_display_macaddress)); infoStr.append(" ");
        if (mMacInt!=0) infoStr.append(NwkSensor.Constants.Mac.getMACString(mMacInt));
        infoStr.append("  ");
        infoStr.append(getResources().getString(R.string.str_sensors_display_serialno)); infoStr.append(" ");
        if (!mSerial.equals("")) infoStr.append(mSerial);
        
        RelativeLayout.LayoutParams lpInfo = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        lpInfo.addRule(RelativeLayout.CENTER_HORIZONTAL);
        tvInfo.setText(infoStr.toString());
        
        //Add globals menu
		MaterialDesignIconsButton btnMenu = new MaterialDesignIconsButton(this);
        btnMenu.setPadding(0,0,Math.round(this.getResources().getDisplayMetrics().density*10f),0);
        btnMenu.setGravity(Gravity.RIGHT);
        btnMenu.setText(getResources().getString(R.string.material_icon_menu_three_dots_vert));
        
        mMainLL.addView(btnMenu,lpInfo);

        mMainLL.addView(tvName,lpInfo);
        mMainLL.addView(tvInfo,lpInfo);
        
		// The three-dots button opens the options menu through the overridden openOptionsMenu, so
		// the screen-size adjustment above also applies here.
		btnMenu.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				NwkNodeLogActivity.this.openOptionsMenu();
			}
		});
        
        // Registers the root view with the debug view mapper; onDestroy unregisters a
        // ViewContainer built the same way from the same root and class name.
        NwkDebugClient.ViewMapper.registerView(new ViewContainer(findViewById(android.R.id.content).getRootView(),this.getClass().getSimpleName()));
		
		long lowerBoundTstamp = mReferenceTimestampStart;

		// The listener gets the loaded records; a non-null list starts graph building, and the
		// list is stored either way so export sees the latest result, including null.
		new NwkNodeLog.LoadEndNodeAsyncTask (this,"",new NwkNodeLog.LoadEndNodeAsyncTask.OnFinishListener(){
			@Override
			public void onListUpdate(List<byte[]> list){
				if (list!=null){
					listUpdate(list,mTypeID);
				}
				mRawDataList = list;
			}
		}).executeContent(new NwkNodeLog.LoadEndNodeParams(
				1,
				mMacInt,
				lowerBoundTstamp,
				mReferenceTimestampEnd,
				MAX_LOG_SIZE,
				MIN_TIMESTAMP_INTERVAL_AT_SDCARDLOADTIME));
	}

	/**
	 * Turns raw records into graphs in two phases: doInBackground decodes one TimeSeries per graph
	 * set, and onPostExecute rebuilds the node to lay out the views and consumes the series in the
	 * same order. Progress values are published as a (current, max) pair.
	 */
	public void listUpdate(final List<byte[]> list, final int typeID) {
		new CustomAsyncTask<Void,Integer,List<NodeLogGrapherView.MultipleZoomSeries>>() {
			ProgressDialog progress;
			@Override
        	protected void onPreExecute() {
                progress = new ProgressDialog(NwkNodeLogActivity.this);
                progress.setCancelable(false);
                progress.setIndeterminate(false);
                progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progress.show();
            }
			
			@Override
			protected void onProgressUpdate(Integer...progressValues){
				// Only a two-element (current, max) pair updates the dialog; other shapes are
				// ignored.
				if (progressValues!=null && progressValues.length==2){
					int current = progressValues[0].intValue();
					int max = progressValues[1].intValue();
					progress.setMax(max);
					progress.setProgress(current);
				}
			}
			
			@Override
			public List<NodeLogGrapherView.MultipleZoomSeries> doInBackground(Void... args) {
				
				List<NodeLogGrapherView.MultipleZoomSeries> ret = new ArrayList<NodeLogGrapherView.MultipleZoomSeries> ();
				
				// Node of the requested type whose data and configuration are first loaded from
				// the provider row for this MAC, so graph definitions and conversions reflect the
				// node's stored settings.
				NwkNode node = NwkSensor.Constants.Type.createNode(typeID);
				{
					//Query database and get the current node instance from the address
					String currentMacStr = NwkSensor.Constants.Mac.getMACString(mMacInt);
					// Selects rows for this MAC while excluding type 5, and also type 7 unless
					// localization is enabled.
					String where = NwkGlobals.HandheldAddon.isLocalizationEnabled() ?
							new StringBuffer().append("((").append("type").append("<>")
							.append(5).append(") AND (")
							.append("mac").append(" = '").append(currentMacStr).append("'))").toString() :

									new StringBuffer().append("((").append("type").append("<>")
									.append(5).append(") AND (")
									.append("type").append("<>")
									.append(7).append(") AND (")
									.append("mac").append(" = '").append(currentMacStr).append("'))").toString();

							Cursor cursor = getContentResolver().query(NwkSensor.Sensors.CONTENT_URI,
									NwkSensor.projection, where, null, null);

							if (cursor != null) {
								// Only the first matching row is used, and only when its stored
								// type is a valid index; otherwise the node keeps its defaults.
								if (cursor.moveToFirst()) {
									int typeId = cursor.getInt(cursor
											.getColumnIndexOrThrow("type"));
									if (typeId >= 0 && typeId < NwkSensor.Constants.Type.getCount()) {

										String rawDataStr = cursor
												.getString(cursor
														.getColumnIndexOrThrow("data"));

										String rawConfigStr = cursor
												.getString(cursor
														.getColumnIndexOrThrow("configuration"));

										if (node != null){
											node.decodeDataString(rawDataStr);
											node.decodeConfigString(rawConfigStr);
										}
									}
								}
								cursor.close();
							}
				}
				boolean failure = false;
				
				if (node!=null){
					if (node instanceof NativeNwkNode){
						NativeNwkNode natnode = (NativeNwkNode)node;

						if (natnode.graphObjLen()>0){

							int totalSetCount = 0;
							for (int graphIdx=0; graphIdx<natnode.graphObjLen(); graphIdx++){

								totalSetCount += natnode.graphObjSetLen(graphIdx);

							}
							// Maximum is twice rows times sets; for example 500 records and 3 sets
							// give 3000, with 1500 ticks counted while decoding and the rest
							// reported by the series listeners.
							final int progressMax = list.size()*totalSetCount*2;
							final AtomicInteger progressCurrent = new AtomicInteger(0);
							final AtomicInteger progressItr = new AtomicInteger(0);
							
							for (int graphIdx=0; graphIdx<natnode.graphObjLen(); graphIdx++){
								boolean unitsChanged = unitsHasChanged;

								for (int setIdx=0; setIdx<natnode.graphObjSetLen(graphIdx); setIdx++){
									TimeSeries timeSeries = new TimeSeries(natnode.graphObjSetName(graphIdx,setIdx));

									for (int i=0; i<list.size(); i++){
										int tmpProgress, tmpProgressCurrent;
										tmpProgressCurrent = progressCurrent.incrementAndGet();
										tmpProgress = progressItr.incrementAndGet();
										// Progress is published only every 1000 ticks to limit UI
										// updates; with the 3000 example the decoding pass
										// publishes once, at 1000.
										if (tmpProgress>=1000){
											progressItr.set(0);
											publishProgress(tmpProgressCurrent,progressMax);
										}

										// Each record is decoded into the node, which returns its
										// timestamp or -1 for a record to skip; the value read
										// right after comes from the node's state after that
										// decode.
										long tstamp = natnode.decodeDataLog(list.get(i));
										if (tstamp != -1) {
											double yval = natnode.graphObjSetValue(graphIdx,setIdx);
											timeSeries.add(tstamp, yval);
										}
									}

									// A set with no points marks the whole load as failed, so a
									// successful result always holds one series per set in
									// graph-then-set order, which onPostExecute depends on.
									if (timeSeries.getItemCount() > 0) {
										// Ticks the series reports through this listener add to
										// the same counters and maximum as the decoding pass, with
										// the same 1000-tick publishing step.
										ret.add(new NodeLogGrapherView.MultipleZoomSeries(timeSeries, new NodeLogGrapherView.MultipleZoomSeries.OnProgressUpdateListener(){
											@Override
											public void onProgressUpdate(int delta) {
												int tmpProgress, tmpProgressCurrent;
												tmpProgressCurrent = progressCurrent.addAndGet(delta);
												tmpProgress = progressItr.addAndGet(delta);
												if (tmpProgress>=1000){
													progressItr.set(0);
													publishProgress(tmpProgressCurrent,progressMax);
												}
											}
										}));
									}
									else failure = true;
								}
							}
						}
					}
					else {
						// Non-native nodes describe their graphs as GraphObj lists; sets are
						// counted first so the progress maximum covers every set, skipping null
						// graphs and set lists.
						List<NwkNode.GraphObj> objList = node.getGraphObjs(NwkNodeLogActivity.this);
						if (objList!=null){
							if (objList.size()>0){

								int totalSetCount = 0;
								for (int graphIdx=0; graphIdx<objList.size(); graphIdx++){

									NwkNode.GraphObj graphObj = objList.get(graphIdx);
									if(graphObj!=null){
										List<NwkNode.GraphObj.Set> sets = graphObj.getSets();
										if (sets != null){
											totalSetCount += sets.size();
										}
									}
								}

								final int progressMax = list.size()*totalSetCount*2;
								final AtomicInteger progressCurrent = new AtomicInteger(0);
								final AtomicInteger progressItr = new AtomicInteger(0);

								for (int graphIdx=0; graphIdx<objList.size(); graphIdx++){
									NwkNode.GraphObj graphObj = objList.get(graphIdx);
									if(graphObj!=null){
										// After a unit change, each declared field of the graph
										// display unit bundle is compared by its Field.toString
										// text with the graph's current display unit; on a match
										// with a non-null value, the graph is rebound to that
										// field and its unit name refreshed.
										if(unitsHasChanged){

											Field[] fields = NwkGlobals.getUnitBundleGraphDisplay().getClass().getDeclaredFields();
											for (int i = 0;i < fields.length;i++){
												if((fields[i] != null)&&(graphObj.getDisplayUnit() != null)&&(fields[i].toString().equals(graphObj.getDisplayUnit().toString()))){
													Unit<?> displayUnit = null;
													try {
														displayUnit = (Unit<?>) fields[i].get(NwkGlobals.getUnitBundleGraphDisplay());

													}
													catch (IllegalArgumentException e) {
														e.printStackTrace();

													}
													catch (IllegalAccessException e) {
														e.printStackTrace();
													}
													if(displayUnit != null ){
														graphObj.changeDisplayUnit(fields[i]);
														graphObj.changeUnitName((UnitMap.getReadableUnitNameID((getBaseContext().getApplicationContext()).getResources(), displayUnit, 2)).trim());
													}														
												}
											}
										}											

										List<NwkNode.GraphObj.Set> sets = graphObj.getSets();
										if (sets!=null){
											if (sets.size()>0){
												for (int setIdx=0; setIdx<sets.size(); setIdx++){
													NwkNode.GraphObj.Set set = sets.get(setIdx);
													if (set!=null){
														// The set's source number is read after each decode,
														// and convertValue maps it into the graph's display
														// unit before plotting.
														NwkNodeDat_ArithNumber arith = set.getSrcObj();
														if (arith!=null){
															TimeSeries timeSeries = new TimeSeries(set.getName());

															for (int i=0; i<list.size(); i++){
																int tmpProgress, tmpProgressCurrent;
																tmpProgressCurrent = progressCurrent.incrementAndGet();
																tmpProgress = progressItr.incrementAndGet();
																if (tmpProgress>=1000){
																	progressItr.set(0);
																	publishProgress(tmpProgressCurrent,progressMax);
																}

																long tstamp = node.decodeDataLog(list.get(i));
																if (tstamp != -1) {
																	double yval = graphObj.convertValue(arith.toDouble());
																	timeSeries.add(tstamp, yval);
																}
															}
															
															if (timeSeries.getItemCount() > 0) {
																ret.add(new NodeLogGrapherView.MultipleZoomSeries(timeSeries, new NodeLogGrapherView.MultipleZoomSeries.OnProgressUpdateListener(){
																	@Override
																	public void onProgressUpdate(int delta) {
																		int tmpProgress, tmpProgressCurrent;
																		tmpProgressCurrent = progressCurrent.addAndGet(delta);
																		tmpProgress = progressItr.addAndGet(delta);
																		if (tmpProgress>=1000){
																			progressItr.set(0);
																			publishProgress(tmpProgressCurrent,progressMax);
																		}
																	}
																}));
															}
															else failure = true;
														}
														else failure = true;
													}
													else failure = true;
													// Any missing graph, set list or source, or an empty
													// series, stops the loops, and the partial result is
													// discarded below.
													if (failure) break;
												}
											}
											else failure = true;
										}
										else failure = true;
									}
									else failure = true;
									if (failure) break;
								}
							}
							else failure = true;
						}
						else failure = true;
					}
				}
				else failure = true;
				// On failure or when nothing was produced, null is returned so onPostExecute
				// reports the failure and finishes the activity.
				if (failure){
					ret.clear();
				}
				if (ret.size()==0) return null;
				return ret;
			}
			
			@Override
			protected void onPostExecute(List<NodeLogGrapherView.MultipleZoomSeries> seriesList) {
				boolean failure = false;
				
				if (seriesList!=null){
					if (seriesList.size()>0){

						int seriesListIdx = 0;
						// A second node is built and loaded the same way because the graph
						// definitions here must match the ones used to build the series, so the
						// index walk lines up.
						NwkNode node = NwkSensor.Constants.Type.createNode(typeID);
						{
							//Query database and get the current node instance from the address
							String currentMacStr = NwkSensor.Constants.Mac.getMACString(mMacInt);
							String where = NwkGlobals.HandheldAddon.isLocalizationEnabled() ?
									new StringBuffer().append("((").append("type").append("<>")
									.append(5).append(") AND (")
									.append("mac").append(" = '").append(currentMacStr).append("'))").toString() :

											new StringBuffer().append("((").append("type").append("<>")
											.append(5).append(") AND (")
											.append("type").append("<>")
											.append(7).append(") AND (")
											.append("mac").append(" = '").append(currentMacStr).append("'))").toString();

											Cursor cursor = getContentResolver().query(NwkSensor.Sensors.CONTENT_URI,
													NwkSensor.projection, where, null, null);

											if (cursor != null) {
												if (cursor.moveToFirst()) {
													int typeId = cursor.getInt(cursor
															.getColumnIndexOrThrow("type"));
													if (typeId >= 0 && typeId < NwkSensor.Constants.Type.getCount()) {

														String rawDataStr = cursor
																.getString(cursor
																		.getColumnIndexOrThrow("data"));

														String rawConfigStr = cursor
																.getString(cursor
																		.getColumnIndexOrThrow("configuration"));

														if (node != null){
															node.decodeDataString(rawDataStr);
															node.decodeConfigString(rawConfigStr);
														}
													}
												}
												cursor.close();
											}
						}

						if (node!=null){
							if (node instanceof NativeNwkNode){
								NativeNwkNode natnode = (NativeNwkNode)node;

								for (int graphIdx=0; graphIdx<natnode.graphObjLen(); graphIdx++){
									boolean unitsChanged = unitsHasChanged;

									// Each graph view takes its unit label and Y range from the
									// node, with a fixed 360000L passed as the last style value.
									NodeLogGrapherView.GrapherViewStyle grapherViewStyle = new NodeLogGrapherView.GrapherViewStyle(
											natnode.graphObjUnitName(graphIdx),
											natnode.graphObjMin(graphIdx),
											natnode.graphObjMax(graphIdx),
											false,
											360000L);
									NodeLogGrapherView grapherView = new NodeLogGrapherView(NwkNodeLogActivity.this, grapherViewStyle);
									
									LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
											LinearLayout.LayoutParams.FILL_PARENT,
											0);
									// Height 0 with weight 1/n shares the column equally among
									// graphs; for example 4 graphs get 0.25 each.
									params.weight = 1.0f/((float)natnode.graphObjLen());
									grapherView.setLayoutParams(params);

									for (int setIdx=0; setIdx<natnode.graphObjSetLen(graphIdx); setIdx++){
										// seriesListIdx advances across all graphs, so the n-th
										// set overall takes the n-th series produced in
										// doInBackground.
										NodeLogGrapherView.MultipleZoomSeries tmpZoomSeries = seriesList.get(seriesListIdx++);

										if(tmpZoomSeries!=null) {
											Log.d("SendMail","Temps :"+tmpZoomSeries.get(seriesListIdx).getMinX());
											
											grapherView.addDataSet(tmpZoomSeries,
													new NodeLogGrapherView.DataSetStyle(
															natnode.graphObjSetColor(graphIdx, setIdx)));
										}
										else failure = true;
									}

									// A graph view is added only while no failure has been seen;
									// views added before a failure stay until finish is called.
									if (!failure){
										mMainLL.addView(grapherView);
									}
								}
							}
							else {
								List<NwkNode.GraphObj> objList = node.getGraphObjs(NwkNodeLogActivity.this);
								if (objList!=null){
									if (objList.size()>0){

										for (int graphIdx=0; graphIdx<objList.size(); graphIdx++){
											NwkNode.GraphObj graphObj = objList.get(graphIdx);
											if(graphObj!=null){
												// The unit remapping is repeated here because this
												// node has fresh graph objects, and labels and
												// converted min and max must match the converted
												// series values.
												if(unitsHasChanged){

													Field[] fields = NwkGlobals.getUnitBundleGraphDisplay().getClass().getDeclaredFields();
													for (int i = 0;i < fields.length;i++){
														if((fields[i] != null)&&(graphObj.getDisplayUnit() != null)&&(fields[i].toString().equals(graphObj.getDisplayUnit().toString()))){
															Unit<?> displayUnit = null;
															try {
																displayUnit = (Unit<?>) fields[i].get(NwkGlobals.getUnitBundleGraphDisplay());

															}
															catch (IllegalArgumentException e) {
																e.printStackTrace();

															}
															catch (IllegalAccessException e) {
																e.printStackTrace();
															}
															if(displayUnit != null ){
																graphObj.changeDisplayUnit(fields[i]);
																graphObj.changeUnitName((UnitMap.getReadableUnitNameID((getBaseContext().getApplicationContext()).getResources(), displayUnit, 2)).trim());
															}														
														}
													}
												}
												
												NodeLogGrapherView.GrapherViewStyle grapherViewStyle = new NodeLogGrapherView.GrapherViewStyle(
														graphObj.getUnitName(),
														graphObj.getConvertedMin(),
														graphObj.getConvertedMax(),
														false,
														360000L);
												NodeLogGrapherView grapherView = new NodeLogGrapherView(NwkNodeLogActivity.this, grapherViewStyle);
												
												LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
														LinearLayout.LayoutParams.FILL_PARENT,
														0);
												// Same equal-weight split as the native branch,
												// based on the number of graph objects.
												params.weight = 1.0f/((float)objList.size());
												grapherView.setLayoutParams(params);

												List<NwkNode.GraphObj.Set> sets = graphObj.getSets();
												if (sets!=null){
													if (sets.size()>0){
														for (int setIdx=0; setIdx<sets.size(); setIdx++){
															NwkNode.GraphObj.Set set = sets.get(setIdx);
															if (set!=null){
																NodeLogGrapherView.MultipleZoomSeries tmpZoomSeries = seriesList.get(seriesListIdx++);

																if(tmpZoomSeries!=null) grapherView.addDataSet(tmpZoomSeries, new NodeLogGrapherView.DataSetStyle(set.getColor()));
																else failure = true;
															}
															else failure = true;
															if (failure) break;
														}
													}
													else failure = true;
												}
												else failure = true;

												if (!failure){
													mMainLL.addView(grapherView);
												}
											}
											else failure = true;
											if (failure) break;
										}
									}
									else failure = true;
								}
								else failure = true;
							}
						}
						else failure = true;
					}
					else failure = true;
				}
				else failure = true;
				
				// The dialog is dismissed on both success and failure before any failure message
				// is posted.
				if(progress!=null){
					if (progress.isShowing()){
						progress.dismiss();
					}
				}
				System.gc();

				// On failure a log bar message is sent and the activity closes rather than showing
				// an incomplete set of graphs.
				if (failure){
					NwkBaseStationActivity.sendLogBarEvent(getApplicationContext(), getApplicationContext().getResources().getString(R.string.toast_nodelogfetchfailed), true);
					NwkNodeLogActivity.this.finish();
				}
			}
		}.executeContent();
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		System.gc();
		
		NwkDebugClient.ViewMapper.unregisterView(new ViewContainer(findViewById(android.R.id.content).getRootView(),this.getClass().getSimpleName()));
	}

	
	/**
	 * Builds the export text in the background from a snapshot of the loaded records and the
	 * node's table format, then prompts for a filename on the UI thread.
	 */
	protected void exportToTSV(){
		
		//The table header comes from the node, the rows from the mRawDataList object
		
		if (mRawDataList!=null){
			//We need to save by-value copies of the raw data items for now
			final ArrayList<byte[]> rawList = new ArrayList<byte[]>();
			// Null records are skipped and the rest are cloned, so the background task works on
			// its own list and arrays.
			for (int i=0; i<mRawDataList.size(); i++){
				byte[] tmpArr = mRawDataList.get(i);
				if (tmpArr!=null){
					rawList.add(tmpArr.clone());
				}
			}
			// Fields are copied into finals before the task starts because onCreate can reset them
			// while the export is still running.
			final int threadMacInt = mMacInt;
			final int threadTypeID = mTypeID;
			final String threadSerial = mSerial;
			final String threadName = mName;
			new CustomAsyncTask<Void,Integer,StringBuffer>() {
				ProgressDialog progress;
				@Override
	        	protected void onPreExecute() {
	                progress = new ProgressDialog(NwkNodeLogActivity.this);
	                progress.setCancelable(false);
	                progress.setIndeterminate(true);
	                progress.show();
	            }
				
				@Override
				protected StringBuffer doInBackground(Void... params) {
					StringBuffer ret = null;
					NwkNode node = NwkSensor.Constants.Type.createNode(threadTypeID);
					if (node!=null){
						
						// The type label falls back to an empty string when its resource is
						// missing, so that line of the header is left blank.
						int typeStrId = NwkSensor.Constants.Type.getStringID(threadTypeID);
						String typeStr = "";
						try { typeStr = getResources().getString(typeStrId); } catch (Resources.NotFoundException e) {}
						String macStr = NwkSensor.Constants.Mac.getMACString(threadMacInt);
						
						// Output is name, serial, MAC and type label, each on its own CRLF line,
						// then a tab-separated header row and one tab-separated row per record.
						ret = new StringBuffer();
						if (threadName!=null){
							ret.append(threadName); ret.append("\r\n");
						}
						else ret.append("");
						if (threadSerial!=null){
							ret.append(threadSerial); ret.append("\r\n");
						}
						else ret.append("");
						ret.append(macStr); ret.append("\r\n");
						ret.append(typeStr); ret.append("\r\n");
						ArrayList<String> rowHeader = new ArrayList<String>();
						node.exportToTableLineHeader(getApplicationContext(), rowHeader);
						// Tabs are written only between items, so rows have no leading or trailing
						// tab and an empty row is just CRLF.
						boolean first = true;
						for (String item : rowHeader){
							if (first){
								first = false;
							} else {
								ret.append("\t");
							}
							ret.append(item);
						}
						ret.append("\r\n");
						
						for (byte[] rawdata : rawList){
							ArrayList<String> row = new ArrayList<String>();
							node.exportToTableLineData(getApplicationContext(), row, rawdata);
							boolean first2 = true;
							for (String item : row){
								if (first2){
									first2 = false;
								} else {
									ret.append("\t");
								}
								ret.append(item);
							}
							ret.append("\r\n");
						}
					}
					// Null when the type has no node, in which case onPostExecute skips the save
					// prompt.
					return ret;
				}
				
				@Override
				protected void onPostExecute(StringBuffer buf) {
					if(progress!=null){
						if (progress.isShowing()){
							progress.dismiss();
						}
					}
					if (buf!=null){
						saveExportedTableAs(buf);
					}
				}
			}.executeContent();
		}
	}
	
	/**
	 * Suggests a filename of name, MAC and start and end times joined by underscores, then writes
	 * the text on confirmation.
	 */
	void saveExportedTableAs(final StringBuffer buf){
		String initialText = "";
    	
    	String macStr = NwkSensor.Constants.Mac.getMACString(mMacInt);
    	// The suggestion is built only when MAC and name exist and both timestamps are
    	// non-negative; otherwise the input starts empty.
    	if (macStr!=null && mName!=null&& mReferenceTimestampStart>=0 && mReferenceTimestampEnd>=0){
    		// Dots in the MAC are replaced with 'p', so a MAC string "a.b" becomes "apb" in the
    		// suggested name.
    		macStr = macStr.replace('.','p');

    		// Times are formatted with dashes only and a fixed US locale, so the suggested
    		// filename contains no colons or spaces.
    		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
    		
    		String refTstampStrStart = simpleDateFormat.format(mReferenceTimestampStart);
    		String refTstampStrEnd = simpleDateFormat.format(mReferenceTimestampEnd);
    		
    		if (refTstampStrStart!=null && refTstampStrEnd!=null){
    			initialText = mName+"_"+macStr+"_"+refTstampStrStart+"_"+refTstampStrEnd;
    		}
    	}
    	NwkDialog.Dlg_StdGenericInputOKCancel(this, R.drawable.null_drawable, getString(R.string.menu_logactivity_exportdata), 1, initialText,
				new NwkDialog.OnStdInputYesNoListener() {
			@Override
			public void onClose(boolean clickedYes, String input) {
				if (clickedYes){
					if (input!=null){
						// Empty input or Cancel writes nothing; otherwise ".tsv" is appended and
						// the file goes into Download under the external storage root.
						if (input.length()>0){
							String s = input+".tsv";
							File root = android.os.Environment.getExternalStorageDirectory();
							File downloads = new File(root, "Download");
							File file = new File(downloads, s);
							try {
								FileUtils.writeStringToFile(file, buf.toString());

								// From KitKat on, only the new file is sent to the media scanner;
								// earlier versions receive a media-mounted broadcast for the whole
								// storage root.
								if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.KITKAT){
									//Tell the media scanner about the new file so that it is immediately available to the user.
									Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
									Uri contentUri = Uri.fromFile(file);
									mediaScanIntent.setData(contentUri);
									sendBroadcast(mediaScanIntent);
								}
								else{
									sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"+ Environment.getExternalStorageDirectory())));
								}
								
								//Only show toast on success
								NwkBaseStationActivity.sendLogBarEvent(getApplicationContext(), getString(R.string.toast_exportsuccessful), false);
							} catch (IOException e) {
								e.printStackTrace();
								// A write failure posts an error message to the log bar, and the
								// success message is never sent.
								NwkBaseStationActivity.sendLogBarEvent(getApplicationContext(), getString(R.string.toast_exportfailed), true);
							}
						}
					}
				}
			}
		});
	}
	
}
