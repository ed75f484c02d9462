/*
 * Defines a do-nothing USB addon whose methods report no open accessory, no pipes and no live
 * threads, plus the Pipes pair that openPipes returns; USBAddon overrides these methods with a
 * working accessory link.
 */
package nwk.baseStation.smartrek.bluetoothLink;

import android.content.Context;

import java.io.InputStream;
import java.io.OutputStream;

public class USBAddonStub {
	
	public static class Pipes
	{
		public final InputStream input;
		public final OutputStream output;
		public Pipes(InputStream tInput, OutputStream tOutput)
		{
			input = tInput;
			output = tOutput;
		}
		/**
		 * True only when both streams are non-null; USBAddon.openPipes returns null rather than a
		 * half-open pair.
		 */
		public boolean areReady()
		{
			boolean res = false;
			
			if (input != null)
				if (output != null)
					res = true;
			
			return res;
		}
	}
	public synchronized boolean isAccessoryOpen(){return false;}
	public synchronized Pipes openPipes(){return null;}
	public synchronized void closePipes(){}
	public synchronized void closeAccessory(){}
	
	public USBAddonStub(Context context){}
	public synchronized void onCreate(){}
	public synchronized void scanAccessories(){}
	public synchronized void softShutdownRequest() {}
	public synchronized boolean areThreadsAlive(){return false;}
	public synchronized void onDestroy(){}
}
