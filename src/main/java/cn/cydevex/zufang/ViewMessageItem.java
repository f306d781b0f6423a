/*
 * Shows one chat message as a row: own messages on the right, others on the left. setMessage
 * stores the message and its index, sets the text and alignment, and toggles the spacer views. For
 * own messages, updateStatus shows a resend icon after a failed send. Tapping that icon passes the
 * stored index to a single static listener shared by all rows.
 */
package cn.cydevex.zufang;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.zufang.controller.IMessage;

public class ViewMessageItem extends LinearLayout	implements View.OnClickListener{
	public interface ResendBnClickListener{
		public	void	onResendBnClicked(int index);
	}
	private TextView	messageText;
	private	View	messageStatus;
	private	View	viewStance;
	private	View	viewStanceLeft;
	private	View	viewStanceRight;
	private	IMessage message;
	private	int		index;
	/**
	 * Static, so setOnResendBnClickListener affects every row, including rows already built.
	 */
	private	static	ResendBnClickListener resendBnClickListener = null;
	
	public static void setOnResendBnClickListener(ResendBnClickListener l){
		resendBnClickListener = l;
	}
	
	public ViewMessageItem(Context context) {
		super(context);
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater)context.getSystemService(infService);
		li.inflate(R.layout.view_message_item, this, true);
		messageText = (TextView)findViewById(R.id.textMessage);
		messageStatus = findViewById(R.id.imgMessageStatus);
		messageStatus.setOnClickListener(this);
		viewStanceLeft = findViewById(R.id.viewStanceLeft);
		viewStanceRight = findViewById(R.id.viewStanceRight);
		viewStance = findViewById(R.id.viewStance);
		
		// Right alignment until setMessage sets it for each message.
		setGravity(Gravity.RIGHT);
	}
	
	public	void	setMessage(IMessage message, int index){
		this.message = message;
		this.index = index;
		messageText.setText(message.text());
		// An own message is right-aligned with the left spacer shown; another user's message is
		// left-aligned, with the right spacer shown and the status icon hidden.
		if(message.isMe()){
			updateStatus();
			viewStance.setVisibility(View.VISIBLE);
			setGravity(Gravity.RIGHT);
			viewStanceLeft.setVisibility(View.VISIBLE);
			viewStanceRight.setVisibility(View.GONE);
		}else{
			if(messageStatus.getVisibility()==View.VISIBLE)
				messageStatus.setVisibility(View.GONE);
			setGravity(Gravity.LEFT);
			viewStance.setVisibility(View.GONE);
			viewStanceLeft.setVisibility(View.GONE);
			viewStanceRight.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Reads the message stored by setMessage, so it must not be called before setMessage.
	 */
	public	void	updateStatus(){
		// A failed send shows the resend icon; any other status hides it.
		if(message.status() == IMessage.STATUS_SEND_FAIL){
			messageStatus.setVisibility(View.VISIBLE);
		}else
			messageStatus.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// index is the value from the last setMessage; with no listener set, the tap does nothing.
		if(resendBnClickListener!=null)
			resendBnClickListener.onResendBnClicked(index);
	}
}
