/*
 * Shows the current user's message groups in a list, opens a chat when a group is tapped, and
 * offers to delete a group on long press. The adapter keeps no data of its own and reads each row
 * from the message manager fetched in onCreate. The activity registers as that manager's listener
 * and redraws the list when the groups change, then unregisters in onDestroy. A long press stores
 * the group's uid in a field, and the managed dialog reads that field when it is prepared and when
 * delete is picked.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import cn.cydevex.zufang.controller.IMessageManager;
import cn.cydevex.zufang.model.ZufangApplication;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class ActivityMessages extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, IMessageManager.Listener,
		AdapterView.OnItemLongClickListener {
	/**
	 * Id of the managed dialog for a long-pressed group, checked by both onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int kDlgMessageItem = 13;
	private IMessageManager messageMgr;
	private ListView listMessages;
	private AdapterMessage adapter;
	/**
	 * Uid of the group that was long-pressed last; it is set before the dialog is shown and read
	 * later by the dialog code.
	 */
	private long destMessageUID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_messages);

		// This must run before getViews, initViews and setListener, because the adapter and the
		// listener registration both use messageMgr.
		messageMgr = ZufangApplication.controller().getIUser()
				.getIMessageManager();
		getViews();
		initViews();
		setListener();
	}

	@Override
	protected void onDestroy() {
		messageMgr.unregisterListener(this);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// The list is redrawn on every resume because groups may have changed while another
		// screen, such as the chat, was in front.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void getViews() {
		listMessages = (ListView) findViewById(R.id.listMessages);
	}

	private void initViews() {
		adapter = new AdapterMessage();
		listMessages.setAdapter(adapter);
	}

	private void setListener() {
		findViewById(R.id.bnMessagesBack).setOnClickListener(this);
		listMessages.setOnItemClickListener(this);
		listMessages.setOnItemLongClickListener(this);

		messageMgr.registerListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bnMessagesBack:
			finish();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long uid) {
		// The id argument is the group uid from AdapterMessage.getItemId, and it is passed to the
		// chat screen as the user id.
		Intent intent = new Intent(this, ActivityChat.class);
		intent.putExtra(ActivityChat.kUserId, uid);
		startActivity(intent);
	}

	@Override
	public void unreadMessageUpdate() {
	}

	@Override
	public void messageGroupsUpdate() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		destMessageUID = id;
		// showDialog builds the dialog only once, through onCreateDialog, and calls
		// onPrepareDialog before each showing, so per-group data has to travel through
		// destMessageUID.
		showDialog(ActivityMessages.kDlgMessageItem);
		// The long click is consumed, so the list does not treat it as a normal click as well.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;

		if (ActivityMessages.kDlgMessageItem == id) {
			Context dialogContext = new ContextThemeWrapper(this,
					android.R.style.Theme_Light);
			AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
			ArrayList<String> dlgSelectChoices = new ArrayList<String>();
			dlgSelectChoices.add("删除该对话");
			ArrayAdapter<String> dlgSelectAdapter = new ArrayAdapter<String>(
					dialogContext, android.R.layout.simple_list_item_1,
					dlgSelectChoices);

			builder.setTitle("你妹这里给一个空的字符串还不管用。。。坑爹");
			builder.setSingleChoiceItems(dlgSelectAdapter, -1,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Position 0 is the only choice, "删除该对话", so any other index just
							// closes the dialog.
							if (which == 0) {
								messageMgr.deleteMessageGroupByUID(destMessageUID);
							}
							dialog.dismiss();
						}
					});
			dlg = builder.create();
		}else{
			dlg = super.onCreateDialog(id);
		}

		return dlg;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// This runs before every showing, so the title always names the group that was
		// long-pressed last; null is passed as the second argument.
		if(ActivityMessages.kDlgMessageItem == id){
			((AlertDialog)dialog).setTitle(messageMgr.getMessageGroupByUID(destMessageUID, null).name());
		}
	}

	/**
	 * Count, items and ids are all read from messageMgr by position on each call, so
	 * notifyDataSetChanged is enough to show the manager's current state.
	 */
	private class AdapterMessage extends BaseAdapter {
		@Override
		public int getCount() {
			return messageMgr.getMessageGroupsCount();
		}

		@Override
		public Object getItem(int position) {
			return messageMgr.getMessageGroup(position);
		}

		@Override
		public long getItemId(int position) {
			// The group's uid becomes the row id, which the click and long-click handlers receive
			// as their id argument.
			return messageMgr.getMessageGroup(position).uid();
		}

		@Override
		public View getView(int position, View currentView, ViewGroup parent) {
			// A recycled row is reused when one is given, and a new ViewMessagesGroupItem is
			// created only otherwise.
			if (currentView == null) {
				currentView = new ViewMessagesGroupItem(ActivityMessages.this);
			}

			((ViewMessagesGroupItem) currentView).setMessageGroup(messageMgr
					.getMessageGroup(position));

			return currentView;
		}

	}
}
