/*
 * Shows a dialog with a title, a message and one button or a pair, passing button taps to an
 * UpdataDialogListener. findID resolves the views and is called from onCreate, so setBtnType and
 * setTitleContent need the dialog to be created or shown first.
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

public class Dialog_Updata extends Dialog implements View.OnClickListener {

	private UpdataDialogListener listener;
	private String titlename;
	private String dialogcontent;
	private TextView title;
	private TextView content;
	private Button enter;
	private Button dialog_btn_igonre;
	private Button dialog_btn_down;
	private RelativeLayout dialog_bg;
	private boolean can_close = false;
	private Context context;
	private LinearLayout tow_btn_lay;

	/**
	 * No title, message or listener is set here.
	 */
	public Dialog_Updata(Context context) {
		super(context, R.style.Translucent_NoTitle);
		this.context = context;
	}

	public Dialog_Updata(Context activity, String title_str,
                         String content_str, UpdataDialogListener listener) {
		super(activity, R.style.Translucent_NoTitle);
		this.context = activity;
		this.titlename = title_str;
		this.dialogcontent = content_str;
		this.listener = listener;
	}
	
	/**
	 * true shows the two-button row and hides the single button; false does the reverse.
	 */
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
	 * The constructor's text is applied once in findID; this method can change the text on a
	 * dialog already shown, setting the values as given without an emptiness check.
	 */
	public void setTitleContent(String title_str, String content_str ){
		title.setText(title_str);
		content.setText(content_str);
	}
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.updata_dialog);
		findID();
		
	}

	public void findID() {
		dialog_bg = findViewById(R.id.updata_dialog_bg);
		title = findViewById(R.id.updata_dialog_title);
		content = findViewById(R.id.updata_dialog_content);
		
		
		
		enter = findViewById(R.id.updata_dialog_btn);
		dialog_btn_igonre = findViewById(R.id.updata_dialog_btn_igonre);
		dialog_btn_down = findViewById(R.id.updata_dialog_btn_down);
		tow_btn_lay=findViewById(R.id.updata_tow_btn_lay);

		title.setText(titlename);
		content.setText(dialogcontent);
		enter.setOnClickListener(this);
		
		dialog_btn_igonre.setOnClickListener(this);
		dialog_btn_down.setOnClickListener(this);
		
		dialog_bg.setOnClickListener(this);

	}

	/**
	 * The background view dismisses the dialog only if setCanceledOnTouchOutside(true) was called.
	 * Taps on the three buttons go to the listener, which decides whether to dismiss.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.updata_dialog_bg) {
			if (can_close) {
				dismiss();
			}
		} else {
			listener.onClick(v);
		}
	}

	/**
	 * Keeps the flag for the background branch of onClick and also hands it to Dialog.
	 */
	public void setCanceledOnTouchOutside(boolean cancel) {
		can_close = cancel;
		super.setCanceledOnTouchOutside(cancel);
	}

	public interface UpdataDialogListener {
		void onClick(View v);
	}
	
	
	
	

}
