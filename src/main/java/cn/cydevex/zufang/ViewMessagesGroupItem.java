/*
 * Shows one conversation in a list: the other party's name, the last message text and a read or
 * unread flag. setMessageGroup picks the text colour and the flag from the last message's sender
 * and status. Every branch sets the text, its colour and both flags.
 */
package cn.cydevex.zufang;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cydevex.zufang.controller.IMessage;
import cn.cydevex.zufang.controller.IMessageGroup;

public class ViewMessagesGroupItem extends LinearLayout{
	private	TextView	lastMessageText;
	private	TextView	userNameText;
	private	View	flagUnread;
	private	View	flagReaded;
	/**
	 * Opaque black marks an unread incoming message; the lighter grey is used for all other rows.
	 */
	private final static	int kTextColorNewMessage = 0xff000000;
	private final static	int kTextColorMessage = 0xff333333;
	
	public ViewMessagesGroupItem(Context context) {
		super(context);
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li = (LayoutInflater)context.getSystemService(infService);
		li.inflate(R.layout.view_message_group_item, this, true);
		lastMessageText = (TextView)findViewById(R.id.textLastMessageText);
		userNameText = (TextView)findViewById(R.id.textToUser);
		flagUnread = findViewById(R.id.flagUnreadMsg);
		flagReaded = findViewById(R.id.flagReadedMsg);
	}
	
	public	void	setMessageGroup(IMessageGroup messageGroup){
		IMessage	lastMessage = messageGroup.lastMessage();
		// With no last message the row shows the name and the text alone, with no flag, so nothing
		// is kept from the row's previous use.
		userNameText.setText(messageGroup.name());
		if(lastMessage == null){
			lastMessageText.setText("error");
			lastMessageText.setTextColor(kTextColorMessage);
			flagReaded.setVisibility(View.GONE);
			flagUnread.setVisibility(View.GONE);
		}else{
			lastMessageText.setText(lastMessage.text());
			// An own last message counts as read. An incoming one is flagged unread and shown
			// darker only when its status is STATUS_UNREAD; any other status counts as read.
			if(lastMessage.isMe()){
				lastMessageText.setTextColor(kTextColorMessage);
				flagReaded.setVisibility(View.VISIBLE);
				flagUnread.setVisibility(View.GONE);
			}else	if(lastMessage.status() == IMessage.STATUS_UNREAD){
				lastMessageText.setTextColor(kTextColorNewMessage);
				flagReaded.setVisibility(View.GONE);
				flagUnread.setVisibility(View.VISIBLE);
			}else{
				flagReaded.setVisibility(View.VISIBLE);
				flagUnread.setVisibility(View.GONE);
				lastMessageText.setTextColor(kTextColorMessage);
			}
		}
	}
}
