/*
 * Renders each Message as a chat row and decides per row whether it is this station's own message
 * by comparing its source MAC with the principal node MAC read once in the constructor. Own
 * messages align to the end, use the own bubble and show their delivery status; other messages
 * align to the start and hide it.
 */
package nwk.baseStation.smartrek.chat;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import nwk.baseStation.smartrek.R;
import nwk.baseStation.smartrek.providers.NwkSensor;

/* The bubbles of a conversation: avatar, sender, text, time, and for this station's messages their delivery status. */
public class ChatAdapter extends ArrayAdapter<Message> {

	private final int mLayout;
	/**
	 * Is 0 when Account gives no node info, in which case only messages with source MAC 0 count as
	 * own.
	 */
	private final int mOwnMac;

	public ChatAdapter(Context context, int layout, ArrayList<Message> messages) {
		super(context, layout, messages);
		mLayout = layout;
		String[] info = Account.getPrincipalNodeMAC(context);
		mOwnMac = (info == null) ? 0 : NwkSensor.Constants.Mac.getMACInteger(info[0]);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Recycled rows keep the previous message's state, so status visibility, bubble background
		// and gravity are set on both branches below.
		if (view == null) view = LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
		Message msg = getItem(position);
		boolean own = msg.getSrcMac() == mOwnMac;
		((ImageView) view.findViewById(R.id.chat_avatar)).setImageResource(msg.getAvatar());
		((TextView) view.findViewById(R.id.chat_sender)).setText(msg.getSenderName());
		((TextView) view.findViewById(R.id.chat_text)).setText(msg.getText());
		((TextView) view.findViewById(R.id.chat_time)).setText(msg.getTime());
		TextView status = (TextView) view.findViewById(R.id.chat_status);
		status.setVisibility(own ? View.VISIBLE : View.GONE);
		// Any status other than delivered or failed, including STATUS_PENDING, shows as pending.
		status.setText(msg.getSentStatus() == Message.STATUS_DELIVERED ? R.string.chat_status_delivered
				: msg.getSentStatus() == Message.STATUS_FAILED ? R.string.chat_status_failed : R.string.chat_status_pending);
		View bubble = view.findViewById(R.id.chat_bubble);
		// The gravity cast on the next line requires the inflated layout's root to be a
		// LinearLayout.
		bubble.setBackgroundResource(own ? R.drawable.chat_bubble_own : R.drawable.chat_bubble_other);
		((LinearLayout) view).setGravity(own ? Gravity.END : Gravity.START);
		return view;
	}
}
