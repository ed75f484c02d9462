/*
 * Shows every sensor node as rows of expandable lists, one list per ViewPager page, and keeps
 * those lists in step with database packages pushed by the DatabaseUIThreadSyncer. In type mode
 * (config_table_by 0), one page is built per type and GroupingStrategy.orderByType fills them. In
 * group mode (1), the page list and pager are handed to GroupingStrategy.orderByGroup instead.
 * Each page's expanded groups and scroll position are saved to the "NwkGlobalsFile" preferences,
 * under keys suffixed with the page's listTypeKeyIdx, and restored through handler posts after
 * each pager rebuild. Context and option menus start node editing, deletion, activation, logcat
 * binding, grouping and filtering.
 */
package nwk.baseStation.smartrek;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import nwk.baseStation.smartrek.dialogs.Builder;
import nwk.baseStation.smartrek.nfc.TransferSelector;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.providers.node.NwkNode;
import nwk.baseStation.smartrek.providers.node.NwkNodeActivityStarter;
import nwk.baseStation.smartrek.views.NodeRowContainer;

/**
 * Displays a list of all nodes, their last received data, type, etc.
 */
public class NwkNodesActivityV3 extends MappedFragmentbActivity {
	public final static String TAG = "NwkNodesActivity";
	public final static String TAB_TAG = "tab_nodes";
	
	public final static boolean DEBUG = true;
	public final static int NUM_REGULAR_PAGES = NwkSensor.Constants.Type.getCount();
	
	public final static int STALE_DATA_THRESHOLD_TIMEDIFF_MILLIS = 1000;
	/**
	 * Physical width in inches of one pager column; getPageWidth divides the screen width in
	 * inches by this value to decide how many pages fit side by side.
	 */
	public final static float PAGER_COLUMN_WIDTH_MULTIPLES_OF_160DP = 1.8f;
	/**
	 * Action of the broadcast sent by sendScrollToIDIntent, for which mReceiver is registered.
	 */
	static public final String ACTION_SCROLL_TO_ID = "nwk.baseStation.smartrek.NwkNodesActivityV3.Scroll_to_id";
	/**
	 * Action of the broadcast sent by ExpandDefaultGroup; mReceiverNewNode handles it by marking a
	 * group as expanded.
	 */
	static public final String ACTION_NEW_NODE = "nwk.baseStation.smartrek.NwkNodesActivityV3.New_Node";
	
	static public int SCREEN_HEADERBACKGROUNDCOLOR = 0xFF666666;
	static public int SCREEN_HEADERBACKGROUNDCOLOR_TRANSPARENCY = 0x40;
	static public int SCREEN_HEADERTEXTCOLOR = 0xFFFFFFFF;
	static public int SCREEN_HEADERTEXT_SIZE = 18;
	
	/**
	 * Broadcasts ACTION_NEW_NODE with the type id in EXTRA_UID. Any running instance's
	 * mReceiverNewNode then stores that group's expanded flag and queues restoreTablePositions, so
	 * the group shows open.
	 */
	static void ExpandDefaultGroup(int Type_id,Context context)
	{
		Intent i = new Intent();
		i.putExtra(Intent.EXTRA_UID, Type_id);
		i.setAction(ACTION_NEW_NODE);
		context.sendBroadcast(i);
	}
	
	/**
	 * Links a node's numeric MAC to the row view currently showing it, so the row flagger can find
	 * the view to flash.
	 */
	private static class ViewRegister
	{
		public ViewRegister(int macInt, View view) {
			super();
			this.macInt = macInt;
			this.view = view;
			this.isActive = true;
		}
		int macInt;
		View view;
		boolean isActive;
	}
	
	
	/**
	 * Keyed by macInt; a later put for the same MAC replaces the earlier entry, so only the most
	 * recent row view per node is kept.
	 */
	SparseArray<ViewRegister> mMacIntToViewRegister = new SparseArray<ViewRegister>();
	void AddToViewRegister(int macInt, View view)
	{
		// A zero MAC or a null view is never registered, so lookups for MAC 0 always miss.
		if(macInt == 0 || view == null)
			return;
		
		ViewRegister viewRegister = new ViewRegister(macInt, view);
		mMacIntToViewRegister.put(macInt, viewRegister);
		
		
		Log.d("NwkNodesActivity", "List adapter: add macint " + String.valueOf(macInt) + " to view register. Register now at size " + String.valueOf(mMacIntToViewRegister.size()));
	}
	void RemoveFromViewRegister(int macInt)
	{
		mMacIntToViewRegister.remove(macInt);
	}
	/**
	 * Called after every database package and on listener destroy, because the rows are rebuilt
	 * and the old views must not be flashed anymore.
	 */
	void ClearViewRegister()
	{
		mMacIntToViewRegister.clear();
		Log.d("NwkNodesActivity", "View register cleared.");
	}	
	
	
	/**
	 * Per-page state: the views built by setNewPage, the adapter and its group array.
	 * listTypeKeyIdx is also the suffix of this page's preference keys and the list's view id.
	 */
	public static class PageCfg
	{
		public PageCfg(String string) {
			super();
			listTypeStr = string;
		}
		
		public int listTypeKeyIdx = 0;
		public String listTypeStr = "";
		public TextView listHeader = null;
		public LinearLayout listContainer = null;
		public LinearLayout listContainer_nestedLinearLayout = null;
		public ExpandableListView list = null;
		public NodesExpandableListAdapter listAdapter = null;
		public boolean showLocalOnly = false;
		public TextView exitTxt = null;
		public ImageView exitIcon = null;
		public SparseArray<Group> sparseArrayGroup = null;
	}
	/**
	 * Index in this list equals the pager position served by NodePagerAdapter.
	 */
	private ArrayList<PageCfg> pages = new ArrayList<PageCfg>();
	private NwkSensor.Constants.Type.TypePageProp mTypePageProp;
	
	NwkNodesRowFlagger mNodesRowFlagger;
	
	private ViewPager nodesPager;
	Handler mViewpagerHandler = new Handler();
	private NodePagerAdapter nodePagerAdapter;
	
	
	/**
	 * Shifted on every database package, so these two hold the uptime of the previous and the
	 * latest refresh.
	 */
	long mLastListRefreshTimestamp = -1;
	long mCurrentListRefreshTimestamp = -1;
	DatabaseUIThreadSyncer.OnDBPackageReceivedListener mDbSyncListener = null;
	DatabaseUIThreadSyncer.DBPackage mPk = null;
	/*
	 * Current grouping mode
	 * 0 : Table by type
	 * 1 : Table by group
	 * 
	 */
	public int mCurrentModeTableBy = 0;
	
	
	/**
	 * Context menu item ids handled in onContextItemSelected.
	 */
	private static final int ACTIVE_ID = 5;
	private static final int DEBUG_ID = 4;
	private static final int EDIT_ID = 3;
	private static final int DELETE_ID = 2;
	
	/**
	 * Request codes for startActivityForResult; only ADD_FILTER is acted on in onActivityResult.
	 */
	private static final int ACTIVITY_EDIT = 1;
	private static final int ACTIVITY_CREATE = 0;
	
