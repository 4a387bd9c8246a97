/*
 * Shows a dialog with a title, a message and either one button or a pair, forwarding button taps
 * to a LeaveMyDialogListener. findID looks up the views and runs from onCreate. So setBtnType,
 * setTitleContent, setOnlyButtonText and setBtnText only work after the dialog has been created or
 * shown; before that their fields are null.
 */
package com.evvinex.zhjs.help;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evvinex.zhjs.R;

public class Dialog_Help extends Dialog implements View.OnClickListener {

	private LeaveMyDialogListener listener;
	private String titlename = "";
	private String dialogcontent = "";
	private TextView title;
	private TextView content;
	private Button enter;
	private Button dialog_btn_igonre;
	private Button dialog_btn_down;
	private boolean can_close = false;
	private LinearLayout tow_btn_lay;

	/**
	 * Title and content stay empty and there is no listener, so any button tap just dismisses the
	 * dialog.
	 */
	public Dialog_Help(Context context) {
		super(context, R.style.Translucent_NoTitle);
	}

	public Dialog_Help(Context context, String titlename, String content,
                       LeaveMyDialogListener listener) {
		super(context, R.style.Translucent_NoTitle);
		this.titlename = titlename;
		this.dialogcontent = content;
		this.listener = listener;
	}
	public void setBtnType(boolean twoButtons) {
		if(twoButtons){
			tow_btn_lay.setVisibility(View.VISIBLE);
			enter.setVisibility(View.GONE);
		}else{
			tow_btn_lay.setVisibility(View.GONE);
			enter.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Null or empty arguments, as judged by Utils.isEmpty, display as an empty string.
	 */
	public void setTitleContent(String title_str, String content_str ){
		title.setText(Utils.isEmpty(title_str)?"":title_str);
		content.setText(Utils.isEmpty(content_str)?"":content_str);
	}
	public void setOnlyButtonText(String txt){
		enter.setText(txt);
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.download_dialog);
		findID();
		
	}

	private void findID() {
		RelativeLayout dialog_bg = findViewById(R.id.dialog_bg);
		title = findViewById(R.id.dialog_title);
		content = findViewById(R.id.dialog_content);
		enter = findViewById(R.id.dialog_btn);

		dialog_btn_igonre = findViewById(R.id.dialog_btn_igonre);
		dialog_btn_down = findViewById(R.id.dialog_btn_down);
		tow_btn_lay=findViewById(R.id.tow_btn_lay);
		title.setText(titlename);
		content.setText(dialogcontent);
		enter.setOnClickListener(this);
		
		dialog_btn_igonre.setOnClickListener(this);
		dialog_btn_down.setOnClickListener(this);
		
		dialog_bg.setOnClickListener(this);

	}

	/**
	 * A background tap closes the dialog only when setCanceledOnTouchOutside(true) was called.
	 * Every other registered view goes to the listener, which must dismiss the dialog itself; with
	 * no listener the dialog dismisses directly.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.dialog_bg) {
			if (can_close) {
				dismiss();
			}
		} else {
			if(listener!=null){
				listener.onClick(v);
			}else{
				dismiss();
			}
		}
	}
	public void setBtnText(String igonre,String down){
		dialog_btn_igonre.setText(igonre);
		dialog_btn_down.setText(down);
	}

	/**
	 * Keeps the flag for the dialog_bg branch of onClick and also passes it to Dialog.
	 */
	public void setCanceledOnTouchOutside(boolean cancel) {
		can_close = cancel;
		super.setCanceledOnTouchOutside(cancel);
	}

	public interface LeaveMyDialogListener {
		void onClick(View v);
	}

}
