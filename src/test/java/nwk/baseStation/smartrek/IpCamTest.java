/*
 * Exercises the IP camera feature under Robolectric with native graphics. A local HTTP camera
 * server supplies frames, while a catalogue server is started only inside the test that needs it,
 * on a port reserved earlier and published through a system property. Tests add cameras through
 * the settings dialogs, check the INI files written under external storage, wait for frames on the
 * camera tab and crop them by drawing on a view. The serializers and the grid layout are also
 * checked on their own. Background work runs on real threads, so waitFor polls while pumping the
 * main looper.
 */
package nwk.baseStation.smartrek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import ipcam.CamCatalogueServer;
import ipcam.IpCamServer;
import nwk.baseStation.smartrek.util.CamConfigSerializer;
import nwk.baseStation.smartrek.util.CamMappingSerializer;
import nwk.baseStation.smartrek.views.GridCam;
import nwk.baseStation.smartrek.views.ImageViewCamV2;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IpCamTest {

	@After
	public void stopProgram() {
		StartTest.stopProgram();
	}
	/**
	 * Two camera models in the INI layout the catalogue serves; each lists URL mappings with an
	 * IPADDRESS placeholder and default ports, which the serializer test reads back by index.
	 */
	static final String CATALOGUE = "[GeneralInfos]\nNumberOfCams=2\n"
			+ "[Camera_0]\nName=Globex 100\nMappingsCount=2\nMapping_0=http://IPADDRESS/snapshot.jpg\nMapping_1=http://IPADDRESS/video.mjpg\n"
			+ "DefaultPortsCount=2\nDefaultPort_0=8081\nDefaultPort_1=8082\n"
			+ "[Camera_1]\nName=Globex 200\nMappingsCount=2\nMapping_0=http://IPADDRESS/cgi/jpg\nMapping_1=http://IPADDRESS/cgi/mjpg\n"
			+ "DefaultPortsCount=2\nDefaultPort_0=80\nDefaultPort_1=80\n";

	/**
	 * sCam lives for the whole class; sCatalogue is created only inside the catalogue test, so
	 * other tests run with nothing listening on sCataloguePort.
	 */
	static IpCamServer sCam;
	static CamCatalogueServer sCatalogue;
	static int sCataloguePort;
	static File sCatalogueFile;

	@BeforeClass
	public static void startStandIns() throws Exception {
		sCam = new IpCamServer(0);
		sCatalogueFile = File.createTempFile("catalogue", ".ini");
		FileUtils.writeStringToFile(sCatalogueFile, CATALOGUE, "UTF-8");
		// Borrows a free port from the OS and releases it, so the catalogue server can bind it
		// later; the URL set below points there before any server listens, which makes the first
		// test's catalogue request fail.
		ServerSocket free = new ServerSocket(0);
		sCataloguePort = free.getLocalPort();
		free.close();
		System.setProperty("nwk.camCatalogueUrl", "http://127.0.0.1:" + sCataloguePort + "/IpCamList.php");
	}

	@AfterClass
	public static void stopStandIns() {
		sCam.stop();
	}

	@Before
	public void setUp() throws Exception {
		// External storage must be mounted because the camera INI files are written under its
		// directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context ctx = RuntimeEnvironment.getApplication();
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007F;
		dhcp.netmask = 0x00FFFFFF;
		Shadows.shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		// Saving an empty list clears cameras left behind by an earlier test.
		NwkGlobals.IPCam.saveSettings(ctx, new ArrayList<NwkGlobals.IPCam.IpCamSet>());
	}

	/**
	 * Polls cond, idling the main looper for 20 ms of Robolectric time and then sleeping 20 ms of
	 * real time, and fails after 15 seconds of wall clock; both steps are needed because results
	 * from background threads are handled on the main looper.
	 */
	static void waitFor(String what, Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!cond.call()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}

	/**
	 * Path relative to external storage; CamConfigSerializer is given the same path with a leading
	 * slash.
	 */
	static File camConfigFile() {
		return new File(Environment.getExternalStorageDirectory(), "Acme/Globex/Cam/CamConfig.ini");
	}

	/** Opens the settings screen's camera list dialog and returns its list. */
	static ListView openCamList(NwkConfigActivity settings) {
		SettingsTest.tap(settings, "ipCamList");
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_camlist_config_list);
	}

	/** Taps a row of the camera list; returns the camera dialog once the catalogue request is over. */
	static AlertDialog tapCamRow(ListView list, int row) throws Exception {
		// Tapping the last row adds a camera and tapping an earlier row edits one: three saved
		// cameras give four rows below.
		list.performItemClick(null, row, row);
		// The dialog is taken only once no live thread named HttpHelper remains, meaning the
		// catalogue request has ended.
		waitFor("the catalogue request", new Callable<Boolean>() {
			public Boolean call() {
				for (Thread t : Thread.getAllStackTraces().keySet())
					if (t.getName().equals("HttpHelper")) return false;
				return true;
			}
		});
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void fillCam(AlertDialog dlg, String name, int port, String uri, int mode) {
		((EditText) dlg.findViewById(R.id.select_ip_cam_name)).setText(name);
		((EditText) dlg.findViewById(R.id.select_ip_cam_lan_ip)).setText("127.0.0.1");
		((EditText) dlg.findViewById(R.id.select_ip_cam_lan_port)).setText(Integer.toString(port));
		((EditText) dlg.findViewById(R.id.select_ip_cam_wan_ip)).setText("127.0.0.1");
		((EditText) dlg.findViewById(R.id.select_ip_cam_wan_port)).setText(Integer.toString(port));
		((EditText) dlg.findViewById(R.id.select_ip_cam_uri)).setText(uri);
		((Spinner) dlg.findViewById(R.id.select_ip_cam_mode)).setSelection(mode);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The camera tab, opened after the settings were closed. */
	static Activity showCamTab(TabActivity main) throws Exception {
		return StartTest.openTab(main, NwkIpCamActivityV2.TAB_TAG);
	}

	/**
	 * Camera views are looked up by an id equal to their position; the result stays null until a
	 * bitmap drawable is shown.
	 */
	static Bitmap frame(Activity cams, int index) {
		ImageViewCamV2 v = (ImageViewCamV2) cams.findViewById(index);
		return (v != null && v.getDrawable() instanceof BitmapDrawable) ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
	}

	/**
	 * Reads the view's private mMessageText by reflection; the view at index must be an
	 * ImageViewCamV2, or get throws.
	 */
	static String message(Activity cams, int index) throws Exception {
		Field f = ImageViewCamV2.class.getDeclaredField("mMessageText");
		f.setAccessible(true);
		return (String) f.get(cams.findViewById(index));
	}

	/**
	 * Uses the same down and event time, then drains the looper so anything the view posted runs
	 * before the next event.
	 */
	static void touch(ImageViewCamV2 v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void camerasAddedInSettingsShowFramesOnTheTabAndZoom() throws Exception {
		TabActivity main = (TabActivity) StartTest.startProgram();
		NwkConfigActivity settings = SettingsTest.openSettings(main);
		ListView list = openCamList(settings);
		// no catalogue and no cached one: the model list holds "other" alone
		AlertDialog dlg = tapCamRow(list, 0);
		assertEquals(1, ((Spinner) dlg.findViewById(R.id.select_ip_cam_model)).getAdapter().getCount());
		// a first camera whose address is no URL gets no stream, and the others keep theirs
		fillCam(dlg, "Off", sCam.getPort(), "nothing", 0);
		fillCam(tapCamRow(list, 1), "Gate", sCam.getPort(), "http://IPADDRESS/snapshot.jpg", 0);
		// Despite port 9999 in the URI, the frames awaited below at index 2 show that the stream
		// reaches sCam, and the config stores sCam's port as the LAN port.
		fillCam(tapCamRow(list, 2), "Yard", sCam.getPort(), "http://IPADDRESS:9999/video.mjpg", 1);
		// Three cameras plus the add row.
		assertEquals(4, list.getAdapter().getCount());
		((AlertDialog) ShadowDialog.getLatestDialog()).dismiss();

		CamConfigSerializer ini = new CamConfigSerializer("/Acme/Globex/Cam/CamConfig.ini");
		ini.loadFromFile();
		assertEquals(3, ini.size());
		assertEquals(0, ini.getMode("Gate"));
		assertEquals(1, ini.getMode("Yard"));
		assertEquals(sCam.getPort(), ini.getLanPort("Yard"));

		final Activity cams = showCamTab(main);
		waitFor("frames of both cameras", new Callable<Boolean>() {
			public Boolean call() {
				Bitmap a = frame(cams, 1), b = frame(cams, 2);
				return a != null && b != null && a.getWidth() == IpCamServer.WIDTH && b.getWidth() == IpCamServer.WIDTH;
			}
		});

		// a rectangle drawn in the bottom right quadrant of the second camera, then tapped: its frames are cropped to it
		final ImageViewCamV2 yard = (ImageViewCamV2) cams.findViewById(2);
		waitFor("the grid layout", new Callable<Boolean>() {
			public Boolean call() {
				return yard.getWidth() > 0;
			}
		});
		// Maps frame pixels to view pixels as a centred fit-inside scale would: s is the smaller
		// ratio, and ox and oy are the margins. For example, a view twice the frame's width and
		// exactly its height gives s = 1, ox = WIDTH/2 and oy = 0.
		float sx = yard.getWidth() / (float) IpCamServer.WIDTH, sy = yard.getHeight() / (float) IpCamServer.HEIGHT;
		float s = Math.min(sx, sy);
		float ox = (yard.getWidth() - IpCamServer.WIDTH * s) / 2, oy = (yard.getHeight() - IpCamServer.HEIGHT * s) / 2;
		// Drags from frame point (200,140) to (300,220) to draw the rectangle, then taps inside it
		// at (250,180) to apply the crop.
		touch(yard, MotionEvent.ACTION_DOWN, ox + 200 * s, oy + 140 * s);
		touch(yard, MotionEvent.ACTION_MOVE, ox + 300 * s, oy + 220 * s);
		touch(yard, MotionEvent.ACTION_UP, ox + 300 * s, oy + 220 * s);
		touch(yard, MotionEvent.ACTION_DOWN, ox + 250 * s, oy + 180 * s);
		touch(yard, MotionEvent.ACTION_UP, ox + 250 * s, oy + 180 * s);
		// A frame narrower than half the full width marks the switch to cropped frames.
		waitFor("a cropped frame", new Callable<Boolean>() {
			public Boolean call() {
				Bitmap b = frame(cams, 2);
				return b != null && b.getWidth() < IpCamServer.WIDTH / 2;
			}
		});
		Bitmap zoomed = frame(cams, 2);
		// The centre of the cropped frame is expected to be yellow (high red and green, low blue),
		// while camera 1 keeps its full width.
		int c = zoomed.getPixel(zoomed.getWidth() / 2, zoomed.getHeight() / 2);
		assertTrue("yellow: " + Integer.toHexString(c), Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) < 80);
		assertEquals(IpCamServer.WIDTH, frame(cams, 1).getWidth());
	}

	@Test
	public void catalogueFillsTheDialogAndFallsBackToItsCacheAndDeleteAndErrorsWork() throws Exception {
		TabActivity main = (TabActivity) StartTest.startProgram();
		NwkConfigActivity settings = SettingsTest.openSettings(main);
		ListView list = openCamList(settings);

		// The catalogue server now listens on the port reserved in startStandIns, so the model
		// spinner offers both models plus the fallback entry, three items in all.
		sCatalogue = new CamCatalogueServer(sCataloguePort, sCatalogueFile);
		AlertDialog dlg = tapCamRow(list, 0);
		Spinner model = (Spinner) dlg.findViewById(R.id.select_ip_cam_model);
		assertEquals(3, model.getAdapter().getCount());
		assertEquals("Globex 100", model.getAdapter().getItem(0));
		model.setSelection(0);
		ShadowLooper.idleMainLooper();
		EditText uri = (EditText) dlg.findViewById(R.id.select_ip_cam_uri);
		// Choosing a model fills the URI from its first mapping and disables the field, and fills
		// the LAN port from its first default port.
		assertEquals("http://IPADDRESS/snapshot.jpg", uri.getText().toString());
		assertFalse(uri.isEnabled());
		assertEquals("8081", ((EditText) dlg.findViewById(R.id.select_ip_cam_lan_port)).getText().toString());
		// With port 1 nothing answers this camera, which the connection-error check below relies
		// on; by the time it is saved, the catalogue has been cached as CamMapping.ini.
		fillCam(dlg, "Dead", 1, "http://IPADDRESS/video.mjpg", 1);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Acme/Globex/Cam/CamMapping.ini").exists());
		// editing it: its model is selected
		dlg = tapCamRow(list, 0);
		assertEquals(0, ((Spinner) dlg.findViewById(R.id.select_ip_cam_model)).getSelectedItemPosition());
		dlg.dismiss();

		// server down: the cached catalogue is offered, with the camera's model selected
		sCatalogue.stop();
		dlg = tapCamRow(list, 0);
		model = (Spinner) dlg.findViewById(R.id.select_ip_cam_model);
		// The cached file yields the same three entries even though the request fails.
		assertEquals(3, model.getAdapter().getCount());
		assertEquals(0, model.getSelectedItemPosition());
		dlg.dismiss();

		// a camera whose address answers nothing shows its connection error
		final Activity cams = showCamTab(main);
		waitFor("the connection error", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "Error: Connection issue".equals(message(cams, 0));
			}
		});

		// deleting it removes it from the file
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		findList(ShadowDialog.getLatestDialog().getWindow().getDecorView()).performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		assertEquals(0, NwkGlobals.IPCam.getIpCamList().size());
		assertTrue(FileUtils.readFileToString(camConfigFile(), "UTF-8").contains("NumberOfCams=0"));
	}

	/**
	 * Depth-first search for the first ListView under v, with v itself included; returns null if
	 * there is none.
	 */
	static ListView findList(android.view.View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		}
		return null;
	}

	@Test
	public void iniSerializersRoundTripAndRefuseBadIntegersAndMissingFiles() throws Exception {
		// Uses a separate path so the round trip leaves the program's own config file alone.
		CamConfigSerializer out = new CamConfigSerializer("/Test/Cam/CamConfig.ini");
		out.addOrReplace("Gate", "Globex 100", "10.0.0.5", "gate.example", 8081, 18081, "admin", "pw", "http://IPADDRESS/snapshot.jpg", 0);
		out.addOrReplace("Yard", "", "10.0.0.6", "", 80, 80, "", "", "http://IPADDRESS/video.mjpg", 1);
		// Names match without regard to case: "gate" replaces "Gate", leaving two cameras, and the
		// later LAN IP wins.
		out.addOrReplace("gate", "Globex 200", "10.0.0.7", "", 80, 80, "", "", "", 1); // same name: replaces
		out.saveToFile();
		CamConfigSerializer in = new CamConfigSerializer("/Test/Cam/CamConfig.ini");
		in.loadFromFile();
		assertEquals(2, in.size());
		assertEquals("10.0.0.7", in.getLanIP("Gate"));
		assertEquals(80, in.getWanPort("Yard"));
		// Cameras can also be read by index; after the replacement, Yard sits at index 1.
		assertEquals("http://IPADDRESS/video.mjpg", in.getUri(1));

		try {
			// A non-numeric LanPort makes loading throw; any exception type is accepted.
			in.loadFromString("[GeneralInfos]\nNumberOfCams=1\n[Camera_0]\nName=Bad\nLanPort=eighty\n");
			fail("a port that is not a number is refused");
		} catch (Exception e) {
			// expected
		}
		try {
			// A missing file is reported as FileNotFoundException rather than as an empty list.
			in.loadFromFile("/Test/Cam/Missing.ini");
			fail("a missing file is reported");
		} catch (FileNotFoundException e) {
			// expected
		}

		// The catalogue text is split into lines, parsed, saved, and then parsed again from disk.
		CamMappingSerializer catalogue = new CamMappingSerializer("/Test/Cam/CamMapping.ini");
		ArrayList<String> lines = new ArrayList<String>();
		for (String l : CATALOGUE.split("\n")) lines.add(l);
		catalogue.loadFromStringArray(lines);
		catalogue.saveToFile("/Test/Cam/CamMapping.ini");
		CamMappingSerializer cached = new CamMappingSerializer("/Test/Cam/CamMapping.ini");
		cached.loadFromFile("/Test/Cam/CamMapping.ini");
		assertEquals(2, cached.size());
		assertEquals("http://IPADDRESS/video.mjpg", cached.get(0).getMapping(1));
		assertEquals(8082, cached.get(0).getDefaultPort(1));
		// A mapping index past the end yields an empty string instead of throwing.
		assertEquals("", cached.get(1).getMapping(5));
	}

	@Test
	public void gridPutsCeilSqrtCellsALineAndKeepsTheFrameAspect() throws Exception {
		// Drives GridCam's computation directly over a 600 x 1000 area with three views, giving
		// ceil(sqrt(3)) = 2 cells per line.
		Context ctx = RuntimeEnvironment.getApplication();
		GridCam grid = new GridCam(ctx);
		grid.setOrientation(GridCam.VERTICAL);
		grid.setWidthMem(600);
		grid.setHeightMem(1000);
		ArrayList<ImageViewCamV2> views = new ArrayList<ImageViewCamV2>();
		ArrayList<android.widget.LinearLayout> cells = new ArrayList<android.widget.LinearLayout>();
		for (int i = 0; i < 3; i++) {
			views.add(new ImageViewCamV2(ctx));
			cells.add(new android.widget.LinearLayout(ctx));
		}
		// Only the first view has a bitmap, 200 x 100, and its 2:1 aspect sets the cells: 600 / 2
		// = 300 wide and 300 / 2 = 150 high.
		views.get(0).setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		assertTrue(grid.calcSpecGrid(views));
		assertEquals(300, grid.getCellWidth()); // two cells a line
		assertEquals(150, grid.getCellHeight()); // 2:1 frames
		grid.updateGridView(views, cells);
		// Three cells at two per line make two rows.
		assertEquals(2, grid.getChildCount()); // two rows
		// A second computation with the same views and orientation reports no change.
		assertFalse(grid.calcSpecGrid(views));

		// In landscape, two columns split the height of 1000, giving cells 500 high and, at 2:1,
		// 1000 wide.
		grid.setOrientation(GridCam.HORIZONTAL); // landscape: columns share the height
		assertTrue(grid.calcSpecGrid(views));
		assertEquals(500, grid.getCellHeight());
		assertEquals(1000, grid.getCellWidth());

		// With one view left, ceil(sqrt(1)) = 1, so the single cell takes the whole height of
		// 1000.
		views.remove(2);
		views.remove(1);
		assertTrue(grid.calcSpecGrid(views));
		assertEquals(1000, grid.getCellHeight());
	}
}