	private static final int ADD_FILTER = 2;
	private static final int LOADER_ID_DEFAULT = 0;
	
	private Context context;
	
	
	BroadcastReceiver mReceiver = null;
	BroadcastReceiver mReceiverNewNode = null;
	/**
	 * True only until the first package in type mode; passed to orderByType so it can treat the
	 * first fill differently.
	 */
	boolean firstInit = true;
	
	/**
	 * Set after a configuration change; the next onLayout of any page list calls onResume once and
	 * clears it.
	 */
	boolean mExecuteOnResumeFlag = false;
	/**
	 * While true, getCount reports zero pages, which makes the pager drop every page view.
	 */
	boolean mViewPager_forceZeroPageFlag = false;
	
	List<Integer> mBackupTablePosIndex = new ArrayList<Integer>();
	List<Integer> mBackupTablePosTop = new ArrayList<Integer>();
	
	int myScreenSize = 0;
	
	private Typeface mDefaultDigitalReadoutTypeface = null;
	
	
	/**
	 * Looks for the pending NwkGlobals.nodeList_currentItemId in every page, group and child, in
	 * that order. On the first match, the pager jumps to that page and the list selects the group.
	 * Transfer_list_2_globals then resets the id to -1, so the search happens once. With id -1 or
	 * no match, nothing changes. Every page must already have its listAdapter.
	 */
	private void Transfer_globals_2_list()
	{
		if(NwkGlobals.nodeList_currentItemId != -1)
		{
			for(int i=0; i< pages.size(); i++)
			{
				PageCfg tmpPage = pages.get(i);
				int groupsCount = tmpPage.listAdapter.getGroupCount();
				for(int g=0; g<groupsCount; g++)
				{
					int childCount = tmpPage.listAdapter.getChildrenCount(g);
					for(int c=0; c<childCount; c++)
					{
						long childId = tmpPage.listAdapter.getChildId(g, c);
						if(childId == NwkGlobals.nodeList_currentItemId)
						{
							NwkNodesActivityV3.this.nodesPager.setCurrentItem(i);
							tmpPage.list.setSelection(g);
							Transfer_list_2_globals();
							return;
						}
					}
				}					
				
			}
		}
	}	
	
