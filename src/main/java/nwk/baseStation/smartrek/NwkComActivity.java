/*
 * Runs the chat screen. Three fragments share one container: the group list, the conversation and
 * group creation. This activity switches among them with show/hide transactions and acts as the
 * listener for all three. Messages are kept in messagesList, loaded from DatabaseHandler through a
 * day/month/year window that grows on request, and regenerateGroupMsgList filters them into
 * groupMessageList for the selected group and rebuilds the adapter on chatView. Sent text is
 * broadcast with ACTION_SENTCHATTEXT and stored as pending. A receiver registered in onCreate
 * later sets its status from mesh pipe confirmations matched by MD5 hash, and stores incoming
 * texts with a sound, a vibration, a new-message flag and an optional notification. The node's own
 * MAC and name are static state that loadUserInfo reloads.
 */
package nwk.baseStation.smartrek;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import nwk.baseStation.smartrek.chat.Account;
import nwk.baseStation.smartrek.chat.ChatAdapter;
import nwk.baseStation.smartrek.chat.ChatAvatar;
import nwk.baseStation.smartrek.chat.ChatFragment;
import nwk.baseStation.smartrek.chat.ChatGroups;
import nwk.baseStation.smartrek.chat.ChatGroupsListItem;
import nwk.baseStation.smartrek.chat.ChatNodesListAdapter;
import nwk.baseStation.smartrek.chat.ChatUsers;
import nwk.baseStation.smartrek.chat.ChatWebBackend;
import nwk.baseStation.smartrek.chat.CreateGroupFragment;
import nwk.baseStation.smartrek.chat.DatabaseHandler;
import nwk.baseStation.smartrek.chat.Group;
import nwk.baseStation.smartrek.chat.Login;
import nwk.baseStation.smartrek.chat.Message;
import nwk.baseStation.smartrek.chat.NotificationHandler;
import nwk.baseStation.smartrek.chat.UsersFragment;
import nwk.baseStation.smartrek.chat.Utils;
import nwk.baseStation.smartrek.customUIViews.CircleImageView;
import nwk.baseStation.smartrek.customUIViews.TypefaceTextView;
import nwk.baseStation.smartrek.dialogs.Builder;
import nwk.baseStation.smartrek.providers.NwkSensor;
import nwk.baseStation.smartrek.snifferComm.Feedback;
import nwk.baseStation.smartrek.snifferComm.MeshPipeAndroidConfirmer;

/**
 * Implements the callbacks of all three chat fragments, so every fragment action comes back here
 * and is routed through the fragment manager by the tags "usersfragment", "chatfragment" and
 * "creategroupfragment".
 */
public class NwkComActivity extends DebugFragmentActivity implements UsersFragment.OnActionListener, ChatFragment.OnSendListener, CreateGroupFragment.OnActionListener
{
    private static boolean      DEBUG = true;
    private static String       TAG = "NwkChatActivity";
    public static final String  TAB_TAG = "tab_chat";

    // define intent actions for explicit intents so other classes can use these
    public static final String ACTION_SENTCHATTEXT = "nwk.baseStation.smartrek.NwkComActivity.ACTION_SENDCHATTEXT";		// broadcast when this activity sends a chat text
    /**
     * Handled by mBroadcastReceiver; the extras below carry the sender, its destinations, the
     * text, the avatar and the timestamp.
     */
    public static final String ACTION_RECEIVECHATTEXT = "nwk.baseStation.smartrek.NwkComActivity.ACTION_RECEIVECHATTEXT";		// received and displayed by this class
    public static final String ACTION_NOTIFYNEWCHATMSG= "nwk.baseStation.smartrek.NwkComActivity.ACTION_NOTIFYNEWCHATMSG";

    // keys of the chat intent extras
    public static final String EXTRA_MACINT = "macInt";
    public static final String EXTRA_SENDERNAME = "senderName";
    public static final String EXTRA_MESSAGE= "message";
    public static final String EXTRA_AVATAR = "avatar";
    public static final String EXTRA_TIMESTAMP = "timestamp";
    public static final String EXTRA_DESTMACINT = "destMacInt";
    /**
     * Two entries from Account.getPrincipalNodeMAC: index 0 is the MAC string and index 1 the
     * sender name. When it is null, sending shows a toast instead and regenerateGroupMsgList shows
     * no messages.
     */
    static private String[] userInfo;
    // user's choice to pause chat notifications
    boolean isNotificationPaused;

    // ListView
    ChatAdapter mChatAdapter = null;
    /**
     * Taken from the users fragment in onCreate.
     */
    ChatNodesListAdapter mGroupAdapter = null;

    public TextView sender, message, timestamp;
    public CircleImageView icon;
    public ImageView imageView;

