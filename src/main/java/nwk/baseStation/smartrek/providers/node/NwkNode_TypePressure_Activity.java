/*
 * Runs the screen for one pressure node, which shows up to three pressure readings and a
 * temperature, lets the user edit the thresholds and zero offsets, and runs zero calibration.
 * onCreate builds the display and binds each parameter view to a field of mNode. Edits made
 * through a seven-segment dialog or a side wheel are written into that field and then saved with
 * transferToDB(2). transferToWidgets copies mNode and the current mCursor row back into the views
 * and into a key/value map passed to setSensorCfg. The options menu runs calibration dialogs for
 * this node or for every type-0 row in the sensor content provider, where each zero offset is the
 * negated reading, capped at 1.0 inHg in magnitude.
 */
package nwk.baseStation.smartrek.providers.node;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.measure.Measure;
import javax.measure.unit.NonSI;
import javax.measure.unit.SI;

import nwk.baseStation.smartrek.NwkDebugClient;
import nwk.baseStation.smartrek.NwkGlobals;
import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.ViewContainer;
import nwk.baseStation.smartrek.dialogs.NwkDialog;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.sensors.display.Sensors_displayView;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_Pressure;
import nwk.baseStation.smartrek.sensors.displayV2.ParameterSetView_Temperature;
import nwk.baseStation.smartrek.sensors.displayV2.PressureThermoView;
import nwk.baseStation.smartrek.sensors.displayV2.SideWheelView;

/**
 * Depends on state inherited from NwkNodeActivityLong: mNode, mCursor, isReadOnly, transferToDB
 * and updateNodeToDB. Every write path here changes a node object first and then calls one of
 * those save methods.
 */
public class NwkNode_TypePressure_Activity extends NwkNodeActivityLong
{


	/**
	 * Created in onCreate and used again by transferToWidgets and onDestroy, so both of those
	 * assume onCreate has already run.
	 */
	Sensors_displayView			sensorsDisplay;

	/**
	 * One error-threshold view per pressure sensor. The suffixes 2 and 3 match mMinPressure2 and
	 * mMinPressure3 on the node.
	 */
	ParameterSetView_Pressure		mParamSet_pressureThreshold_error;
	ParameterSetView_Pressure		mParamSet_pressureThreshold_error2;
	ParameterSetView_Pressure		mParamSet_pressureThreshold_error3;
	/**
	 * Zero-offset views bound to mCalibZero, mCalibZero2 and mCalibZero3. Views 2 and 3 are hidden
	 * when their sensor is absent.
	 */
	ParameterSetView_Pressure		mParamSet_pressureZeroOffset;
	ParameterSetView_Pressure		mParamSet_pressureZeroOffset2;
	ParameterSetView_Pressure		mParamSet_pressureZeroOffset3;
	/**
	 * High and low temperature thresholds, edited and shown in Celsius.
	 */
	ParameterSetView_Temperature	mParamSet_temperatureThreshold_hi;
	ParameterSetView_Temperature	mParamSet_temperatureThreshold_lo;

	/**
	 * Bounds in inHg for zero-offset input from both the dialog and the wheel. They match the 1.0
	 * cap the calibration code applies to readings.
	 */
	public static final float ZEROCALIB_MIN = -1.0f;
	public static final float ZEROCALIB_MAX = 1.0f;

	/**
	 * Bounds in inHg for the pressure error thresholds, used by both the dialog and the wheel.
	 */
	public static final float PRESSURETHRESHOLD_MIN = -20.0f;
	public static final float PRESSURETHRESHOLD_MAX = 31.0f;

	/**
	 * Bounds in Celsius for the temperature thresholds.
	 */
	public static final float TEMPERATURETHRESHOLD_MIN = -99.0f;
	public static final float TEMPERATURETHRESHOLD_MAX = 100.0f;

	/**
	 * Clamps val into [valMin, valMax]. For example, 35 with bounds -20 and 31 returns 31, and -25
	 * returns -20.
	 */
	public float capThreshold(float val, float valMin, float valMax)
	{
		val = (val < valMin) ? valMin : val;
		val = (val > valMax) ? valMax : val;
		return val;
	}

	/**
	 * Returns true only when val lies strictly outside the bounds. A value equal to valMin or
	 * valMax is not an overflow, so the wheel stops only after it passes a bound.
	 */
	public boolean isThresholdOverflow(float val, float valMin, float valMax)
	{
		boolean ret = false;

		if (val < valMin)
		{
			ret = true;
		}

		if (val > valMax)
		{
			ret = true;
		}

		return ret;
	}

	static boolean dbgFlag = false;