	/**
	 * Records the type of the page on screen and clears the pending item id; an out-of-range pager
	 * index leaves both globals untouched.
	 */
	private void Transfer_list_2_globals()
	{
		int listObjIndex = NwkNodesActivityV3.this.nodesPager.getCurrentItem();
		if(listObjIndex >= 0 && listObjIndex < pages.size() )
		{
			NwkGlobals.nodeList_currentTypeIdx = pages.get(listObjIndex).listTypeKeyIdx;
			NwkGlobals.nodeList_currentItemId = -1;
		}
		
	}
	
	
	/**
	 * Rebuilds the pager for the new screen width in two passes. First it forces a count of zero
	 * so the pager removes all pages. After 500 ms it restores the real count so the pages come
	 * back with widths from getPageWidth. The flag set then makes the next list layout call
	 * onResume, which restores positions.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	        super.onConfigurationChanged(newConfig);

	        if(nodePagerAdapter != null)
	        {
	        	mViewPager_forceZeroPageFlag = true;
	        	
	        	nodePagerAdapter.notifyDataSetChanged();
	        	
	        	mViewpagerHandler.postDelayed(new Runnable() 
	    		 { 
	    			 @Override 
	    			 public void run() 
	    			 { 
	    				 mViewPager_forceZeroPageFlag = false;
	    				 nodePagerAdapter.notifyDataSetChanged();
	    				 
	 	        		mExecuteOnResumeFlag = true;	    				 
	    			 } 
	    		 }, 500); 
	        }
		
	}
	@Override
	public
	void onBackPressed ()
	{
		// Back does not just finish this screen; it asks the base station activity to shut the
		// application down.
		NwkBaseStationActivity.requestShutdown(getApplicationContext());
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.nodes);
		context = this;
		
		
		mLastListRefreshTimestamp = -1;
		mCurrentListRefreshTimestamp = -1;
		
		// Grouping mode persisted by the grouping screen; missing key means 0, table by type.
		mCurrentModeTableBy = getApplicationContext().getSharedPreferences("NwkGlobalsFile", 0).getInt("config_table_by", 0);
		
		
		if(mDefaultDigitalReadoutTypeface == null)
		{
			mDefaultDigitalReadoutTypeface = Typeface.createFromAsset(getAssets(), "SF Digital Readout Medium.ttf");
		}

		
		
		nodePagerAdapter = new NodePagerAdapter();
        nodesPager = (ViewPager)findViewById(R.id.nodepager);
        nodesPager.setAdapter(nodePagerAdapter);
        // Expansion and scroll state are reapplied while scrolling, because pages coming into view
        // may have been rebuilt without them.
        nodesPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
	       	 {
	       		  public void onPageScrollStateChanged(int state) {
	       		   }
	       		
	       		  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	       			SharedPreferences sharedPref = NwkNodesActivityV3.this.getApplicationContext().getSharedPreferences("NwkGlobalsFile", 0);
	       			
	       			// restore the expanded groups and scroll positions of the current page and its neighbours
	       			int beginPage = 0;
	       			if(position == 0)
	       				beginPage = 0;
	       			else
	       				beginPage = position - 1;
	       			
	       			int endPage = 0;
	       			if( position + 2 > NwkNodesActivityV3.this.pages.size() )
	       				endPage = NwkNodesActivityV3.this.pages.size();
	       			else
	       				endPage = position + 2;
	       				
       				PageCfg arg_page = null;
       				
	       			for(int page_i=beginPage; page_i < endPage ; page_i++)
	       			{
	       				arg_page = NwkNodesActivityV3.this.pages.get(page_i);
		   				
		   				Group arg_pageGroup = null;
		   				
		   				// Groups are looked up by keys 0 to size-1, so they are expected to be
		   				// stored under consecutive keys starting at 0.
		   				for(int group_i = 0; group_i < arg_page.sparseArrayGroup.size() ; group_i++)
		   				{
		   					arg_pageGroup = arg_page.sparseArrayGroup.get(group_i);
		   					if(arg_pageGroup != null)
		   					{
			   					// A group is opened if its stored flag is true, or if it is the
			   					// only group on the page; otherwise it is collapsed.
			   					if( (sharedPref.getBoolean(("expendableListGroupExpanded_" + arg_pageGroup.string + "_" + Integer.toString(arg_page.listTypeKeyIdx)), false) == true) || arg_page.sparseArrayGroup.size() == 1 )
			   					{			   						
			   						arg_page.list.expandGroup(group_i);			   						
			   					}
			   					else
			   					{
			   						arg_page.list.collapseGroup(group_i);
			   					}
		   					}
		   				}
		   				
		   				int pos = sharedPref.getInt("expendableListScrollFirstVisiblePosition_" + Integer.toString(arg_page.listTypeKeyIdx), /*default position=*/0);
	        			int top = sharedPref.getInt("expendableListScrollTop_" + Integer.toString(arg_page.listTypeKeyIdx), /*default top=*/0);				   				
		        		
		   				// Scroll is restored as a flat list position plus the pixel offset of that
		   				// row's top, as saved on touch up and in onPause.
		   				arg_page.list.setSelectionFromTop(pos, top);
	   				}	
	       		  }
	       		
	       		  public void onPageSelected(int position) {
	       		  }
	       	 });
        
        
        mNodesRowFlagger = new NwkNodesRowFlagger(this);
        // A flag is shown only if the MAC is registered, its view is a NodeRowContainer and that
        // view is on screen. Direction 1 flashes forward; every other value flashes backward.
        mNodesRowFlagger.setOnRowFlaggedListener(new NwkNodesRowFlagger.OnRowFlaggedListener() {
			
			public void onRowFlagged(NwkNodesRowFlagger.RowFlaggerDatum rowFlaggerDatum) {
				if(rowFlaggerDatum == null)
					return;
				
				ViewRegister viewRegister = mMacIntToViewRegister.get(rowFlaggerDatum.macInt);
				
				if(viewRegister == null || viewRegister.view == null || !(viewRegister.view instanceof NodeRowContainer))
					return;
				
				NodeRowContainer rowContainer =(NodeRowContainer) viewRegister.view;
				if(rowContainer == null || !rowContainer.isShown() )
					return;
				
				Log.d("NwkNodesActivity", "onRowFlagged, NodeRowContainer");
				
				if(rowFlaggerDatum.direction == 1)
				{
					rowContainer.flashContainerForward();
				}
				else
				{
					rowContainer.flashContainerBackward(); 
				}
				
			}
		});
        // Called after the listener is set, so flags raised from the start are delivered.
        mNodesRowFlagger.onCreate();
        
        
        
		// Group mode creates no pages here; the page list and pager are passed to orderByGroup on
		// every package.
		if(mCurrentModeTableBy == 1) //1:Table by group
		{
			mDbSyncListener = new DatabaseUIThreadSyncer.OnDBPackageReceivedListener()
	   		 {
					public void onDestroy() {
						ClearViewRegister();
					}
	       			public void onReceivedDBPackage(DatabaseUIThreadSyncer.DBPackage pk) {
	       				if(pk == null)
	       					return;
	       				
						mLastListRefreshTimestamp = mCurrentListRefreshTimestamp;
						mCurrentListRefreshTimestamp = SystemClock.uptimeMillis();
	       				
						mPk = pk;
	       				// Returns whether the pager itself must be refreshed, for example when the
	       				// set of pages changed.
	       				boolean refreshNodePager = GroupingStrategy.orderByGroup (NwkNodesActivityV3.this, pk, NwkNodesActivityV3.this.pages, NwkNodesActivityV3.this.nodesPager, NwkNodesActivityV3.this);
	       				// release the cursors of the package
	       				if(pk.mTypeToCursorMap != null && pk.mTypeToCursorMap.keySet() != null && pk.mTypeToCursorMap.keySet().size() > 0)
	       				{
	       					Set<Integer> keys = pk.mTypeToCursorMap.keySet();
	       					for(Integer key : keys)
	       					{
	       						Cursor tmpCursor = pk.mTypeToCursorMap.get(key);
	       						tmpCursor.close();
	       					}
	       				}
	       				
	       				if(refreshNodePager)
	       				{
	       					// The rebuild runs first, and restoreTablePositions is posted
	       					// afterwards, so the positions are applied to the new list views.
	       					nodePagerAdapter.notifyDataSetChanged();
	       					NwkNodesActivityV3.this.mViewpagerHandler.post(
	       							new Runnable()
	       							{
	       								public void run() {
	       		       						restoreTablePositions();
	       		       					}
	       							}
	       							);
	       				}
	       				
	       				ClearViewRegister();
	       				NwkNodesActivityV3.this.updateAllPagesColor();
	       				
	       			}
	       		 };
	       		 
	       		 // Removed again in onDestroy; the type-mode listener is registered in
	       		 // fillDataFirstTime instead.
	       		 NwkGlobals.getDatabaseUIThreadSyncer().addOnDBPackageReceivedListener(mDbSyncListener);
	       		 
	       		 
	       		updateAllPagesColor();
	       		
	       		NwkNodesActivityV3.this.Transfer_list_2_globals();
		}
		else
		{
		//init page type
		mTypePageProp  = new NwkSensor.Constants.Type.TypePageProp(NwkGlobals.getPageType());
		
		
		// One page per entry of the page-type layout read from NwkGlobals, titled with the type's
		// string resource.
		for(int i = 0; i < mTypePageProp.getPageCount(); i++)
		{
			int typeID = mTypePageProp.getTypeOfPage(i);
			setNewPage(typeID, NwkNodesActivityV3.this.getResources().getString(NwkSensor.Constants.Type.getStringID(typeID)) );
		}
		
		updateAllPagesColor();
		
		NwkNodesActivityV3.this.Transfer_list_2_globals();
		// Must follow page creation, since it attaches an adapter and group array to each existing
		// page.
		fillDataFirstTime();
		}
		

		mReceiver = 
			    new BroadcastReceiver() {
			        @Override
					public void onReceive(Context ctext, Intent intent) {
			        }
			    };
		
		
		// Unregistered in onDestroy together with mReceiverNewNode.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_SCROLL_TO_ID);
		context.registerReceiver(mReceiver , intentFilter);
		
		
		mReceiverNewNode = new BroadcastReceiver() {
	        @Override
			public void onReceive(Context ctext, Intent intent) {
	        	Log.d("NwkNodesActivity", "Received New Node Intent");
	        	if( intent != null)
	        	{
	        		// Missing extra gives -1.
	        		int typeID = intent.getIntExtra(Intent.EXTRA_UID, -1 );
	        		
	        		// Group mode stores the flag for the group named after the type, under page
	        		// suffix 0. Type mode stores the flag for the node_single_ui group of the
	        		// type's page. Each key matches the format read by restoreTablePositions.
	        		if(mCurrentModeTableBy == 1)
			    		{
	        				if(pages.size() > 0 && pages.get(0) != null)
	        				{
	        					Log.d("NwkNodesActivity", "expendableListGroupExpanded_" + context.getResources().getString(NwkSensor.Constants.Type.getStringID(typeID)) + "_" + Integer.toString(0));
			    				
								//store selection of group here
								SharedPreferences.Editor editor = NwkNodesActivityV3.this.getApplicationContext().getSharedPreferences("NwkGlobalsFile", 0).edit();
								String Nwkgroup = context.getResources().getString(NwkSensor.Constants.Type.getStringID(typeID));
								editor.putBoolean(("expendableListGroupExpanded_" + Nwkgroup + "_" + Integer.toString(0)), true);
								editor.commit();        				
	        				}
			    		}
			        	else
			        	{
			        		Log.d("NwkNodesActivity", "expendableListGroupExpanded_" + context.getResources().getString(R.string.node_single_ui) + "_" + Integer.toString(typeID));
		    				
							//store selection of group here
							SharedPreferences.Editor editor = NwkNodesActivityV3.this.getApplicationContext().getSharedPreferences("NwkGlobalsFile", 0).edit();
							editor.putBoolean(("expendableListGroupExpanded_" + context.getResources().getString(R.string.node_single_ui) + "_" + Integer.toString(typeID)), true);
							editor.commit();        	
			        	}
			    		
			        	// The stored flag only takes effect when restoreTablePositions reads it,
			        	// so a restore is queued.
			        	NwkNodesActivityV3.this.mViewpagerHandler.post(
	       							new Runnable()
	       							{
	       								public void run() {
	       		       						restoreTablePositions();
	       		       					}
	       							}
	       							
	       					);
	        	}
	        	
	        }
		};
		
		
		IntentFilter intentFilterNewNode = new IntentFilter();
		intentFilterNewNode.addAction(ACTION_NEW_NODE);
		context.registerReceiver(mReceiverNewNode , intentFilterNewNode);
		Log.d(TAG, "onCreate called.");
	}
	

