/*
 * Builds the task state subclass for a qualifier: the type ID decoded from the qualifier by
 * BtQuery picks a class from a fixed table, which is instantiated by reflection and then
 * initialized with the link's handlers, resolver, match list and stream. The result is null when
 * the type has no entry or instantiation fails, so callers must check it.
 */
package nwk.baseStation.smartrek.bluetoothLink;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;

import java.io.OutputStream;
import java.util.ArrayList;

public class BluetoothTaskStateFactory {
	// qualifier type ID -> task state class instantiated for the host
	private static final SparseArray<Class<?>> mClassMap_Host;
	static {
		mClassMap_Host = new SparseArray<Class<?>>();
		mClassMap_Host.append(5, BluetoothTaskState_LongNode.class);
		mClassMap_Host.append(7, BluetoothTaskState_Handheld.class);
	}

	public static BluetoothTaskState createTaskHost(		ContentValues cv,
																			String mac,
																			long qualifierID,
																			Context _context,
																			Handler _mainTkHandler,			Handler _globalTkHandler,
																			ContentResolver _contentResolver,
																			ArrayList<nwk.baseStation.smartrek.bluetoothLink.BluetoothRx.RegExpMatcher> _rxRawMatchList,
																			OutputStream _outputStream
																		) {
		// Delegates with the host table; the main task handler becomes the state's handler and the
		// global one its globalHandler.
		return( createTask_op(	mClassMap_Host,
														cv, mac, qualifierID,
														_context,
														_mainTkHandler,			_globalTkHandler,
														_contentResolver,
														_rxRawMatchList,
														_outputStream
													)
					);
	}

	private static BluetoothTaskState createTask_op(	SparseArray<Class<?>> _classMap,
																						ContentValues cv,
																						String mac,
																						long qualifierID,
																						Context _context,
																						Handler _mainTkHandler,			Handler _globalTkHandler,
																						ContentResolver _contentResolver,
																						ArrayList<nwk.baseStation.smartrek.bluetoothLink.BluetoothRx.RegExpMatcher> _rxRawMatchList,
																						OutputStream _outputStream
																					) {
		BluetoothTaskState bt = null;

		int qualifierTypeID = BtQuery.decodeQualifierTypeID(qualifierID);
		Class<?> bts = _classMap.get(qualifierTypeID);
		if (bts != null) {							// if type found: bingo
			BluetoothTaskState tmp = null;

			try {
				// newInstance needs an accessible no-argument constructor; if it throws, the stack
				// trace is printed and tmp stays null.
				tmp = (BluetoothTaskState)bts.newInstance();
			} catch (Exception ee) {
				ee.printStackTrace();
			}

			if (tmp != null) {
				bt = tmp;
				// initialize ends by calling the subclass's onCreate, so the returned object is
				// already set up.
				bt.initialize(cv, mac, qualifierID, _context, _mainTkHandler, _globalTkHandler,
										_contentResolver,
										_rxRawMatchList,
										_outputStream
									);

			}
		}

		// Null when the type is unmapped or construction failed.
		return(bt);
	}

}