	/**
	 * In read-only mode no items are inflated, so the menu stays empty. The method still returns
	 * true.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (!isReadOnly())
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.node_typepressure_menu, menu);
		}
		return true;
	}
	
	
	



	/**
	 * Each of the four pressure-menu items starts a dialog flow and reports the event as handled.
	 * Any other item falls through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;

		switch (item.getItemId())
		{
			case R.id.node_typepressure_menu_factoryReset:
				setConfigCalibResetFactory();
			break;

			case R.id.node_typepressure_menu_setZero:
				prepareConfigCalibZero();
			break;

			case R.id.node_typepressure_menu_setZeroForAll:
				prepareConfigCalibZeroForAllTypePressureNodes();
			break;

			case R.id.node_typepressure_menu_more:
				genericMaintenanceMenuDialog();
			break;

			default:
				ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
	
	
	/**
	 * First step of the all-nodes calibration. "Yes" opens the second dialog, where the user
	 * chooses how readings that are too high are handled. "No" only shows a toast.
	 */
	void prepareConfigCalibZeroForAllTypePressureNodes()
	{
		/* Set node.CalibZero so that
		 *     reported value + CalibZero = 0. */
		NwkDialog.Dlg_StdYesNo(this, R.drawable.null_drawable, R.string.dlg_calib,
				getResources().getString(R.string.dlg_start_calib_question),
				new Runnable()
				{
					public void run()
					{
						setConfigCalibZeroForAllTypePressureNodes();
					}
				},
				new Runnable()
				{
					public void run()
					{
						String message = getResources().getString(R.string.dlg_calib_canceled);
						Toast.makeText(NwkNode_TypePressure_Activity.this, message, Toast.LENGTH_LONG).show();
					}
				}
		);
	}
	
	
	/**
	 * Second dialog in the chain. Nothing is written until the user picks one of the two buttons.
	 */
	void setConfigCalibZeroForAllTypePressureNodes()
	{
		// The buttons map opposite to the flag. "Yes" ignores too high readings by passing false,
		// so those sensors are skipped. "No" passes true, so those sensors are stored with an
		// offset of 1.0 against their reading.
		NwkDialog.Dlg_StdYesNo(this, R.drawable.null_drawable, R.string.dlg_calib_ignoreTooHigh,
				getResources().getString(R.string.dlg_pressurezerocalib_ignoretoohigh),
				new Runnable()
				{
					public void run()
					{
						setConfigCalibZeroForAllTypePressureNodesOp(false);
					}
				},
				new Runnable()
				{
					public void run()
					{
						setConfigCalibZeroForAllTypePressureNodesOp(true);
					}
				}
		);
		
	}	
	

	/**
	 * Calibrates every stored node of type 0 from its last stored data rather than from this
	 * screen's mNode. Each row is decoded into its own node object and written back through the
	 * cursor.
	 */
	void setConfigCalibZeroForAllTypePressureNodesOp(boolean pSetHighValuesAnyway)
	{
		ContentResolver cr = getApplicationContext().getContentResolver();

		// Builds the selection "type=0" with no selection arguments, so only rows whose type
		// column is 0 are returned.
		StringBuffer buff = new StringBuffer();
		buff.append("type");
		buff.append("=");
		buff.append(0);

		/*
		 * Query the content provider.
		 *  We pass in the projection that chooses the columns to return, the selection clause and
		 * selection arguments for the query, no sort order.
		 */
		Cursor c = cr.query(NwkSensor.Sensors.CONTENT_URI, NwkSensor.projection, buff.toString(), null, null);

		// An empty result skips the loop. The cursor is closed in both cases.
		if (c.moveToFirst() == true)
		{
			do
			{
				
				int typeID = c.getInt(c.getColumnIndexOrThrow("type"));
				String mConfigString = c.getString(c.getColumnIndexOrThrow("configuration"));
				final String mDataString = c.getString(c.getColumnIndexOrThrow("data"));
				String macStr = c.getString(c.getColumnIndexOrThrow("mac"));


				// A fresh node is built for each row. The configuration is decoded before the
				// data, so the offsets and readings come from that row, and changes reach storage
				// only through updateNodeToDB.
				NwkNode_TypePressure tempNode = (NwkNode_TypePressure)NwkSensor.Constants.Type.createNode(typeID);
				tempNode.decodeConfigString(mConfigString);
				tempNode.decodeDataString(mDataString);
	
				/* We have to check 3 sensors here; 320 marks an absent sensor */
				if (calibAvailable(c, tempNode, this, false))
				{
					Log.d("CALIBZERO", "--> PS : NwkNode_TypePressure_Activity calibZeroAvailable returned true for mac : " + macStr);
					
					// Sensor 1 is always handled when calibration is available. All three calls
					// share tempNode, so a later write also carries the offsets set by earlier
					// calls for the same row.
					setConfigCalibZeroForAllTypePressureNodesSensorOp(tempNode, macStr, c,   1, pSetHighValuesAnyway);
					
					if (tempNode.mPressureRaw2.toDouble() != 320.0)
					{
						setConfigCalibZeroForAllTypePressureNodesSensorOp(tempNode, macStr, c,   2, pSetHighValuesAnyway);
					}
					
					if (tempNode.mPressureRaw3.toDouble() != 320.0)
					{
						setConfigCalibZeroForAllTypePressureNodesSensorOp(tempNode, macStr, c,   3, pSetHighValuesAnyway);
					}
					
				}
				else
				{
					Log.d("CALIBZERO", "--> PS : NwkNode_TypePressure_Activity calibZeroAvailable returned false for mac : " + macStr);
				}
	
			} while (c.moveToNext() == true);
		}

		// Closed after the loop. The per-sensor calls use the cursor only while it is on the
		// current row.
		c.close();		
		
	}
	
	
	
