package nwk.baseBlocks.smartrek;

import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.dialogs.NwkDialog;

public class WebInterfaces {

    /*** This class creates the popup which obtains the user data entry */
    public static class SmartrekBlocksMousePatchExt {

        final Context mContext;
        final Handler mMainHandler;

        /** Instantiate the interface and set the context */
        public SmartrekBlocksMousePatchExt(Context context) {
            this.mContext = context;
            /*
             * We need to create a new handler to allow the call from JS interface to run on Main thread
             */
            mMainHandler = new Handler(context.getMainLooper());
        }

        @JavascriptInterface
        public String windowPromptOverrideLollipop(String promptText, String defaultText) {
            final String promptTextFinal = promptText;
            final String defaultTextFinal = defaultText;
            //Dialog method does not have the same semantic as a modal dialog, create it in the main thread and wait
            // for the return value inb a lock
            final AtomicBoolean dialogPresentFlag = new AtomicBoolean(true);
            final Vector<String> vecStr = new Vector<String>(); // vector to store the user response, filled from the
                                                                // dialog listener

            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    NwkDialog.Dlg_StdGenericInputOKCancel(mContext, false, R.drawable.puzzle_row_small, promptTextFinal,
                            1, defaultTextFinal, new NwkDialog.OnStdInputYesNoListener() {
                                @Override
                                public void onClose(boolean clickedYes, String input) {
                                    String result = "";
                                    if (clickedYes && input != null) {result = input;}
                                    vecStr.add(result);
                                    dialogPresentFlag.set(false);
                                }
                            });
                }
            });
            while (dialogPresentFlag.get()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            String ret = null;
            if (!vecStr.isEmpty()) {
                ret = vecStr.get(0);
            }

            if (ret == null) {
                ret = "CANID"; // return a default canid value so that there is always a return value
            }
            return ret;
        }


        /** Show a toast from the web page */
        @JavascriptInterface
        public void toastDebug(String msg) {
            Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
        }
    }

	public static class GenericImportCode {

		// The code data that needs to be copied
		// by the intercace
		String mBufferedRaw; // Declare raw data containing xml code

        public GenericImportCode() {
            mBufferedRaw = null;
        }

		// Set the raw data used when import is called
		public void setRaw(String raw) {
			mBufferedRaw = raw;
		}

		// Import data as callable method through javascript
		@JavascriptInterface
		public String importCode() {
			// temporarly store the buffered code
			String tmpRaw = mBufferedRaw;

			// reset the buffered content
			// not to import the same xml content more
			// than one time
			mBufferedRaw = null;

			// return the copied xml content
			return tmpRaw;
		}
	}

	// Provides interface to pass code outside of the webview
	public static class GenericExportCode {

		final Context mContext;
		final OnExportListener mListener;

		// Implement listener with an interface
		public interface OnExportListener {
			void onExport(Context context, String xmlSrcCode, String generatedSrcCode, String operation);
		}

		// Constructor
		public GenericExportCode(Context context, OnExportListener listener) {
			mContext = context;
			mListener = listener;
		}

		// This function is accessible from the JS side
		@JavascriptInterface public void exportCode(String xmlSrcCode, String generatedSrcCode, String operation) {
			if ((mContext != null) && (mListener != null) && (xmlSrcCode != null) && (generatedSrcCode != null) && (operation != null)) {
				mListener.onExport(mContext, xmlSrcCode, generatedSrcCode, operation);
			}
		}
	}
}
