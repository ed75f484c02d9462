package nwk.baseStation.smartrek.bluetoothLink;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.android.future.usb.UsbAccessory;
import com.android.future.usb.UsbManager;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Owns one USB accessory connection. A receive thread copies USB data into a pipe the caller
 * reads, and a transmit thread copies a pipe the caller writes onto USB.
 */
public class USBAddon extends USBAddonStub {

	public static final String TAG ="USBAddon";
	public static final boolean DEBUG = true;
	
	final Context mContext;
	
	// for accessing the USB
	final UsbManager mUsbManager;
	/**
	 * The permission PendingIntent carries this action back to mUsbReceiver, and the filter in
	 * onCreate must list it.
	 */
	private static final String ACTION_USB_PERMISSION =
	    "nwk.baseStation.smartrek.bluetoothLink.USBAddon.USB_PERMISSION";
	private final PendingIntent mPermissionIntent;
	/**
	 * Read and written only under the mUsbReceiver lock: in the receiver and in scanAccessories.
	 */
	private boolean mPermissionRequestPending = false;

	// for streaming with the USB
	UsbAccessory mAccessory = null;
	/**
	 * A non-null mFileDescriptor marks the accessory as open. It is set only by a successful
	 * openAccessory and cleared in closeAccessory.
	 */
	ParcelFileDescriptor mFileDescriptor = null;
	FileInputStream mInputStream = null;
	FileOutputStream mOutputStream = null;
	/**
	 * mPipedInputStream is read by the TX thread and fed by mExposedPipedOutputStream.
	 * mPipedOutputStream is written by the RX thread and drained through mExposedPipedInputStream.
	 */
	PipedInputStream mPipedInputStream = null;
	PipedOutputStreamAutoFlushed mPipedOutputStream = null;
	PipedInputStream mExposedPipedInputStream = null;
	PipedOutputStreamAutoFlushed mExposedPipedOutputStream = null;
	
	// threading stuff
	AtomicBoolean mOpenedUSBStreamsFlag = null;
	public static final int THREADPRIORITY = android.os.Process.THREAD_PRIORITY_AUDIO;
    // ^^^ THREAD_PRIORITY_AUDIO, which is very high but not too high. 
	AtomicInteger mNumThreads = new AtomicInteger(0);
	
	// soft-shutdown flags
	AtomicBoolean mRequestedSoftShutdown = new AtomicBoolean(false);
	