    // DB
    private DatabaseHandler db;
    /**
     * Full loaded history, replaced as a whole by loadMoreMsg and filtered per group into
     * groupMessageList, which is the list the visible adapter holds.
     */
    ArrayList<Message> messagesList;
    ArrayList<Message> groupMessageList;

    ArrayList<Group> groupList;

    /**
     * Sender name of this node, set by loadUserInfo from userInfo[1].
     */
    static String SELF;
    /**
     * Integer MAC of this node, 0 until loadUserInfo finds a principal node. Static, so every user
     * of loadUserInfo sees the same value.
     */
    static int mMacInt = 0;
    static int mDestMacInt[] = null;
    /**
     * A destination list holding -1 addresses every node. The receiver and the title in
     * onUserSelectedListener both test for it.
     */
    public static final int DESTMACALL = -1;
    static String mSenderName = null;
    /**
     * Loaded in onSendListener.
     */
    SharedPreferences sharedPref;       // reference to app preferences
    static int mAvatar = 0;

    // Chat bubbles
    String mTime;
    /**
     * c and crTime are rebuilt on each send to stamp the outgoing message.
     */
    Calendar c;
    SimpleDateFormat crTime;

    // listview
    ListView groupView, chatView;
    /**
     * Null until the user opens a group. While null, regenerateGroupMsgList does nothing, so
     * messages received before a group is opened only go to messagesList and the database.
     */
    ChatGroupsListItem mCurrentChatGroup;
    boolean notificationFlag;

    /**
     * Kept so the notification toggle can change its icon from onOptionsItemSelected.
     */
    Menu menu;