	/**
	 * Reads the chosen sensor's raw pressure from the decoded node, sets the matching zero offset
	 * and writes the row under cursor c. A sensorID other than 1, 2 or 3 returns after the first
	 * log line with no change.
	 */
	void setConfigCalibZeroForAllTypePressureNodesSensorOp(NwkNode_TypePressure tempNode, String macStr, Cursor c,  final int sensorID, boolean pSetHighValuesAnyway)
	{
		Log.d("CALIBZERO", "--> PS : NwkNode_TypePressure_Activity : mac : " + macStr + " sensorID : " + sensorID);

		double pressureRaw = 0.0;

		switch (sensorID)
		{
			case 1:
				pressureRaw = tempNode.mPressureRaw.toDouble();
			break;
			case 2:
				pressureRaw = tempNode.mPressureRaw2.toDouble();
			break;
			case 3:
				pressureRaw = tempNode.mPressureRaw3.toDouble();
			break;
			default:
				return;
		}

		// The offset is the negated reading, so the reading plus the offset gives zero. For
		// example, a reading of 0.4 inHg stores -0.4. A reading of 1.0 inHg or more in magnitude
		// stores 1.0 of the opposite sign instead, so 1.5 stores -1.0 and -1.5 stores 1.0.
		double zeroOffsetForceNoHigh = -pressureRaw;
		
		// Copying the sign keeps the offset pointing against the reading. Exactly 1.0 also counts
		// as too high here, so 1.0 stores -1.0 only when writing anyway.
		if (Math.abs(pressureRaw) >= 1.0)
		{
			zeroOffsetForceNoHigh = -Math.copySign(1.0, pressureRaw);
		}
		
		/*
		 *  set value:
		 *         - if pSetHighValuesAnyway is true : Set anyway
		 *         - if pSetHighValuesAnyway is false : Skip if too high
		 */
		if ((pSetHighValuesAnyway) || (Math.abs(pressureRaw) < 1.0))
		{
			Log.d("CALIBZERO", "--> PS : NwkNode_TypePressure_Activity.setConfigCalibZeroForAllTypePressureNodesSensorOp : set anyway");

			// Only the offset of the chosen sensor changes. Offsets the node already holds for
			// other sensors are written back unchanged.
			switch (sensorID)
			{
				case 1:
					tempNode.mCalibZero.fromDouble(zeroOffsetForceNoHigh);
				break;
				case 2:
					tempNode.mCalibZero2.fromDouble(zeroOffsetForceNoHigh);
				break;
				case 3:
					tempNode.mCalibZero3.fromDouble(zeroOffsetForceNoHigh);
				break;
			}

			// Writes the whole node to the row the cursor is on. Up to three writes per row can
			// happen, one for each calibrated sensor.
			updateNodeToDB(c, tempNode, 2);
		}
		else
		{
			/*
			 * Skip because too high abs offset
			 */
			Log.d("CALIBZERO", "--> PS : NwkNode_TypePressure_Activity.setConfigCalibZeroForAllTypePressureNodesSensorOp : too high forget");
			// One toast appears for each skipped sensor, formatted with the row's mac, so a node
			// with three high readings can raise three toasts.
			String message = String.format(getResources().getString(R.string.dlg_calib_mac_canceled), macStr);
			Toast.makeText(NwkNode_TypePressure_Activity.this, message, Toast.LENGTH_LONG).show();
		}
		
	}	
	
	
	
	



