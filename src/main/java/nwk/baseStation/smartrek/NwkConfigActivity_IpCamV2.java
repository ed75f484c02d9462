/*
 * Shows a dialog that lists the configured IP cameras and lets the user add, edit or delete them.
 * onPrepareDialogBuilder sizes the list and fills it through refreshWidgets from IPCam's camera
 * list. A tap on a row opens an edit sheet and a long press opens a delete panel. The edit sheet
 * fetches a catalogue of camera models over HTTP, or falls back to the locally saved mapping file,
 * and the chosen model and mode prefill the stream URI and ports. Every change is persisted in the
 * same order: saveSettings, saveToIniFile, loadSettings, then refreshWidgets rebuilds the visible
 * rows.
 */
package nwk.baseStation.smartrek;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import nwk.baseStation.smartrek.NwkGlobals.IPCam;
import nwk.baseStation.smartrek.NwkGlobals.IPCam.IpCamSet;
import nwk.baseStation.smartrek.dialogs.Builder;
import nwk.baseStation.smartrek.dialogs.MappedDialogPreference;
import nwk.baseStation.smartrek.http.HttpHelper;
import nwk.baseStation.smartrek.io.MiscIOUtils;
import nwk.baseStation.smartrek.util.CamMappingSerializer;

/**
 * Holds the context and display handed in by the caller, and every nested dialog is built on that
 * context, so it must still be valid whenever a row is tapped.
 */
public class NwkConfigActivity_IpCamV2 extends MappedDialogPreference 
{
	static final String TAG = "NwkCfgActivity_IpCamV2";
    static final boolean  DEBUG = true;

    /**
     * Camera configuration ini that is rewritten after every add, edit, delete or outer Cancel.
     */
    static final String CAMCONFIG_DEFAULT_RELATIVE_PATH_AND_FILENAME = "/Acme/Globex/Cam/CamConfig.ini";
    /**
     * A successfully parsed catalogue is cached here and reloaded from here when the HTTP fetch
     * yields no data.
     */
    static final String CAMMAPPING_DEFAULT_RELATIVE_PATH_AND_FILENAME = "/Acme/Globex/Cam/CamMapping.ini";
    /**
     * Default catalogue address; at fetch time the system property nwk.camCatalogueUrl takes
     * precedence when it is set.
     */
    static final String FETCH_CAM_URL   = "http://acme.example/vip/globex_cam/IpCamList.php";

    /**
     * Credentials sent with the catalogue request.
     */
    static final String USERNAME = "NwkBaseStation";
    static final String PASSWORD = "<PASSWORD>";
		  
	Context context = null;
	String currentTabTag = null;
    Display display = null;
    /**
     * Backing list of adapter: one camera name per row plus a trailing empty row. refreshWidgets
     * clears and refills it in place, so the adapter always sees the same list object.
     */
    ArrayList<String> backendIpCamSetStringList = null;
    ListView  listView = null;
    ArrayAdapter<String> adapter = null;
    /**
     * Reassigned only by the outer OK button; the outer Cancel button saves whatever list this
     * field holds at that moment.
     */
    ArrayList<IPCam.IpCamSet> ipCamSetList = IPCam.getIpCamList();  //list before modification
    final Handler handler = new Handler();

    /**
     * Shared by every edit sheet opened from this dialog; each catalogue load clears it first so
     * entries from an earlier sheet are not mixed in.
     */
    final CamMappingSerializer mMappingSerializer = new CamMappingSerializer(CAMMAPPING_DEFAULT_RELATIVE_PATH_AND_FILENAME);
    /**
     * Kept as a field so the Delete option's click handler can close the panel that contains it.
     */
    AlertDialog mCamOptionsPanel = null;
	    
    public NwkConfigActivity_IpCamV2(Context context, String currentTabTag, Display display, String dialogTitle, String dialogMessage) 
    {
       // Passes null attributes to the base preference; the title and message come from the
       // arguments instead.
       super(context, null);
       
       this.context = context;
       this.currentTabTag = currentTabTag;
       this.display = display;
       
       setTitle(dialogTitle);
       setDialogMessage(dialogMessage);
    }        

    @Override
    protected void showDialog(Bundle state) {
       super.showDialog(state);	      
    }
    