    @Override
    public void onOptionsMenuClosed(Menu menu)
    {
        super.onOptionsMenuClosed(menu);
        // Invalidating makes onCreateOptionsMenu run again, which re-inflates chatmenu and sets
        // the notification icon from the current isNotificationPaused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            // force the options menu to be rebuilt once it is closed
            invalidateOptionsMenu();
        }
    }


    @Override
    public void onBackPressed()
    {
        // go back to usersfragment if createGroup or chat is visible, otherwise request shutdown

        CreateGroupFragment createGroupFragment = (CreateGroupFragment) getSupportFragmentManager().findFragmentByTag("creategroupfragment");
        // Order matters: group creation is checked first, then the conversation; only when neither
        // is visible does back press ask the base station to shut down.
        if (createGroupFragment.isVisible())
            showChatFragment("usersfragment");
        else if (getSupportFragmentManager().findFragmentByTag("chatfragment").isVisible())
        {
            // get chatfragment arguments in order to find dest macint[]
            Fragment tmp = (Fragment)getSupportFragmentManager().findFragmentByTag("chatfragment");
            // The conversation's destination list is its "destmacint" argument, which is also the
            // key ChatGroups uses to clear the unread flag.
            int[] destMacInt = tmp.getArguments().getIntArray("destmacint");

            refreshNewMsgStatus(destMacInt);

            showChatFragment("usersfragment");
        }
        else
            NwkBaseStationActivity.requestShutdown(getApplicationContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("ChatWebBackend", "ComActivity onCreate");

        // fetch the settings for notification from global shared prefs
        SharedPreferences gprefs = getApplication().getSharedPreferences("NwkGlobalsFile", MODE_PRIVATE);
        // isNotificationPaused is still false here, so the default is true and notifications stay
        // on until the user turns them off.
        notificationFlag = gprefs.getBoolean("chat_notification", !isNotificationPaused);
        isNotificationPaused = !notificationFlag;

        setContentView(R.layout.activity_chat);

        // Both default groups are created on every start, before the fragments that list them.
        ChatGroups.createGroupAll(getApplicationContext());
        ChatGroups.createNodesGroup(getApplicationContext());

        // check nest if fragment is using FrameLayout
        if(findViewById(R.id.fragment_container) != null)
        {
            Log.d("chat","found fragment container");
            // when restoring saved instance, the fragments already exist and must not be created twice
            if (savedInstanceState != null)
            {
                Log.d("chat","savedInstanceState has already been defined");
            }
            else
            {
                // if no savedInstanceState, initializes
                UsersFragment userFragment =  new UsersFragment();
                // The first conversation fragment is built for the MAC list from ChatWebBackend;
                // onUserSelectedListener replaces it when a group with a different list is opened.
                ChatFragment chatFragment = ChatFragment.newInstance(ChatWebBackend.getMacList(getApplicationContext()));
                CreateGroupFragment createFragment = new CreateGroupFragment();

                // pass a parameter if received from intent
                userFragment.setArguments(getIntent().getExtras());


                // add the fragment to 'fragment_container' framelayout
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, userFragment, "usersfragment").
                        add(R.id.fragment_container,chatFragment, "chatfragment").
                        add(R.id.fragment_container,createFragment, "creategroupfragment").hide(createFragment).hide(chatFragment).commit();
                getSupportFragmentManager().executePendingTransactions();
                Log.d("chat","fragment userFragment added transaction");
            }
        }
        // Must come before any send or filter step, because mMacInt is what tells own messages
        // from received ones.
        loadUserInfo(getApplicationContext());

        messagesList = new ArrayList<Message>();
        groupMessageList = new ArrayList<Message>();
        // Database interface creation
        db = new DatabaseHandler(this);

        // initialize days to show a default history
        nbDays = HISTORY_NB;
        nbMonths = HISTORY_NB;
        nbYears = HISTORY_NB;

        // load the recent messages from the database after a short delay
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run() {
                messagesList = db.getRecentDailyMessages(nbDays);
            }
        }, 100);

        //Load saved group data
        groupList = ChatGroups.getGroupList(getApplicationContext());

        // Adapter for the list of messages for each chat group
        mChatAdapter = new ChatAdapter(this, R.layout.chatmodel_middle, messagesList);


        UsersFragment usersFragment = (UsersFragment)getSupportFragmentManager().findFragmentByTag("usersfragment");
        // Cast to ChatNodesListAdapter, so the users fragment's list adapter has to be of that
        // type.
        mGroupAdapter = (ChatNodesListAdapter) usersFragment.getListAdapter();

        mBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Log.d("ChatWebBackend", "Received chat msg");

                // Nothing can be matched without an action, so such intents are dropped.
                if (intent == null || intent.getAction() == null) return;

                String action = intent.getAction();

                Feedback feedback;
                // The same receiver gets two kinds of intents. onReceiveMeshPipeFeedback returns
                // non-null only for confirmations, and a confirmation carries no chat extras, so
                // the text branch below will not match it.
                if((feedback = MeshPipeAndroidConfirmer.onReceiveMeshPipeFeedback(intent)) != null)
                {
                    // confirmer receiver: change chat msg status to received / failed
                    String myHash = feedback.hash;
                    // search messagesList for matching md5 hash, and change its sent status icon
                    if (feedback.srcMacInt == mMacInt)
                    {		// if from correct dest
                        // Only feedback whose srcMacInt equals this node is matched, since only
                        // this node's sends are stored by hash. Each message with the same MD5 is
                        // updated and saved again.
                        for (int i=0; i<messagesList.size(); i++)
                        {
                            if (messagesList.get(i).getMd5().equals (myHash))
                            {
                                // Event type 2 gives status 0 and type 1 gives status 1. Other
                                // types leave the status as it is but still save the message and
                                // refresh the view.
                                if (feedback.eventType == 2) {
                                    // delivery failed
                                    messagesList.get(i).setSentStatus(0);
                                }
                                else if (feedback.eventType == 1)
                                {
                                    // delivered
                                    messagesList.get(i).setSentStatus(1);
                                }
                                db.updateSentStatus(messagesList.get(i));
                                // Rebuilding the group list makes the view show the new
                                // sent-status icon; it does nothing while no group is open.
                                regenerateGroupMsgList(mCurrentChatGroup, 0);
                                mChatAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }

                if (action.equals(ACTION_RECEIVECHATTEXT))
                {
                    int recMacInt       = intent.getIntExtra(EXTRA_MACINT, 0);
                    String recSenderName= intent.getStringExtra(EXTRA_SENDERNAME);
                    String recMsg       = intent.getStringExtra(EXTRA_MESSAGE);
                    String recTime      = intent.getStringExtra(EXTRA_TIMESTAMP);
                    // Read from the extras bundle; unlike getIntExtra there is no default, so a
                    // sender has to always include the destination array.
                    int[] recDestMacInt = intent.getExtras().getIntArray(EXTRA_DESTMACINT);

                    //default value set at avatar0
                    int recAvatar       = intent.getIntExtra(EXTRA_AVATAR, R.drawable.avatar0);

                    Log.d("chatreceive","receivedchattext recMacInt = "+recMacInt);
                    for(int i = 0; i<recDestMacInt.length;i++)
                    Log.d("chatreceive","recDestMacInt_"+i+" = "+recDestMacInt[i]);

                    // remember the avatar picked by the sender
                    ChatAvatar.addAvatarPref(getApplicationContext(), recMacInt, recAvatar);

                    Message receivedMsg;

                    // build the message object from the received data
                    if (recMacInt != mMacInt)
                    {//if message not sent by me, build message object and save it to database
                        receivedMsg = new Message(recMacInt, recDestMacInt, recAvatar, recSenderName, recMsg, recTime);
                        // A received message counts as delivered, status 1, as opposed to the
                        // pending status of an own send.
                        receivedMsg.setSentStatus(1);
                        addMessage(messagesList, receivedMsg);
                        db.addMessage(receivedMsg);
                        regenerateGroupMsgList(mCurrentChatGroup, 0);

                        UsersFragment usersFragment = (UsersFragment) getSupportFragmentManager().findFragmentByTag("usersfragment");
                        usersFragment.Refresh();
                        // Sound, vibration, unread flag and notification happen only when this
                        // node is a destination or the message was sent to DESTMACALL. Messages
                        // between other nodes are stored without them.
                        if (ChatGroups.isMacInList(mMacInt, recDestMacInt) || ChatGroups.isMacInList(DESTMACALL, recDestMacInt))
                        {
                            //play a sound cause we received a message
                            MediaPlayer mp = MediaPlayer.create (getApplicationContext(), R.raw.notification);
                            // MediaPlayer.create returns null when the player cannot be prepared,
                            // and vibration is skipped along with the sound in that case. The
                            // completion listener frees each player once playback ends.
                            if (mp != null) {
                                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        mp.release();
                                    }
                                });
                                mp.start();
                                // and vibrate the phone as well
                                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                                v.vibrate(500);
                            }

                            // update the newMsg status
                            int[] newMsgGroupMacs = Utils.appendInt(recDestMacInt, recMacInt);
                            for (int i = 0; i < newMsgGroupMacs.length; i++)
                                Log.d("chatreceive", "appendInt newMsgGroupMacs_" + i + " = " + newMsgGroupMacs[i]);


                            // exclude the mac of this node
                            newMsgGroupMacs = Utils.removeInt(newMsgGroupMacs, mMacInt);
                            boolean tmpbool = ChatGroups.setGroupNewMsgStatus(context, new Group(newMsgGroupMacs), true);
                            usersFragment.Refresh();
                            Log.d("chatreceive", "setGroupNewMsgStatus boolean = " + tmpbool);

                            for (int i = 0; i < newMsgGroupMacs.length; i++)
                                Log.d("chatreceive", "removeInt newMsgGroupMacs_" + i + " = " + newMsgGroupMacs[i]);

                            // create a notification if the app is in background (isNotificationPaused tells the user's choice about notifications)
                            if (!isNotificationPaused)
                            {
                                NotificationHandler nHandler = new NotificationHandler(context);
                                if (NotificationHandler.isAppIsInBackground(context))
                                    nHandler.showNotification(ChatGroups.getGroupFromMac(context, newMsgGroupMacs).getGroupName(), recMsg, recTime, new Intent());
                            }
                        }
                    }
                }
            }
        };


        // Broadcast listener
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_RECEIVECHATTEXT);
        // Action string of the mesh pipe confirmations that carry the sent status for the hash
        // check above.
        filter.addAction("nwk.baseStation.smartrek.snifferComm.MeshPipeAndroidConfirmer.ACTION_PIPECONFIRM");
        // From Android 13 (TIRAMISU) a receiver needs an export flag; not exported means only
        // broadcasts from this app are delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mBroadcastReceiver, filter);

        Log.d ( "chat", "broadcast receiver registered in oncreate");

        // The matching *End hooks of DebugFragmentActivity run after each lifecycle method has
        // finished.
        super.onCreateEnd();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        super.onPauseEnd();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        ChatFragment chatFragment = (ChatFragment)getSupportFragmentManager().findFragmentByTag("chatfragment");

        // get the reference to chatview of chatfragment
        chatView = (ListView)chatFragment.getView().findViewById(R.id.viewChat);
        // The conversation fragment's view has to exist by onResume, since its list is looked up
        // with no null check.
        chatView.setAdapter(mChatAdapter);
        if (mChatAdapter != null) mChatAdapter.notifyDataSetChanged();

        super.onResumeEnd();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; here any exception is ignored so onDestroyEnd still runs.
        try
        {
            unregisterReceiver(mBroadcastReceiver);
            Log.d ( "chat", "broadcast receiver unregistered in onDestroy");
        }
        catch(Exception e) {
        }

        super.onDestroyEnd();
    }

    /**
     * Uses the input views found by onSendListener or onTextChangedListener, so one of them has to
     * have run first. Both buttons are hidden until typing shows the send button again.
     */
    private void resetMessage() {
        txtMessage.setText(null);
        txtMessage.setEnabled(true);

        btnCancel.setVisibility( View.GONE );
        btnSend.setVisibility( View.GONE );
    }

    private void addMessage(ArrayList<Message> messagesList, Message msg)
    {
        messagesList.add(msg);
    }

    /**
     * Static, so it can refresh mMacInt and SELF without an activity. When no principal node
     * exists the previous values are kept.
     */
    public static void loadUserInfo(Context context)
    {
        userInfo = Account.getPrincipalNodeMAC(context);
        if(userInfo != null)
        {
            mMacInt = NwkSensor.Constants.Mac.getMACInteger(userInfo[0]);
            SELF = userInfo[1];
        }
    }

    /**
     * Reloads first so a principal node changed elsewhere is picked up on each call.
     */
    public static String getUser(Context c)
    {
        loadUserInfo(c);
        return SELF;
    }

    /**
     * The broadcast hands the text to whatever sends it over the mesh. The local copy is stored
     * right after, so the message shows at once without waiting for delivery.
     */
    private void sendText (Context context, int mac, int[] destMac, int avatar, String sendername, String msg, String time)
    {
        // broadcast the text to be sent, with the action ACTION_SENTCHATTEXT
        Intent intent = new Intent();
        intent.setAction(ACTION_SENTCHATTEXT);
        intent.putExtra(EXTRA_MACINT, mac);
        intent.putExtra(EXTRA_DESTMACINT, destMac);
        intent.putExtra(EXTRA_SENDERNAME, sendername);
        intent.putExtra(EXTRA_MESSAGE, msg);
        intent.putExtra(EXTRA_AVATAR, avatar);
        intent.putExtra(EXTRA_TIMESTAMP, time);
        context.sendBroadcast(intent);
        Log.d ( "chatreceive" , "sendbroadcast intent ACTION_SENTCHATTEXT");

        // Message for DB
        Message msgToBeSent = new Message(mac, destMac, avatar, sendername, msg, time);
        // Its MD5 hash is what the feedback branch of mBroadcastReceiver later matches to set
        // status 0 or 1.
        msgToBeSent.setSentStatus(Message.STATUS_PENDING);  // until the mesh pipe confirms it

        Log.d ( "chatreceive" , "mac "+mac);
        for(int i = 0; i<destMac.length;i++)
            Log.d ( "chatreceive" , "destMac_"+i+" = "+destMac[i]);

        Log.d("chatreceive", "send text md5 hash = " + msgToBeSent.getMd5());

        addMessage(messagesList, msgToBeSent);
        db.addMessage(msgToBeSent);
        // The group list is rebuilt at once, so the pending bubble shows before any confirmation
        // arrives.
        regenerateGroupMsgList(mCurrentChatGroup, 0);
        scrollMyListViewToBottom();

        hideKeyboard();
    }

    private void hideKeyboard()
    {
        View view = this.getCurrentFocus();
        // With no focused view there is no window token to close the keyboard, so nothing is done.
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onUserSelectedListener(ChatGroupsListItem chatGroupItem)
    {
        // on user selecting a group, Fragment chat must be notified
        mCurrentChatGroup = chatGroupItem;

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        // get the fragment to determine its destmacint parameter to see if new fragment needs to be initialized
        ChatFragment chatfragment = (ChatFragment) fm.findFragmentByTag("chatfragment");
        UsersFragment userfragment = (UsersFragment) fm.findFragmentByTag("usersfragment");
        CreateGroupFragment creategroupfragment = (CreateGroupFragment) fm.findFragmentByTag("creategroupfragment");

        int[] fragmentDestMacInt = chatfragment.getArguments().getIntArray("destmacint");

        // Arrays.equals compares element by element in order, so a fragment is replaced only when
        // the group's MAC list differs. Reopening the same group keeps the existing fragment and
        // its view.
        if (!Arrays.equals(fragmentDestMacInt,chatGroupItem.getMacInt()))
            fragmentTransaction.remove(chatfragment).add(R.id.fragment_container, ChatFragment.newInstance(chatGroupItem.getMacInt()), "chatfragment");

        fragmentTransaction .hide(creategroupfragment).hide(userfragment).commit();
        // Runs the removal and addition at once so the lookup below returns the new fragment with
        // its view.
        getSupportFragmentManager().executePendingTransactions();

        // get the reference to chatview of the current chatfragment
        chatfragment = (ChatFragment)fm.findFragmentByTag("chatfragment");
        chatView = (ListView)chatfragment.getView().findViewById(R.id.viewChat);

        // change the list of messages inside the active chat model
        regenerateGroupMsgList(chatGroupItem, 0);

        // set the title of the group and dest macs inside the chat view
        int[] destMacList = chatGroupItem.getMacInt();
        TypefaceTextView txtName = (TypefaceTextView)chatfragment.getView().findViewById(R.id.chatbox_dest_name);
        TypefaceTextView txtMacs = (TypefaceTextView)chatfragment.getView().findViewById(R.id.chatbox_dest_mac);

        txtName.setText(chatGroupItem.getItemTitle());

        String tmpMacs = "";
        boolean isDestMacAll = false;
        // Joins the MACs as strings separated by ", ", for example two MACs give "A, B". Meeting
        // DESTMACALL stops the loop and the whole label becomes the "all" string.
        for (int i = 0; i < destMacList.length; i++)
        {
            // if destmacs includes the broadcast mac, replace mac list with 'all'
            if (destMacList[i] == DESTMACALL) {isDestMacAll = true; break;}
            tmpMacs = tmpMacs + NwkSensor.Constants.Mac.getMACString(destMacList[i]);
            if (i < destMacList.length - 1) tmpMacs = tmpMacs + ", ";
        }

        if (isDestMacAll) txtMacs.setText(getString(R.string.chat_dest_all));
        else txtMacs.setText(tmpMacs);

        showChatFragment("chatfragment");
    }

    /**
     * True as soon as any destination of msg appears in macList, by comparing each pair; an empty
     * list on either side gives false.
     */
    private boolean isMessageInMacList(int macList[], Message msg)
    {
        int[] destmacList = msg.getDestMac();
        for (int i = 0; i < destmacList.length ; i++)
            for (int j = 0; j < macList.length ; j++)
                if (destmacList[i] == macList[j]) return true;
        return false;
    }

    /**
     * Group removal happens only on the positive button; after it the users list is refreshed so
     * the group disappears.
     */
    private void DeleteItemDialog(final Group group)
    {
        // Use the Builder class for convenient dialog construction
        Builder builder = new Builder(this);

        builder.setIcon(R.drawable.image_delete);
        builder.setTitle(R.string.dlg_chat_delete_group);
        builder.setInverseBackgroundForced(true);
        builder.setPositiveButton(R.string.dlg_btn_yes, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                ChatGroups.removeGroup(getApplicationContext(), group);
                UsersFragment usersFragment = (UsersFragment) getSupportFragmentManager().findFragmentByTag("usersfragment");
                usersFragment.Refresh();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dlg_btn_no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });

        // Create the AlertDialog
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onItemLongClick(ChatGroupsListItem chatGroupsItem)
    {
        // Long press on a group asks before deleting it.
        DeleteItemDialog(chatGroupsItem.toGroup());
    }


    BroadcastReceiver mBroadcastReceiver;

    TypefaceTextView txtChatBoxMessage;

    EditText txtMessage;
    LinearLayout btnSend, btnCancel, chatForm;

    /**
     * Current history window sizes used by loadMoreMsg, each starting at HISTORY_NB.
     */
    int nbDays, nbMonths, nbYears;
    public static final int HISTORY_NB = 1;	// equal to the number of days, months, years loaded from history
    public static final int MAX_HISTORY_LENGTH = 15;

    /**
     * Values for the scrollto argument of regenerateGroupMsgList; any other value leaves the
     * scroll position as it is.
     */
    public static final int SCROLL_BOTTOM = 0, SCROLL_TOP = 1;

    String mMsg;

    @Override
    public void onSendListener(int[] macInt)
    {

        // Fragment must be found by tag as it is part of a fragmentManager
        ChatFragment chatfragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag("chatfragment");

        // The input views are looked up on each send because the conversation fragment can be
        // replaced when another group is opened.
        btnSend = (LinearLayout)chatfragment.getView().findViewById(R.id.btnSend);
        btnCancel = (LinearLayout)chatfragment.getView().findViewById(R.id.btnCancel);
        txtMessage = (EditText)chatfragment.getView().findViewById(R.id.txtMessage);
        chatForm = (LinearLayout)chatfragment.getView().findViewById(R.id.form);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        c = Calendar.getInstance();
        crTime = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");

        loadUserInfo(getApplicationContext());

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;

        // Get user avatar for the chat bubble
        mAvatar = ChatUsers.getAvatarResId(getApplicationContext());
        c = Calendar.getInstance();
        String strCreation = crTime.format(c.getTime());

        // nothing to send for an empty message
        if (txtMessage.getText().toString().isEmpty()) return;

        // Without a principal node there is no sender MAC or name, so the text stays in the field
        // and a toast explains why.
        if(userInfo!=null)
        {
            // macInt is the destination list of the open conversation, passed in by ChatFragment;
            // the field is cleared only after sendText has stored the message.
            sendText(getApplicationContext(), mMacInt, macInt, mAvatar, getUser(getApplicationContext()), txtMessage.getText().toString(), strCreation);
            txtMessage.setText("");
        }
        else
        {
            Toast.makeText(this,getString(R.string.toast_chat_noprincipalnode), Toast.LENGTH_SHORT).show();
            return;
        }

    }

    @Override
    public void onTextChangedListener()
    {
        ChatFragment chatfragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag("chatfragment");
        btnSend = (LinearLayout)chatfragment.getView().findViewById(R.id.btnSend);
        btnCancel = (LinearLayout)chatfragment.getView().findViewById(R.id.btnCancel);
        txtMessage = (EditText)chatfragment.getView().findViewById(R.id.txtMessage);

        // Trimmed so whitespace alone does not offer a send button.
        if (txtMessage.getText().toString().trim().isEmpty())
            btnSend.setVisibility( View.GONE );
        else
            btnSend.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCancelButton()
    {
        resetMessage();
    }

    @Override
    public void backToUsers()
    {
        // get chatfragment arguments in order to find dest macint[]
        Fragment tmp = (Fragment)getSupportFragmentManager().findFragmentByTag("chatfragment");
        // Same arrangement as onBackPressed: clearing the unread flag of the group being left,
        // then showing the list.
        int[] destMacInt = tmp.getArguments().getIntArray("destmacint");

        // update the newMsgStatus with the current group
        refreshNewMsgStatus(destMacInt);

        showChatFragment("usersfragment");

        hideKeyboard();
    }

    @Override
    public void loadMoreMsg(final int retry)
    {
        // increase days history count until it reaches months, then till years, till max
        nbDays *= 2;
        // save current msglist size for comparison;
        int nbMsg = messagesList.size();

        // The list is emptied and then replaced as a whole, so a wider window reloads the full
        // history rather than adding to it.
        messagesList.clear();

        if (nbDays < 30)
        {
            messagesList = db.getRecentDailyMessages(nbDays);
        }
        else if (nbMonths < 12)
        {
            nbMonths *= 2;
            messagesList = db.getRecentMonthlyMessages(nbMonths);
        }
        else if (nbYears < 5)
        {
            nbYears ++;
            messagesList = db.getRecentAnnualMessages(nbYears);
        }
        else
        {
            messagesList = db.getAllMessages();
        }

        // SCROLL_TOP keeps the view at the oldest messages, where the newly loaded ones appear.
        regenerateGroupMsgList (mCurrentChatGroup, 1);
        scrollMyListViewToTop();

        // retry loading more messages if no new ones were found, only if has not reached maximum history
        if ((nbMsg == messagesList.size()) && (retry > 0) && (nbYears < 5)) {loadMoreMsg(retry-1);}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chatmenu, menu);
        this.menu = menu;

        // Relies on the notification toggle being the second item (index 1) of chatmenu.
        if (isNotificationPaused)
            menu.getItem(1).setIcon(R.drawable.ic_notifications_off);
        else menu.getItem(1).setIcon(R.drawable.ic_notifications_on);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId()) {

            case R.id.chat_action_refresh:
                // refresh the group list
                UsersFragment usersFragment = (UsersFragment) getSupportFragmentManager().findFragmentByTag("usersfragment");
                if(usersFragment != null)
                    usersFragment.Refresh();
                break;
            case R.id.chat_action_new_group:
                showChatFragment("creategroupfragment");
                break;

            case R.id.chat_action_toggle_notification:
                // toggle the chat notifications
                SharedPreferences gprefs = getApplication().getSharedPreferences("NwkGlobalsFile", MODE_PRIVATE);
                SharedPreferences.Editor ged = gprefs.edit();
                ged.putBoolean("chat_notification", !isNotificationPaused);
                if (isNotificationPaused){
                    isNotificationPaused = false;
                    menu.getItem(1).setIcon(R.drawable.ic_notifications_on);
                    Toast.makeText(this, getString(R.string.toast_chat_notifications), Toast.LENGTH_SHORT).show();
                }
                else {
                    isNotificationPaused = true;
                    menu.getItem(1).setIcon(R.drawable.ic_notifications_off);
                    Toast.makeText(this, getString(R.string.toast_chat_notifications_no), Toast.LENGTH_SHORT).show();
                }
                ged.putBoolean("chat_notification", !isNotificationPaused).commit();
                break;

            case R.id.chat_action_logout:
                // Logout happens only when the user confirms; Login.logoutChat does the work.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.chat_action_logout));
                builder.setMessage(getString(R.string.chat_want_to_logout));

                builder.setPositiveButton(getString(R.string.dlg_btn_yes), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Login.logoutChat(getApplicationContext());
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(getString(R.string.dlg_btn_no), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });

                // Create the AlertDialog
                android.support.v7.app.AlertDialog alert = builder.create();
                alert.show();
                break;

            case R.id.chat_action_deletehistory:
                // Clears the database and both in-memory lists, so the open conversation empties
                // at once and a later history load finds nothing.
                db.DeleteAllMessages();

                messagesList.clear();
                groupMessageList.clear();
                mChatAdapter.notifyDataSetChanged();

                Toast.makeText(this, getString(R.string.toast_chat_history_deleted), Toast.LENGTH_SHORT).show();
                break;

            default:
                break;
        }

        // Every item falls through to the superclass after being handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the fragment with the given tag and hides the other two. An unknown tag commits no
     * transaction, but the refresh below still runs.
     */
    public void showChatFragment(String tag)
    {
        // get fragment manager and a fragment transaction
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        UsersFragment userfragment = (UsersFragment) getSupportFragmentManager().findFragmentByTag("usersfragment");

        ChatFragment chatfragment = (ChatFragment) getSupportFragmentManager().findFragmentByTag("chatfragment");

        CreateGroupFragment creategroupfragment = (CreateGroupFragment) getSupportFragmentManager().findFragmentByTag("creategroupfragment");

        if (tag.equals("usersfragment"))
            fragmentTransaction.show(userfragment).hide(creategroupfragment).hide(chatfragment).commit();
        else if (tag.equals("chatfragment"))
            fragmentTransaction.show(chatfragment).hide(userfragment).hide(creategroupfragment).commit();
        else if (tag.equals("creategroupfragment"))
            fragmentTransaction.show(creategroupfragment).hide(userfragment).hide(chatfragment).commit();

        // refresh the users and creategroup fragments
        userfragment.Refresh();
        creategroupfragment.Refresh();
    }


    @Override
    public void CreateGroup(String strGroupname, String strDesc, int[] macInt)
    {
        // create a group with mac[]
        Group group = new Group(strGroupname, strDesc);

        Account.getPrincipalNodeMAC(getApplicationContext());

        group.setGroupMembers(macInt);

        // A name in use and a member list already in a group are reported separately. In both
        // cases the view still goes back to the users list.
        if (ChatGroups.groupNameExists(strGroupname))
            Toast.makeText(this, getString(R.string.toast_chat_groupnameexists), Toast.LENGTH_SHORT).show();
        else if (!ChatGroups.createGroup(getApplicationContext(), group))
            Toast.makeText(this, getString(R.string.toast_chat_groupexists), Toast.LENGTH_SHORT).show();

        // refreshes group list when a new group is created
        UsersFragment userfragment = (UsersFragment) getSupportFragmentManager().findFragmentByTag("usersfragment");
        userfragment.Refresh();

        // force show userfragment
        showChatFragment("usersfragment");
    }

    /**
     * Does nothing when no group is open. Otherwise it keeps from messagesList only the messages
     * ChatGroups.isMessageInGroup accepts for this group and this node's MAC.
     */
    private void regenerateGroupMsgList(ChatGroupsListItem chatGroupItem, int scrollto)
    {
        if (chatGroupItem != null)
        {
            groupMessageList.clear();
            // dynamic generation of list of elements of the selected group
            loadUserInfo(getApplicationContext());

            // Without a principal node the group list stays empty, since membership is judged
            // against mMacInt.
            if(userInfo!=null)
                for (int i = 0; i<messagesList.size(); i++)
                    if (ChatGroups.isMessageInGroup(chatGroupItem, messagesList.get(i), mMacInt)) groupMessageList.add(messagesList.get(i));

            // once the new listview has proper content, the adapter must be reset
            ChatAdapter tmpChatAdapter = new ChatAdapter(this, R.layout.chatmodel_middle, groupMessageList);
            mChatAdapter = tmpChatAdapter;
            chatView.setAdapter(mChatAdapter);
            if (mChatAdapter != null) mChatAdapter.notifyDataSetChanged();

            if (scrollto == SCROLL_BOTTOM) scrollMyListViewToBottom();
            else if (scrollto == SCROLL_TOP) scrollMyListViewToTop();
        }
    }

    private void refreshNewMsgStatus(int[] destMacInt)
    {
        // set the newMsg flag for this chatgroup to disappear
        getSupportFragmentManager().findFragmentByTag("chatfragment");
        // Clears the unread flag of the group identified by the given MAC list, the opposite of
        // the receiver setting it to true.
        ChatGroups.setGroupNewMsgStatus(getApplicationContext(), new Group(destMacInt), false);
    }

    private void scrollMyListViewToBottom()
    {
        // Posted so the selection runs after the list has laid out the new adapter's rows;
        // selecting the last row brings the newest message into view.
        chatView.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view
                chatView.setSelection(chatView.getCount() - 1);
            }
        });
    }

    private void scrollMyListViewToTop()
    {
        chatView.post(new Runnable() {
            @Override
            public void run() {
                // Selects the first row after any header, showing the oldest loaded message.
                chatView.setSelectionAfterHeaderView();
            }
        });
    }
}