	/*
	 * ========================================================================
	 * Data: Config calibration.
	 * ========================================================================
	 */
	@Override
	void setConfigCalibZero(boolean ask, final double defaultValueRaw)
	{
		// Does nothing when no node is loaded. The branch depends on how many pressure sensors the
		// node reports, counted just below.
		if (mNode != null)
		{
			final NwkNode_TypePressure tempNode = (NwkNode_TypePressure)mNode;
			
			// Counts sensor 1 always and adds one for each of sensors 2 and 3 whose raw reading is
			// not 320. The result is 1, 2 or 3.
			int sensorCounter = 1;
			
			if (tempNode.mPressureRaw2.toDouble() != 320.0)
			{
				sensorCounter++;
			}
			if (tempNode.mPressureRaw3.toDouble() != 320.0)
			{
				sensorCounter++;
			}			
						
			// When ask is false, the caller's value is used. That is how the "Yes" path of the
			// too-high dialog re-enters with a capped reading.
			double pressureRaw = defaultValueRaw;

			if (ask)
			{
				/* Update to current possible real value */
				pressureRaw = tempNode.mPressureRaw.toDouble();
			}
			
			Log.d("CALIBZERO", "--> PS : NwkNode_TypePressure_Activity.setConfigCalibZero : pressureRaw : " + pressureRaw);

			boolean proceed = true;
			
			// Single sensor: reading magnitudes below 1.0 are stored directly. Larger ones go
			// through a confirmation first only when ask is true.
			if (sensorCounter == 1)
			{			

				/* test if calibrated value is more than max inhg */
				if (Math.abs(pressureRaw) >= 1.0)
				{
					Log.d("CALIBZERO", "--> PS : NwkNode_TypePressure.MAX_EXPECTED_ZERO_OFFSET : sensorCounter : " + sensorCounter + " pressureRaw : " + pressureRaw);
					
					if (ask)
					{
						// The dialog is asynchronous, so this call returns without storing
						// anything. "Yes" re-enters with ask false and 1.0 of the reading's sign,
						// which stores an offset of -1.0 (or 1.0 for a negative reading).
						proceed = false;
						
						NwkDialog.Dlg_StdYesNo(this, R.drawable.null_drawable, R.string.dlg_calib,
								getResources().getString(R.string.dlg_pressurezerocalib_toohigh),
								new Runnable()
								{
									public void run()
									{
										/* "Yes" click */
										setConfigCalibZero(false, Math.copySign(1.0, tempNode.mPressureRaw.toDouble()));
									}
								},
								new Runnable()
								{
									public void run()
									{
										/* "No" click */
										String s = getResources().getString(R.string.dlg_calib_canceled);
										Toast.makeText(NwkNode_TypePressure_Activity.this, s, Toast.LENGTH_LONG).show();
									}
								}
						);
					}
				}

				// proceed is false only when ask was true and the reading was too high. With ask
				// false, no magnitude check stops the write, so the given value is stored negated.
				if (proceed)
				{		
	
					// For example, a live reading of 0.35 inHg stores -0.35, so reading plus
					// offset gives zero.
					double zeroOffset = -pressureRaw;
	
					tempNode.mCalibZero.fromDouble(zeroOffset);
	
					Log.d("CALIBZERO", "--> PS : NwkNode_TypePressure_Activity.setConfigCalibZero : proceed with : " + zeroOffset);
	
					// Saves mNode, whose mCalibZero was just set, before the toast reports the new
					// offset with the inHg unit string.
					transferToDB(2);
	
					/* Notify the user. */
					String s = getResources().getString(R.string.dlg_pressurezerocalib_newzero) + zeroOffset + " " + getResources().getString(R.string.dlg_pressurecalib_inhg);
					Toast.makeText(NwkNode_TypePressure_Activity.this, s, Toast.LENGTH_LONG).show();
				}
			}	

			/* More than one sensor: ask whether too high offsets are ignored */
			else
			{
				// A final holder is needed so that the anonymous Runnables can set it. Each button
				// sets the flag and then reads it back at once, so the two paths differ only in
				// that flag.
				final AtomicBoolean ignore = new AtomicBoolean(false);
				
				//ask			
				NwkDialog.Dlg_StdYesNo(this, R.drawable.null_drawable, R.string.dlg_calib_ignoreTooHigh,
						getResources().getString(R.string.dlg_pressurezerocalib_ignoretoohigh),
						new Runnable()
						{
							public void run()
							{
								/* "Yes" click */
								Log.d("CALIBZERO", "--> PS : NwkNode_TypePressure_Activity.setConfigCalibZero : ignore : ");
								ignore.set(true);
								// "Yes" means ignore, so any sensor whose reading is 1.0 inHg or
								// more in magnitude keeps its current offset.
								setSensorConfigCalibZero(defaultValueRaw, tempNode, 1, ignore.get());
							
								if (tempNode.mPressureRaw2.toDouble() < 320.0)
								{
									setSensorConfigCalibZero(defaultValueRaw, tempNode, 2, ignore.get());
								}
							
								if (tempNode.mPressureRaw3.toDouble() < 320.0)
								{
									setSensorConfigCalibZero(defaultValueRaw, tempNode, 3, ignore.get());
								}
							}
						},
						new Runnable()
						{
							public void run()
							{
								/* "No" click */
								Log.d("CALIBZERO", "--> PS : NwkNode_TypePressure_Activity.setConfigCalibZero : do not ignore : ");
								ignore.set(false);
								// "No" stores 1.0 of the opposite sign for each sensor whose
								// reading is too high, instead of skipping it.
								setSensorConfigCalibZero(defaultValueRaw, tempNode, 1, ignore.get());
							
								if (tempNode.mPressureRaw2.toDouble() < 320.0)
								{
									setSensorConfigCalibZero(defaultValueRaw, tempNode, 2, ignore.get());
								}

								if (tempNode.mPressureRaw3.toDouble() < 320.0)
								{
									setSensorConfigCalibZero(defaultValueRaw, tempNode, 3, ignore.get());
								}
							}
						}
				);

			}
		}
	}

	
	/**
	 * Stores the negated live reading of one sensor as that sensor's zero offset, then writes the
	 * node. A reading at or beyond 1.0 inHg is skipped when ignore is true and stored as 1.0 of
	 * the opposite sign otherwise. A sensorID outside 1 to 3 returns with no change.
	 */
	void setSensorConfigCalibZero(double defaultPressureRaw, NwkNode_TypePressure tempNode, int sensorID, boolean ignore)
	{
		// Uses the node's live reading for the sensor. The defaultPressureRaw argument does not
		// enter the calculation.
		double pressureRaw = 0.0;

		if (sensorID == 1)
		{
			pressureRaw = tempNode.mPressureRaw.toDouble();
		}
		else if (sensorID == 2)
		{
			pressureRaw = tempNode.mPressureRaw2.toDouble();
		}
		else if (sensorID == 3)
		{
			pressureRaw = tempNode.mPressureRaw3.toDouble();
		}
		else	
		{
			return;
		}

		Log.d("CALIBZERO", "--> PS : NwkNode_TypePressure_Activity.setSensorConfigCalibZero : sensorID : " + sensorID + " pressureRaw : " + pressureRaw);

		/* Check for too high pressure */
		boolean proceed = true;

		// The boundary is inclusive: a reading of exactly 1.0 or -1.0 counts as too high.
		if (Math.abs(pressureRaw) >= 1.0)
		{
			if (ignore == true)
			{
				proceed = false;
			}
			else
			{
				/* Not ignored: cap to the maximum expected offset */
				pressureRaw = Math.copySign(1.0, pressureRaw);
			}
		}

		if (proceed == true)
		{
			double zeroOffset = -pressureRaw;

			Log.d("CALIBZERO", "--> PS : NwkNode_TypePressure_Activity.setSensorConfigCalibZero : proceed : sensorID : " + sensorID + " pressureRaw : " + zeroOffset);

			if (sensorID == 1)
			{
				tempNode.mCalibZero.fromDouble(zeroOffset);
			}
			else if (sensorID == 2)
			{
				tempNode.mCalibZero2.fromDouble(zeroOffset);
			}
			else
			{
				tempNode.mCalibZero3.fromDouble(zeroOffset);
			}			
						
			// Each sensor is saved with its own transferToDB(2) call, so calibrating three sensors
			// saves the node three times.
			transferToDB(2);
		}
	}



	/**
	 * Confirms with the user, then copies only mCalibZero from a newly constructed default node
	 * and saves. mCalibZero2 and mCalibZero3 are left unchanged.
	 */
	void setConfigCalibResetFactory()
	{
		if (mNode != null)
		{
			final NwkNode_TypePressure tempNode = (NwkNode_TypePressure)mNode;

			String message = getResources().getString(R.string.dlg_pressureresetfactory_question);
			NwkDialog.Dlg_StdYesNo(this, R.drawable.null_drawable, R.string.dlg_calib,
					message,
					new Runnable()
					{
						public void run()
						{
							/* "Yes" click */
							NwkNode_TypePressure defaultNode = new NwkNode_TypePressure();
							/* Copy CalibZero from a default node */
							tempNode.mCalibZero.fromDouble(defaultNode.mCalibZero.toDouble());

							// Saves after the copy, so the stored node carries the default
							// first-sensor offset.
							transferToDB(2);

							Toast.makeText(NwkNode_TypePressure_Activity.this, getResources().getString(R.string.dlg_pressureresetfactory_ok), Toast.LENGTH_SHORT).show();
						}
					},
					new Runnable()
					{
						public void run()
						{
							/* "No" click */
							String s = getResources().getString(R.string.dlg_calib_canceled);
							Toast.makeText(NwkNode_TypePressure_Activity.this, s, Toast.LENGTH_LONG).show();
						}
					}
					);
		}
	}



	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		// Builds the layout, the display callbacks and every parameter view. Each view is bound to
		// the matching mNode field as it stands at this point.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sensors_display);
		// Registers the root view under the class's simple name. onDestroy unregisters a container
		// built the same way.
		NwkDebugClient.ViewMapper.registerView(new ViewContainer(findViewById(android.R.id.content).getRootView(), this.getClass().getSimpleName()));