/**
 * Serves the prebuilt page containers from pages. mLastPagerCount remembers the last count
 * reported to the pager.
 */
private class NodePagerAdapter extends PagerAdapter
{
	 /**
	  * pagerCount : 
	  * In default mode, refers to types
	  * In group mode, refers to groups
	  */
	 int mLastPagerCount = -1;
	 
	 ViewGroup.LayoutParams mViewPagerContainerDefaultLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	    	
  /**
   * Returns the fraction of the pager width one page takes. Example: 1280 px at 213 dpi is about
   * 6.0 inches, floor(6.0/1.8)=3, so each page gets 1/3. At 720 px and 320 dpi, the width is 2.25
   * inches, giving 1 column, so pages are full width. Results below 1 are raised to 1.
   */
  public float getPageWidth (int position)
{
	  getWindowManager().getDefaultDisplay(); 
	  
	  int virtualColumnsPerScreen = 2;
	  
	  DisplayMetrics outMetrics = new DisplayMetrics();
	  outMetrics = context.getApplicationContext().getResources().getDisplayMetrics();
	  
	  
	  float physWidth = (float)outMetrics.widthPixels / (float)outMetrics.xdpi; // physical width in inches
	  
	  virtualColumnsPerScreen = (int)Math.floor(physWidth / (float)PAGER_COLUMN_WIDTH_MULTIPLES_OF_160DP);
	  
	  
	  if(virtualColumnsPerScreen < 1)
		  virtualColumnsPerScreen = 1;
	  
	  float floatCols = 1.0f / (float)virtualColumnsPerScreen;
	  return floatCols;
}
  
@Override
public void finishUpdate(View container) {
	
	// Called after each pager update, so the globals always follow the page on screen. A pending
	// nodeList_currentItemId is kept for the queued restore.
	int listObjIndex = nodesPager.getCurrentItem();
	if(listObjIndex >= 0 && listObjIndex < pages.size())
		NwkGlobals.nodeList_currentTypeIdx = pages.get(listObjIndex).listTypeKeyIdx;
}

/**
 * Reports zero while the force-zero flag is set. Whenever the count differs from the last reported
 * one, it records the new count and notifies the pager.
 */
public int getCount() {
	int ResultNumberOfPages = pages.size();

	if(mViewPager_forceZeroPageFlag)
		ResultNumberOfPages = 0;
	
	if(mLastPagerCount != ResultNumberOfPages)
	{
		mLastPagerCount = ResultNumberOfPages;
		this.notifyDataSetChanged();
	}
	
	
	return ResultNumberOfPages;
}
/**
 * Every page is reported as changed, so each notifyDataSetChanged destroys and re-instantiates all
 * visible pages.
 */
@Override
public int getItemPosition(Object object) {
    return POSITION_NONE;
}
/**
 * Reuses the page's container from setNewPage instead of inflating a new one. The list's adapter
 * is set again because the page is rebuilt after every notify.
 */
@Override
public Object instantiateItem(View collection, int position) {
	
    // Build the layout
	LinearLayout container = pages.get(position).listContainer;
	((ViewPager)collection).addView(container, 0, mViewPagerContainerDefaultLayoutParams);
	pages.get(position).list.setAdapter(pages.get(position).listAdapter);
	
    return container;
}
/**
 * Only detaches the view; the container stays in its PageCfg and is added again by
 * instantiateItem.
 */
@Override
public void destroyItem(View collection, int position, Object view) {
    ((ViewPager)collection).removeView((View)view);
}
@Override
public boolean isViewFromObject(View view, Object object) {
    return view==((LinearLayout)object);
}
/**
 * The pager saves no state; page positions come back through the preferences instead.
 */
@Override
public void restoreState(Parcelable state, ClassLoader loader) {}

@Override 
public Parcelable saveState(){return null;}
@Override 
public void startUpdate(View container){}


}
	
	
	/**
	 * Returns null when the pager index is outside the page list, for example while there are no
	 * pages.
	 */
	PageCfg getCurrentPage()
	{
		PageCfg ret = null;
		int currentPageIdx = nodesPager.getCurrentItem();
		if(currentPageIdx >= 0 && currentPageIdx < pages.size())
		{
			ret = pages.get(currentPageIdx);
		}
		return ret;
	}
	
	/**
	 * Appends a page and builds its views. The outer vertical container holds the title and a
	 * nested layout. The nested layout holds a hidden filter row above the expandable list, and
	 * updatePagesColor sets its background. No adapter is attached here; fillDataFirstTime does
	 * that.
	 */
	void setNewPage(int typeCat, String name)
	{
		final PageCfg tmpPageCfg = new PageCfg(name);
		tmpPageCfg.listTypeKeyIdx = typeCat;
		pages.add(tmpPageCfg);
		
	    
		ViewGroup.LayoutParams paramsWrapFill = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ViewGroup.LayoutParams paramsFillFill = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		
		ViewGroup.LayoutParams listContainerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT); //outer container, via LinearLayout
		
		
		TextView tmpTextView = new TextView(context);
		tmpPageCfg.listHeader = tmpTextView;
		
		tmpTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
		tmpTextView.setLayoutParams(paramsWrapFill);
		tmpTextView.setTextColor(SCREEN_HEADERTEXTCOLOR);
		tmpTextView.setText(tmpPageCfg.listTypeStr);

		
		
		LinearLayout tmpListLinLayout;
		tmpListLinLayout = new LinearLayout(context);
		tmpListLinLayout.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams listLayoutParams_expandableListView = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		// The 10-pixel top and bottom margins leave a band of the nested layout's colored
		// background visible around the list.
		listLayoutParams_expandableListView.setMargins(1, 10, 1, 10);
		
		
		{
			// Filter indicator row: label and exit icon, weighted 0.9 to 0.1. It stays hidden
			// until onActivityResult shows it, and tapping either view cancels the filter.
			LinearLayout filter_linLayout = new LinearLayout(context);
			filter_linLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			LinearLayout.LayoutParams filter_lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			
			LinearLayout.LayoutParams filter_lp_icon = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams filter_lp_icon_txt = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			filter_lp_icon.weight = 0.1f;
			filter_lp_icon_txt.weight = 0.9f;
			
			
			TextView filterTextView = new TextView(context);
			ImageView filterIcon = new ImageView(context);
			
			tmpPageCfg.exitTxt = filterTextView;
			tmpPageCfg.exitIcon = filterIcon;
			
			filterTextView.setText(this.getResources().getString(R.string.filter_on));
			filterTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			filterTextView.setTextColor(0xFFFFFFFF);
			
			filterIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.exit));
			
			filter_lp_icon.gravity = Gravity.RIGHT;
			
			filter_linLayout.addView(filterTextView, filter_lp_icon_txt);
			filter_linLayout.addView(filterIcon, filter_lp_icon);
			
			
			filterTextView.setVisibility(View.GONE);
			filterIcon.setVisibility(View.GONE);			
			
			View.OnClickListener cancel_listener = new View.OnClickListener() {
				
				public void onClick(View v) {
					cancelFilter();
					
				}
			};
			filterIcon.setOnClickListener(cancel_listener);
			filterTextView.setOnClickListener(cancel_listener);
			
			tmpListLinLayout.addView(filter_linLayout, filter_lp);
		}		
		
		
		
		// On the first layout after a configuration change, onResume is run once so the rebuilt
		// page gets its saved positions.
		ExpandableListView tmpListView = new ExpandableListView(context)
	    {
	    	@Override
	    	public void onLayout(boolean changed,
	                int l, int t, int r, int b)
			{
				super.onLayout(changed, l, t, r, b);
				
				
				if(mExecuteOnResumeFlag)
				{
					NwkNodesActivityV3.this.onResume();
					mExecuteOnResumeFlag = false;
				}
			}
	    };
	    
	    tmpListView.setLayoutParams(paramsFillFill);
	    tmpListView.setDivider(getResources().getDrawable(R.color.transparent));
	    tmpListView.setDividerHeight(2);
	    
	    tmpListView.setChildDivider(getResources().getDrawable(R.color.transparent));
	    
	    tmpListView.setCacheColorHint(0);
	    tmpPageCfg.list = tmpListView;
	    // The view id is the page's type index, so each page's list has a distinct id.
	    tmpListView.setId(typeCat);
	    
		
	    
		LinearLayout tmpListContainer = new LinearLayout(context);
		tmpPageCfg.listContainer = tmpListContainer;
		
		tmpListContainer.setLayoutParams(listContainerParams);
		tmpListContainer.setOrientation(LinearLayout.VERTICAL);
		tmpListContainer.setGravity(Gravity.CENTER);
		
		tmpListContainer.addView(tmpTextView, paramsWrapFill);
		tmpListContainer.addView(tmpListLinLayout, listLayoutParams_expandableListView);
		
		tmpListLinLayout.addView(tmpListView, paramsFillFill);
		tmpPageCfg.listContainer_nestedLinearLayout = tmpListLinLayout;
	    
		// Long presses on rows then reach onCreateContextMenu with ExpandableListContextMenuInfo.
		registerForContextMenu(tmpListView);
		
		final ExpandableListView expandableListView = tmpListView;
        tmpListView.setOnChildClickListener(
        	new ExpandableListView.OnChildClickListener()
    			        {
    			            public boolean onChildClick(
    			                ExpandableListView parent, View v, int groupPosition,
          			           int childPosition, long id)
    			            {
    			            	// Opens the node screen for the child's row id and stores that id
    			            	// under id_selected. Returning true consumes the click.
    			            	onListItemClick(expandableListView, null, -1, id);
    			            	
    			            	SharedPreferences.Editor editor = NwkNodesActivityV3.this.context.getSharedPreferences("NwkGlobalsFile", 0).edit();
								editor.putLong("id_selected",id);
								editor.commit();
								
    			            	return true;
    			            }
    			        });
        // saves the scroll position of the list when the finger is lifted
        View.OnTouchListener listener = new View.OnTouchListener() {					
			public boolean onTouch(View v, MotionEvent event) {
				
				// ACTION_MASK strips the pointer index bits, so a lift from any pointer counts as
				// an up.
				if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) { 
					if(tmpPageCfg != null && tmpPageCfg.list != null)
					{
						SharedPreferences.Editor editor = NwkNodesActivityV3.this.getApplicationContext().getSharedPreferences("NwkGlobalsFile", 0).edit();
						
						
						{
							int pos = tmpPageCfg.list.getFirstVisiblePosition();
							View first = tmpPageCfg.list.getChildAt(0);
							// The first visible row's top offset, 0 when the list has no children;
							// it is stored together with the position.
							int top = first == null ? 0 : first.getTop();
							editor.putInt( "expendableListScrollFirstVisiblePosition_" + Integer.toString(tmpPageCfg.listTypeKeyIdx), pos);
							editor.putInt(("expendableListScrollTop_" + Integer.toString(tmpPageCfg.listTypeKeyIdx)), top);
							editor.commit();
						}						
					}
					
				}
				// Returning false lets the list handle the touch normally, so scrolling and clicks
				// still work.
				return false;
			}
        };
        tmpListView.setOnTouchListener(listener);
		
	}
	
	void updateAllPagesColor()
	{
		for(int k=0; k<pages.size(); k++)
		{
			updatePagesColor(k);
		}
		
	}	
	/**
	 * Chooses page k's background. In group mode, the group color is used if group coloring is
	 * enabled or the latest events report names this page's group. In type mode, a valid type gets
	 * its type color when coloring is enabled or the report's active node type equals this page's
	 * type. All other cases stay gray.
	 */
	void updatePagesColor(int k)
	{
		Boolean colorEnabled = NwkGlobals.getLastNodesEventsReport().getEnableFlag();
		Boolean colorEnableGroup = NwkGlobals.getLastNodesEventsReport().getGroupsEnableFlag();
		
		PageCfg page = pages.get(k);
		if(page == null)
			return;
   		
		LinearLayout ll = page.listContainer_nestedLinearLayout;
		if(ll == null)
			return;
   		int res = R.drawable.gray;
   		
   		int typeID = page.listTypeKeyIdx;
   		
   		
		NwkNodesEventsV3.NodesEventsReport nodesEventsReport = NwkGlobals.getLastNodesEventsReport();
   		
   		if(mCurrentModeTableBy == 1) //1:Table by group
   		{
   			boolean event = false;
   			if( nodesEventsReport != null && nodesEventsReport.groups != null &&
   				page.listTypeStr != null && nodesEventsReport.groups.contains(page.listTypeStr))
   				event = true;
   			
   			if(colorEnableGroup || event)
   				res = NwkSensor.Constants.Group.getColor(typeID);
   		}
   		else
   		{
   			if(NwkSensor.Constants.Type.isValid(typeID))
	   		{
   				boolean event = false;
	   			if( nodesEventsReport != null )
	   			{
	   				if(nodesEventsReport.activeNodeType == typeID)
	   					event = true;
	   				
	   			}
	   			res = ((event || colorEnabled) ? NwkSensor.Constants.Type.getColor(typeID) : R.drawable.gray);
	   		}
   		}
   		
		ll.setBackgroundResource(res);
	}

	/**
	 * Only id is used; it is the database row id of the clicked node.
	 */
	public void onListItemClick(AdapterView<?> parent, View v, int position, long id) {
		NwkNodeActivityStarter.startNodeActivity(NwkNodesActivityV3.this, id);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.nodes_list_menu, menu);
	    
	    (menu.findItem(R.id.nodes_list_menu_config_grouping)).setVisible(true);
	    
	    (menu.findItem(R.id.filter_layout)).setVisible(true);
	    return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
	    switch (item.getItemId()) {

	    case R.id.filter_layout:
	    	addFilterDlg();
	    	break;
	    case R.id.nodes_list_menu_config_grouping:
	    	createGroupDlg();
	    	break;

	    case R.id.nodes_list_menu_insert:
	        createEditDlg();
	        break;
	        
	        
	    case R.id.nodes_list_menu_transfer:
	    	TransferSelector.SelectTransferMode(this, 1);
	    	break;
	    default:
	    	result = super.onOptionsItemSelected(item);
	    	break;
	    }
	    
	    return result;
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
	    // The menu is cleared first, so the items below are the only entries before the superclass
	    // call.
	    menu.clearHeader();
	    menu.clear();
	    menu.add(0, DELETE_ID, 0, R.string.nodes_list_contextmenu_delete);
	    
	    // The debug entry appears only when the debugIsActive preference is true.
	    boolean mDebugIsActive = this.getApplicationContext().getSharedPreferences("NwkGlobalsFile", 0).getBoolean("debugIsActive", false);
	    
	    menu.add(0, EDIT_ID, 0, R.string.nodes_list_contextmenu_edit);	
	    if(mDebugIsActive)
	    {
	    	menu.add(0, DEBUG_ID, 0, R.string.nodes_list_contextmenu_debug);
	    }
	    
        // The cast holds because context menus are registered only on the expandable lists built
        // in setNewPage.
        ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
        
        // The activation entry needs a database query for the node type. Its label says clear when
        // the row is already the principal node, and set otherwise.
        if( isNodeActivable( info.id) )
        {
        	if(NwkGlobals.getPrincipalNodeRowId() == info.id)
        	{
        		menu.add(0, ACTIVE_ID, 0, R.string.nodes_list_contextmenu_clearactive);
        	}
        	else
        	{
        		menu.add(0, ACTIVE_ID, 0, R.string.nodes_list_contextmenu_setactive);
        	}
        }
	    
	    super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	
	/**
	 * Returns the type column of the sensor row with this _id. The result is -1 when the query
	 * gives no cursor or no row. The cursor is always closed.
	 */
	int getNodeType(long rowid)
	{
		int type = -1;
		
		String where = "" + "_id" + "=" + Long.toString(rowid);
    	
    	
    	Cursor cursor = getContentResolver().query(NwkSensor.Sensors.CONTENT_URI, NwkSensor.projection, where, null, null);
        if((cursor != null)? cursor.moveToFirst():false)
        {
        	int number = cursor.getColumnIndexOrThrow("type");
        	type = cursor.getInt(number);   
        	
        }
        if(cursor != null)
        {
        	cursor.close();
        }
        
        return type;
	}
	
	boolean isNodeActivable(long rowid)
	{
		boolean ret = false;
		int type = getNodeType(rowid);
		
		if(NwkSensor.Constants.Type.isNodeActivable(type))
		{
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * Asks for confirmation. On yes, it saves rowid as the principal node through the buffered RF
	 * store, tagged with TAB_TAG; clearNodeActive passes -1.
	 */
	void dlgChangeNodeActive(final long rowid)
	{
		Builder builder = new Builder(this);
		
    	builder.setTitle(R.string.dlg_title_confirm_change);
    	builder.setInverseBackgroundForced(true);
    	
    	builder.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   
	        	   NwkGlobals.RF.savePrincipalNodeDBRowIDBuffered(getApplicationContext(), TAB_TAG, rowid );
	        	   dialog.dismiss();
	        	   
	           }
	       });
    	builder.setNegativeButton(R.string.dlg_btn_no, new DialogInterface.OnClickListener()
    	{
	           public void onClick(DialogInterface dialog, int id)
	           {
	        	   dialog.dismiss();
	           }
    	}
    	);
    	AlertDialog alert = builder.create();
    	alert.show();
		
	}
	/**
	 * The type is checked again when the item is chosen; a node that cannot be activated only gets
	 * a toast.
	 */
	void setNodeActive(long rowid)
	{
		if(isNodeActivable(rowid))
		{	
			dlgChangeNodeActive(rowid);	
		}
		else
		{
			Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.toast_cannotsetactivenode), Toast.LENGTH_SHORT).show();
		}		
	}
	void clearNodeActive()
	{
		dlgChangeNodeActive(-1);		
	}
	/**
	 * Deletes only after the user confirms; no on the dialog leaves the row in place.
	 */
	void DeleteItemDialog(final String where, final long rowID)
	{
		Builder builder = new Builder(this);
    	
    	builder.setIcon(R.drawable.image_delete);
    	builder.setTitle(R.string.dlg_title_deleteNode);
    	builder.setInverseBackgroundForced(true);
    	builder.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   NwkNodesActivityV3.this.deleteItemOp(where, rowID);
	        	   dialog.dismiss();
	        	   
	           }
	       });
    	builder.setNegativeButton(R.string.dlg_btn_no, new DialogInterface.OnClickListener()
    	{
	           public void onClick(DialogInterface dialog, int id)
	           {
	        	   dialog.dismiss();
	           }
    	}
    	);
    	AlertDialog alert = builder.create();
    	alert.show();
	}
	void deleteItemOp(final String where, final long rowID)
	{
		// The order matters: the row is deleted first, then the principal row id is normalized
		// against the updated table. A one-time fast poll makes the list refresh, and the database
		// is saved to disk. Last, the removal of rowID is announced to the shared-folder sync with
		// action code 1.
		getContentResolver().delete(NwkSensor.Sensors.CONTENT_URI, where, null);
		NwkSensor.normalizePrincipalNodeRowID(getApplicationContext(), getContentResolver());
		DatabaseUIThreadSyncer.sendRequestOneTimeFastPollIntent(getApplicationContext());
		
		NwkBaseStationActivity.requestSaveDBToDisk(getApplicationContext());
		
		OnlineSharedFolderDBRC.sendSpecialActionIntent(getApplicationContext(), rowID, 1 , null);
	}
	/**
	 * Sends the logcat filter of the node's type to the config screen. This happens only when the
	 * row exists, its type creates a node object with an activity class, and that node has a
	 * non-empty filter spec. Otherwise it silently does nothing. The cursor is closed whether or
	 * not a row was found.
	 */
	private void bindLogcatToDBRow(long id)
	{
		
		
		String where = "_id" + " = " + String.valueOf(id);
		Cursor cursor = getContentResolver().query(NwkSensor.Sensors.CONTENT_URI, NwkSensor.projection, where, null, null);
		if(cursor != null )
		{
			if(cursor.moveToFirst())
			{
				String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
				
				int type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
				String mac = cursor.getString(cursor.getColumnIndexOrThrow("mac"));
				String btmac = cursor.getString(cursor.getColumnIndexOrThrow("btmac"));
				String serialNumber = cursor.getString(cursor.getColumnIndexOrThrow("serialNumber"));
				NwkNode nodeObj = NwkSensor.Constants.Type.createNode(type);
				
				
				if(nodeObj != null)
				{
					Class<?> activityClassObj = nodeObj.getActivityClass();
					 
					if(activityClassObj != null)
					{
						String [] logcatFilterSpec = nodeObj.getLogcatFilterSpec();
						if(logcatFilterSpec  != null && logcatFilterSpec .length > 0)
						{
							ArrayList<String> sentFilterSpec = new ArrayList<String>();
							
		    				Intent intent = new Intent();
		    				intent.setAction("nwk.baseStation.smartrek.NwkConfigActivity.ACTION_SETLOGFILTER");
		    				intent.addCategory(Intent.CATEGORY_DEFAULT);
		    				
		    				intent.putExtra("name", name);
		    				intent.putExtra("_id", (long)id);
		    				intent.putExtra("type", (int)type);
		    				intent.putExtra("mac", mac);
		    				intent.putExtra("btmac", btmac);
		    				intent.putExtra("serialNumber", serialNumber);
		    				

		    				for(int i =0; i < logcatFilterSpec.length; i++)
		    				{ 
		    					sentFilterSpec.add(logcatFilterSpec[i]);
		    				}
		    				intent.putStringArrayListExtra("filterspec", sentFilterSpec);
		    				
		    				sendBroadcast(intent);
		    				
		    				String tmpStr = this.getResources().getString(R.string.toast_logcatBound);
		    				Toast toastObj = Toast.makeText(this,tmpStr, Toast.LENGTH_SHORT);
		    				toastObj.show();
						}
					}
				}
			}
			cursor.close();
		}		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    boolean result = true;
	    ExpandableListView.ExpandableListContextMenuInfo
			info = (ExpandableListView.ExpandableListContextMenuInfo)item.getMenuInfo();
	    String where;
	    where = "_id" + " = " + Long.toString(info.id);
	    switch (item.getItemId()) {
	    case DELETE_ID:
	        DeleteItemDialog(where, info.id);
	        break;
	    case DEBUG_ID:
	    	bindLogcatToDBRow(info.id);
	        break;
	    case ACTIVE_ID:	    	
	        // The active entry toggles: on the principal node it clears, and on any other node it
	        // asks to set.
	        if(NwkGlobals.getPrincipalNodeRowId() == info.id)
	        {
	        	clearNodeActive();
	        }
	        else
	        {
	        	setNodeActive(info.id);
	        }
	        
	    
	        break;
	    case EDIT_ID:
	        // Passing _id opens the detail screen on an existing row; createEditDlg omits it to
	        // create a new node.
	        Intent i = new Intent(this, NwkNodesDetailActivityV2.class);
	        i.putExtra("_id", info.id);
	        startActivityForResult(i, ACTIVITY_EDIT);
	        break;
	    default:
	        result = super.onContextItemSelected(item);
	    }
	    return result;
	}
	
	
	private void createEditDlg() {
        Intent i = new Intent(this, NwkNodesDetailActivityV2.class);
        startActivityForResult(i, ACTIVITY_CREATE);
    }
	/**
	 * Uses the ACTIVITY_CREATE request code too; its result is ignored like the create result.
	 */
	private void createGroupDlg() {
		Intent i = new Intent(this, GroupingActivity.class);
        startActivityForResult(i, ACTIVITY_CREATE);
    }
	
	/**
	 * Stores the pending current item id as id_selected before broadcasting ACTION_SCROLL_TO_ID
	 * through the application context.
	 */
	public static void sendScrollToIDIntent(Context context)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences("NwkGlobalsFile", 0).edit();
		editor.putLong("id_selected",NwkGlobals.nodeList_currentItemId);
		editor.commit();
		Intent intent = new Intent();
		intent.setAction(NwkNodesActivityV3.ACTION_SCROLL_TO_ID);
		context.getApplicationContext().sendBroadcast(intent);
	}
	
	/**
	 * Each page gets a new empty group array and an adapter built on it; the type ordering then
	 * fills those arrays.
	 */
	private void fillDataFirstTime() {
		for(int pageNum=0; pageNum < pages.size(); pageNum++)
		{
			final PageCfg page = pages.get(pageNum);
			
			final SparseArray<Group> sparseArrayGroup = new SparseArray<Group>();
			page.sparseArrayGroup = sparseArrayGroup;
			
			page.listAdapter = new NodesExpandableListAdapter(this, sparseArrayGroup);
			page.list.setAdapter(page.listAdapter);
			final int Type_id = page.listTypeKeyIdx;
			// The stored flag becomes the opposite of the current state, before the list toggles.
			// Returning false lets the default expand or collapse happen. Example: a collapsed
			// group stores true, and then the list opens it.
			page.list.setOnGroupClickListener(
		        	new ExpandableListView.OnGroupClickListener()
		   			        {
		   			            public boolean onGroupClick(
		   			                ExpandableListView parent, View v, int groupPosition, long id)
		   			            {
		   			        		if(sparseArrayGroup.get(groupPosition)!= null)
		   			            	{
		   			            		SharedPreferences.Editor editor = NwkNodesActivityV3.this.getApplicationContext().getSharedPreferences("NwkGlobalsFile", 0).edit();
		   			            		
		   			            		editor.putBoolean(("expendableListGroupExpanded_" + sparseArrayGroup.get(groupPosition).string + "_" + Integer.toString(Type_id)), !(parent.isGroupExpanded(groupPosition)));
				    					editor.commit();
		   			            	}
		   			            	return false;
		   			       
		   			            }
		   			        });
			
		}
		// Only type mode registers here; group mode registered its listener in onCreate.
		if(mCurrentModeTableBy != 1) //1:Table by group
		{
			mDbSyncListener = new DatabaseUIThreadSyncer.OnDBPackageReceivedListener()
	   		 {
	       			public void onReceivedDBPackage(DatabaseUIThreadSyncer.DBPackage pk) {
	       				if(pk == null)
	       					return;
	       				
						mLastListRefreshTimestamp = mCurrentListRefreshTimestamp;
						mCurrentListRefreshTimestamp = SystemClock.uptimeMillis();
	       				
						mPk = pk;
	       				// firstInit is true only for the first package; it is cleared right after.
	       				GroupingStrategy.orderByType(NwkNodesActivityV3.this, pk, NwkNodesActivityV3.this.pages, NwkNodesActivityV3.this, firstInit);
	       				firstInit = false;
	       				
	       				ClearViewRegister();
	       				NwkNodesActivityV3.this.updateAllPagesColor();
	       				
	       			}
	       		
	       				public void onDestroy() {
	       					for(int i=0; i<pages.size(); i++)
							{
								
								PageCfg pageCfg = pages.get(i);
								
							}
							
							ClearViewRegister();
						}
	       		 };
	       		NwkGlobals.getDatabaseUIThreadSyncer().addOnDBPackageReceivedListener(mDbSyncListener);
		}
		
		updateAllPagesColor();
	}
	
	/**
	 * Undoes every registration from onCreate: the database listener, both receivers and the row
	 * flagger. Pending pager handler posts are dropped, so queued restores and the
	 * configuration-change runnable do not run after destroy.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		NwkGlobals.getDatabaseUIThreadSyncer().removeOnDBPackageReceivedListener(mDbSyncListener);
		
		if(mReceiver != null)
		{
			context.unregisterReceiver(mReceiver);			
		}
		
		if(mReceiverNewNode != null)
		{
			context.unregisterReceiver(mReceiverNewNode);			
		}		
		
		mViewpagerHandler.removeCallbacksAndMessages(null);
		
		mNodesRowFlagger.onDestroy();
		Log.d(TAG, "onDestroy called.");
	}
	
	
	
	void backupTablePositions()
	{
		// saves the scroll position of the first usable page only
		for(int i=0; i< pages.size() ; i++)
		{
			PageCfg tmpPage = pages.get(i);
			if(tmpPage == null || tmpPage.list == null)
				continue;
			
			{
				SharedPreferences.Editor editor = NwkNodesActivityV3.this.getApplicationContext().getSharedPreferences("NwkGlobalsFile", 0).edit();
				int pos = tmpPage.list.getFirstVisiblePosition();
				View first = tmpPage.list.getChildAt(0);
				// The top offset is 0 when the list has no child views.
				int top = first == null ? 0 : first.getTop();
				editor.putInt("expendableListScrollFirstVisiblePosition_" + Integer.toString(tmpPage.listTypeKeyIdx), pos);
				editor.putInt(("expendableListScrollTop_" + Integer.toString(tmpPage.listTypeKeyIdx)), top);
				editor.commit();				
			}
			
			break;
		}
		// Afterwards the globals hold the current page's type and no pending item.
		Transfer_list_2_globals();
			
	}
	
	/**
	 * Posts the work once more, so it runs after the pager rebuild already queued by the caller.
	 * Every page then gets its stored expanded groups and scroll position, and the jump to a
	 * pending item runs last. Every page's sparseArrayGroup must be set by then.
	 */
	void restoreTablePositions()
	{
		Handler handler = new Handler();
		 handler.post(new Runnable()
		 {
			 @Override
			 public void run() {
				 SharedPreferences sharedPref = NwkNodesActivityV3.this.getApplicationContext().getSharedPreferences("NwkGlobalsFile", 0);
				 PageCfg tmpPage = null;
				 Group tmpPageGoup = null;
				 
				 
				 for(int i=0; i< pages.size(); i++)
					{
						tmpPage = pages.get(i);
						
						for(int group_i = 0; group_i < tmpPage.sparseArrayGroup.size() ; group_i++)
		   				{
							tmpPageGoup = tmpPage.sparseArrayGroup.get(group_i);
		   					if(tmpPageGoup != null)
		   					{
			   					// Same rule as while scrolling: a stored true flag or a single
			   					// group opens the group.
			   					if( (sharedPref.getBoolean(("expendableListGroupExpanded_" + tmpPageGoup.string + "_" + Integer.toString(tmpPage.listTypeKeyIdx)), false) == true) || tmpPage.sparseArrayGroup.size() == 1  )
			   					{
			   						tmpPage.list.expandGroup(group_i);
			   						Log.d("NwkNodesActivity", "Expand page :" + i + ", group :" + group_i);
			   					}
			   					else
			   					{
			   						tmpPage.list.collapseGroup(group_i);
			   					}
		   					}
		   				}
						
						
						int pos = sharedPref.getInt("expendableListScrollFirstVisiblePosition_" + Integer.toString(tmpPage.listTypeKeyIdx), /*default position=*/0);
			   			int top = sharedPref.getInt("expendableListScrollTop_" + Integer.toString(tmpPage.listTypeKeyIdx), /*default top=*/0);
				 				
						tmpPage.list.setSelectionFromTop(pos, top);
					}
				 
				 NwkNodesActivityV3.this.Transfer_globals_2_list();
			 }
		 });
			
	}
	
	
	
	 /**
	  * Positions are saved before the screen goes away; onResume reads them back.
	  */
	 @Override
     public void onPause() {
         super.onPause();
         backupTablePositions();
         Log.d(TAG, "onPause called.");
     }


     @Override
     public void onResume() {
         super.onResume();
         

         if(nodePagerAdapter != null)
         {
        	 // Rebuilds every page, because getItemPosition returns POSITION_NONE; the posted
        	 // restore then applies positions to the new views.
        	 nodePagerAdapter.notifyDataSetChanged();
         }
         
         mViewpagerHandler.post(new Runnable()
         {
        	 @Override
        	 public void run() {
				 restoreTablePositions();
        	 }
         });

         Log.d(TAG, "onResume called.");
         Log.d("TEST", "onResume called.");
     }

	
	private void addFilterDlg()
	{
		Intent intent = new Intent(this,FilterActivity.class);
    	startActivityForResult(intent, ADD_FILTER);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent extras)
	{
		// Other request codes and cancelled results are ignored. On a confirmed filter, each
		// page's adapter filter is re-run and the exit label and icon are shown.
		if(requestCode == ADD_FILTER && resultCode == RESULT_OK)
		{
			for(int i=0; i< pages.size(); i++)
			{
				PageCfg page = pages.get(i);
				
				
				page.listAdapter.getFilter().filter("");
				page.listAdapter.notifyDataSetChanged();
				
				page.exitTxt.setVisibility(View.VISIBLE);
				page.exitIcon.setVisibility(View.VISIBLE);					
				
			}		
		}
	}

	/**
	 * Resets the shared FilterInfo fields before each adapter's filter is re-run. It then hides
	 * the indicator row and queues a position restore, since the lists change length.
	 */
	void cancelFilter()
 	{
 		NwkGlobals.FilterInfo.alaramLevel = -1;
 		NwkGlobals.FilterInfo.group = "";
 		NwkGlobals.FilterInfo.mac = "";
 		NwkGlobals.FilterInfo.name = "";
 		NwkGlobals.FilterInfo.serial = "";
 		NwkGlobals.FilterInfo.type = -1;
 		
 		for(int i=0; i< pages.size(); i++)
 		{
 			PageCfg page = pages.get(i);
 			if(null != page)
 			{
 				page.exitTxt.setVisibility(View.GONE);
 				page.exitIcon.setVisibility(View.GONE);
 				
 				page.listAdapter.getFilter().filter("");
 				page.listAdapter.notifyDataSetChanged();
 			}
 		}
 		mViewpagerHandler.post(new Runnable()
 		{
 			@Override
 			public void run() {
 				 restoreTablePositions();
 			}
 		});
 	}
	
}