	// stuff that happens when our broadcast receiver receives an event
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {//called when we receive an Intent
        	// After a soft shutdown every broadcast is dropped, including a permission answer, so
        	// a pending request flag stays set.
        	if (mRequestedSoftShutdown.get())
        	{
        		if (DEBUG) Log.d(TAG,"Requested soft shutdown was sent earlier. Ignoring received broadcasts...");
        	}
        	else {
	            String action = intent.getAction();
	            if (action.equals(ACTION_USB_PERMISSION)) {
	            	// this is called when the OS answers our permission request for the USB accessory
	                synchronized (this) {
	                    // Inside the receiver, this is mUsbReceiver itself, the same lock
	                    // scanAccessories takes around the pending flag.
	                    UsbAccessory accessory = UsbManager.getAccessory(intent);
	                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
	                        if (accessory != null) {
	                            if (DEBUG) Log.d(TAG, "permission granted for accessory.");
	                            openAccessory(accessory);
	                        } else {
	                        	if (DEBUG) Log.w(TAG, "permission granted for accessory, but no accessory object available?");
	                        }
	                    } else {
	                    	if (DEBUG) Log.d(TAG, "permission denied for accessory "+accessory);
	                    }
	                    // Cleared on both grant and denial so a later scan may ask again.
	                    mPermissionRequestPending = false;
	                }
	            } else if (action.equals("nwk.baseStation.smartrek.NwkUSBConnectedEventActivity.ACTION_USBCONNECTED")) {
	            	if (DEBUG) Log.d(TAG, "Accessory attached event was received.");
	                // scanAccessories does nothing while USB streams are still open, so repeated
	                // connect events are harmless.
	                scanAccessories();
	            } else if (action.equals(UsbManager.ACTION_USB_ACCESSORY_DETACHED)) {
	            	// detach the usb accessory that was connected if it matches the connected accessory
	            	if (DEBUG) Log.d(TAG, "Accessory detached event was received.");
	                UsbAccessory accessory = UsbManager.getAccessory(intent);
	                // Detaching some other accessory leaves the open one untouched.
	                if (accessory != null && accessory.equals(mAccessory)) {
	                    closeAccessory();
	                }
	            }
        	}
        }
    };
    
    public USBAddon(Context context) {
    	super(context);
    	// registerReceiver in onCreate and unregisterReceiver in onDestroy both use this same
    	// context.
    	mContext = context.getApplicationContext();
        mUsbManager = UsbManager.getInstance(context);
        if (mUsbManager == null)
        	Log.e(TAG, "FATAL ERROR: Usb Manager nonexistent!");
        // The OS answers the permission request by broadcasting this intent, which arrives in
        // mUsbReceiver.
        mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()),
        		(android.os.Build.VERSION.SDK_INT >= 31) ? PendingIntent.FLAG_MUTABLE : 0);
    }
    
    
    // this function let's you view whether the USB accessory is opened or not
    public synchronized boolean isAccessoryOpen()
    {
    	return mFileDescriptor != null;
    }
    
    // call this function to open the USB accessory. connects the USB streams to threads so we can pipe it out later
    public synchronized void openAccessory(UsbAccessory accessory) {
    	if (mRequestedSoftShutdown.get())
    	{
    		if (DEBUG) Log.d(TAG,"soft shutdown requested. Ignoring command for opening accessory.");
    	}
    	else if (mFileDescriptor == null)
    	{
	        // A null result leaves every member unchanged, so a later call can retry.
	        mFileDescriptor = mUsbManager.openAccessory(accessory);
	        if (mFileDescriptor != null) {
	            mAccessory = accessory;
	            FileDescriptor fd = mFileDescriptor.getFileDescriptor();
	            mInputStream = new FileInputStream(fd);
	            mOutputStream = new FileOutputStream(fd);
	            // Each open gets a fresh flag, and both threads keep their own reference. Closing
	            // sets only their flag false, so a later open cannot revive threads from an
	            // earlier one.
	            mOpenedUSBStreamsFlag = new AtomicBoolean(true);
	            (new Thread(null, (new RxRunnable(mOpenedUSBStreamsFlag, mInputStream)), "USBAddonRx")).start();
	            (new Thread(null, (new TxRunnable(mOpenedUSBStreamsFlag, mOutputStream)), "USBAddonTx")).start();
	            if (DEBUG) Log.d(TAG, "accessory opened");
	        } else {
	            if (DEBUG) Log.d(TAG, "accessory open fail");
	        }
    	}
    	else
    		Log.w(TAG, "USB accessory already opened! Skipping open cmd.");
    }
    
    /* USB RECEIVE THREAD */
    private class RxRunnable implements Runnable {
    	final InputStream mUsbInputStream;
    	final AtomicBoolean mThreadOpenedFlag;
    	public RxRunnable(AtomicBoolean threadOpenedFlag, InputStream usbInputStream)
    	{
    		mThreadOpenedFlag = threadOpenedFlag;
    		mUsbInputStream = usbInputStream;
    	}
    	
    	public void run()
    	{
    		android.os.Process.setThreadPriority(THREADPRIORITY);
    		// The count rises only once the thread actually runs, so right after openAccessory
    		// returns, areThreadsAlive may still be false.
    		int numThreads = mNumThreads.incrementAndGet();
    		if (DEBUG) Log.d(TAG, "Opened RX thread. Num threads: "+numThreads);
    		
    		if (mUsbInputStream != null)
    		{
	    		// At most 16384 bytes per USB read.
	    		byte[] buffer = new byte[16384];
	    	    int numBytes = 0;
	
	    	    // set the loop condition
	    	    boolean threadIsOpened = mThreadOpenedFlag.get();
	    	    // it won't hurt to get the pipe that's currently open here since it's a local variable
	    	    PipedOutputStreamAutoFlushed tmpPipe;
	    	    
	    	    // A read of -1 means end of stream and ends the loop. A read of 0 loops again
	    	    // without writing.
	    	    while ((numBytes >= 0) && (threadIsOpened)) {
	    	        try {
	    	            numBytes = mUsbInputStream.read(buffer);
	    	        } catch (IOException e) {
	    	        	Log.w(TAG, "in RxRunnable: detected USB read exception. Will close rx thread.");
	    	            break;
	    	        }
	    	        
	    	        // Copied to a local so closePipes nulling the field between the null check and
	    	        // the write cannot cause a NullPointerException. With no pipe open, received
	    	        // USB data is dropped.
	    	        tmpPipe = mPipedOutputStream;
	    	        if (tmpPipe != null && numBytes > 0)
	    	        {
	    	        	try {
							tmpPipe.write(buffer, 0, numBytes);
						} catch (IOException e) {
							// A failed pipe write loses only this chunk; the loop keeps reading
							// USB.
							Log.w(TAG, "in RxRunnable: detected broken output pipe!");
						}
	    	        }
	    	        
	    	        // todo: somehow read this flag at the same time as the 'if' check. for now, it's OK
	    	        threadIsOpened = mThreadOpenedFlag.get();
	    	    }
    		}
    		else
    			Log.e(TAG, "in RxRunnable: mUsbInputStream is null!");
    	    
    	    numThreads = mNumThreads.decrementAndGet();
    	    if (DEBUG) Log.d(TAG, "Closed RX thread. Num threads: "+numThreads);
    	}
    	
    }
    /* USB TRANSMIT THREAD */
    private class TxRunnable implements Runnable {
    	final OutputStream mUsbOutputStream;
    	final AtomicBoolean mThreadOpenedFlag;
    	public TxRunnable(AtomicBoolean threadOpenedFlag, OutputStream usbOutputStream)
    	{
    		mThreadOpenedFlag = threadOpenedFlag;
    		mUsbOutputStream = usbOutputStream;
    	}
    	
    	public void run()
    	{
    		android.os.Process.setThreadPriority(THREADPRIORITY);
    		
    		int numThreads = mNumThreads.incrementAndGet();
    		if (DEBUG) Log.d(TAG, "Opened TX thread. Num threads: "+numThreads);
    		
    		byte[] buffer = new byte[16384];
    	    int numBytes = 0;
    	    PipedInputStream tmpInputPipe;

    	    // set the thread loop condition
    	    boolean threadIsOpened = mThreadOpenedFlag.get();

	    	if (mUsbOutputStream != null)
	    	{
	    	    while (threadIsOpened) {
	    	    	// Reset each pass so a failed or skipped read never resends the previous
	    	    	// buffer.
	    	    	numBytes = 0;
	    	        try {
	    	        	// if we don't pipe anything in, there's nothing to write on the USB
	    	    		tmpInputPipe = mPipedInputStream;
	    	    		if (tmpInputPipe != null)
	    	    			numBytes = tmpInputPipe.read(buffer);
	    	    		else
	    	    		{
	    	    			numBytes = 0;
	    	    			// With no pipe open, sleep 20 ms per pass instead of spinning.
	    	    			Thread.sleep(20);
	    	    		}
	    	        } catch (IOException e) {
	    	        	Log.w(TAG, "in TxRunnable: detected broken input pipe!");
	    	        } catch (InterruptedException e)
	    	        {
	    	        	e.printStackTrace();
	    	        }
	    	        
	    	        // An end-of-pipe result of -1 is not written and the loop goes on. Unlike RX,
	    	        // only the flag ends this thread.
	    	        if (numBytes > 0)	
		    	        try {
		    	        	mUsbOutputStream.write(buffer, 0, numBytes);
		    	        } catch (IOException e) {
		    	        	Log.e(TAG, "in TxRunnable: could not write to mUsbOutputStream!");
		    	        }
	    	        
	    	        // todo: somehow read this flag at the same time as the 'if' check. for now, it's OK
	    	        threadIsOpened = mThreadOpenedFlag.get();
	    	    }
	    	}
	    	else
	    	{
	    		Log.e(TAG, "in TxRunnable: error: null mUsbOutputStream! Aborting thread right away.");
	    	}
    	    
    	    numThreads = mNumThreads.decrementAndGet();
    	    if (DEBUG) Log.d(TAG, "Closed TX thread. Num threads: "+numThreads);
    	}
    	
    }
    /* ^^^ END USB TRANSMIT THREAD ^^^ */
    
    // this function opens the input and output pipes. returns null if either of them could not be opened.
    // note the streams have to be open or it will fail
    public synchronized Pipes openPipes()
    {
    	// Each side opens on its own, and null is returned unless both are ready. A side whose
    	// pipe is already set returns null, so closePipes must come before opening again.
    	Pipes pipes = new Pipes(openInputPipe(), openOutputPipe());
    	if (!pipes.areReady())
    		pipes = null;
    	
    	return pipes;
    }
    
    // involking this function will allow you to get the output stream
    private synchronized OutputStream openOutputPipe()
    {
    	// Pipes can only open while the accessory and both USB streams are open.
    	if (mInputStream != null && mOutputStream != null && mFileDescriptor != null && mAccessory != null)
        {
    		if (mRequestedSoftShutdown.get())
        	{
        		Log.w(TAG,"soft shutdown requested. Ignoring command for opening output pipe.");
        		return null;
        	}
    		
    		// A non-null mPipedInputStream means this direction is already open, so null is
    		// returned.
    		if (mPipedInputStream == null)
    		{
    			// create a temporary pipe to check if it's opened or not
    			PipedInputStream tmpPipe = new PipedInputStream();
    			mExposedPipedOutputStream = null;
    			try {
					mExposedPipedOutputStream = new PipedOutputStreamAutoFlushed(tmpPipe);
				} catch (IOException e) {
				}
    			
    			// if the pipe was successfully opened, save references to it
    			if (mExposedPipedOutputStream != null) {
	    			// write to the member variables
    				mPipedInputStream = tmpPipe;
	    			if (DEBUG) Log.d(TAG, "Opened output pipe.");
    			}
    			// otherwise attempt to close the pipe just in case and print error message
    			else {
    				try {
						tmpPipe.close();
					} catch (IOException e) {
					}
    				Log.w(TAG, "Opening output pipe failed!");
    			}
    			
    			// return the exposed output stream (though it may be null cuz it failed)
    			return mExposedPipedOutputStream;
    		}
    		else
    			return null;
    		
        }
    	else
    		return null;
    }
    
    // involking this function will allow you to get the input stream
    private synchronized InputStream openInputPipe()
    {
    	if (mInputStream != null && mOutputStream != null && mFileDescriptor != null && mAccessory != null)
        {
    		if (mRequestedSoftShutdown.get())
        	{
        		Log.w(TAG,"soft shutdown requested. Ignoring command for opening input pipe.");
        		return null;
        	}
    		
    		// A non-null mPipedOutputStream means this direction is already open, so null is
    		// returned.
    		if (mPipedOutputStream == null)
    		{
    			// create a temporary output stream to check if it's opened or not
    			PipedOutputStreamAutoFlushed tmpPipe = new PipedOutputStreamAutoFlushed();
    			mExposedPipedInputStream = null;
    			try {
					mExposedPipedInputStream = new PipedInputStream(tmpPipe);
				} catch (IOException e) {
				}
    			
    			// if the pipe was successfully opened, save references to it
    			if (mExposedPipedInputStream != null) {
	    			// write to the member variables
    				mPipedOutputStream = tmpPipe;
	    			if (DEBUG) Log.d(TAG, "Opened input pipe.");
    			}
    			// otherwise attempt to close the pipe just in case and print error message
    			else {
    				try {
						tmpPipe.close();
					} catch (IOException e) {
					}
    				Log.w(TAG, "Opening input pipe failed!");
    			}
    			
    			// return the exposed input stream (though it may be null cuz it failed)
    			return mExposedPipedInputStream;
    		}
    		else
    			return null;
        }
    	else
    		return null;
    }
    
    // close the pipes. usually to be used while in pause menu or when connection dies
    public synchronized void closePipes()
    {
    	// Closes every pipe end, ignoring errors, and nulls the fields. On their next pass the RX
    	// thread drops USB data and the TX thread sleeps.
    	if (mExposedPipedOutputStream != null)
        {
        	try {
        		mExposedPipedOutputStream.close();
			} catch (IOException e) {
			}
        	mExposedPipedOutputStream = null;
        }
        
        if (mPipedOutputStream != null)
        {
        	try {
        		mPipedOutputStream.close();
			} catch (IOException e) {
			}
        	mPipedOutputStream = null;
        }
        
        if (mExposedPipedInputStream != null)
        {
        	try {
        		mExposedPipedInputStream.close();
			} catch (IOException e) {
			}
        	mExposedPipedInputStream = null;
        }

        if (mPipedInputStream != null)
        {
        	try {
        		mPipedInputStream.close();
			} catch (IOException e) {
			}
        	mPipedInputStream = null;
        }
        if (DEBUG) Log.d(TAG, "Closed pipes.");
    }
    /* ^^^ END PIPE CODE ^^^ */
    
    // this closes the accessory so that another one can be opened in its place
    public synchronized void closeAccessory() {
    	// The flag is cleared before any stream closes, so both threads leave their loops at their
    	// next check.
    	if (mOpenedUSBStreamsFlag != null)
        {
        	mOpenedUSBStreamsFlag.set(false);
        	mOpenedUSBStreamsFlag = null;
        }

        closePipes();
        
    	if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e) {
            }
            mInputStream = null;
        }
    	
        if (mOutputStream != null) {
            try {
                mOutputStream.close();
            } catch (IOException e) {
            }
            mOutputStream = null;
        }
        
        // The finally block clears the descriptor and accessory even if close throws.
        // isAccessoryOpen then reports false and a new open can proceed.
        try {
            if (mFileDescriptor != null)
            	mFileDescriptor.close();
        } catch (IOException e) {
        } finally {
            mFileDescriptor = null;
            mAccessory = null;
        }
        if (DEBUG) Log.d(TAG, "Closed accessory.");
    }
    
    // call this function when you create your application instance or whatever
    public synchronized void onCreate()
    {
    	if (DEBUG) Log.d(TAG, "Creating USB addon listener.");
    	
    	// Set up an intent filter so the program can listen to USB events
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // This string must match the one onReceive tests.
        filter.addAction("nwk.baseStation.smartrek.NwkUSBConnectedEventActivity.ACTION_USBCONNECTED");
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        // open the broadcast listener
        mContext.registerReceiver(mUsbReceiver, filter);
        
        // scan the accessory and open if possible
        scanAccessories();
    }
    
    // scan for accessories and open the first one if able to be opened. 
    public synchronized void scanAccessories()
    {
    	// Skips the scan while an accessory's streams are open, so an open connection is never
    	// replaced here.
    	if (mInputStream != null && mOutputStream != null)
        {
    		if (DEBUG) Log.d(TAG, "scan for accessories skipped because there are USB streams still opened.");
    	}
    	else
    	{
        	// scan the accessory and open if possible
	    	if (DEBUG) Log.d(TAG, "Scanning for accessories...");
	    	UsbAccessory[] accessories = mUsbManager.getAccessoryList();
	        if (accessories != null)
	        {
		        if (accessories.length >= 1)
		        {
			        // Only the first listed accessory is considered.
			        UsbAccessory accessory = accessories[0];
			        if (accessory != null)
			        {
			        	// accessory exists
			        	if (DEBUG) Log.d(TAG, "...found an accessory.");
			            if (mUsbManager.hasPermission(accessory)) {
			            	if (DEBUG) Log.d(TAG, "App already has permission granted from accessory. Opening...");
			                openAccessory(accessory);
			            } 
			            else 
			            {
			              if (DEBUG) Log.d(TAG, "App needs to request permission from accessory.");
			              // Same lock the receiver holds when it clears the pending flag, so one
			              // permission request is outstanding at a time.
			              synchronized (mUsbReceiver) {
			                if (!mPermissionRequestPending) {
			                  mUsbManager.requestPermission(accessory,
			                      mPermissionIntent);
			                  mPermissionRequestPending = true;
			                } 
			                else {
			                	if (DEBUG) Log.d(TAG, "A permission request is already pending. We do not need to re-ask.");
			                }
			              }
			            }
			        }
			        else
			        {
			        	if (DEBUG) Log.d(TAG, "Accessory is null");
			        }
		        }
		        else
		        	if (DEBUG) Log.d(TAG, "Accessory list empty.");
	        }
	        else
	        	if (DEBUG) Log.d(TAG, "Accessory list null.");
    	} // end else
    }
    
    // to be communicated when we want to ask nicely for the system to close so we can stop
    public synchronized void softShutdownRequest() 
    {
    	if (DEBUG) Log.d(TAG,"Requesting soft shutdown...");
    	// Set before closing, so broadcasts, opens and pipe requests arriving afterwards are
    	// refused.
    	mRequestedSoftShutdown.set(true);

    	// close the accessory and its streams
    	closeAccessory();
    }
    
    public synchronized boolean areThreadsAlive()
    {
    	return (mNumThreads.get() > 0);
    }
    
    // If the shutdown wasn't requested yet, request it here, then block until every opened thread has exited
    public synchronized void onDestroy()
    {
    	// failsafe close
    	if (!mRequestedSoftShutdown.get())  
    		softShutdownRequest();
    	else if (DEBUG) Log.d(TAG,"Soft shutdown already requested.");
    	
    	// close the broadcast listener to not listen to USB events anymore
    	mContext.unregisterReceiver(mUsbReceiver);
    	
    	// Spins until both threads have decremented the count. The threads never take this
    	// object's lock, so holding it here does not stop them.
    	if (DEBUG) Log.d(TAG,"Waiting for threads to be destroyed...");
    	while(areThreadsAlive());
    	
    	if (DEBUG) Log.d(TAG, "Closed USB addon listener.");
    }
    
    /**
     * Writer end of both pipes. Each write flushes, so the reading thread wakes at once instead
     * of at its next one-second poll.
     */
    private static class PipedOutputStreamAutoFlushed extends PipedOutputStream
    {
    	public PipedOutputStreamAutoFlushed() {
			super();
		}
    	
    	public PipedOutputStreamAutoFlushed(PipedInputStream target) throws IOException {
    		super(target);
    	}

    	public void write(byte[] buffer, int offset, int count) throws IOException {
    		super.write(buffer, offset, count);
    		flush();
    	}
    	
		public void write(int oneByte) throws IOException {
			super.write(oneByte);
			flush();
		}

		public void write(byte[] buffer) throws IOException {
			super.write(buffer);
		}

    }
}