		/*
		 * Find the parent LinearLayout that was defined in the XML resource file.
		 *  The sensor display view is inserted there later in this function.
		 */
		final LinearLayout main = (LinearLayout)findViewById(R.id.sensors_display_main_view);

		/*
		 * Give the sensor main view our desired dimensions.
		 */
		sensorsDisplay = new Sensors_displayView(getApplicationContext(), 0);
		// The display fills the parent layout. It is added to main only after all parameter views
		// have been attached to it.
		final LinearLayout.LayoutParams lpSensorsDisplay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		sensorsDisplay.setLayoutParams(lpSensorsDisplay);
		// Both threshold indicators start hidden, and external lighting starts off.
		// transferToWidgets later turns the lighting on or off from the node's special status.
		sensorsDisplay.showThresholdIndicator(false);
		sensorsDisplay.showThreshold2Indicator(false);
		((PressureThermoView)sensorsDisplay.pressureWidget).setEnabled(!isReadOnly());
		((PressureThermoView)sensorsDisplay.pressureWidget2).setEnabled(!isReadOnly());
		((PressureThermoView)sensorsDisplay.pressureWidget3).setEnabled(!isReadOnly());
		((PressureThermoView)sensorsDisplay.pressureWidget).enableExternalLighting(false);
		((PressureThermoView)sensorsDisplay.pressureWidget2).enableExternalLighting(false);
		((PressureThermoView)sensorsDisplay.pressureWidget3).enableExternalLighting(false);

