/*
 * Shows a cancelable modal dialog with a message and a constantly spinning image while some task
 * runs, and reports a user cancel to an optional listener. The dialog, its views and the animation
 * are built once in the constructor and reused by every show call. The listener field is shared
 * between the two show overloads and the cancel callback, so the most recent show decides who
 * hears a cancel. clear releases the dialog and its views, and show and dismiss must not be called
 * after it.
 */
package cn.cydevex.zufang;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

public class TaskWaitingDlg {
	private AlertDialog	dlg;
	private TextView	messageView;
	private ImageView	imgView;
	private	RotateAnimation animation;
	private CancelTaskListener	listener;

	public TaskWaitingDlg(Context context){
		createDlg(context);
	}
	
	/**
	 * Resets the listener so a cancel of this showing does not reach a listener from an earlier
	 * show.
	 */
	public void show(String message){
		this.listener = null;
		messageView.setText(message);
		imgView.startAnimation(animation);
		dlg.show();
	}
	
	public void show(String message, CancelTaskListener listener){
		this.listener = listener;
		messageView.setText(message);
		imgView.startAnimation(animation);
		dlg.show();
	}
	
	private void createDlg(Context context){
		// One full turn about the image centre every 1000 ms at constant speed, restarting from 0
		// forever, so the spin has no visible seam.
		animation = new RotateAnimation(0.0f,360.0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(1000);
		animation.setFillAfter(true);
		animation.setRepeatCount(Animation.INFINITE);
		animation.setRepeatMode(Animation.RESTART);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		String infService = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(infService);
		View v = inflater.inflate(R.layout.waiting_dlg_view, null, true);
		messageView = (TextView) v.findViewById(R.id.waitingDlgMessage);
		imgView = (ImageView) v.findViewById(R.id.waitingImg);
		builder.setView(v);
		dlg = builder.create();
		// Runs when the user cancels the dialog, for example with the back key, since it is
		// cancelable; dismiss from code does not call it.
		dlg.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog) {
				if(listener != null){
					listener.onTaskCancel();
				}
			}});
	}
	
	public void dismiss(){
		// The animation is cleared only when the dialog was showing.
		if(dlg!=null && dlg.isShowing()){
			dlg.dismiss();
			imgView.clearAnimation();
		}
	}
	
	public boolean isShowing(){
		return (dlg !=null && dlg.isShowing());
	}
	
	public void clear(){
		if(dlg!=null){
			if(dlg.isShowing())
				dlg.dismiss();
			dlg.setView(null);
		}
		imgView = null;
		messageView = null;
		dlg = null;
	}
	
	public interface CancelTaskListener{
		public void onTaskCancel();
	}
}