    /**
     * Builds the whole dialog body on each showing: list sizing, initial fill, tap and long-press
     * handlers, then the outer OK and Cancel buttons.
     */
    @Override
    protected void onPrepareDialogBuilder(final android.app.AlertDialog.Builder builder) 
    {	    	
      super.onPrepareDialogBuilder(builder);

      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      final View v = inflater.inflate(R.layout.dialog_camlist_config, null);  
            
      listView = (ListView) v.findViewById(R.id.dialog_camlist_config_list);

		// The list gets the display height minus 300 dp, which leaves room for the title, message
		// and buttons; e.g. a 1280 px display at density 2 gives 1280 - 600 = 680 px.
		int actualHeight = display.getHeight();
		
      // The adapter must exist before refreshWidgets runs, because that method fills this backing
      // list and attaches the adapter to listView.
      backendIpCamSetStringList = new ArrayList<String>();
      adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, backendIpCamSetStringList);
		listView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, actualHeight - (int) NwkMisc.convertDpToPixel(300, context)));
      refreshWidgets(false);
      
      // A row inside the camera list edits that camera. The trailing empty row has a position
      // equal to the list size, so tapping it creates a new camera.
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
      {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long idx) 
			{
	        // Each tap builds a fresh sheet with its own views and aligned lists; only
	        // mMappingSerializer carries over between sheets.
	        Builder lBuilder = new Builder(context);
	        lBuilder.setTitle(context.getResources().getString(R.string.configpref_title_ipcammenu));
	        
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
	        View viewIp = inflater.inflate(R.layout.ip_cam_layout, null);

			EditText editName = (EditText) viewIp.findViewById(R.id.select_ip_cam_name);
			editName.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			
			final Spinner spinnerModel = (Spinner) viewIp.findViewById(R.id.select_ip_cam_model);
			
			EditText editLanIp = (EditText) viewIp.findViewById(R.id.select_ip_cam_lan_ip);
			editLanIp.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			
			EditText editLanPort = (EditText) viewIp.findViewById(R.id.select_ip_cam_lan_port);
			editLanPort.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			
			EditText editWanIp = (EditText) viewIp.findViewById(R.id.select_ip_cam_wan_ip);
			editWanIp.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			
			EditText editWanPort = (EditText) viewIp.findViewById(R.id.select_ip_cam_wan_port);
			editWanPort.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			
			EditText editUser = (EditText) viewIp.findViewById(R.id.select_ip_cam_user);
			editUser.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			
			EditText editPassword = (EditText) viewIp.findViewById(R.id.select_ip_cam_password);
			editPassword.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			
			final EditText editUri = (EditText) viewIp.findViewById(R.id.select_ip_cam_uri);
			editUri.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			
			final Spinner spinnerMode = (Spinner) viewIp.findViewById(R.id.select_ip_cam_mode);
			
	        // Matching by position relies on refreshWidgets listing the cameras in the same order
	        // that getIpCamList returns them.
	        ArrayList<IPCam.IpCamSet> camSets = IPCam.getIpCamList();
	        final IPCam.IpCamSet ipCamCurrentSetTmp;
	
	        if(camSets != null && position <  camSets.size())
	        {        	
	            Log.d(TAG, "--> setOnItemClickListener position : " + position + " uoCanSet2.size : " + camSets.size());
	        	ipCamCurrentSetTmp = camSets.get(position);
	        }
	        else
	        {            
	        	Log.d(TAG, "--> Creating a new camera");
	        	ipCamCurrentSetTmp = null;
	        }
	        // Copied into a final variable so the anonymous listeners below can capture it.
	        final IPCam.IpCamSet ipCamCurrentSet = ipCamCurrentSetTmp;
	        
	        // These three lists stay index-aligned. mListOfDevices holds the model names plus one
	        // trailing 'other model' entry, and mUriList and mDefaultPortsList hold one pair per
	        // catalogue model. Model spinner position i therefore maps to entry i in both pair
	        // lists.
	        final ArrayList<Pair<String,String>> mUriList = new ArrayList<Pair<String,String>>();
	        final ArrayList<Pair<Integer,Integer>> mDefaultPortsList = new ArrayList<Pair<Integer,Integer>>();
	        final List<String> mListOfDevices = new ArrayList<String>();
	        	        
	        lBuilder.setView(viewIp);
	
	        lBuilder.setPositiveButton(R.string.dlg_btn_ok, new DialogInterface.OnClickListener() 
	        {
		       @Override
		       public void onClick(DialogInterface dialog, int which) 
		       {
		    	   Log.d(TAG, "--> ok button clic");
		    	   
		    	   // Model stays empty when the spinner position is outside mListOfDevices;
		    	   // choosing the trailing entry stores its display text as the model.
		    	   String name = editName.getText().toString();	
		    	   String model = "";
		    	   if (spinnerModel.getSelectedItemPosition() >= 0 && spinnerModel.getSelectedItemPosition() < mListOfDevices.size())
		    	   {
		    		   model = mListOfDevices.get(spinnerModel.getSelectedItemPosition());
		    	   }
		           String lanIp = editLanIp.getText().toString();
		           String wanIp = editWanIp.getText().toString();		   
		           String user = editUser.getText().toString();		   
		           String password = editPassword.getText().toString();		
		           String uri = editUri.getText().toString();		 		        			          		   
		           // Mode is saved as the mode spinner's position: 0 for the JPEG entry, 1 for the
		           // MJPEG entry.
		           int mode = spinnerMode.getSelectedItemPosition();		
		
		           // An empty or non-numeric port falls back to 80, so 'abc' and '' both save as
		           // 80.
		           int lanPort;
				   try 
				   {
					   lanPort = Integer.parseInt(editLanPort.getText().toString());
				   }
				   catch(NumberFormatException e) 
				   {
					   lanPort = 80;
				   }	
					   
				   int wanPort;
				   try 
				   {
					   wanPort = Integer.parseInt(editWanPort.getText().toString());
				   }
				   catch(NumberFormatException e) 
				   {
					   wanPort = 80;
				   }				
				   
		       	       // An existing camera is updated in place through copy, so it keeps its
		       	       // position in the list; a new camera is appended to the list fetched when
		       	       // the sheet opened.
		       	       if (ipCamCurrentSet != null)
		       	       {
		       	    	   ipCamCurrentSet.copy(new IpCamSet(
									name, 
									model,
									lanIp, 
									lanPort, 
		            				wanIp, 
		            				wanPort, 
		            				user, 
		            				password, 
		            				uri, 
		            				mode));
		       	       }
		       	       else
		       	       {
		       	    	   camSets.add(new IpCamSet(
	            				name, 
	            				model, 
	            				lanIp, 
	            				lanPort, 
	            				wanIp, 
	            				wanPort, 
	            				user, 
	            				password, 
	            				uri, 
	            				mode));
		       	       }
		
		               // Persist, write the ini file, reload, then rebuild the rows from the
		               // reloaded settings, so the names shown match what was saved.
		               IPCam.saveSettings(context.getApplicationContext(), camSets);
		               
		               IPCam.saveToIniFile(CAMCONFIG_DEFAULT_RELATIVE_PATH_AND_FILENAME);
		
		               IPCam.loadSettings(context.getApplicationContext());      
		       	       refreshWidgets(false);  
				 	   	       	   
		           dialog.dismiss();
		       }
	        });
	        lBuilder.setNegativeButton(R.string.dlg_btn_cancel,
	           new DialogInterface.OnClickListener() 
	           {
	              @Override
	              public void onClick(DialogInterface dialog, int which) 
	              {
	                  dialog.dismiss();
	              }
	       });
	     
	       // The dialog is created here but shown only at the end, after the spinners, the
	       // catalogue fetch and the field values are set up.
	       final AlertDialog al = lBuilder.create();
	       
	       // Mode entries are positional: indexes 0 and 1 are the values compared in both spinner
	       // listeners and saved as mode.
	       List<String> list = new ArrayList<String>();
	       list.add(context.getResources().getString(R.string.select_ip_cam_mode_jpeg));
	       list.add(context.getResources().getString(R.string.select_ip_cam_mode_mjpeg));
	
	       ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(context, 
	               android.R.layout.simple_spinner_item, list);
	       
	       // Drop down layout style - list view with radio button
	       dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
	       // attaching data adapter to spinner
	       spinnerMode.setAdapter(dataAdapter);
	       
	       //Compute here before linking the adapter in order to populate it
			mListOfDevices.add(context.getString(R.string.select_ip_cam_other_model));
			
	       // Until the catalogue arrives, the model spinner holds only the 'other model' entry, so
	       // its listener takes the branch that just enables the URI field.
	       ArrayAdapter<String> dataAdapterDevices = new ArrayAdapter<String>(context, 
	               android.R.layout.simple_spinner_item, mListOfDevices);

	       // Drop down layout style - list view with radio button
	       dataAdapterDevices.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	       
	       // attaching data adapter to spinner
	       spinnerModel.setAdapter(dataAdapterDevices);
			
			// Holds the last selected model position, -1 before any selection, so the mode
			// listener can look up that model's URI and port pairs; the AtomicInteger is a mutable
			// holder that both anonymous listeners share.
			final AtomicInteger modelPosition = new AtomicInteger(-1);
	       
	       // Choosing a catalogue model prefills the URI for the current mode and puts that
	       // model's default port into any empty port field.
	       spinnerModel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
			{
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
				{					
					modelPosition.set(arg2);					
					
					// Only catalogue models have URI and port pairs; the last entry is the free
					// 'other model' choice. E.g. with 3 models plus 'other', positions 0 to 2 pass
					// this check and position 3 goes to the else branch.
					if(arg2 < mListOfDevices.size() - 1)
					{		
						Pair<String,String> uriPair = mUriList.get(modelPosition.get());
										
						if(spinnerMode.getSelectedItemPosition() == 0)
						{
							if(uriPair.first != null && uriPair.first.toUpperCase().startsWith("HTTP://"))
							{
								editUri.setText(uriPair.first);
								editUri.setEnabled(false);
							}
							else
							{
								editUri.setText("");
								editUri.setEnabled(true);
							}
						}
						else if(spinnerMode.getSelectedItemPosition() == 1)
						{
							if(uriPair.second != null && uriPair.second.toUpperCase().startsWith("HTTP://"))
							{
								editUri.setText(uriPair.second);
								editUri.setEnabled(false);
							}
							else
							{
								editUri.setText("");
								editUri.setEnabled(true);				
							}			
						}
								
						// A default port of 0 or less, such as the -1 placeholder for a missing
						// second port, fills nothing, and a port the user has already typed is
						// never overwritten.
						Pair<Integer,Integer> lDefaultPortPair = mDefaultPortsList.get(modelPosition.get());
						if(lDefaultPortPair != null)
						{
							Log.d(TAG, "--> lDefaultPortPair " + lDefaultPortPair.first + " " + lDefaultPortPair.second);							
							
							if(spinnerMode.getSelectedItemPosition() == 0)
							{
								if(lDefaultPortPair.first > 0)
								{
									if(editLanPort.getText().toString().isEmpty())
									{
										editLanPort.setText(Integer.toString(lDefaultPortPair.first));
									}
									if(editWanPort.getText().toString().isEmpty())
									{
										editWanPort.setText(Integer.toString(lDefaultPortPair.first));
									}
								}
								else
								{
									//reset to default value
									if(editLanPort.getText().toString().isEmpty())
									{
										editLanPort.setText("");
									}
									if(editWanPort.getText().toString().isEmpty())
									{
										editWanPort.setText("");
									}									
								}	
							}
							else if(spinnerMode.getSelectedItemPosition() == 1)
							{
								if(lDefaultPortPair.second > 0)
								{
									if(editLanPort.getText().toString().isEmpty())
									{
										editLanPort.setText(Integer.toString(lDefaultPortPair.second));
									}
									if(editWanPort.getText().toString().isEmpty())
									{
										editWanPort.setText(Integer.toString(lDefaultPortPair.second));
									}
								}
								else
								{
									//reset to default value
									if(editLanPort.getText().toString().isEmpty())
									{
										editLanPort.setText("");
									}
									if(editWanPort.getText().toString().isEmpty())
									{
										editWanPort.setText("");
									}	
								}							
							}
						}										
					}
					else
					{
						editUri.setEnabled(true);		
					}					       
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
	       
	       // Switching mode reapplies the same URI and port rules to the model last recorded in
	       // modelPosition.
	       spinnerMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
			{
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
				{					
					// The bounds check covers both the initial -1 and the 'other model' position,
					// which has no entry in mUriList.
					if(modelPosition.get() >= 0 && modelPosition.get() < mUriList.size())
					{
						Pair<String,String> uriPair = mUriList.get(modelPosition.get());		
						
						if(arg2 == 0)
						{
							if(uriPair.first != null && uriPair.first.toUpperCase().startsWith("HTTP://"))
							{
								editUri.setText(uriPair.first);
								editUri.setEnabled(false);				
							}
							else
							{
								editUri.setText("");
								editUri.setEnabled(true);				
							}
						}
						else if(arg2 == 1)
						{
							if(uriPair.second != null && uriPair.second.toUpperCase().startsWith("HTTP://"))
							{
								editUri.setText(uriPair.second);
								editUri.setEnabled(false);	
							}
							else
							{
								editUri.setText("");
								editUri.setEnabled(true);					
							}					
						}				

						Pair<Integer,Integer> lDefaultPortPair = mDefaultPortsList.get(modelPosition.get());
						if(lDefaultPortPair != null)
						{
							Log.d(TAG, "--> lDefaultPortPair " + lDefaultPortPair.first + " " + lDefaultPortPair.second);							
							
							if(spinnerMode.getSelectedItemPosition() == 0)
							{
								if(lDefaultPortPair.first > 0)
								{
									if(editLanPort.getText().toString().isEmpty())
									{
										editLanPort.setText(Integer.toString(lDefaultPortPair.first));
									}
									if(editWanPort.getText().toString().isEmpty())
									{
										editWanPort.setText(Integer.toString(lDefaultPortPair.first));		
									}
								}
								else
								{
									//reset to default value
									if(editLanPort.getText().toString().isEmpty())
									{
										editLanPort.setText("");		
									}
									if(editWanPort.getText().toString().isEmpty())
									{
										editWanPort.setText("");		
									}									
								}								
							}
							else if(spinnerMode.getSelectedItemPosition() == 1)
							{
								if(lDefaultPortPair.second > 0)
								{
									if(editLanPort.getText().toString().isEmpty())
									{
										editLanPort.setText(Integer.toString(lDefaultPortPair.second));		
									}
									if(editWanPort.getText().toString().isEmpty())
									{
										editWanPort.setText(Integer.toString(lDefaultPortPair.second));	
									}
								}
								else
								{
									//reset to default value
									if(editLanPort.getText().toString().isEmpty())
									{
										editLanPort.setText("");		
									}
									if(editWanPort.getText().toString().isEmpty())
									{
										editWanPort.setText("");		
									}	
								}								
							}
						}								
					}
					else
					{
						editUri.setEnabled(true);
					}				
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
	       });

	       // Empty buffer handed to executeGet; the listener receives an output stream and reads
	       // its bytes back as a ByteArrayOutputStream.
	       ByteArrayOutputStream ostream = new ByteArrayOutputStream();        
			
			//Show default choice
			spinnerModel.setSelection(0);
			
	        // Fetches the model catalogue; the listener rebuilds the three aligned lists and then
	        // reselects the model.
	        new HttpHelper.GetUrlDataTask(
          		context, 
          		System.getProperty("nwk.camCatalogueUrl", FETCH_CAM_URL), //url (the setting points it at a stand-in)
          		USERNAME, //authentication user 
          		PASSWORD, //authentication password 
          		null, 
          		null, 
          		new HttpHelper.OnUrlDataFetchedListener() 
                {
					@Override
					public void onUrlDataFetched(OutputStream ostream) 
				    {
						Log.d(TAG, "--> onUrlDataFetched");
						
						final byte[] data;
						
						// A null stream means no data, which sends control to the local mapping
						// file fallback below.
						if(ostream != null)
						{
							data = ((ByteArrayOutputStream) ostream).toByteArray();
						}
						else
						{
							data = null;
						}
						
						if(data != null)
						{
						     String raw = MiscIOUtils.byteArray2String(data);						     
						     					     				     					    
						     Log.d(TAG, "--> list of devices raw: " + raw);
						     
						     int lDefaultSpinnerSelection = -1;
						     // Each line of the response becomes one line of mapping text for
						     // CamMappingSerializer.
						     String[] lines = raw.split("\n");												     
						     
						     if(lines != null)
						     {	
									// The three lists and the serializer are cleared together, so
									// they stay aligned and keep no entries from a previous load.
									mListOfDevices.clear();
									mDefaultPortsList.clear();
									mUriList.clear();
									
									mMappingSerializer.clear();
									
									//Convert String[] to ArrayList<String> to use CamMappingSerializer functions after
									final ArrayList<String> lStrings = new ArrayList<String>();
									boolean lParsed = false;
									for(final String lLine: lines)
										lStrings.add(lLine);										
									
									try 
									{
										// On a parse error lParsed stays false, so whatever the
										// serializer holds is still listed but is not cached to
										// disk.
										mMappingSerializer.loadFromStringArray(lStrings);
										lParsed = true;
									} 
									catch (CamMappingSerializer.MappingIntegerFormatException e) 
									{
										Log.d(TAG, "--> Error : CamMappingSerializer.ConfigIntegerFormatException");											
									}
									catch (CamMappingSerializer.IniFileNotFoundException e) 
									{
										Log.d(TAG, "--> Error : CamMappingSerializer.IniFileNotFoundException");											
									} 
									catch (CamMappingSerializer.ExternalStorageNotAvailableException e) 
									{
										Log.d(TAG, "--> Error : CamMappingSerializer.ExternalStorageNotAvailableException");											
									}									
							
									for(final CamMappingSerializer.CamMapping lCamMapping: mMappingSerializer)
									{
										mListOfDevices.add(lCamMapping.getName());
										
										// Exactly one URI pair is added per mapping. A mapping
										// with a single URI gets an empty second entry, so MJPEG
										// mode then unlocks the URI field.
										if(lCamMapping.getMappingsCount() > 1)
											mUriList.add(new Pair<String,String>(lCamMapping.getMapping(0), lCamMapping.getMapping(1)));

										if(lCamMapping.getMappingsCount() <= 1)
											mUriList.add(new Pair<String, String>(lCamMapping.getMapping(0), ""));

										// The edited camera's model is matched case-insensitively
										// to preselect it. size minus one is this mapping's index
										// because the 'other' entry is added only after the loop.
										if(ipCamCurrentSet != null && ipCamCurrentSet.getModel() != null && ipCamCurrentSet.getModel().toUpperCase().equals(lCamMapping.getName().toUpperCase()))
											lDefaultSpinnerSelection = mListOfDevices.size() - 1;
										
										// Likewise exactly one port pair per mapping, with -1
										// standing for a missing second default port.
										if(lCamMapping.getDefaultPortsCount() > 1)
										{
											mDefaultPortsList.add(new Pair<Integer, Integer>(lCamMapping.getDefaultPort(0), lCamMapping.getDefaultPort(1)));
											
											Log.d(TAG, "--> Adding DefaultPort_0 " + lCamMapping.getDefaultPort(0));
											Log.d(TAG, "--> Adding DefaultPort_1 " + lCamMapping.getDefaultPort(1));										
										}		
										
										if(lCamMapping.getDefaultPortsCount() <= 1)
										{
											mDefaultPortsList.add(new Pair<Integer, Integer>(lCamMapping.getDefaultPort(0), -1));
											
											Log.d(TAG, "--> Adding DefaultPort_0 " + lCamMapping.getDefaultPort(0));
											Log.d(TAG, "--> Adding DefaultPort_1 -1 ");										
										}	      		     
									}
									
									try 
									{
										Log.d(TAG, "--> calling CamMappingSerializer.saveToFile");	
										// Only a fully parsed catalogue is cached, so the fallback
										// file is not replaced by a partial one.
										if(lParsed)
											mMappingSerializer.saveToFile(CAMMAPPING_DEFAULT_RELATIVE_PATH_AND_FILENAME);
									}
									catch (CamMappingSerializer.MappingIntegerFormatException e) 
									{
										Log.d(TAG, "--> Error : CamMappingSerializer.ConfigIntegerFormatException");			
									} 
									catch (CamMappingSerializer.ExternalStorageNotAvailableException e) 
									{
										Log.d(TAG, "--> Error : CamMappingSerializer.ExternalStorageNotAvailableException");			
									}						         		            
								}
						
						   // The 'other model' entry is appended last so it sits after every
						   // catalogue model.
						   mListOfDevices.add(context.getString(R.string.select_ip_cam_other_model));		            		
		
						   // Setting the same adapter again makes the spinner redraw from the
						   // rebuilt mListOfDevices.
						   spinnerModel.setAdapter(dataAdapterDevices);
						   
						   // With no match, for a new camera or an unknown model, the trailing
						   // 'other model' entry is selected; e.g. 4 models give position 4.
						   if (lDefaultSpinnerSelection >= 0) 
						   {
								spinnerModel.setSelection(lDefaultSpinnerSelection);
						   }
						   else
						   {
								spinnerModel.setSelection(mListOfDevices.size() - 1);
						   }
						}
						else
						{
							Log.d(TAG, "--> mMappingSerializer.loadFromFile() ");
							//Fall back to the locally saved mapping file
							mMappingSerializer.clear();
							
							try 
							{
								mMappingSerializer.loadFromFile(CAMMAPPING_DEFAULT_RELATIVE_PATH_AND_FILENAME);
							}
							catch (CamMappingSerializer.MappingIntegerFormatException e) 
							{
								Log.d(TAG, "--> Error : CamConfigSerializer.ConfigIntegerFormatException");		
							} 
							catch (FileNotFoundException e) 
							{
								Log.d(TAG, "--> Error : CamConfigSerializer.IniFileNotFoundException");		
							} 
							catch (CamMappingSerializer.ExternalStorageNotAvailableException e) 
							{
								Log.d(TAG, "--> Error : CamConfigSerializer.ExternalStorageNotAvailableException");		
							}
								
							int lDefaultSpinnerSelection = -1;
							
							mListOfDevices.clear();
							// Here i counts mappings and gives the same index as
							// mListOfDevices.size() - 1 in the fetch branch.
							if(mMappingSerializer.size() > 0)
							{								
								int i = 0;
								mListOfDevices.clear();
								mDefaultPortsList.clear();
								mUriList.clear();
								
								for(final CamMappingSerializer.CamMapping lCamMapping: mMappingSerializer)
								{
									mListOfDevices.add(lCamMapping.getName());				
									
									Log.d(TAG, "--> Device named " + lCamMapping.getName());									
									
									if(lCamMapping.getDefaultPortsCount() >= 2)
										mDefaultPortsList.add(new Pair<Integer,Integer>(lCamMapping.getDefaultPort(0), lCamMapping.getDefaultPort(1)));
									else
										mDefaultPortsList.add(new Pair<Integer,Integer>(lCamMapping.getDefaultPort(0), -1));
		
									if(lCamMapping.getMappingsCount() >= 2)
										mUriList.add(new Pair<String,String>(lCamMapping.getMapping(0), lCamMapping.getMapping(1)));
									else
										mUriList.add(new Pair<String,String>(lCamMapping.getMapping(0), ""));
									
									Log.d(TAG, "--> (uriList " + mUriList.get(mUriList.size() - 1).first + " " + mUriList.get(mUriList.size() - 1).second);

									if(ipCamCurrentSet != null && ipCamCurrentSet.getModel() != null)
									{
										if(ipCamCurrentSet.getModel().toUpperCase().equals(lCamMapping.getName().toUpperCase()))
										{
											lDefaultSpinnerSelection = i;
										}
									}
									i++;							
								}
							}		
						
							mListOfDevices.add(context.getString(R.string.select_ip_cam_other_model));		            		

							spinnerModel.setAdapter(dataAdapterDevices);
							
							if (lDefaultSpinnerSelection >= 0) 
							{
								spinnerModel.setSelection(lDefaultSpinnerSelection);
							}
							else
							{
								spinnerModel.setSelection(mListOfDevices.size() - 1);
							}
						}
					}
                }, null
        	).executeGet(ostream);		
	
	       // Port fields filled here are never empty, with 80 shown for a missing port, so the
	       // spinner listeners, which fill only empty port fields, leave them as set.
	       if (ipCamCurrentSet != null)
	       {
	    	    Log.d(TAG, "-> Filling a camera properties sheet");
	    	    editName.setText(ipCamCurrentSet.getName() == null ? "" : ipCamCurrentSet.getName());
	    	    editLanIp.setText(ipCamCurrentSet.getLanIp() == null ? "" : ipCamCurrentSet.getLanIp());
	    	    editLanPort.setText(ipCamCurrentSet.getLanPort() > 0 ? Integer.toString(ipCamCurrentSet.getLanPort()) : "80"); //Typical harcoded default http port
	    	    editWanIp.setText(ipCamCurrentSet.getWanIp() == null ? "" : ipCamCurrentSet.getWanIp());
	    	    editWanPort.setText(ipCamCurrentSet.getWanPort() > 0 ? Integer.toString(ipCamCurrentSet.getWanPort()) : "80"); 
	    	    editUser.setText(ipCamCurrentSet.getUser() == null ? "" : ipCamCurrentSet.getUser());
	    	    editPassword.setText(ipCamCurrentSet.getPassword() == null ? "" : ipCamCurrentSet.getPassword());	    	    
	    	    editUri.setText(ipCamCurrentSet.getUri() == null ? "" : ipCamCurrentSet.getUri());	 	    
	           
	    	    // The mode spinner holds only modes 0 and 1; any other stored value leaves the
	    	    // default selection.
	    	    if(ipCamCurrentSet.getMode() < list.size())
	    	    	spinnerMode.setSelection(ipCamCurrentSet.getMode());
	       }
	                    
	       al.show();
		}
	});
      
      //Long hold on an item to delete it 
      listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
      {
    	    int lItemLongClickIndex = -1;
    	    
    	    // Opens an options panel whose single choice, Delete, removes the camera at the
    	    // pressed row.
    	    @Override
    	    public boolean onItemLongClick(AdapterView<?> pAdapterCam, View pViewCam, int pIndexCam, long pIdCam) 
    	    {    	    		    	    
            	final ArrayList<String> lListOptions = new ArrayList<String>();
            	lListOptions.add("Delete");
            	    
    	        final ArrayAdapter<String> lAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, lListOptions)
    	        {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) 
					{
						View view = super.getView(position, convertView, parent);
						
						// Text color	                
           			 	TextView lTextView = (TextView) view.findViewById(android.R.id.text1);
           			 	// Forces opaque black text on the option rows.
           			 	lTextView.setTextColor(0xFF000000);
           			 	return view;
					}
    	        };    	        
               
    	        ListView lListOptionsView = new ListView(context);
    	        lListOptionsView.setAdapter(lAdapter);
    	        lListOptionsView.setCacheColorHint(0);    	     
    	        
    	        // The row index is copied into a final local so the nested click handler can
    	        // capture it.
    	        final int lIndexCam = pIndexCam;    	        

    	        lListOptionsView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	        {
					@Override
					public void onItemClick(AdapterView<?> pAdapterOption, View pViewOption, int pIndexOption, long pIdOption) 
					{ 						
						switch(lListOptions.get(pIndexOption))
						{
							case "Delete" :
								Log.d(TAG, "Delete Cam" + lIndexCam);		
								
								// The panel closes before the bounds check, so pressing Delete on
								// the trailing empty row only closes it and changes nothing.
								mCamOptionsPanel.dismiss();
									
								ArrayList<IPCam.IpCamSet> lipCamSet = IPCam.getIpCamList();									
								//the trailing empty row has no camera behind it
								if (lipCamSet == null || lIndexCam >= lipCamSet.size())
									break;
								IPCam.IpCamSet lipCamSetAt = lipCamSet.get(lIndexCam);
										
								Log.d(TAG, "---> removing " + lipCamSetAt.getName() + " position = " + lIndexCam);
										
								// Removes the camera, then saves, writes the ini file and reloads
								// in the same sequence as the edit sheet's OK button.
								lipCamSet.remove(lIndexCam);
								//refresh
								IPCam.saveSettings(context.getApplicationContext(), lipCamSet);						    	    
						    	IPCam.saveToIniFile(lipCamSet, CAMCONFIG_DEFAULT_RELATIVE_PATH_AND_FILENAME);
																		
								IPCam.loadSettings(context.getApplicationContext());      
								refreshWidgets(false);								
								break;
					    	                			      
								default:
									break;
						}
					}
    	        });
    	        
	    	    Builder lBuilder = new Builder(context);
	    	    lBuilder.setTitle("Options");
	    	    lBuilder.setInverseBackgroundForced(true);
	    	    lBuilder.setView(lListOptionsView);
	    	    lBuilder.setNegativeButton(R.string.dlg_btn_cancel,
	    	        new DialogInterface.OnClickListener() 
	    	        {
	    	           public void onClick(DialogInterface dialog, int which) 
	    	           {
	    	               dialog.dismiss();
	    	           }
    	    	});
    	    									
			mCamOptionsPanel = lBuilder.create();
			mCamOptionsPanel.show();
    	    
    	    return true;
    	}
      });
            
      builder.setView(v);
      
      builder.setPositiveButton(R.string.dlg_btn_ok,
         new DialogInterface.OnClickListener() 
         {
            public void onClick(DialogInterface dialog, int which) 
            {
            	// Records the current camera list in ipCamSetList, which a later outer Cancel will
            	// save.
            	ipCamSetList = IPCam.getIpCamList();
                dialog.dismiss();
            }
      });

      builder.setNegativeButton(R.string.dlg_btn_cancel,
         new DialogInterface.OnClickListener() 
         {
            public void onClick(DialogInterface dialog, int which) 
            {
            	Log.d(TAG, "--> cancel button clic");
                
            	// Cancel saves the list held in ipCamSetList, writes the ini file, logs that
            	// list's ini text, and reloads the settings.
            	IPCam.saveSettings(NwkConfigActivity_IpCamV2.this.context.getApplicationContext(), ipCamSetList);
                IPCam.saveToIniFile(CAMCONFIG_DEFAULT_RELATIVE_PATH_AND_FILENAME);
                Log.d(TAG, "--> Config.ini = " + IPCam.saveToIniFileString(ipCamSetList));
                IPCam.loadSettings(context.getApplicationContext());      
                dialog.dismiss();
            }
      });               
   }                
   
	/**
	 * Rebuilds the row names from IPCam's camera list in order and reattaches the adapter so the
	 * list redraws; always returns true.
	 */
	private boolean refreshWidgets(boolean pAsRootCallback) 
	{
		boolean successFlag = true;		
		
		Log.d(TAG, "--> refreshWidgets called");
		
		backendIpCamSetStringList.clear();
		
		ArrayList<IpCamSet> camSets = IPCam.getIpCamList();
		
		for(IPCam.IpCamSet ipCamSetItem: camSets)
		{
			backendIpCamSetStringList.add(ipCamSetItem.getName());	
            Log.d(TAG, "Adding: " + ipCamSetItem.getName());
		}
	    
	    Log.d(TAG, "--> " + IPCam.saveToIniFileString(camSets));   
	    
        // Trailing empty row whose position equals the camera count; the tap handler treats it as
        // 'create a new camera'.
        backendIpCamSetStringList.add("");
		listView.setAdapter(adapter);	    		
		
		return successFlag;		
	}	
}