		// The log, script and menu buttons on the display open the node log, the script editor and
		// this activity's options menu.
		sensorsDisplay.setNodeLogButtonCallback(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startNodeLogActivity();
			}

		});

		// Keeps the script button's active state in step with whether a script is available.
		setOnScriptChangedListener(new NwkNodeActivity.OnScriptChangedListener()
		{

			public void onScriptChanged(boolean scriptAvailable, String script)
			{
				sensorsDisplay.setScriptButtonActive(scriptAvailable);
			}
		});

		sensorsDisplay.setScriptButtonCallback(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				startScriptEditorActivity();
			}

		});

		sensorsDisplay.setMenuButtonCallback(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				openOptionsMenu();
			}

		});

		/*
		 * Create all necessary parameter set views; title and unit are set below.
		 */

		mParamSet_pressureThreshold_error = new ParameterSetView_Pressure(this);

		// Each view is created here. Its title, unit, bounds and listeners are set in the loops
		// below.
		mParamSet_pressureThreshold_error2 = new ParameterSetView_Pressure(this);
		mParamSet_pressureThreshold_error3 = new ParameterSetView_Pressure(this);


		mParamSet_pressureZeroOffset = new ParameterSetView_Pressure(this);
		mParamSet_pressureZeroOffset2 = new ParameterSetView_Pressure(this);
		mParamSet_pressureZeroOffset3 = new ParameterSetView_Pressure(this);


		mParamSet_temperatureThreshold_hi = new ParameterSetView_Temperature(this);
		mParamSet_temperatureThreshold_lo = new ParameterSetView_Temperature(this);


		
		/* Name for paramset is set here, dynamically */
		final class ParamSetVars
		{
			/**
			 * Binds a view to its title string and to the node field it edits. That field is null
			 * when mNode was null.
			 */
			ParameterSetView_Pressure	param;
			int							titleID;
			NwkNodeDat_Number			number;

			ParamSetVars(ParameterSetView_Pressure param, int titleID,
					NwkNodeDat_Number number)
			{
				this.param = param;
				this.titleID = titleID;
				this.number = number;
			}
		}

		// The node fields are read from mNode once, here. If mNode is null, every bound number is
		// null, so edits change only the view and are never saved.
		final ParamSetVars paramErrorArray[] = 
		{
			new ParamSetVars(mParamSet_pressureThreshold_error, R.string.paramview_pressure_threshold_error, (mNode != null) ? (((NwkNode_TypePressure)mNode).mMinPressure) : null),
			new ParamSetVars(mParamSet_pressureThreshold_error2, R.string.paramview_pressure_threshold_error_2, (mNode != null) ? (((NwkNode_TypePressure)mNode).mMinPressure2) : null),
			new ParamSetVars(mParamSet_pressureThreshold_error3, R.string.paramview_pressure_threshold_error_3, (mNode != null) ? (((NwkNode_TypePressure)mNode).mMinPressure3) : null)
		};


		final ParamSetVars paramZeroArray[] = 
		{
			new ParamSetVars(mParamSet_pressureZeroOffset, R.string.paramview_pressure_zero_offset, (mNode != null) ? ((((NwkNode_TypePressure)mNode).mCalibZero)):null),
			new ParamSetVars(mParamSet_pressureZeroOffset2, R.string.paramview_pressure_zero_offset_2, (mNode != null) ? ((((NwkNode_TypePressure)mNode).mCalibZero2)):null),
			new ParamSetVars(mParamSet_pressureZeroOffset3, R.string.paramview_pressure_zero_offset_3, (mNode != null) ? ((((NwkNode_TypePressure)mNode).mCalibZero3)):null)
		};

		final class ParamSetVarsTemp
		{
			ParameterSetView_Temperature	param;
			int								titleID;
			NwkNodeDat_Number			number;
			ParamSetVarsTemp(ParameterSetView_Temperature param, int titleID,
					NwkNodeDat_Number number)
			{
				this.param = param;
				this.titleID = titleID;
				this.number = number;
			}
		}

		final ParamSetVarsTemp paramTemp[] =
		{
			new ParamSetVarsTemp(mParamSet_temperatureThreshold_hi, R.string.paramview_temperature_threshold_hi, (mNode != null) ? ((((NwkNode_TypePressure)mNode).mTempThresholdHi)):null),
			new ParamSetVarsTemp(mParamSet_temperatureThreshold_lo, R.string.paramview_temperature_threshold_lo, (mNode != null) ? ((((NwkNode_TypePressure)mNode).mTempThresholdLo)):null)
		};


		/*
		 * Set 7 seg default on click listeners, display properties and
		 *  side wheel listeners for each parameter set view.
		 */




		for (final ParamSetVars paramSet : paramErrorArray)
		{
			// Seven-segment dialog input is bounded by the pressure threshold limits. An accepted
			// value is written into the bound node field and saved.
			paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, PRESSURETHRESHOLD_MIN, PRESSURETHRESHOLD_MAX,
					new NwkDialog.OnNewDoubleInputListener()
					{
						@Override
						public void onNewDoubleInput(double val)
						{
							if (paramSet.number != null)
							{
								paramSet.number.fromDouble(val);
								transferToDB(2);
							}
						}
					}
				);


			// Thresholds use 1 as the second display argument, while the zero offsets use 3.
			paramSet.param.set7SegProperties(5, 1);
			paramSet.param.setEnabled(!isReadOnly());

			paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().pressure);

			paramSet.param.setTitle(paramSet.titleID);
			
			// Views are added to the display in array order: error thresholds first, then zero
			// offsets, then temperature thresholds.
			sensorsDisplay.addParameterSetView(paramSet.param);

			paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener()
				{
					@Override
					public void onChange(int absSens, float diffSens, float relSens)
					{
						// Converts the view's value to inHg before changing it. A wheel step of
						// diffSens 500 adds 20 × 500 / 10000 = 1.0 inHg.
						float currentErrorThreshold = (Float) paramSet.param.getValue().to(NonSI.INCH_OF_MERCURY).getValue();
						currentErrorThreshold += 20.0f * diffSens / 10000;

						// Passing a bound stops the wheel, and the value is still capped and
						// shown. For example, 30.5 + 1.0 = 31.5 becomes 31.
						if (isThresholdOverflow(currentErrorThreshold, PRESSURETHRESHOLD_MIN, PRESSURETHRESHOLD_MAX))
						{
							paramSet.param.stopWheel();
						}

						currentErrorThreshold = capThreshold(currentErrorThreshold, PRESSURETHRESHOLD_MIN, PRESSURETHRESHOLD_MAX);
						paramSet.param.setValue(Measure.valueOf(currentErrorThreshold, NonSI.INCH_OF_MERCURY));
					}

					@Override
					public void onStop(int relSens)
					{
						// Only the final wheel value is saved. Intermediate onChange calls update
						// just the view.
						if (paramSet.number != null)
						{
							float tmpVal = (Float) paramSet.param.getValue().to(NonSI.INCH_OF_MERCURY).getValue();
							paramSet.number.fromDouble(tmpVal);
							transferToDB(2);
						}
					}
				});
		}

		for (final ParamSetVars paramSet : paramZeroArray)
		{
			// Zero-offset input is limited to ZEROCALIB_MIN through ZEROCALIB_MAX, the same ±1.0
			// inHg range that calibration caps to.
			paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, ZEROCALIB_MIN, ZEROCALIB_MAX,
					new NwkDialog.OnNewDoubleInputListener()
					{
						@Override
						public void onNewDoubleInput(double val)
						{
							if (paramSet.number != null)
							{
								paramSet.number.fromDouble(val);
								transferToDB(2);
							}
						}
					}
				);
			// The zero offsets use a 3 where the thresholds use 1, so these views are set up
			// differently from the threshold views.
			paramSet.param.set7SegProperties(5, 3);
			paramSet.param.setEnabled(!isReadOnly());

			paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().pressure);

			paramSet.param.setTitle(paramSet.titleID);
			sensorsDisplay.addParameterSetView(paramSet.param);

			paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener()
			{
				@Override
				public void onChange(int absSens, float diffSens, float relSens)
				{
					float currentZeroCalib = (Float) paramSet.param.getValue().to(NonSI.INCH_OF_MERCURY).getValue();

					// The fine step is 100 times smaller than for thresholds: diffSens 500 adds
					// 0.2 × 500 / 10000 = 0.01 inHg.
					currentZeroCalib += 0.2f * diffSens / 10000;
					if (isThresholdOverflow(currentZeroCalib, ZEROCALIB_MIN, ZEROCALIB_MAX))
					{
						paramSet.param.stopWheel();
					}

					currentZeroCalib = capThreshold(currentZeroCalib, ZEROCALIB_MIN, ZEROCALIB_MAX);
					paramSet.param.setValue(Measure.valueOf(currentZeroCalib, NonSI.INCH_OF_MERCURY));
				}

				@Override
				public void onStop(int relSens)
				{
					if (paramSet.number != null)
					{
						float tmpVal = (Float) paramSet.param.getValue().to(NonSI.INCH_OF_MERCURY).getValue();
						paramSet.number.fromDouble(tmpVal);
						transferToDB(2);
					}
				}
			});
		}

		for (final ParamSetVarsTemp paramSet : paramTemp)
		{
			// Temperature thresholds follow the same pattern as pressure, but in Celsius and with
			// the ±99/100 bounds.
			paramSet.param.set7SegDefaultOnClickListener(paramSet.titleID, TEMPERATURETHRESHOLD_MIN, TEMPERATURETHRESHOLD_MAX,
				new NwkDialog.OnNewDoubleInputListener()
				{
					@Override
					public void onNewDoubleInput(double val)
					{
						if (paramSet.number != null)
						{
							paramSet.number.fromDouble(val);
							transferToDB(2);
						}
					}
				}
			);
			paramSet.param.set7SegProperties(5, 1);
			paramSet.param.setEnabled(!isReadOnly());

			paramSet.param.setDisplayUnit(NwkGlobals.getUnitBundle().temperature);

			paramSet.param.setTitle(paramSet.titleID);
			sensorsDisplay.addParameterSetView(paramSet.param);


			paramSet.param.setOnWheelChangeListener(new SideWheelView.OnChangeListener()
			{
				@Override
				public void onChange(int absSens, float diffSens, float relSens)
				{
					// A step of diffSens 500 adds 1.0 °C. The value is capped to the temperature
					// range before it is shown.
					float currentErrorThreshold = (Float) paramSet.param.getValue().to(SI.CELSIUS).getValue();
					currentErrorThreshold += 20.0f * diffSens / 10000;

					if (isThresholdOverflow(currentErrorThreshold, TEMPERATURETHRESHOLD_MIN, TEMPERATURETHRESHOLD_MAX))
					{
						paramSet.param.stopWheel();
					}

					currentErrorThreshold = capThreshold(currentErrorThreshold, TEMPERATURETHRESHOLD_MIN, TEMPERATURETHRESHOLD_MAX);
					paramSet.param.setValue(Measure.valueOf(currentErrorThreshold, SI.CELSIUS));
				}

				@Override
				public void onStop(int angle)
				{
					if (paramSet.number != null)
					{
						float tmpVal = (Float) paramSet.param.getValue().to(SI.CELSIUS).getValue();
						paramSet.number.fromDouble(tmpVal);
						transferToDB(2);
					}
				}
			});
		}

		/*
		 * Add the sensor main view to its place in main layout.
		 */
		main.addView(sensorsDisplay);

		/* Autosizes all boxes' positions etc. */
		sensorsDisplay.SetSensorsDisplayParams();

		// The RSSI indicator is turned on after layout. transferToWidgets supplies its value
		// through the "rssi" key.
		sensorsDisplay.showRSSIIndicator(true);
	}

	@Override
	public void onDestroy()
	{
		// Unregisters the view registered in onCreate, then releases the display created there.
		super.onDestroy();
		NwkDebugClient.ViewMapper.unregisterView(new ViewContainer(findViewById(android.R.id.content).getRootView(), this.getClass().getSimpleName()));
		sensorsDisplay.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void transferToWidgets()
	{
		// Runs only when mCursor has a first row. An empty or missing cursor leaves the widgets
		// unchanged apart from the superclass's work.
		super.transferToWidgets();
		if ((mCursor != null) && (mCursor.moveToFirst() == true))
		{
			HashMap<String, Object> myMap;
			int enableFlagsCombo;
			boolean p2En, p3En;

			NwkNode_TypePressure tempNode = (NwkNode_TypePressure)mNode;
			myMap = new HashMap<String, Object>();



			/* Set node name */
			String nameStr = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
			if (nameStr != null)
			{
				myMap.put("nameGauge", nameStr);
			}

			// Any nonzero special status turns on external lighting on all three pressure widgets.
			boolean extLightEn = (tempNode.getSpecialStatus() != 0);

			((PressureThermoView)sensorsDisplay.pressureWidget).enableExternalLighting(extLightEn);
			((PressureThermoView)sensorsDisplay.pressureWidget2).enableExternalLighting(extLightEn);
			((PressureThermoView)sensorsDisplay.pressureWidget3).enableExternalLighting(extLightEn);

			String rawStatus = tempNode.createStatusString();
			Log.d("NwkNodeActivity", "--> transferToWidgets : rawStatus : " + rawStatus);

			/* Set status-related information */
			if (rawStatus != null)
			{
				int statusMsgID = NwkSensor.Constants.Status.fetchMessageID(rawStatus);
				int statusID = NwkSensor.Constants.Status.fetchStatus(rawStatus);

				// The message text comes from a resource ID derived from the status string. It is
				// set only when the node returns a status string.
				myMap.put("msg", getResources().getString(statusMsgID));

				/* Set appropriate status */
				switch (statusID)
				{
					// Only status values 0 to 3 set "statusFlag". Any other value leaves the key
					// out of the map.
					case 0:
						myMap.put("statusFlag", 0);
					break;
					case 1:
						myMap.put("statusFlag", 1);
					break;
					case 2:
						myMap.put("statusFlag", 2);
					break;
					case 3:
						myMap.put("statusFlag", 3);
					break;
					default:
					break;
				}
			}

			((PressureThermoView)sensorsDisplay.pressureWidget).setDisplayUnits(NwkGlobals.getUnitBundle());
			((PressureThermoView)sensorsDisplay.pressureWidget2).setDisplayUnits(NwkGlobals.getUnitBundle());
			((PressureThermoView)sensorsDisplay.pressureWidget3).setDisplayUnits(NwkGlobals.getUnitBundle());

			// The shortcut values are added only when present, cast to float like every numeric
			// entry.
			if (tempNode.getData1Shortcut() != null)
			{
				myMap.put("data1", (float)tempNode.getData1Shortcut().toDouble());
			}
			
			if (tempNode.getData2Shortcut() != null)
			{
				myMap.put("data2", (float)tempNode.getData2Shortcut().toDouble());
			}

			// A view is left alone while its wheel is turning, so a refresh never overwrites a
			// value the user is dragging. The "threshold" key is then also left out.
			if (mParamSet_pressureThreshold_error.isWheelMoving() == false)
			{
				mParamSet_pressureThreshold_error.setValue(Measure.valueOf((float)tempNode.mMinPressure.toDouble(), NonSI.INCH_OF_MERCURY));

				myMap.put("threshold", (float)tempNode.mMinPressure.toDouble());
			}

			if (mParamSet_pressureThreshold_error2.isWheelMoving() == false)
			{
				mParamSet_pressureThreshold_error2.setValue(Measure.valueOf((float)tempNode.mMinPressure2.toDouble(), NonSI.INCH_OF_MERCURY));

				myMap.put("threshold2", (float)tempNode.mMinPressure2.toDouble());
			}
			
			if (mParamSet_pressureThreshold_error3.isWheelMoving() == false)
			{
				mParamSet_pressureThreshold_error3.setValue(Measure.valueOf((float)tempNode.mMinPressure3.toDouble(), NonSI.INCH_OF_MERCURY));

				myMap.put("threshold3", (float)tempNode.mMinPressure3.toDouble());
			}			

			// Zero offsets and temperature thresholds update only their parameter views. No map
			// keys are added for them.
			if (mParamSet_pressureZeroOffset.isWheelMoving() == false)
			{
				mParamSet_pressureZeroOffset.setValue(Measure.valueOf((float)tempNode.mCalibZero.toDouble(), NonSI.INCH_OF_MERCURY));
			}

			if (mParamSet_pressureZeroOffset2.isWheelMoving() == false)
			{
				mParamSet_pressureZeroOffset2.setValue(Measure.valueOf((float)tempNode.mCalibZero2.toDouble(), NonSI.INCH_OF_MERCURY));
			}
			
			if (mParamSet_pressureZeroOffset3.isWheelMoving() == false)
			{
				mParamSet_pressureZeroOffset3.setValue(Measure.valueOf((float)tempNode.mCalibZero3.toDouble(), NonSI.INCH_OF_MERCURY));
			}

			if (mParamSet_temperatureThreshold_hi.isWheelMoving() == false)
			{
				mParamSet_temperatureThreshold_hi.setValue(Measure.valueOf((float)tempNode.mTempThresholdHi.toDouble(), SI.CELSIUS));
			}
			
			if (mParamSet_temperatureThreshold_lo.isWheelMoving() == false)
			{
				mParamSet_temperatureThreshold_lo.setValue(Measure.valueOf((float)tempNode.mTempThresholdLo.toDouble(), SI.CELSIUS));
			}

			// A fixed value of 0.2 is sent each time, regardless of the node.
			myMap.put("thresholdDerivative", 0.2f);

			String MACstr = mCursor.getString(mCursor.getColumnIndexOrThrow("mac"));
			if (MACstr != null)
			{
				myMap.put("MACaddress", MACstr);
			}

			String serialNoStr = mCursor.getString(mCursor.getColumnIndexOrThrow("serialNumber"));
			if (serialNoStr != null)
			{
				myMap.put("serialNo", serialNoStr);
			}

			// The network and channel come from the global RF defaults, not from the cursor row.
			myMap.put("networkId", NwkGlobals.RF.getDefaultNwk());
			myMap.put("channelId", NwkGlobals.RF.getDefaultCh());

			myMap.put("batteryLevelPercent", (float)tempNode.mPower.toDouble());
			myMap.put("batteryLevelVolt", (float)tempNode.mVoltage.toDouble());

			// A special status of exactly 1 sends -666 in place of the node's RSSI. Other values,
			// including nonzero ones that turn on lighting, send the real RSSI.
			if (tempNode.getSpecialStatus() == 1)
			{
				myMap.put("rssi", -666);
			}
			else
			{
				myMap.put("rssi", tempNode.getRSSI());
			}

			/* Show the second and third sensors only when present */
			p2En = !NwkNode_TypePressure.isPressureSensorNonexistent(tempNode.mPressureRaw2);
			p3En = !NwkNode_TypePressure.isPressureSensorNonexistent(tempNode.mPressureRaw3);

			// The zero-corrected readings of sensors 2 and 3 go in as "data3" and "data4", and
			// only when that sensor is present.
			if (p2En)
			{
				myMap.put("data3", (float)tempNode.mPressureZeroCorrected2.toDouble());
			}
			
			if (p3En)
			{
				myMap.put("data4", (float)tempNode.mPressureZeroCorrected3.toDouble());
			}

			// The threshold and offset views for sensors 2 and 3 are removed from layout with GONE
			// when the sensor is absent.
			mParamSet_pressureThreshold_error2.setVisibility(p2En ? View.VISIBLE : View.GONE);
			mParamSet_pressureZeroOffset2.setVisibility(p2En ? View.VISIBLE : View.GONE);
			mParamSet_pressureThreshold_error3.setVisibility(p3En ? View.VISIBLE : View.GONE);
			mParamSet_pressureZeroOffset3.setVisibility(p3En ? View.VISIBLE : View.GONE);

			// Bit 1 is always set, bit 2 marks sensor 2 and bit 4 marks sensor 3. For example,
			// sensor 2 present and sensor 3 absent gives 1 | 2 = 3.
			enableFlagsCombo = 1;
			if (p2En)
				enableFlagsCombo |= 2;
			if (p3En)
				enableFlagsCombo |= 4;

			myMap.put("enableFlags", enableFlagsCombo);

			// The whole map is handed over in one call. The temperature indicator is then shown
			// only when the node reports a valid temperature.
			sensorsDisplay.setSensorCfg(myMap);
			sensorsDisplay.showTemperatureIndicator(tempNode.isTemperatureValid());
		}
	}

}
