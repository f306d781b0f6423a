/*
 * Chat screen for one conversation, chosen by the user id and name in the intent and looked up
 * through the message manager. The activity registers as the group's listener. Full updates
 * refresh the whole list, while status updates refresh one row found through messageViewMap.
 * Unread updates mark messages read only while the screen is resumed. A new intent swaps the group
 * in place, and a resend request from a row goes through a confirmation dialog before it reaches
 * the group.
 */
package cn.cydevex.zufang;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.cydevex.util.LogEx;
import cn.cydevex.zufang.controller.IMessageGroup;
import cn.cydevex.zufang.model.ZufangApplication;

import com.umeng.analytics.MobclickAgent;

import java.util.TreeMap;

public class ActivityChat extends Activity 
implements View.OnClickListener, IMessageGroup.Listener, ViewMessageItem.ResendBnClickListener {
	
	/**
	 * Dialog id for the resend confirmation shown by onResendBnClicked.
	 */
	private static final int kDialogResendCofirm = 13;
	
	private IMessageGroup messageGroup;
	
	private ListView listMessages;
	private Button bnSend;
	private EditText editMessage;
	private AdapterMessage adapter;
	/**
	 * Maps a list position to the row view currently showing it, so a status change for one
	 * message updates that row without rebinding the list.
	 */
	private TreeMap<Integer, ViewMessageItem> messageViewMap;
	private boolean m_is_resume;
	
	public static final String kUserId = "user_id";
	public static final String kUserName = "user_name";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		
		messageViewMap = new TreeMap<Integer, ViewMessageItem>();
		// The resend listener is set on the ViewMessageItem class rather than per row, and
		// onDestroy clears it again so it no longer refers to this activity.
		ViewMessageItem.setOnResendBnClickListener(this);
		
		if (!getData(getIntent())){
			finish();
		}
		else {
			getViews();
			initViews();
			initViewsAccordingToData();
			registerViewListener();
			registerListener();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// Stops listening to the old group and drops its row positions before the new intent picks
		// a group; the views built in onCreate are reused.
		unRegisterListener();
		messageViewMap.clear();
		if (!getData(intent)){
			finish();
		}
		else {
			initViewsAccordingToData();
			registerListener();
			adapter.notifyDataSetChanged();
		}
	}
	
	private boolean getData(Intent intent){
		// A missing user id is passed as -1, and a null lookup result makes the caller finish the
		// screen.
		messageGroup = ZufangApplication.controller().getIUser().getIMessageManager()
				.getMessageGroupByUID(
				intent.getLongExtra(kUserId, -1),
				intent.getStringExtra(kUserName));
		return messageGroup != null;
	}
	
	private void getViews(){
		listMessages = (ListView) findViewById(R.id.listMessage);
		bnSend = (Button) findViewById(R.id.bnSendMessage);
		editMessage = (EditText) findViewById(R.id.editMessage);
	}
	
	private void initViewsAccordingToData(){
		TextView title = (TextView) findViewById(R.id.chatTitle);
		title.setText(messageGroup.name());
	}
	
	private void initViews(){
		adapter = new AdapterMessage();
		listMessages.setAdapter(adapter);
	}
	
	private void registerViewListener(){
		bnSend.setOnClickListener(this);
		findViewById(R.id.bnChatBack).setOnClickListener(this);
	}
	
	private void registerListener(){
		messageGroup.registerListener(this);
	}
	
	private void unRegisterListener(){
		if (messageGroup != null){
			messageGroup.unregisterListener(this);
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
		m_is_resume = true;
		// Messages count as read as soon as the screen comes to the front.
		messageGroup.setMessagesRead();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
		m_is_resume = false;
	}
	
	@Override
	protected void onDestroy(){
		ViewMessageItem.setOnResendBnClickListener(null);
		unRegisterListener();
		if (messageViewMap != null){
			messageViewMap.clear();
			messageViewMap = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bnChatBack:
			finish();
			break;
		case R.id.bnSendMessage:
			trySendMessage();
			break;
		}
	}
	
	private void trySendMessage(){
		String message = editMessage.getText().toString();
		if (message == null || message.length() == 0)
			return;
		// The input is cleared before the text is handed to the group, and empty text is never
		// sent.
		editMessage.getText().clear();
		messageGroup.sendMessage(message);
	}

	@Override
	public void onMessagesUpdate() {
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onMessageStatusUpdate(int index) {
		// Rows that are off screen have no entry and are skipped; they show the new status when
		// getView binds them again.
		ViewMessageItem msgView = messageViewMap.get(index);
		if (msgView != null){
			msgView.updateStatus();
		}
	}
	
	/**
	 * Holds the row position between the resend click and the dialog's OK. showDialog builds the
	 * dialog once and caches it, so its handler reads this field at click time instead of
	 * capturing a position.
	 */
	private int destIndex;
	@Override
	public void onResendBnClicked(int pos) {
		destIndex = pos;
		showDialog(kDialogResendCofirm);
	}
	
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dlg = null;
		// Forces the light theme on the dialog whatever the activity's own theme is.
		Context ctxt = new ContextThemeWrapper(this, android.R.style.Theme_Light);
		switch(id){
		case kDialogResendCofirm:
			AlertDialog.Builder builder = new AlertDialog.Builder(ctxt);
			builder.setTitle("重发");
			builder.setMessage("确认重新发送该消息？");
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();					
				}
			});
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					messageGroup.reSendMessage(destIndex);
				}
			});
			dlg = builder.create();
			break;
		}
		return dlg;
	}
	
	@Override 
	public void onUnreadMessageUpdate() {
		// Unread messages that arrive while the screen is paused stay unread until onResume marks
		// them.
		LogEx.v("m_is_resume: " + m_is_resume);
		if (m_is_resume)
			messageGroup.setMessagesRead();
	}

	private class AdapterMessage extends BaseAdapter {

		@Override
		public int getCount() {
			
			return messageGroup.getMessageCount();
		}

		@Override
		public Object getItem(int position) {
			
			return messageGroup.getMessage(position);
		}

		@Override
		public long getItemId(int position) {
			
			return 0;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			ViewMessageItem msgView;
			
			if (view == null){
				msgView = new ViewMessageItem(ActivityChat.this);
			}
			else {
				msgView = (ViewMessageItem) view;
			}
			
			msgView.setMessage(messageGroup.getMessage(pos), pos);
			
			// delete old item
			Integer index = pos;
			Integer oldIndex = (Integer) msgView.getTag(); 
			if (oldIndex != null)
				messageViewMap.remove(oldIndex);
			messageViewMap.put(index, msgView);
			msgView.setTag(index);
			
			return msgView;
		}
	}
}
