/*
 * Hosts one conversation screen and forwards every button press and text edit to the host activity
 * through OnSendListener; the fragment itself holds no messages. The destination MACs are kept in
 * the argument bundle, so they survive fragment recreation and are handed back on each Send.
 */
package nwk.baseStation.smartrek.chat;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import nwk.baseStation.smartrek.R;

/* A group's conversation: the messages, the text box with Send and Cancel, "older messages" and back to the groups. */
public class ChatFragment extends Fragment {
	public final static String ARG_DESTMACINT = "destmacint";
	/**
	 * Retry count passed to the activity each time older messages are requested.
	 */
	public final static int LOADMORE_RETRIES = 3;

	public interface OnSendListener {
		void onSendListener(int[] macInt);
		void onTextChangedListener();
		void onCancelButton();
		void backToUsers();
		void loadMoreMsg(int retry);
	}

	private OnSendListener mListener;

	public static ChatFragment newInstance(int[] destMacInt) {
		ChatFragment f = new ChatFragment();
		Bundle args = new Bundle();
		args.putIntArray(ARG_DESTMACINT, destMacInt);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnSendListener, or this cast throws ClassCastException
		// on attach.
		mListener = (OnSendListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_chat, container, false);
		// Kept final so the text watcher below can show Cancel only while the box holds text.
		final View btnCancel = view.findViewById(R.id.btnCancel);
		view.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the destination MACs stored by newInstance at click time.
				mListener.onSendListener(getArguments().getIntArray(ARG_DESTMACINT));
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onCancelButton();
			}
		});
		view.findViewById(R.id.chatbox_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.backToUsers();
			}
		});
		view.findViewById(R.id.chat_loadmore).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.loadMoreMsg(LOADMORE_RETRIES);
			}
		});
		((EditText) view.findViewById(R.id.txtMessage)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				// Runs after every edit, including one that empties the box, so Cancel is hidden
				// again before the activity is notified.
				btnCancel.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
				mListener.onTextChangedListener();
			}
		});
		return view;
	}
}
