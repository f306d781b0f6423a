/*
 * Drives a two-step form for publishing a rental house: step one collects the quarter, rental
 * type, layout or room type and area, and step two collects rent, description, phone number and
 * photos. Each choice is pushed into the shared IHousePublisher as it is made or validated, and
 * the publisher reports back through onFinish. Publishing goes through a login screen first when
 * the user is not logged in. After a successful submit the user may be offered a share dialog, and
 * every path then ends in allComplete, which resets the form and moves to the user's published
 * list.
 */
package cn.cydevex.zufang;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.cydevex.util.LogEx;
import cn.cydevex.util.StrUtil;
import cn.cydevex.util.file.FileEx;
import cn.cydevex.util.image.Util;
import cn.cydevex.zufang.controller.IController;
import cn.cydevex.zufang.controller.IHousePublisher;
import cn.cydevex.zufang.controller.IUser;
import cn.cydevex.zufang.model.ZufangApplication;
import cn.cydevex.zufang.ui.CustomEdit;
import cn.cydevex.zufang.ui.MyRadioButtonGroup;
import cn.cydevex.zufang.ui.NumericWheelAdapter;
import cn.cydevex.zufang.ui.TwoTextButton;
import cn.cydevex.zufang.ui.WheelView;

import com.umeng.analytics.MobclickAgent;
import com.weibo.net.Weibo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ActivityPublish extends Activity implements
		View.OnClickListener,
		MyRadioButtonGroup.CheckChangedListener,
		IHousePublisher.Listener,
		View.OnFocusChangeListener,
		LoginHelper.OnLoginListener {

	/**
	 * Target width for stored photos; wider images are scaled down to this width in
	 * compressPicture.
	 */
	private final static int kExpectPictureSize = 600;		// unit pixel

	/**
	 * Request codes for startActivityForResult; they share numbers with the dialog ids below, but
	 * the two sets are used by different APIs and never compared with each other.
	 */
	private final static int kRequestQuarterInput = 13;
	private final static int kRequestSelectPhoto = 14;
	private final static int kRequestTakePhoto = 15;
	private final static int kRequestLogin = 16;

	/**
	 * Ids for showDialog/onCreateDialog; the managed dialog for each id is built once and reused
	 * on later calls.
	 */
	private final static int kDlgAddPhoto = 14;
	private final static int kDlgShare2Sina = 15;
	private final static int kDlgShare2WX = 16;

	// Step one views
	private View viewGroupSetpOne = null;
	private TwoTextButton bnQuarter;
	private TwoTextButton bnHouseConstitute;
	private CustomEdit editHouseArea;
	private View viewHouseArea;
	private MyRadioButtonGroup rgRentalType = null;
	private View viewShareRentalRoomType;
	private MyRadioButtonGroup rgBedroomType = null;
	// Step two views
	private View viewGroupSetpTwo = null;
	private CustomEdit editPrice;
	private CustomEdit editDesc;
	private CustomEdit editPhoneNum;
	private LinearLayout viewGroupPhotos;

	// We need remember these status
	private AlertDialog dlgPickHouseConstitute = null;
	/**
	 * Step-one validation relies on these flags because the buttons' text is not checked; both are
	 * cleared in clean.
	 */
	private boolean hasSetHouseConstitute = false;
	private boolean hasSetQuarter = false;
	/**
	 * Capture target handed to the camera app; created once and reused for later captures, then
	 * deleted after each result is compressed.
	 */
	private File tmpPhoto;
	/**
	 * Set in onPause and cleared in onResume; onFinish skips dismissing the progress dialog while
	 * this is true, and onResume dismisses it then.
	 */
	private boolean isSilence = false;	// whether display dialog at the moment
	/**
	 * Records that onFinish ran while paused, so onResume can dismiss the progress dialog it
	 * skipped.
	 */
	private boolean hasFinishedSilently = false;

	// wheels of AlertDialog
	private WheelView wheelBedroom;
	private WheelView wheelParlour;
	private WheelView wheelToilet;

	/**
	 * Shared publisher that accumulates every form value; this activity registers itself as its
	 * listener in setListener and unregisters in onDestroy.
	 */
	private IHousePublisher publisher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish);

		// The publisher must be fetched before setListener registers this activity with it.
		publisher = ZufangApplication.controller().getIHousePublisher();

		// The groups must exist before initViews adds buttons to them and setListener attaches
		// listeners.
		rgRentalType = new MyRadioButtonGroup();
		rgBedroomType = new MyRadioButtonGroup();

		getViews();
		initViews();
		setListener();
	}

	@Override
	protected void onResume() {
		// Cleared before anything else so a publish result arriving from here on dismisses the
		// dialog directly.
		isSilence = false;
		super.onResume();
		MobclickAgent.onResume(this);
		// The publish finished while paused and its progress dialog was left up, so it is
		// dismissed now.
		if (hasFinishedSilently) {
			hasFinishedSilently = false;
			ActivityMain.dismissDlg();
		}
	}

	@Override
	protected void onPause() {
		isSilence = true;
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Detaching stops the publisher from calling onFinish on a destroyed activity.
		publisher.setListener(null);
		super.onDestroy();
	}

	private void getViews() {
		viewGroupSetpOne = findViewById(R.id.viewGroupPublishStepOne);
		viewGroupSetpTwo = findViewById(R.id.viewGroupPublishStepTwo);
		bnQuarter = (TwoTextButton) (viewGroupSetpOne
				.findViewById(R.id.bnQuarter));
		bnHouseConstitute = (TwoTextButton) (viewGroupSetpOne
				.findViewById(R.id.bnHouseConstitute));
		viewShareRentalRoomType = viewGroupSetpOne
				.findViewById(R.id.viewShareRentalRoomType);
		editHouseArea = (CustomEdit) viewGroupSetpOne
				.findViewById(R.id.editHouseArea);

		editPrice = (CustomEdit) viewGroupSetpTwo
				.findViewById(R.id.editRentalPrice);
		editDesc = (CustomEdit) viewGroupSetpTwo
				.findViewById(R.id.editHouseDesc);
		editPhoneNum = (CustomEdit) viewGroupSetpTwo
				.findViewById(R.id.editPhoneNum);
		viewHouseArea = viewGroupSetpOne
				.findViewById(R.id.viewGroupHouseArea);
		viewGroupPhotos = (LinearLayout) viewGroupSetpTwo
				.findViewById(R.id.viewGroupPhotos);
	}

	private void initViews() {
		// initialize MyRadioButtonGroups
		rgRentalType.addButton((CompoundButton) findViewById(R.id.rbEntiretyRental));
		rgRentalType.addButton((CompoundButton) findViewById(R.id.rbShareRental));
		rgBedroomType.addButton((CompoundButton) findViewById(R.id.rbMasterBedroom));
		rgBedroomType.addButton((CompoundButton) findViewById(R.id.rbSubalternroom));
		rgBedroomType.addButton((CompoundButton) findViewById(R.id.rbSeparateRoom));
		rgBedroomType.addButton((CompoundButton) findViewById(R.id.rbOnlyABed));

		// On the start of the program, it's necessary to initialize the status of phone number editor
		String phoneNum = StrUtil.getPhoneNum(this);
		// A known phone number is prefilled and marked checked, the same state onFocusChange gives
		// a non-empty field.
		if (phoneNum != null && phoneNum.length() != 0) {
			editPhoneNum.setText(phoneNum);
			editPhoneNum.setChecked(true);
		}

		bnQuarter.setTitle(getString(R.string.title_quarter));
		bnHouseConstitute.setTitle(getString(R.string.title_house_constitute));
	}

	private void setListener() {
		findViewById(R.id.bnPiublishHeaderBackStepOne).setOnClickListener(this);
		findViewById(R.id.bnPublishSetpOneNextStep).setOnClickListener(this);
		findViewById(R.id.bnPublishFinish).setOnClickListener(this);
		findViewById(R.id.bnAddPhoto).setOnClickListener(this);
		bnQuarter.setOnClickListener(this);
		bnHouseConstitute.setOnClickListener(this);

		rgRentalType.setOnCheckedChangeListener(this);
		rgBedroomType.setOnCheckedChangeListener(this);
		publisher.setListener(this);

		editDesc.setOnFocusChangeListener(this);
		editHouseArea.setOnFocusChangeListener(this);
		editPhoneNum.setOnFocusChangeListener(this);
		editPrice.setOnFocusChangeListener(this);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.bnQuarter:
			intent = new Intent(this, ActivityQuarterInput.class);
			startActivityForResult(intent, kRequestQuarterInput);
			break;
		case R.id.bnHouseConstitute:
			showHouseConstitute();
			break;
		case R.id.bnPublishSetpOneNextStep:
			// Step two is only shown once every step-one field passes and the area has been stored
			// in the publisher.
			if (checkStepOneDataAndShowError())
				switchToStepTwo();
			break;
		case R.id.bnPiublishHeaderBackStepOne:
			backToStepOne();
			break;
		case R.id.bnAddPhoto:
			this.showDialog(kDlgAddPhoto);
			break;
		case R.id.bnPublishFinish:
			// Publishing starts only after step-two values pass and are pushed into the publisher.
			if (checkStepTwoDataAndShowError())
				tryPublish();
			break;
		default:
			break;
		}
	}

	private void showHouseConstitute() {
		// The dialog and its wheels are built on the first click only; later clicks reshow it, so
		// the wheels keep the last picked values.
		if (dlgPickHouseConstitute == null) {
			dlgPickHouseConstitute = new AlertDialog.Builder(this).create();
			dlgPickHouseConstitute.show();
			// The custom layout is set after show so the alert's own layout, installed when it is
			// first shown, does not replace it.
			Window window = dlgPickHouseConstitute.getWindow();
			window.setContentView(R.layout.view_dlg_pick_house_constitute);
			wheelBedroom = (WheelView) window
					.findViewById(R.id.wheelBedroom);
			wheelParlour = (WheelView) window
					.findViewById(R.id.wheelParlour);
			wheelToilet = (WheelView) window
					.findViewById(R.id.wheelToilet);
			// Bedroom values run 1 to 9 and parlour and toilet values run 0 to 5, so only the
			// bedroom wheel's index is offset from its value.
			wheelBedroom.setAdapter(new NumericWheelAdapter(1, 9));
			wheelBedroom.setLabel("室");
			wheelParlour.setAdapter(new NumericWheelAdapter(0, 5));
			wheelParlour.setLabel("厅");
			wheelToilet.setAdapter(new NumericWheelAdapter(0, 5));
			wheelToilet.setLabel("卫");
			// Index defaults pick 1 bedroom, 1 parlour and 1 toilet, shown as 1室1厅1卫 when
			// confirmed unchanged.
			wheelBedroom.setCurrentItem(0);
			wheelParlour.setCurrentItem(1);
			wheelToilet.setCurrentItem(1);
			window.findViewById(R.id.bnDlgOk).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Bedroom index 0 maps to value 1 through the +1, matching the adapter that
					// starts at 1; the same sum builds the button text below.
					publisher.setRoomCount(wheelBedroom.getCurrentItem() + 1,
							wheelParlour.getCurrentItem(), wheelToilet.getCurrentItem());
					StringBuffer sb = new StringBuffer();
					sb.append(wheelBedroom.getCurrentItem() + 1);
					sb.append("室");
					sb.append(wheelParlour.getCurrentItem());
					sb.append("厅");
					sb.append(wheelToilet.getCurrentItem());
					sb.append("卫");
					bnHouseConstitute.setText(sb.toString());
					hasSetHouseConstitute = true;
					// Picking a layout reveals the area field, the step that follows in the
					// entire-rental flow.
					showHouseArea();
					dlgPickHouseConstitute.dismiss();
				}
			});
		} else {
			dlgPickHouseConstitute.show();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg = null;
		Context dialogContext = new ContextThemeWrapper(this, android.R.style.Theme_Light);
		switch (id) {
		case kDlgAddPhoto:
			AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
			ArrayList<String> dlgSelectChoices = new ArrayList<String>();
			dlgSelectChoices.add("拍照");
			dlgSelectChoices.add("从相册中选取");
			ArrayAdapter<String> dlgSelectAdapter =
					new ArrayAdapter<String>(dialogContext, android.R.layout.simple_list_item_1,
							dlgSelectChoices);
			// A checked item of -1 starts with nothing selected; position 0 takes a photo and any
			// other position opens the gallery.
			builder.setSingleChoiceItems(dlgSelectAdapter, -1,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0)
								takePhoto();
							else
								selectPhoto();
							dialog.dismiss();
						}
					});
			dlg = builder.create();
			break;
		// Each way out of this dialog, share, skip or cancel, ends in allComplete, so the form is
		// always reset after a successful publish.
		case kDlgShare2Sina:
			builder = new AlertDialog.Builder(dialogContext);
			builder.setTitle("发布成功");
			builder.setMessage("恭喜你发布成功，将该信息分享到新浪微博？");
			builder.setPositiveButton("分享",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							doShare2Sina();
							allComplete();
						}
					});
			builder.setNegativeButton("不分享",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							allComplete();
						}
					});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					allComplete();
				}
			});
			dlg = builder.create();
			break;
		// Same three exits as the Sina dialog; here allComplete runs before the share call when
		// the user chooses to share.
		case kDlgShare2WX:
			builder = new AlertDialog.Builder(dialogContext);
			builder.setTitle("发布成功");
			builder.setMessage("恭喜你发布成功，将该信息分享到微信朋友圈？");
			builder.setPositiveButton("分享",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							allComplete();
							doShare2WX();
						}
					});
			builder.setNegativeButton("不分享",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							allComplete();
						}
					});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					allComplete();
				}
			});
			dlg = builder.create();
			break;
		}
		return dlg;
	}

	private void doShare2Sina() {
		// The share text is read from the publisher, so it must still hold the published values;
		// the Sina dialog calls this before allComplete.
		ZufangApplication.controller().sinaShare(publisher.getSinaShareText());
	}

	private void doShare2WX() {
		ZufangApplication.controller().wxShare(publisher.getWXShareText(), IController.WX_SHARE_PUBLISH);
	}

	/**
	 * Resets the form, opens the list of the user's published houses, and switches the main tab to
	 * the user center.
	 */
	private void allComplete() {
		// clean deletes the photo files and resets every step-one and step-two field except the
		// phone number, which carries over to the next publish.
		clean();
		Intent i = new Intent(this, ActivityHouses.class);
		i.putExtra(TransData.kHouseSource, TransData.kHouseMyPublish);
		startActivity(i);
		ActivityMain.switchTabByTag(ActivityMain.TAG_TAB_USER_CENTER);
	}

	private void selectPhoto() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		startActivityForResult(intent, kRequestSelectPhoto);
	}

	private void takePhoto() {
		// The camera app writes the full image to tmpPhoto through EXTRA_OUTPUT, so the result
		// Intent's data is not needed.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (tmpPhoto == null) {
			try {
				// On failure the user is told and the camera is not started, so no capture result
				// arrives.
				tmpPhoto = File.createTempFile("zuzu", ".jpeg");
				tmpPhoto.deleteOnExit();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(this, "创建临时文件失败!", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpPhoto));
		startActivityForResult(intent, kRequestTakePhoto);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored for every request code, including login, so a
		// cancelled login simply leaves the form as it was.
		if (RESULT_OK == resultCode) {
			if (requestCode == kRequestQuarterInput) {
				hasSetQuarter = true;
				// The quarter screen returns the chosen name, which is stored in the publisher and
				// shown on the button.
				String name = data.getStringExtra(ActivityQuarterInput.kQuarterName);
				publisher.setDistrictName(name);
				bnQuarter.setText(name);
			} else if (requestCode == kRequestSelectPhoto) {
				Uri uri = data.getData();
				// The chosen URI is resolved to a file path through the DATA column; a content with
				// no path adds no photo, and the cursor is closed either way.
				Cursor cur = this.getContentResolver().query(uri, null, null, null, null);
				int indexPath = cur.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				if (indexPath != -1 && cur.moveToFirst() && !cur.isNull(indexPath)) {
					File srcFile = new File(cur.getString(indexPath));
					// The photo is stored as a compressed copy in the cache folder, leaving the
					// gallery original untouched.
					String savePath = getSavePath();
					File destFile = new File(savePath);
					compressPicture(srcFile, destFile);
					// The cached copy is also deleted on exit or when clean removes the
					// thumbnails.
					destFile.deleteOnExit();
					addPhoto(savePath);
				}
				cur.close();
			} else if (requestCode == kRequestTakePhoto) {
				if (tmpPhoto != null) {
					String savePath = getSavePath();
					File destFile = new File(savePath);
					// The compressed copy replaces the capture; the temporary file is then
					// deleted, while the field keeps its path for the next capture.
					compressPicture(tmpPhoto, destFile);
					tmpPhoto.delete();
					addPhoto(savePath);
				}
			} else if (requestCode == kRequestLogin) {	// while publishing house need the user login
				// Login finished, so the stored form is submitted without asking the user to press
				// publish again.
				doPublish();
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	private String getSavePath() {
		// Names the file by the current time in milliseconds under the controller's cache path.
		return ZufangApplication.controller().getCachePath() + System.currentTimeMillis() + ".jpeg";
	}

	private void addPhoto(String path) {
		// Each thumbnail keeps its file path; doPublish and clean read it back through
		// getPhotoFile in child order.
		ViewPublishPhotoThumbnail view = new ViewPublishPhotoThumbnail(this, path);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		view.setLayoutParams(params);
		viewGroupPhotos.addView(view);
	}

	private void compressPicture(File srcFile, File destFile) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;		// just get information about the file
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
		// loaded.
		BitmapFactory.decodeFile(srcFile.getAbsolutePath(), options);
		LogEx.v("src width: " + options.outWidth + ", height: " + options.outHeight);
		options.inJustDecodeBounds = false;
		// Integer division sets the decode step from width alone: a 3000-pixel-wide photo gives
		// 3000 / 600 = 5.
		options.inSampleSize = options.outWidth / kExpectPictureSize;
		LogEx.v("inSampleSize: " + options.inSampleSize);
		Bitmap bmp = BitmapFactory.decodeFile(srcFile.getAbsolutePath(), options);
		// When the image cannot be decoded, the original bytes are copied unchanged so a photo is
		// still added.
		if (bmp == null) {
			LogEx.w("decodeFile failed");
			FileEx.CopyFile(srcFile, destFile);
		} else {
			// crop image to one square by cutting it's up and down
			if (bmp.getHeight() > bmp.getWidth() || bmp.getWidth() > kExpectPictureSize) {
				// For a 750x1000 bitmap, y = (1000 - 750) / 2 = 125 and height = 750, keeping the
				// centered 750x750 square; a landscape bitmap keeps y = 0 and its full height.
				int y = bmp.getHeight() > bmp.getWidth() ? (bmp.getHeight() - bmp.getWidth())/2 : 0;
				int height = bmp.getHeight() > bmp.getWidth() ? bmp.getWidth() : bmp.getHeight();
				Bitmap tmp_bmp;
				if (bmp.getWidth() > kExpectPictureSize) {	// also need to resize image
					Matrix matrix = new Matrix();
					// Continuing the 750x750 example, scale = 600 / 750 = 0.8, giving a 600x600
					// result; an 800x600 landscape bitmap becomes 600x450.
					float scale = (float)kExpectPictureSize / bmp.getWidth();
					matrix.postScale(scale, scale);
					tmp_bmp = Bitmap.createBitmap(bmp, 0, y, bmp.getWidth(), height, matrix, false);
				} else
					tmp_bmp = Bitmap.createBitmap(bmp, 0, y, bmp.getWidth(), height);
				// createBitmap can hand back the source itself when nothing changes, so the source
				// is recycled only when a new bitmap was made.
				if (tmp_bmp != bmp) {
					bmp.recycle();
					bmp = tmp_bmp;
				}
			}
			LogEx.v("dst width: " + bmp.getWidth() + ", height: " + bmp.getHeight());
			// Saved as JPEG at quality 75; if writing fails, the original file is copied so the
			// destination still holds a photo.
			if(Util.saveBitmap2file(bmp, destFile, Bitmap.CompressFormat.JPEG, 75) == false)
				FileEx.CopyFile(srcFile, destFile);
			bmp.recycle();
			LogEx.v("dst file size: " + destFile.length());
		}
	}

	private boolean checkStepOneDataAndShowError() {
		boolean ret = false;
		// The do-while(false) lets each failed check show its message and break straight to the
		// return, so only the first problem is reported.
		do {
			if (hasSetQuarter == false) {
				Toast.makeText(this, "请输入小区名称", Toast.LENGTH_SHORT).show();
				break;
			}
			if (rgRentalType.hasChecked() == false) {
				Toast.makeText(this, "请选择出租类型", Toast.LENGTH_SHORT).show();
				break;
			}
			if (editHouseArea.getText().length() == 0) {
				Toast.makeText(this, "请输入房屋面积", Toast.LENGTH_SHORT).show();
				break;
			}
			// rgRentalType has a checked button at this point, so the else branch is share rental,
			// which needs a room type instead of a layout.
			if (rgRentalType.getCheck() == R.id.rbEntiretyRental) {
				if (hasSetHouseConstitute == false) {
					Toast.makeText(this, "请输入户型", Toast.LENGTH_SHORT).show();
					break;
				}
			} else if (rgBedroomType.hasChecked() == false) {
				Toast.makeText(this, "请选择单间类型", Toast.LENGTH_SHORT).show();
				break;
			}
			// The area reaches the publisher only after every step-one check has passed.
			publisher.setArea(Integer.parseInt(editHouseArea.getText().toString()));
			ret = true;
		} while (false);
		return ret;
	}

	private boolean checkStepTwoDataAndShowError() {
		boolean ret = false;
		do {
			if (editPrice.getText().length() == 0) {
				Toast.makeText(this, "请输入租金", Toast.LENGTH_SHORT).show();
				break;
			}
			// A rent of zero or below is rejected with its own message after the empty check.
			int rent = Integer.parseInt(editPrice.getText().toString());
			if (rent <= 0) {
				Toast.makeText(this, "请输入正确的租金", Toast.LENGTH_SHORT).show();
				break;
			}
			// An empty phone field clears the publisher's number to null; a filled one must pass
			// StrUtil.checkPhoneNum first.
			if (editPhoneNum.getText().length() != 0) {
				String phoneNum = editPhoneNum.getText().toString();
				if (StrUtil.checkPhoneNum(phoneNum) == false) {
					Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
					break;
				}
				// The phone number is stored before the photo check, so it stays in the publisher
				// even when the photo check fails.
				publisher.setPhoneNumber(phoneNum);
			} else
				publisher.setPhoneNumber(null);
			if (viewGroupPhotos.getChildCount() == 0) {
				Toast.makeText(this, "请至少添加一张照片", Toast.LENGTH_SHORT).show();
				break;
			}
			// Rent and description reach the publisher only when every step-two check passes.
			publisher.setRent(rent);
			publisher.setDescription(editDesc.getText().toString());
			ret = true;
		} while (false);
		return ret;
	}

	private boolean tryPublish() {
		boolean needPublish = true;
		// Only a logged-in user publishes at once; any other state first opens the login screen.
		if (ZufangApplication.controller().getIUser().getLoginState() != IUser.STATE_HAS_LOGIN) {
			Intent intent = new Intent(this, ActivitySelectLoginWay.class);
			startActivityForResult(intent, kRequestLogin);
			needPublish = false;
		}
		else
			doPublish();
		// True when submission started now, false when it waits for login.
		return needPublish;
	}

	/**
	 * A progress dialog is shown before submit; onFinish dismisses it, or onResume does when the
	 * activity is paused at that moment.
	 */
	private void doPublish() {
		// The progress dialog belongs to ActivityMain; onFinish or onResume dismisses it.
		ActivityMain.showDlg("发布中");
		int photoCount = viewGroupPhotos.getChildCount();
		if (photoCount != 0) {
			File[] photos = new File[photoCount];
			// Files are collected in thumbnail order; with no thumbnails setPictures is not called
			// at all.
			for (int i=0; i!=photoCount; ++i)
				photos[i] = ((ViewPublishPhotoThumbnail) (viewGroupPhotos.getChildAt(i))).getPhotoFile();
			publisher.setPictures(photos);
		}
		publisher.submit();
	}

	private void switchToStepTwo() {
		viewGroupSetpTwo.setVisibility(View.VISIBLE);
		viewGroupSetpOne.setVisibility(View.GONE);
	}

	private void backToStepOne() {
		viewGroupSetpOne.setVisibility(View.VISIBLE);
		viewGroupSetpTwo.setVisibility(View.GONE);
	}

	@Override
	public void onChechChanged(MyRadioButtonGroup group, int id) {
		switch (id) {
		case R.id.rbEntiretyRental:
			publisher.setRentalType(IHousePublisher.RENTAL_ENTIRETY);
			// Entire rental shows the layout button and hides the room-type choices; share rental
			// does the reverse.
			bnHouseConstitute.setVisibility(View.VISIBLE);
			viewShareRentalRoomType.setVisibility(View.GONE);
			break;
		case R.id.rbShareRental:
			publisher.setRentalType(IHousePublisher.RENTAL_SHARE);
			bnHouseConstitute.setVisibility(View.GONE);
			viewShareRentalRoomType.setVisibility(View.VISIBLE);
			break;
		// Each room-type choice stores its share type and reveals the area field, the step that
		// follows in the share-rental flow.
		case R.id.rbMasterBedroom:
			publisher.setShareType(IHousePublisher.SHARE_MASTER_BEEDROOM);
			showHouseArea();
			break;
		case R.id.rbSubalternroom:
			publisher.setShareType(IHousePublisher.SHARE_SUBALTERN_ROOM);
			showHouseArea();
			break;
		case R.id.rbSeparateRoom:
			publisher.setShareType(IHousePublisher.SHARE_SEPARATE_ROOM);
			showHouseArea();
			break;
		case R.id.rbOnlyABed:
			publisher.setShareType(IHousePublisher.SHARE_BED);
			showHouseArea();
			break;
		default:
			break;
		}
	}

	private void showHouseArea() {
		// Only the first reveal moves focus and forces the soft keyboard up; later calls do
		// nothing while the area field is visible.
		if (viewHouseArea.getVisibility() != View.VISIBLE) {
			viewHouseArea.setVisibility(View.VISIBLE);
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			viewHouseArea.requestFocus();
			imm.toggleSoftInputFromWindow(viewHouseArea.getWindowToken(),
					InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onBackPressed() {
		// On step two, Back returns to step one; on step one it is handed to
		// ActivityMain.backPressed.
		if(viewGroupSetpOne.getVisibility() !=  View.VISIBLE)
			backToStepOne();
		else
			ActivityMain.backPressed();
	}

	private void clean() {
		// Step one view group
		rgRentalType.clean();
		rgBedroomType.clean();
		hasSetQuarter = false;
		hasSetHouseConstitute = false;

		// Step two view group
		int photoCount = viewGroupPhotos.getChildCount();
		// Each thumbnail releases its resources and deletes its cached photo file before all
		// thumbnails are removed.
		if (photoCount != 0) {
			for (int i=0; i!=photoCount; ++i) {
				ViewPublishPhotoThumbnail tnumbnail = (ViewPublishPhotoThumbnail)(viewGroupPhotos.getChildAt(i));
				tnumbnail.releaseRes();
				tnumbnail.getPhotoFile().delete();
			}
			viewGroupPhotos.removeAllViews();
		}

		backToStepOne();

		bnQuarter.setText("");
		bnHouseConstitute.setText("");
		viewShareRentalRoomType.setVisibility(View.GONE);
		viewHouseArea.setVisibility(View.GONE);
		bnHouseConstitute.setVisibility(View.GONE);
		editDesc.setText("");
		editHouseArea.setText("");
		editPrice.setText("");
		editDesc.setChecked(false);
		editHouseArea.setChecked(false);
		editPrice.setChecked(false);
	}

	@Override
	public void onFinish(boolean succ) {
		// While paused the progress dialog is left up and flagged, and onResume dismisses it.
		if (isSilence == false)
			ActivityMain.dismissDlg();
		else
			hasFinishedSilently = true;
		if (succ == true) {
			// A valid Weibo session is checked first, then the WX app; with neither, the form is
			// reset straight away.
			if (Weibo.getInstance().isSessionValid()) {
				this.showDialog(kDlgShare2Sina);
			} else if (ZufangApplication.controller().isWXAppInstalled()) {
				this.showDialog(kDlgShare2WX);
			} else
				allComplete();
		}
		else
			Toast.makeText(this, "发布失败", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// On losing focus a field is marked checked when it has text and unchecked when empty;
		// only the four CustomEdit fields register this listener, so the casts hold.
		if (hasFocus == false) {
			if (((CustomEdit)v).getText().length() == 0)
				((CustomEdit)v).setChecked(false);
			else
				((CustomEdit)v).setChecked(true);
		}
	}

	@Override
	public void onLoginResult(boolean result, LoginHelper.LoginType type) {
	}
}
