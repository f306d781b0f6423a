/*
 * Shows one rental listing taken from the launching Intent through TransData, and lets the user
 * favourite it, open its map and photos, call, text or message the poster, report it, or share it.
 * onCreate finishes at once when no house is found; otherwise it decodes the placeholder bitmap,
 * then binds the views and fills them from the IHouse. The location map may arrive later: the
 * activity registers as the picture's listener and redraws in onDownloadFinish. Launching the
 * dialer sets toACalling and a timestamp, which the next onResume reads to decide whether to ask
 * for a report. onDestroy clears the thumbnails, releases the bitmaps and detaches both listeners.
 */
package cn.cydevex.zufang;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import cn.cydevex.ui.widget.ImageViewWithCheck;
import cn.cydevex.zufang.controller.IController;
import cn.cydevex.zufang.controller.IHouse;
import cn.cydevex.zufang.controller.IPicture;
import cn.cydevex.zufang.controller.IUser;
import cn.cydevex.zufang.model.ZufangApplication;

import com.umeng.analytics.MobclickAgent;
import com.weibo.net.Weibo;

import java.util.ArrayList;

public class ActivityHouseInfo extends Activity implements OnClickListener, ImageViewWithCheck.OnCheckedChangeListener,
		IPicture.Listener,
		IUser.Listener{
	
	private ImageView mapImg;
	private ImageViewWithCheck checkFavorite;
	/**
	 * Bitmap taken from the house's location-map picture; onDestroy hands it back to the picture
	 * manager rather than recycling it directly.
	 */
	private Bitmap m_loc_map_bmp;
	private LinearLayout thumbnailsViewGroup;
	/**
	 * Placeholder passed to every ViewThumbnail as its default image; recycled in onDestroy after
	 * the thumbnails are cleared.
	 */
	private Bitmap defBmp;
	
	private IHouse house;
	/**
	 * Position read from the Intent, -1 when absent; forwarded with houseSource to
	 * ActivityPictures when a thumbnail is tapped.
	 */
	private int houseIndex;
	private int houseSource;
	
	/**
	 * Request code for the login screen opened before messaging. It shares the value 13 with
	 * kDlgReportType without clashing, because request codes and dialog ids are separate key
	 * spaces.
	 */
	static final private int kRequestSendMessageLogin = 13;
	
	static final private int kDlgReportType = 13;
	static final private int kDlgCalledReport = 14;
	
	/**
	 * Set when the dialer is launched and consumed by the next onResume, so the report check runs
	 * once per call.
	 */
	private boolean toACalling = false;
	private long doCallStartTime;
	
	/**
	 * Held only while a Weibo login started from the share dialog is pending, so onDestroy can
	 * detach this activity as its listener.
	 */
	private IUser m_user;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_house_info);
		
		// finish() does not end onCreate, so the else branch is what keeps getViews and initViews
		// from running with a null house.
		if(!initDatas()) finish();
		else{			
			defBmp = BitmapFactory.decodeResource(getResources(), R.drawable.picture_loading_small);
			
			getViews();
			initViews();
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
		if(toACalling){
			toACalling = false;
			// The report dialog appears only if more than 20000 ms passed since the dialer opened;
			// returning after, say, 5000 ms just clears the flag.
			if(System.currentTimeMillis() - doCallStartTime > 20000) showDialog(kDlgCalledReport);
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy(){
		// Null when onCreate finished early, since getViews never ran; defBmp and house are null
		// in that case too.
		if(thumbnailsViewGroup != null){
			int count = thumbnailsViewGroup.getChildCount();
			// Every child is cast to ViewThumbnail, which holds because initViews adds nothing
			// else to this container.
			for(int i = 0 ; i != count; ++i) ((ViewThumbnail)thumbnailsViewGroup.getChildAt(i)).clear();
			thumbnailsViewGroup.removeAllViews();
		}
		if(defBmp != null) defBmp.recycle();
		if(m_loc_map_bmp != null){
			ZufangApplication.controller().getIPictureManager().releaseBitmap(m_loc_map_bmp, true);
			m_loc_map_bmp = null;
		}
		// Unregistering stops a late download callback from touching views of a destroyed
		// activity.
		if(house != null && house.getLocMapPic() != null) house.getLocMapPic().unregisterListener(this);
		
		if(m_user != null){
			m_user.setListener(null);
			m_user = null;
		}
		
		super.onDestroy();
	}
	
	private void getViews(){
		thumbnailsViewGroup = (LinearLayout)findViewById(R.id.houseThumbnails);
		checkFavorite = (ImageViewWithCheck)findViewById(R.id.ckHouseFavorite);
		mapImg = (ImageView)findViewById(R.id.imgMap);
	}
	
	private void initViews(){
		
		findViewById(R.id.houseInfoArea).setOnClickListener(this);
		findViewById(R.id.bnHouseInfoBack).setOnClickListener(this);
		findViewById(R.id.bnReportHouseBad).setOnClickListener(this);
		
		mapImg.setOnClickListener(this);
		// With no map picture the map view is hidden; with a picture whose bitmap is not ready
		// yet, the view stays empty until onDownloadFinish.
		if(house.getLocMapPic() != null){
			house.getLocMapPic().registerListener(this);
			m_loc_map_bmp = house.getLocMapPic().getBitmap(true);
			if(m_loc_map_bmp != null) mapImg.setImageBitmap(m_loc_map_bmp);
		}else mapImg.setVisibility(View.GONE);
		
		// The state is set before the listener is attached, so the initial value does not call
		// setFavorite or show a toast.
		checkFavorite.setChecked(house.isFavorite());
		checkFavorite.setOnCheckedChangeListener(this);
		
		((TextView)findViewById(R.id.houseInfoTitle)).setText(house.districtName());
		((TextView)findViewById(R.id.houseInfoPublishTime)).setText(house.publishTimeStr());
		((TextView)findViewById(R.id.houseInfoSource)).setText("");
		((TextView)findViewById(R.id.houseInfoPrice)).setText(house.rentLong());
		((TextView)findViewById(R.id.houseInfoBelongArea)).setText(house.districtName());
		
		// A null or empty location hides its row instead of showing a blank line.
		if(house.location() == null || house.location().length() == 0){
			findViewById(R.id.houseInfoAreaLocation).setVisibility(View.GONE);
		}else ((TextView)findViewById(R.id.houseInfoAreaLocation)).setText(house.location());		
		
		if(house.description() == null || house.description().length() == 0){
			findViewById(R.id.houseInfoHouseDesc).setVisibility(View.GONE);
			findViewById(R.id.houseInfoHouseDescTitle).setVisibility(View.GONE);
		}else ((TextView)findViewById(R.id.houseInfoHouseDesc)).setText(house.description());
		
		((TextView)findViewById(R.id.houseInfoUserName)).setText(house.contact());
		
		// The phone text, call button and SMS button are revealed only when a number exists, which
		// also keeps doCallUser and doSmsToUser from running without one.
		if(house.phoneNumber() != null){
			TextView houseInfoUserPhounum = (TextView)findViewById(R.id.houseInfoUserPhounum);
			houseInfoUserPhounum.setVisibility(View.VISIBLE);
			houseInfoUserPhounum.setText(house.phoneNumber());
			
			View bnCallHouseUser = findViewById(R.id.bnCallHouseUser);
			bnCallHouseUser.setVisibility(View.VISIBLE);
			bnCallHouseUser.setOnClickListener(this);
			
			View bnSmsToHouseUser = findViewById(R.id.bnSmsToHouseUser);			
			bnSmsToHouseUser.setOnClickListener(this);
			bnSmsToHouseUser.setVisibility(View.VISIBLE);
		}
		
		// Type and area are joined with a space only when both are non-null: "A" and "B" give "A
		// B", while a null type drops the area and hides the row.
		String houseInfoTypeAndArea = house.houseType();
		if(houseInfoTypeAndArea != null && house.area() != null) houseInfoTypeAndArea += (" " + house.area()); 
		if(houseInfoTypeAndArea == null || houseInfoTypeAndArea.length() == 0){
			findViewById(R.id.houseInfoHouseType).setVisibility(View.GONE);
		}else ((TextView)findViewById(R.id.houseInfoHouseType)).setText(houseInfoTypeAndArea);
		
		if(house.floor() == null || house.floor().length() == 0){
			findViewById(R.id.houseInfoHouseFloor).setVisibility(View.GONE);
		}else((TextView)findViewById(R.id.houseInfoHouseFloor)).setText(house.floor());
		
		//thumbnails
		OnClickListener thumnbailClickListener = new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The tag is the thumbnail's index, set in the loop below, and becomes the
				// selected item in the picture viewer.
				int id = (Integer)v.getTag();
				Intent intent = new Intent(ActivityHouseInfo.this, ActivityPictures.class);
				TransData.addHouseInfo(intent, houseSource, houseIndex);
				intent.putExtra(ActivityPictures.kSelecteItemId, id);
				startActivity(intent);
			}			
		};
		// The message button is shown only for a non-zero uid, because messageToUser opens a chat
		// addressed by that uid.
		if(house.uid() != 0){
			View messageTo = findViewById(R.id.bnMessageHouseUser);
			messageTo.setOnClickListener(this);
			messageTo.setVisibility(View.VISIBLE);
		}
		IPicture[] thumbnails = house.getThumbnails();
		if(thumbnails == null || thumbnails.length == 0) findViewById(R.id.viewHouseThumbnails).setVisibility(View.GONE);
		else for(int i = 0 ; i != thumbnails.length; ++i){
			ViewThumbnail v = new ViewThumbnail(this, defBmp, thumbnails[i]);
			// Each thumbnail fills the strip's height with a 2-pixel gap on its right.
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			params.rightMargin = 2;
			v.setScaleType(ScaleType.FIT_CENTER);
			thumbnailsViewGroup.addView(v, params);
			v.setTag(i);
			v.setOnClickListener(thumnbailClickListener);
		}
	}
	
	private boolean initDatas(){
        Intent intent = getIntent(); 
        // A missing source extra falls back to kHouseNearBy.
        houseSource = intent.getIntExtra(TransData.kHouseSource, TransData.kHouseNearBy);
        houseIndex = intent.getIntExtra(TransData.kHouseIndex, -1);
        house = TransData.getHouseFromIntent(intent);
        
		// A false result makes onCreate finish the activity.
		return house != null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Any result other than RESULT_OK, such as a cancelled login, drops the pending message.
		if(resultCode != RESULT_OK) return;
		switch(requestCode){
		case kRequestSendMessageLogin:
			messageToUser();
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()){
		case R.id.bnHouseInfoBack:
			finish();
			break;
		case R.id.bnReportHouseBad:
			showDialog(kDlgReportType);
			break;
		case R.id.imgMap:
			intent = new Intent(this, ActivityBigMap.class);
			// Coordinates are passed as integer microdegrees (E6) together with the district name
			// used as the map's centre label.
			intent.putExtra(ActivityBigMap.LATITUDE_E6, house.getGeoPoint().getLatitudeE6());
			intent.putExtra(ActivityBigMap.LONGITUDE_E6, house.getGeoPoint().getLongitudeE6());
			intent.putExtra(ActivityBigMap.CENTER_NAME, house.districtName());
			startActivity(intent);
			break;
		case R.id.bnMessageHouseUser:
			// Only a logged-in user messages directly; any other state goes through login first and
			// continues in onActivityResult.
			if(ZufangApplication.controller().getIUser().getLoginState() == IUser.STATE_HAS_LOGIN){
				messageToUser();
			}else{
				intent = new Intent(this, ActivitySelectLoginWay.class);
				startActivityForResult(intent, kRequestSendMessageLogin);
			}
			break;
		case R.id.bnCallHouseUser:
			doCallUser();
			break;
		case R.id.bnSmsToHouseUser:
			doSmsToUser();
			break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog;
		switch(id){
		case kDlgReportType:
			// Managed dialogs are built once per id, so this event is logged and the WeChat check
			// below runs only on the first showing in this activity.
			MobclickAgent.onEvent(this, "house_handle");
			Context dialogContext = new ContextThemeWrapper(this, android.R.style.Theme_Light);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
			
			ArrayList<String> dlgSelectChoices = new ArrayList<String>();
			dlgSelectChoices.add("举报无效房源");
			dlgSelectChoices.add("举报中介房源");
			dlgSelectChoices.add("分享到新浪微博");
			// The fourth item exists only when WeChat is installed; the final else below handles
			// that index 3.
			if(ZufangApplication.controller().isWXAppInstalled()){
				dlgSelectChoices.add("分享给微信好友");
			}
			
			ArrayAdapter<String> dlgSelectAdapter = new ArrayAdapter<String>(dialogContext,  
					android.R.layout.simple_list_item_1, dlgSelectChoices);   

			builder.setSingleChoiceItems(dlgSelectAdapter, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Choice id represents choice index
					if(which == 0){
						house.report(IHouse.REPORT_NOT_EXIST);
						Toast.makeText(ActivityHouseInfo.this, "举报成功", Toast.LENGTH_SHORT).show();
					}else if(1 == which){
						house.report(IHouse.REPORT_AGENT);
						Toast.makeText(ActivityHouseInfo.this, "举报成功", Toast.LENGTH_SHORT).show();
					}else if(2 == which){
						// With a valid session the share goes out now; otherwise a Sina login
						// starts with this activity as listener, and onSinaAuthSucc finishes the
						// share.
						if(Weibo.getInstance().isSessionValid()){
							doSinaShare();
						}else{
							m_user = ZufangApplication.controller().getIUser();
							m_user.setListener(ActivityHouseInfo.this);
							m_user.sinaLogin(ActivityHouseInfo.this);
						}
					}else{
						doWXShare();
					}
					dialog.dismiss();
				}
			});
			// The empty handler leaves the button to its default effect of dismissing the dialog.
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int arg1) {}
				
			});
			
			dialog = builder.create();
			break;
		case kDlgCalledReport:
			// Built the same way as the report menu but titled, and offering to confirm the
			// listing as valid after a long call.
			dialogContext = new ContextThemeWrapper(this, android.R.style.Theme_Light);
			
			builder = new AlertDialog.Builder(dialogContext);
			builder.setTitle(getString(R.string.text_called_report_dlg_header));

			dlgSelectChoices = new ArrayList<String>();
			dlgSelectChoices.add("房源有效");
			dlgSelectChoices.add("房源已失效");
			dlgSelectChoices.add("房源为中介");
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0, int arg1) {}
				
			});
			
			dlgSelectAdapter = new ArrayAdapter<String>(dialogContext,  
					android.R.layout.simple_list_item_1, dlgSelectChoices);   

			builder.setSingleChoiceItems(dlgSelectAdapter, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Choice id represents choice index
					switch(which){
					case 0:
						house.report(IHouse.REPORT_EXIST);
						break;
					case 1:
						house.report(IHouse.REPORT_NOT_EXIST);
						break;
					case 2:
						house.report(IHouse.REPORT_AGENT);
						break;
					}
					dialog.dismiss();
				}
			});
			
			dialog = builder.create();
			break;
		default:
			// Any other id gets the platform's default handling.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	private void messageToUser(){		
		// The contact is recorded before the chat opens.
		addToRecentContact(IHouse.CONTACT_BY_MESSAGE);
		
		Intent intent = new Intent(this, ActivityChat.class);
		intent.putExtra(ActivityChat.kUserId, house.uid());
		intent.putExtra(ActivityChat.kUserName, house.contact());
		startActivity(intent);
	}
	
	private void doSmsToUser(){
		try{
			String smsTo = "sms:" + house.phoneNumber();
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(smsTo));
			// The message body is the header string, the listing title, then a closing quotation
			// mark and full stop.
			StringBuffer sb = new StringBuffer();
			sb.append(getString(R.string.init_sms_header));
			sb.append(house.title());
			sb.append("”。");
			intent.putExtra("sms_body", sb.toString());
			startActivity(intent);
		}catch(Exception e){
			Toast.makeText(this, "真悲剧，你的设备不支持发信息", Toast.LENGTH_SHORT).show();
		}
		// Recorded even if the SMS app could not be opened.
		addToRecentContact(IHouse.CONTACT_BY_SMS);
	}
	
	private void doCallUser(){
		try{
			String telTo = "tel:" + house.phoneNumber();
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(telTo));
			// The flag is set before startActivity so that onResume after the dialer sees it; if
			// startActivity throws, it is cleared again, as no call was made.
			toACalling = true;
			startActivity(intent);
			// The time is taken after startActivity returns, so it marks when the dialer was
			// opened.
			doCallStartTime = System.currentTimeMillis();
		}catch(Exception e){
			toACalling = false;
			Toast.makeText(this, "真悲剧，你的设备不支持打电话", Toast.LENGTH_SHORT).show();
		}
		// Recorded whether or not the dialer could be opened, like the SMS case.
		addToRecentContact(IHouse.CONTACT_BY_CALL);
	}
	
	private void addToRecentContact(int contact_type){
		house.addRecentContact(contact_type);
	}

	@Override
	public void onCheckedChanged(ImageViewWithCheck v, boolean checked) {
		// Only the favourite toggle is handled; checks from other views fall through.
		switch(v.getId()){
		case R.id.ckHouseFavorite:
			house.setFavorite(checked);
			if(checked) Toast.makeText(this, "已添加收藏", Toast.LENGTH_SHORT).show();
			else Toast.makeText(this, "已取消收藏", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	@Override
	public void onDownloadFinish(boolean succ) {
		// The picture's bitmap is read again and shown only when non-null.
		m_loc_map_bmp = house.getLocMapPic().getBitmap(true);
		if(m_loc_map_bmp != null) mapImg.setImageBitmap(m_loc_map_bmp);
	}

	@Override
	public void onLoginStateChange() {
		
	}

	@Override
	public void onSinaAuthSucc() {
		doSinaShare();
	}

	private void doSinaShare(){
		// Area is appended straight after the type with no space: district "X", type "Y", area "Z"
		// and rent "R" give "X YZ R" inside the quoted part.
		String share_text = "#ExampleRent# ";
		share_text += "刚刚发现一条挺好的房源：“";
		share_text += (house.districtName() + " " + house.houseType());
		if(house.area() != null) share_text += house.area();
		share_text += (" " + house.rentLong() + " 无中介费”");
		share_text += "，有兴趣的朋友可以看下！@ExampleRent http://www.rent.example";
		
		ZufangApplication.controller().sinaShare(share_text);
	}
	
	private void doWXShare(){
		// District, type and short rent are joined with no separators; the phone number follows
		// only when present.
		String share_text = house.districtName() + house.houseType() + house.rentShort();
		if(house.phoneNumber() != null) share_text += "，电话：" + house.phoneNumber();
		
		ZufangApplication.controller().wxShare(share_text, IController.WX_SHARE_HOUSE);
	}
}
