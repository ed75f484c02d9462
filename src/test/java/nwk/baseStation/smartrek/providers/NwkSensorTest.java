/*
 * Checks that the program's sensor content provider keeps a CO2 node row that the node model reads
 * back consistently: the row is inserted with default values, updated by URI with a decoded
 * reading, updated by a name selection with new thresholds, and then deleted. readBack rebuilds a
 * node from the row's type, configuration and data columns, so each assertion sees what the store
 * really holds.
 */
package nwk.baseStation.smartrek.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.StartTest;
import nwk.baseStation.smartrek.providers.node.NwkNode;

@RunWith(RobolectricTestRunner.class)
public class NwkSensorTest {

	@After
	public void stopProgram() {
		StartTest.stopProgram();
	}

	/**
	 * The mac selection must match a row, or the assertion fails. The configuration is decoded
	 * before the data.
	 */
	static NwkNode readBack(ContentResolver cr, String mac) {
		Cursor c = cr.query(NwkSensor.Sensors.CONTENT_URI, NwkSensor.projection, "mac=?", new String[] { mac }, null);
		assertTrue(c.moveToFirst());
		NwkNode node = NwkSensor.Constants.Type.createNode(c.getInt(c.getColumnIndexOrThrow("type")));
		node.decodeConfigString(c.getString(c.getColumnIndexOrThrow("configuration")));
		node.decodeDataString(c.getString(c.getColumnIndexOrThrow("data")));
		c.close();
		return node;
	}

	/** A CO2 node is stored, gets a reading, has its threshold edited and is deleted, through the program's store. */
	@Test
	public void storeKeepsNodesThatTheModelsReadBack() throws Exception {
		Activity screen = StartTest.startProgram();
		ContentResolver cr = screen.getContentResolver();

		ContentValues values = new ContentValues();
		// Defaults for type 37 are filled first; type, name and mac then override them.
		NwkSensorMisc.fillDefaultContentValuesForNewNode(values, 37, true);
		values.put("type", 37);
		values.put("name", "Sugar shack");
		values.put("mac", "10.0.0.7");
		Uri uri = cr.insert(NwkSensor.Sensors.CONTENT_URI, values);
		assertNotNull(uri);
		// The default status put into values carries the OK message id.
		assertEquals(R.string.ok, NwkSensor.Constants.Status.fetchMessageID(values.getAsString("status")));

		// a reading of 1200 ppm at 4.1 V
		NwkNode node = readBack(cr, "10.0.0.7");
		assertTrue(node.decodeUnwrappedReply(new byte[] { (byte) 0x9E, (byte) 200, 82, (byte) 0xB0, 0x04 }));
		ContentValues reading = new ContentValues();
		reading.put("data", node.encodeDataString());
		reading.put("status", node.createStatusString());
		// Updating by the inserted URI touches exactly one row.
		assertEquals(1, cr.update(uri, reading, null, null));
		node = readBack(cr, "10.0.0.7");
		assertEquals("1200ppm", node.getShortDescription(screen, false));
		// Status strings read level, then a colon, then the message id: here 0 with OK.
		assertEquals("0:" + R.string.ok, node.createStatusString());

		// the high threshold edited to 1000 ppm: warning once stored and read back
		node.decodeConfigString("CO2LOWTHRESHOLD=400;CO2HITHRESHOLD=1000");
		ContentValues cfg = new ContentValues();
		cfg.put("configuration", node.encodeConfigString());
		assertEquals(1, cr.update(NwkSensor.Sensors.CONTENT_URI, cfg, "name=?", new String[] { "Sugar shack" }));
		node = readBack(cr, "10.0.0.7");
		assertEquals(NwkSensor.Constants.Status.constructRawStatus(1, R.string.status_warning_hiCO2), node.createStatusString());

		assertEquals(1, cr.delete(uri, null, null));
		// Querying by the deleted row's id finds no row.
		Cursor c = cr.query(ContentUris.withAppendedId(NwkSensor.Sensors.CONTENT_URI, ContentUris.parseId(uri)), null, null, null, null);
		assertFalse(c.moveToFirst());
		c.close();
	}
}
