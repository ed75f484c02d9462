/*
 * Shows a grid of IP camera feeds inside a lockable scroll view. onResume reads the camera list
 * from NwkGlobals, rebuilds the views when that list changed, fills each camera's URI template
 * into a LAN and a WAN URL, and starts one LoadIpCamHandler thread per usable camera. Each thread
 * loops on its own looper, fetching MJPEG frames or JPEG snapshots, and posts the bitmaps to the
 * main thread, where safeSwapImageView shows them and rebuilds the grid when a frame's size
 * changes. Touch listeners select a camera, zoom it through messages to its thread, or toggle the
 * maximized view. onPause closes every thread, so the threads are recreated on each resume.
 */
package nwk.baseStation.smartrek;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.regex.Matcher;

import nwk.baseStation.smartrek.camLink.ImgFetchInputStream;
import nwk.baseStation.smartrek.camLink.MjpegInputStream;
import nwk.baseStation.smartrek.sensors.display.LockableScrollView;
import nwk.baseStation.smartrek.util.GfxUtils;
import nwk.baseStation.smartrek.views.GridCam;
import nwk.baseStation.smartrek.views.ImageViewCamV2;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NwkIpCamActivityV2  extends Activity {
	/**
	 * Holds the selected camera index, the maximized flag and the stored scroll view size; the
	 * static helpers below read and change it.
	 */
	GridCam mGridLayout;
	LockableScrollView mScrollView;
	private static boolean DEBUG = true;	
	private static String TAG = "NwkIpCamActivityV2";	
	/**
	 * The 8 s pair is used when fetching through the WAN URL, the 5 s FAST pair through the LAN
	 * URL.
	 */
	private static int TIMEOUT_SO_MSEC = 8000;   // 8 secs
	private static int TIMEOUT_CONN_MSEC = 8000; // 8 secs
	private static int TIMEOUT_SO_FAST_MSEC = 5000; // 5 secs
	private static int TIMEOUT_CONN_FAST_MSEC = 5000; // 5 secs
	public static final String TAB_TAG = "tab_ip_cam";	
	/**
	 * Message codes for a camera thread's mHandler: WHAT_ZOOM carries the two rectangles of a
	 * click, WHAT_NOZOOM resets the zoom.
	 */
	private static final int WHAT_ZOOM = 1;	
	private static final int WHAT_NOZOOM = 2;	
	/**
	 * One LinearLayout per camera, index-aligned with imageViewList; displayMaximizedCam resizes
	 * these to show or collapse cells.
	 */
	private ArrayList<LinearLayout> mLinLayoutList;
	/**
	 * Position i is the view of camList entry i; safeReleaseImageList replaces the whole list
	 * rather than clearing it.
	 */
	private ArrayList<ImageViewCamV2> imageViewList;
	/**
	 * Threads started in onResume and closed and emptied in onPause; each handler's index points
	 * into imageViewList.
	 */
	private final ArrayList<LoadIpCamHandler> listOfThread = new ArrayList<LoadIpCamHandler>();	
	/**
	 * Null until the first onResume; compared with the global list to decide whether views must be
	 * rebuilt.
	 */
	private ArrayList<NwkGlobals.IPCam.IpCamSet> camList;
	
	@Override
    public void onBackPressed() {
    	// Back does not just finish this activity; it asks NwkBaseStationActivity to shut down.
    	NwkBaseStationActivity.requestShutdown(getApplicationContext());
    }
    	
	@Override
	public void onConfigurationChanged(Configuration newConfig){ 
		if (DEBUG)
			Log.d(TAG, "onConfigChange");		
	    super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Compares the display's width and height, e.g. 1280x800 gives landscape, 800x1280 portrait,
	 * equal sides square.
	 */
	public int getScreenOrientation() {
		Display getOrient = getWindowManager().getDefaultDisplay();
        int orientation;

        if(getOrient.getWidth()==getOrient.getHeight()){
            orientation = Configuration.ORIENTATION_SQUARE;
        } else if(getOrient.getWidth() < getOrient.getHeight()){
            orientation = Configuration.ORIENTATION_PORTRAIT;
        } else {
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        }
		return orientation;
	}
	
	/**
	 * Recreates one ImageViewCamV2 and one LinearLayout per camList entry, wires their touch
	 * listeners and restores the selection border. The views reach the grid only later, through
	 * updateGridView in safeSwapImageView when a frame changes size.
	 */
	public void regenerateViews() {
		if (DEBUG)
			Log.d(TAG, "Regenerate views");
		// Read before the views are dropped so the same camera can be marked again afterwards.
		int lIndexSelectCam = mGridLayout.getSelectedCam();
		
		// Define the orientation of the grid depending on screen orientation
		if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			mGridLayout.setOrientation(LinearLayout.HORIZONTAL);
		} else {
			mGridLayout.setOrientation(LinearLayout.VERTICAL);
		}
		
		// Recycles the old bitmaps and installs a new empty imageViewList; the listeners below
		// read the field, so they search this new list.
		safeReleaseImageList();
		mLinLayoutList.clear();
		
		int id=0;
		for (NwkGlobals.IPCam.IpCamSet set : camList) {		
			if (DEBUG)
				Log.d(TAG, set.getName() + " mode key: " + String.valueOf(set.getMode()));
			// set each Image with its own ID
			final ImageViewCamV2 imCam = new ImageViewCamV2(this);				
			// Create Linear Layout
			LinearLayout lLinLayout = new LinearLayout(this);		
			// Ids are list positions 0..n-1, which searchIndexCamById maps back to the index in
			// imageViewList, also used as the handler index in listOfThread.
			imCam.setId(id);
			imCam.setBackgroundColor(Color.BLACK);
			// Create events
			imCam.setOnEventDownListener(new ImageViewCamV2.OnEventDownListener() {
				public void onEvent(View v) {
					final int lIndex = searchIndexCamById(imageViewList, v.getId());
					if (mScrollView != null) {
						// If we are on the mIndexCamSelect -> disable scrolling until touched up
						if (lIndex == mGridLayout.getSelectedCam()) { 
							mScrollView.setIsScrollable(false);
						}
					}
				}
			});
			imCam.setOnEventUpListener(new ImageViewCamV2.OnEventUpListener() {
				public void onEvent(View v) {
					final int lIndex = searchIndexCamById(imageViewList, v.getId());
					if (mScrollView != null) {
						// If we are on the mIndexCamSelect -> enable scrolling when touched up
						if (lIndex == mGridLayout.getSelectedCam()) { 
							mScrollView.setIsScrollable(true);
						}
					}
				}
			});
			// Only once the view reports a non-empty bitmap area; the two rectangles go in the
			// order hovered, bitmap bounds, which handleMessage reads as inner and outer. Cameras
			// without a running handler ignore the click.
			imCam.setOnClickInsideListener(new ImageViewCamV2.OnEventInsideListener() {
				public void onEvent(View v, Rect hoveredRect, Rect bitmapDim) {
					 // isReady
					if( bitmapDim.width() > 0 && bitmapDim.height() > 0) {
						final int lIndex = searchIndexCamById(imageViewList, v.getId());
						if (lIndex != -1) {
							LoadIpCamHandler camHandler = searchHandlerByIndex(lIndex);
							if (camHandler != null){
								ArrayList<Rect> listRect = new ArrayList<Rect>();
								listRect.add(hoveredRect);
								listRect.add(bitmapDim);
								camHandler.mHandler.sendMessage(Message.obtain(camHandler.mHandler, WHAT_ZOOM, listRect));
							}
						}
					} 
				}
			});
			// On the selected camera a click first undoes a zoom, and only when not zoomed
			// deselects it; on any other camera it moves the selection. A selected camera without
			// a handler stays selected.
			imCam.setOnClickOutsideListener(new ImageViewCamV2.OnEventOutsideListener() {
				public void onEvent(View v) {
					final int lIndex = searchIndexCamById(imageViewList, v.getId());
					if (lIndex != -1) {
						if (mGridLayout.getSelectedCam() == lIndex) { // If we're on the camera already selected
							LoadIpCamHandler camHandler = searchHandlerByIndex(lIndex);
							if (camHandler != null) {
								if (camHandler.isZoomed()) {
									camHandler.mHandler.sendMessage(Message.obtain(camHandler.mHandler, WHAT_NOZOOM));								
								} else {
									deselectCam(imageViewList, mGridLayout, lIndex);
								}
							}
						} else { // If we're on another camera 
							selectCam(imageViewList, mGridLayout, lIndex);
						}
					}
				}
			});
			// The view id is passed as the index, which holds because ids are assigned as list
			// positions.
			imCam.setOnLongClickOutsideListener(new ImageViewCamV2.OnEventOutsideListener() {
				public void onEvent(View v) {
					if (mGridLayout != null) {
						mGridLayout.setMaximized(!mGridLayout.isMaximized());
						displayMaximizedCam(imageViewList, mGridLayout, mLinLayoutList, v.getId());
					}
				}
			});
			imageViewList.add(imCam);
			mLinLayoutList.add(lLinLayout);
			id++;
		}
		
		// Reselect the previously selected cam
		if (lIndexSelectCam >= 0) {
			if (lIndexSelectCam < imageViewList.size()) {
				imageViewList.get(lIndexSelectCam).isBorderVisible(true, Color.RED);
			} else {
				mGridLayout.setSelectedCam(-1); 
			}
		}
		setContentView(mScrollView);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
		if (DEBUG)
		    Log.d(TAG, "onCreate");
		
		// Instantiate the classes
		mGridLayout = new GridCam(this);
		mScrollView = new LockableScrollView(this);
		
		mLinLayoutList = new ArrayList<LinearLayout>();
		
		mScrollView.setBackgroundColor(Color.BLACK);
		mScrollView.addView(mGridLayout);
		
		// Set the onLayoutChange call to let the scrollView call its delegate.
		mScrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v, int left, int top,int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				if(DEBUG)
					Log.d("Test", "onLayoutChange");
				
				if(DEBUG)Log.d("Test", "Old Dims:" + oldLeft + "/" + oldTop + "/" + oldRight + "/" + oldBottom);
				if(DEBUG)Log.d("Test", "New Dims :" + left + "/" + top + "/" + right + "/" + bottom);
				
		        if (((right - left) != (oldRight - oldLeft)) && ((bottom - top) != (oldBottom - oldTop)))
				{
					regenerateViews();
					Context lContext = getApplicationContext();
					for(LoadIpCamHandler lThread : listOfThread) {
						// Each running thread re-posts its placeholder into the freshly built view
						// at its index.
						lThread.displayImgInit(lContext);
					}
				}
			}
		});
		
		setContentView(mScrollView);
    }
	
	@Override
	public void onResume() {
		super.onResume();
		if (DEBUG)
			Log.d(TAG, "onResume");
		// Rebuilds on the first resume or when the global camera list differs, and starts with no
		// maximized view and no selection.
		if ( (camList == null) || (! NwkGlobals.IPCam.isEqualsToIpCamList(camList))
		   ) {
			camList = NwkGlobals.IPCam.getIpCamList();
			mGridLayout.setMaximized(false);
			mGridLayout.setSelectedCam(-1);
			
			regenerateViews();			
		}
		
		int i = 0; // counter as not accurate as int id used in regenerateViews
		for (NwkGlobals.IPCam.IpCamSet set : camList) {
			if (DEBUG)
				Log.d(TAG, "Checking URI");
			// The size check keeps i inside imageViewList when the lists disagree.
			if ((set.getUri() != null) && (i < imageViewList.size())) {
				// build URL for lan
				String urlLan, urlWan;
				urlLan = set.getUri().trim();
				urlWan = set.getUri().trim();					
				if (set.getLanPort() > 0) {
					// Remove current port if any
					int posPort = urlLan.indexOf("IPADDRESS:")+9;
					if (posPort > 9) { // yes string contains "IPADDRESS:"
						for (int j=posPort+1; j <= urlLan.length(); j++) {
							String digit = (j < urlLan.length()) ? urlLan.substring(j, j+1) : "";
							if (! NumberUtils.isNumber(digit)) {
								urlLan = urlLan.replaceFirst(urlLan.substring(posPort, j), "");
								break;
							}
						}						
					}
					urlLan = urlLan.replaceFirst("IPADDRESS", set.getLanIp() + ":" + set.getLanPort());
				} else {
					urlLan = urlLan.replaceFirst("IPADDRESS", set.getLanIp());
				}
				// Replaces a second IPADDRESS token, if the template has one, with the bare LAN
				// IP.
				urlLan = urlLan.replaceFirst("IPADDRESS", set.getLanIp());
				// quoteReplacement keeps a '$' or '\' in the credentials from being read as a
				// group reference.
				urlLan = urlLan.replaceFirst("\\[USERNAME\\]", Matcher.quoteReplacement(set.getUser()));
				urlLan = urlLan.replaceFirst("\\[PASSWORD\\]", Matcher.quoteReplacement(set.getPassword()));
				// Same port handling as for the LAN URL, with the WAN IP and port.
				if (set.getWanPort() > 0) {
					// Remove current port if any
					int posPort = urlWan.indexOf("IPADDRESS:")+9;
					if (posPort > 9) { // yes string contains "IPADDRESS:"
						for (int j=posPort+1; j <= urlWan.length(); j++) {
							String digit = (j < urlWan.length()) ? urlWan.substring(j, j+1) : "";
							if (! NumberUtils.isNumber(digit)) {
								urlWan = urlWan.replaceFirst(urlWan.substring(posPort, j), "");
								break;
							}
						}						
					}
					urlWan = urlWan.replaceFirst("IPADDRESS", set.getWanIp() + ":" + set.getWanPort());
				} else {
					urlWan = urlWan.replaceFirst("IPADDRESS", set.getWanIp());
				}
				urlWan = urlWan.replaceFirst("\\[USERNAME\\]", Matcher.quoteReplacement(set.getUser()));
				urlWan = urlWan.replaceFirst("\\[PASSWORD\\]", Matcher.quoteReplacement(set.getPassword()));			
					
				if (DEBUG)
					Log.d(TAG, "Checking mode");
				// Both URLs must be valid, otherwise the camera gets no thread and keeps its
				// current image.
				if ( URLUtil.isValidUrl(urlLan) && URLUtil.isValidUrl(urlWan) ) {
					if (DEBUG)
						Log.d(TAG, "valid");
					LoadIpCamHandler handler = null;
				    // Mode 1 streams MJPEG, mode 0 polls JPEG snapshots; other modes get no
				    // thread. The thread name is the LAN IP, which the constructor parses.
				    if (set.getMode() == 1) {// Mjpeg
				    	handler = new LoadIpCamHandler(set.getLanIp(), urlLan, urlWan, i, 1, getApplicationContext());
				    } else { // check jpeg mode
				    	if (set.getMode() == 0) {// Jpeg
				    		handler = new LoadIpCamHandler(set.getLanIp(), urlLan, urlWan, i, 0, getApplicationContext());
				    	}
				    }
				    
				    if (handler != null) {
				    	// Starting the thread leads to onLooperPrepared, which begins the fetch
				    	// loop.
				    	handler.start();
				    	listOfThread.add(handler);
				    	if (imageViewList.get(i) != null) {
				    		// Set at once on the main thread; the placeholder runnable posted by
				    		// the constructor runs later and replaces it with "Waiting for cam."
				    		// until a frame arrives.
				    		imageViewList.get(i).setCustomMessage("Loading...");
				    	}
				    }
				}
			}
			// i advances for every set, including when the URI is null, the URL is invalid
			// or the mode is neither 0 nor 1. Handler and view indices rely on this count.
			i++;
		}
	}

	@Override
	public void onPause() {
	    super.onPause();	    
		if (DEBUG)
	    Log.d(TAG, "onPause");
	    
		// Closing removes pending work and quits each looper; clearing lets the next onResume
		// create fresh threads.
		if (listOfThread != null) {
		    for (LoadIpCamHandler handler :listOfThread){
				if (handler != null){
					handler.close();
				}
		    }
		    listOfThread.clear();
		}
	}
	
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    // Recycles the bitmaps still held by the camera views.
	    safeReleaseImageList();
	    if (DEBUG)
	    	Log.d(TAG, "onDestroy");
	}
	
	/**
	 * Returns true when tBmp is now the view's image, false when v is null or tBmp is null or
	 * recycled. The previous bitmap is recycled after it leaves the view. The grid and lists are
	 * used only for a live tBmp, so safeReleaseImageList can pass null for them.
	 */
	static final boolean safeSwapImageView(ImageView v, Bitmap tBmp, final ArrayList<ImageViewCamV2> pImgViewList, final GridCam pGridLayout, final ArrayList<LinearLayout> pLinLayoutList) {
		boolean ret = false;
		if( v != null ){
			Bitmap b = null;
			if(v.getDrawable() instanceof BitmapDrawable){
				BitmapDrawable dwg = (BitmapDrawable) v.getDrawable();
				if(dwg != null){
					b = dwg.getBitmap();
				}
			}
			// Returning true here tells safeSwapImageViewOrDump not to recycle the bitmap on
			// screen.
			if (tBmp == b) {
				// The issued change is the current bitmap on the widget. nothing to do
				ret = true;
			} else {
				if(tBmp != null && !tBmp.isRecycled()) {
					v.setImageBitmap(tBmp);
					// E.g. the first frame replacing a placeholder of another size, or a camera
					// changing resolution, makes the grid recompute its cells.
					if (b == null || b.getWidth() != tBmp.getWidth() || b.getHeight() != tBmp.getHeight()) { 
						if (DEBUG) Log.d(TAG, "==============================");	
						boolean isMod = pGridLayout.calcSpecGrid(pImgViewList);
						// Query, if the grid layout has been modified (some cam added or removed)
						if (isMod) {
							// create the grid
							pGridLayout.updateGridView(pImgViewList, pLinLayoutList);
							if (pGridLayout.isMaximized()) {
								displayMaximizedCam(pImgViewList, pGridLayout, pLinLayoutList, pGridLayout.getSelectedCam());
							}
						}
		    			
					}
					ret = true;
				} else {
					// No usable bitmap: the view is cleared and false is returned.
					v.setImageResource(android.R.color.transparent);
				}
				
				// Recycled only after setImageBitmap or setImageResource has detached it from the
				// view.
				if(b != null && !b.isRecycled()) 
					b.recycle();
			}
		}
		return ret;
	}
	
	/**
	 * A bitmap that could not be shown is recycled here, so the caller needs no further cleanup.
	 */
	static final void safeSwapImageViewOrDump(ImageView v, Bitmap tBmp, final ArrayList<ImageViewCamV2> pImgViewList, final GridCam pGridLayout, final ArrayList<LinearLayout> pLinLayoutList){
		if( !safeSwapImageView(v, tBmp, pImgViewList, pGridLayout, pLinLayoutList) ) {
			if(tBmp != null && !tBmp.isRecycled()){
				tBmp.recycle();
			}
		}
	}
	
	/**
	 * Linear scan returning the list position of the view with this id, or -1; since ids are
	 * positions, a found id maps to itself.
	 */
	public static int searchIndexCamById (final ArrayList<ImageViewCamV2> pImgViewList, final int pId) {
		for (ImageViewCamV2 imgVieCam : pImgViewList) {
    		if (imgVieCam.getId() == pId) {
				return (pImgViewList.indexOf(imgVieCam));
    		}
		}    			
		return (-1);
	}
	
	/**
	 * Returns null for cameras without a thread, e.g. an invalid URL, an unknown mode, or after
	 * onPause.
	 */
	private LoadIpCamHandler searchHandlerByIndex(final int pIndex) {
		for (LoadIpCamHandler lHandler : listOfThread) {
			if ((lHandler != null) && (lHandler.index == pIndex)) {
				return lHandler;
			}
		}
		return null;
	}
		
	/**
	 * Hides the previous selection's border, then marks the new camera red and records it, each
	 * only when its index is in range.
	 */
	public static void selectCam(final ArrayList<ImageViewCamV2> pImgViewList, final GridCam pGridLayout, final int pIndexCam) { 
		final int lIndexSelectCam = pGridLayout.getSelectedCam();
		if (DEBUG) Log.d(TAG, "SelectCam : mIndexCamSelect=" + lIndexSelectCam + " -> lIndex" + pIndexCam);
        // If a cam is already selected, de-select it
        if ((lIndexSelectCam >= 0) && (lIndexSelectCam < pImgViewList.size())) {
		    pImgViewList.get(lIndexSelectCam).isBorderVisible (false, 0);
	    }
	    if ((pIndexCam >= 0) && (pIndexCam < pImgViewList.size())) {
		    pImgViewList.get(pIndexCam).isBorderVisible(true, Color.RED);
		    pGridLayout.setSelectedCam(pIndexCam);
	    }
	}
	 
	/**
	 * The stored selection is cleared only when pIndexCam is the selected camera.
	 */
	public static void deselectCam(final ArrayList<ImageViewCamV2> pImgViewList, final GridCam pGridLayout, final int pIndexCam) {
		final int lIndexSelectCam = pGridLayout.getSelectedCam();
		if (DEBUG) Log.d(TAG, "Deselect : mIndexCamSelect=" + lIndexSelectCam + " / lIndex" + pIndexCam);
        // Hide the border of the given cam and clear the selection if it was the selected one
        if ((pIndexCam >= 0) && (pIndexCam < pImgViewList.size())) {
		    pImgViewList.get(pIndexCam).isBorderVisible (false, 0);
		    if (lIndexSelectCam == pIndexCam) { 
		    	pGridLayout.setSelectedCam(-1);
		    }
	    }
	}
	 
	/**
	 * When maximized, every other camera is hidden with its cell set to 1x1 and the target is
	 * selected and sized to the stored scroll view size; otherwise all cameras are shown at the
	 * grid's cell size. Each image view always fills its cell.
	 */
	public static void displayMaximizedCam(final ArrayList<ImageViewCamV2> pImgViewList, final GridCam pGridLayout, final ArrayList<LinearLayout> pLinLayoutList, final int pIndexCam) {
	    // Display only the element which index is pIndexCam
		if (DEBUG) Log.d(TAG, "displayMaxCam" + pIndexCam);
	    int lWidth = 0;
	    int lHeight = 0;
		for (ImageViewCamV2 imCam : pImgViewList) { // Loop through the image list
 			final int lIndex = searchIndexCamById(pImgViewList, imCam.getId());
			if  (   (lIndex != -1) && (lIndex < pLinLayoutList.size())) {
				LinearLayout lLinLay = pLinLayoutList.get(lIndex);
				if (lLinLay != null) {
					if (pGridLayout.isMaximized()) {
						if (lIndex != pIndexCam) {
							imCam.setVisibility(View.GONE);
							lWidth = 1;
							lHeight = 1;
						} else {
							selectCam(pImgViewList, pGridLayout, lIndex);
							lWidth = pGridLayout.getWidthMem();
							lHeight = pGridLayout.getHeightMem();
						}
					} else {
						imCam.setVisibility(View.VISIBLE);
						lWidth = pGridLayout.getCellWidth();
						lHeight = pGridLayout.getCellHeight();
					}
					
			    	ViewGroup.LayoutParams lViewParam = lLinLay.getLayoutParams();
			    	if (lViewParam == null) {
			    		// A layout without params gets new ones of the computed size.
			    		lViewParam = new ViewGroup.LayoutParams(lWidth, lHeight);
			    	} else {
			    		lViewParam.width = lWidth;
			    		lViewParam.height = lHeight;
			    	}		    	
			    	lLinLay.setLayoutParams(lViewParam);
					ViewGroup.LayoutParams lLinParam = imCam.getLayoutParams();
					if (lLinParam == null) {
						lLinParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					} else {
						lLinParam.width = LinearLayout.LayoutParams.MATCH_PARENT; 
						lLinParam.height = LinearLayout.LayoutParams.MATCH_PARENT;
					}
					imCam.setLayoutParams(lLinParam); 
				}
			}
		}			
	}
	
	/*
	 * ****************************************************************
	 * LoadIpCam Handler
	 * ****************************************************************
	 */
	class LoadIpCamHandler extends HandlerThread {
	    /**
	     * Created in onLooperPrepared and set to null by close, which also stops the fetch loop.
	     */
	    private Handler mHandler; //declaring the handler
	    private Handler mUIHandler;
	    /**
	     * Zoom region from GfxUtils.relativeRectCoords; all zero means no zoom.
	     */
	    private double mTop, mLeft, mBottom, mRight;
	    /**
	     * 50 per second gives a target period of 1000/50 = 20 ms between fetches.
	     */
	    private int mFrameRate = 50;
	    private long mLastRefresh = 0;
	    private boolean mIsZoomed = false;
	    private int index;
	    private int mode;
	    private String urlLan, urlWan;
	    /**
	     * Address packed with the first octet in the lowest byte, the layout areWeInLan compares
	     * against DhcpInfo.
	     */
	    private int lanIp;
	    private boolean isConnected = false;
	    private MjpegInputStream mStream = null;
	    /**
	     * Chooses between urlLan and urlWan; changed by the fetch methods.
	     */
	    private boolean mIsInLan = true; // start with lan
	    private int mConnectRetriesCount = 0;
	    /**
	     * With a limit of 1 every counted network error toggles mIsInLan.
	     */
	    private final int MAXRETRIES = 1;

	    public LoadIpCamHandler(String name, String urlLan, String urlWan, int index, int mode, Context pContext) {
	        super(name);
	        this.urlLan = urlLan;
	        this.urlWan = urlWan;
	        this.index = index;
	        this.mode = mode;
	        mIsZoomed = false;
		    lanIp = 0;
		    // Create ipaddr integer value from string name (w.x.y.z)
		    if (name != null) {
			    String[] parts = name.split("\\.");
			    for (int i=0; i<4; i++) {
			    	try{
			    		lanIp = lanIp | Integer.parseInt(parts[i]) << (i*8);
			    	}catch(Exception e){}
			    }
		    }
			// Must be set before displayImgInit, which posts nothing while it is null.
			mUIHandler = new Handler(Looper.getMainLooper());
		    // show the placeholder image until the cam answers
			displayImgInit(pContext);
	    }
	    
		boolean areWeInLan() {
	        // Get Ip information and currently selected network interface
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			DhcpInfo dhcp = wifi.getDhcpInfo();
			if (DEBUG) Log.d(TAG, "Checking if we are on a lan: " + Integer.toHexString(dhcp.ipAddress) + " " + Integer.toHexString(lanIp) + " " + Integer.toHexString(dhcp.netmask));
			if (DEBUG) Log.d("Test", "Checking if we are on a lan: " + Integer.toHexString(dhcp.ipAddress) + " " + Integer.toHexString(lanIp) + " " + Integer.toHexString(dhcp.netmask));
	        if( (dhcp.ipAddress & dhcp.netmask) == (lanIp & dhcp.netmask) ) {
	        	return true;
	        } else {
	        	return false;
	        }
		}
	    
	    /**
	     * Returns one frame per call. The MJPEG stream is opened once and reused while reads
	     * succeed; any failure closes it and clears isConnected so the next call reconnects.
	     * Errors are shown on the camera's view.
	     */
	    Bitmap MjpegFetch() {
	        boolean lan;
	        lan = areWeInLan();

	        // Off the camera's subnet WAN is forced; mIsInLan only returns to true through the
	        // toggle below.
	        if( !lan) {
	        	mIsInLan = false;
	        	if (DEBUG) Log.d(TAG, "Switch to wan");
	        	if (DEBUG) Log.d("Test", "thread" + index + " Switch to wan");
	        }
			
			// set lan connectTimeout & readTimeout in millisec
			String url = urlLan;
			int timeoutconn = TIMEOUT_CONN_FAST_MSEC;
			int timeoutso = TIMEOUT_SO_FAST_MSEC;
			// Device and IPCams may reside on different LANs
			// set wan connectTimeout & readTimeout in millisec
			if( !mIsInLan) {
			    timeoutconn = TIMEOUT_CONN_MSEC;
			    timeoutso = TIMEOUT_SO_MSEC;										
				url = urlWan;
				if (DEBUG) Log.d(TAG, "wan url used");
				if (DEBUG) Log.d("Test", "thread" + index + " wan url used");
			} else {
				if (DEBUG) Log.d(TAG, "lan url used");
				if (DEBUG) Log.d("Test", "thread" + index + " lan url used");
			}
	    	Bitmap bitmap = null;			
	        boolean isNetworkError = true;
	        if(url != null) {
		        DefaultHttpClient httpclient = null;
		        boolean isNeedingToBeClosed = true;
				try{			
					httpclient = new DefaultHttpClient();		        
					HttpParams httpParams = httpclient.getParams();
					HttpConnectionParams.setConnectionTimeout(httpParams, timeoutconn);
					HttpConnectionParams.setSoTimeout(httpParams, timeoutso);

					// re-initialize stream when not yet connected
					if( !isConnected ) {
						// isConnected turns true even for a null stream; that branch leaves
						// isNeedingToBeClosed set, so finally resets it.
						mStream = MjpegInputStream.read(httpclient, url, null, null);
						isConnected = true;
					}				

					// connected if stream is not null
		        	if(mStream != null) 
		        	{
		        		bitmap = mStream.readMjpegFrame();
		        		isNetworkError = false;
		        		isNeedingToBeClosed = false;
		        	} 
		        	else 
		        	{
		        		Log.d(TAG, "mStream is null!");
		        	}
				}catch(MalformedURLException ex) {
					displayError("Error: URL malformed");
				}catch(IllegalArgumentException ex) {
					if (DEBUG) Log.d("Test", "printStackTrace!!!!!!!!!!");
					ex.printStackTrace();
					displayError("Error: Faulty parameter");
				}catch(IOException ex) {
					displayError("Error: Connection issue");
	        	}catch(Exception ex){
	        		displayError("Error: Error unknown");
	        	}finally{
	        		// Runs after every failure, and also when mStream was null, so a broken stream
	        		// is never reused.
	        		if (isNeedingToBeClosed) {
	        			try{
	        				isConnected = false;
	        				if (mStream != null){
	        					mStream.close();
	        				}
	        			}catch(IOException ex) {
	        				displayError("Error: Connection issue");
	                	}
	        		}
	        	}
	        }
	        else 
	        {
	            if (DEBUG) Log.d(TAG, "url null!");
	        }
	        
	        // If the arg lan is false then we are on WAN when connect error occurs
	        // If networkError && lan, increment retries count, toggle mIsInLan on
	        // maximum retries, and reset retries count
 			if( isNetworkError && lan )
 			{
				mConnectRetriesCount++;
				if( mConnectRetriesCount >= MAXRETRIES ) {
 					mConnectRetriesCount = 0;
					mIsInLan = !mIsInLan;
					if (DEBUG) Log.d(TAG, "(MJPG) toggle to mIsInLan = " + String.valueOf(mIsInLan));
				} else {
					if (DEBUG) Log.d(TAG, "(MJPG) connect retry count = " + String.valueOf(mConnectRetriesCount));
				}
 			}
	        
	        return bitmap;
	    }
	    
	    /**
	     * Uses a new client for each snapshot; one decoded image or null per call, with the same
	     * LAN/WAN choice and toggle as MjpegFetch.
	     */
	    Bitmap jpegFetch() {
	        boolean lan;
	        lan = areWeInLan();

	        if( !lan) {
	        	mIsInLan = false;
	        	if (DEBUG) Log.d(TAG, "Switch to wan");
	        }
			
			// set lan connectTimeout & readTimeout in millisec
			String url = urlLan;
			int timeoutconn = TIMEOUT_CONN_FAST_MSEC;
			int timeoutso = TIMEOUT_SO_FAST_MSEC;
			// Device and IPCams may reside on different LANs
			// set wan connectTimeout & readTimeout in millisec
			if( !mIsInLan) {
			    timeoutconn = TIMEOUT_CONN_MSEC;
			    timeoutso = TIMEOUT_SO_MSEC;										
				url = urlWan;
				if (DEBUG) Log.d(TAG, "wan url used");
			} else {
				if (DEBUG) Log.d(TAG, "lan url used");
			}
	    	Bitmap bm = null;
	        boolean isNetworkError = true;

	        if(url != null) {
		        byte[] rawFrame = null;
				try{			
					DefaultHttpClient httpclient = new DefaultHttpClient();
					HttpParams httpParams = httpclient.getParams();
					HttpConnectionParams.setConnectionTimeout(httpParams, timeoutconn);
					HttpConnectionParams.setSoTimeout(httpParams, timeoutso);
					rawFrame = ImgFetchInputStream.fetchImgFrame (httpclient, url, null, null, false);
					// Reached whenever fetchImgFrame returns, even with null, so only an exception
					// counts as a network error.
					isNetworkError = false;
				}catch(IllegalArgumentException ex) {
					displayError("Error: Faulty parameter");
				}catch(Exception ex){
	        		displayError("Error: Error Unknown");
	        	}
		        // If not null decode the array bytes into a bitmap
		        if( rawFrame != null  ) {
	        		// decodeByteArray gives null for undecodable bytes, and then mRunnable posts
	        		// nothing.
	        		bm = BitmapFactory.decodeByteArray(rawFrame, 0, rawFrame.length);
	        	} else {
	        		Log.d(TAG, "rawFrame null!");
	        	}
	        } else {
	        	if (DEBUG) Log.d(TAG, "url null!");
	        }
	        // If the arg lan is false then we are on WAN when connect error occurs
	        // If networkError && lan, increment retries count, toggle mIsInLan on
	        // maximum retries, and reset retries count
 			if( isNetworkError && lan )
 			{
				mConnectRetriesCount++;
				if( mConnectRetriesCount >= MAXRETRIES ) {
 					mConnectRetriesCount = 0;
					mIsInLan = !mIsInLan;
					if (DEBUG) Log.d(TAG, "(JPG) toggle to mIsInLan = " + String.valueOf(mIsInLan));
				} else {
					if (DEBUG) Log.d(TAG, "(JPG) connect retry count = " + String.valueOf(mConnectRetriesCount));
				}
 			}
	        
	        return bm;
	    }
	    
	    /**
	     * Fetches a frame, crops it if zoomed, posts it to the UI and reschedules itself. Delay is
	     * 20 ms minus the thread CPU time since the last start, e.g. 8 ms gives 12 ms, 20 ms or
	     * more gives 0.
	     */
	    Runnable mRunnable = new Runnable() {	    	
			public void run() {
				Bitmap lBmp = null;
				long ldeltaT = SystemClock.currentThreadTimeMillis() - mLastRefresh ;
				mLastRefresh = SystemClock.currentThreadTimeMillis();
				
				if(mode == 1){// Mjpeg
					lBmp = MjpegFetch();
		        } else {
		        	if(mode == 0){ // jpeg snapshots
		        		lBmp = jpegFetch();
		        	}
		        }
				if ( (lBmp != null) && (mIsZoomed) ) {
					lBmp = GfxUtils.rescaleBitmap(lBmp, mLeft, mTop, mRight, mBottom);
				}
				final Bitmap fBmp = lBmp;
				// Same lock as close(), so the handlers can't be nulled between the null checks
				// and the posts.
				synchronized (NwkIpCamActivityV2.LoadIpCamHandler.this) { 
					if( (fBmp != null) && (mUIHandler != null)) {
						mUIHandler.post(new Runnable() {
							public void run() {
								if (imageViewList != null) {
									if (index < imageViewList.size()) {
										// Define the grid size
										mGridLayout.setWidthMem(mScrollView.getWidth());
										mGridLayout.setHeightMem(mScrollView.getHeight());
										safeSwapImageViewOrDump(imageViewList.get(index), fBmp, imageViewList, mGridLayout, mLinLayoutList);
									}
								}
							}
						});
					}
					// After close mHandler is null and the loop ends.
					if(mHandler!=null) {
    					mHandler.postDelayed(this, Math.max(1000/mFrameRate - ldeltaT, 0));
					}
				}
			}
		};
	    
	    @Override
	    public void onLooperPrepared(){
	    	// A Handler made without a looper binds to the current thread, so messages run on this
	    	// camera thread beside mRunnable.
	    	mHandler = new Handler(){
	    		@Override
				public void handleMessage(android.os.Message msg) {
					super.handleMessage(msg);
					
					switch (msg.what){
					case WHAT_ZOOM:
						// Expects exactly [hovered, bitmap bounds] as sent by the click-inside
						// listener; anything else is ignored.
						if ( (msg.obj != null) && (msg.obj instanceof ArrayList<?>) && (((ArrayList<?>)msg.obj).size() == 2)) {
							Rect lInnerRect = (Rect) ((ArrayList<?>)msg.obj).get(0);
							Rect lOuterRect = (Rect) ((ArrayList<?>)msg.obj).get(1);
							if ( (lInnerRect != null) && (lOuterRect != null) ) {
								// Get graphical coordinates relative to the outer rect
								ArrayList<Double> lListRelativeCoord = GfxUtils.relativeRectCoords (lInnerRect, lOuterRect);
								if ( (lListRelativeCoord != null) && (lListRelativeCoord.size() == 4) ) {
									// Don't transform if we have not zoomed in before (mRight=mTop=mLeft=mBottom=0)
									if ( (mRight != 0) && (mTop != 0) && (mLeft != 0) && (mBottom != 0) ) {
										// Get graphical coordinate relative to the zoomed image
										lListRelativeCoord = GfxUtils.calcInnerRectZone(mLeft, mTop, mRight, mBottom,lListRelativeCoord);
									}
									// Takes effect from the next frame, when mRunnable passes
									// these values to rescaleBitmap.
									setZoomCoords(lListRelativeCoord.get(0), 
											      lListRelativeCoord.get(1), 
											      lListRelativeCoord.get(2), 
											      lListRelativeCoord.get(3));
									setZoomed(true);
								}
							}
						}

						break;
					case WHAT_NOZOOM:
						setZoomed(false);
						setZoomCoords(0.0, 0.0, 0.0, 0.0);
						break;
					}
				};
	    	};
	    	// The first fetch runs at once on this thread; later ones come from postDelayed.
	    	mRunnable.run();
	    }
	    @Override
	    public void run(){
	    	super.run();
	    	try {
	    		if (isConnected) {
	    			if(mStream != null) {
	    				isConnected = false;
	    				mStream.close();    				
	    			}
	    		}
    		} catch(IOException ioe){} 
	    }
	    
	    /**
	     * Called from the UI thread in onPause; removing callbacks and nulling both handlers stops
	     * frame posts and rescheduling, and quit ends the looper so run() can close the stream.
	     */
	    private void close(){
	    	synchronized (this) {
				if (mUIHandler != null){
					mUIHandler.removeCallbacksAndMessages(null);
					mUIHandler = null;
				}
				if(mHandler !=null){
					mHandler.removeCallbacksAndMessages(null);
					mHandler = null; // avoid misusing the handler
				}
				quit();
	    	}
	    }
	    
	    /**
	     * Shows pMsg on this camera's view via the main thread; does nothing after close.
	     */
	    public void displayError(final String pMsg) {
	    	if (mUIHandler != null) {
	    		mUIHandler.post(new Runnable() {
					public void run() {
						if (imageViewList != null) {
							if (index < imageViewList.size()) {
								if (imageViewList.get(index) != null) {
									imageViewList.get(index).setCustomMessage(pMsg);
								}
							}
						}
					}
				});
	    	}
	    }
	    
	    @SuppressWarnings("deprecation")
    	public void displayImgInit(Context pContext) {
	    	Bitmap tmpBmp = BitmapFactory.decodeResource(pContext.getResources(), R.drawable.cross);
			final Bitmap lBmp = tmpBmp;
			// Index copied for the posted runnable.
			final int lIndex = index;
	    	if ((lBmp != null)&&(mUIHandler != null)) {
					mUIHandler.post(new Runnable() {
						public void run() {
								if (imageViewList != null) {
									if (lIndex < imageViewList.size()) {
										// Define the grid size
										mGridLayout.setWidthMem(mScrollView.getWidth());
										mGridLayout.setHeightMem(mScrollView.getHeight());
										safeSwapImageViewOrDump(imageViewList.get(lIndex), lBmp, imageViewList, mGridLayout, mLinLayoutList);
										displayError("Waiting for cam.");
									}
								}
							}
						
					});
	    	}
	    }
		
		public void setZoomed(Boolean pIsZoomed) {
			mIsZoomed = pIsZoomed;
		}
		
		/**
		 * Read from the UI thread by the click-outside listener to choose between unzoom and
		 * deselect.
		 */
		public boolean isZoomed() {
			return mIsZoomed;
		}
		
		public void setZoomCoords(double pLeft, double  pTop, double pRight, double pBottom) {
			mLeft = pLeft;
			mTop = pTop;					
			mRight = pRight;
			mBottom = pBottom;
		}
	}
		
	/**
	 * Swapping in null clears each view and recycles its bitmap; in both branches imageViewList
	 * ends as a new empty list.
	 */
	public void safeReleaseImageList() {
		if (imageViewList != null) {
			for(ImageViewCamV2 v : imageViewList) {
				safeSwapImageViewOrDump(v, null, null, null, null);
	    	}
			imageViewList = new ArrayList<ImageViewCamV2>();
		} else {
	    	imageViewList = new ArrayList<ImageViewCamV2>();
		}
	}
	
}
