/*
 * Hosts three fragment pages (clock-in, trajectory and settings) in a custom pager with scrolling
 * turned off, switched through three bottom buttons. onCreate reads the "token" extra and, only
 * when extras exist, calls FindId. FindId wires the listeners, paints the bottom bar for the start
 * page, and then builds the fragments with the token. Selecting the first or second page repaints
 * the bar and, when the static department_id is unset, posts a toast through the handler asking
 * for a department. A successful face clock-in result with request code 111 is passed to the
 * clock-in fragment for upload. The public static department_id and is_mobile_attend are cleared
 * when the screen finishes or is destroyed.
 */
package com.evvinex.zhjs.activity.dygattend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.activity.FaceClockInActivity;
import com.evvinex.zhjs.activity.dygattend.fragment.DygAttendPage;
import com.evvinex.zhjs.activity.dygattend.fragment.DygAttendSet;
import com.evvinex.zhjs.activity.dygattend.fragment.DygTrajectoryPage;
import com.evvinex.zhjs.activity.dygattend.help.ToastHelp;
import com.evvinex.zhjs.activity.dygattend.help.Watched;
import com.evvinex.zhjs.help.Utils;
import com.evvinex.zhjs.javabean.User;

import java.util.ArrayList;

public class ActivityDygAttend extends FragmentActivity{

	private Context context;
	private DygAttendPage fragmentClockIn;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case SHOW_TOAST:
					try {
						Toast.makeText(context, msg.getData().getString("data"), Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
			}
		}
	};

	private LinearLayout bottom_attend_btn;
	private LinearLayout bottom_orbital_btn;
	private LinearLayout bottom_set_btn;

	private ImageView bottom_attend_img;
	private ImageView bottom_orbital_img;
	private ImageView bottom_set_img;

	private TextView bottom_attend_text;
	private TextView bottom_orbital_text;
	private TextView bottom_set_text;

	private ITViewPagerMap dyg_attend_viewpager;

	/**
	 * Converts dp to pixels, rounded to the nearest pixel: 10 dp at density 2.75 is 27.5 + 0.5,
	 * which becomes 28 px. It is called here with 0, so the page margin is 0.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Index of the page shown first: 2, the settings page.
	 */
	private int showPage=2;
	private final int SHOW_TOAST=0x9f;
	private int offset=0;

	/**
	 * Public static, so its value outlives this instance; changePageBtn prompts for a department
	 * whenever Utils.isEmpty reports it unset.
	 */
	public static String department_id;
	public static String is_mobile_attend;
	private String token="";

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both statics are cleared on destroy so that a later launch starts without the old
		// values.
		department_id=null;
		is_mobile_attend=null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only for request code 111 with the success result code and a non-null intent; the
		// "clock_person" extra carries the user whose similarity score and face image are
		// uploaded.
		if(111==requestCode&&FaceClockInActivity.RESULT_CLOCK_SUCCESS==resultCode&&data!=null){
			User user=(User) data.getSerializableExtra("clock_person");
			// fragmentClockIn exists only when the launch intent had extras, because InitViewpager
			// runs only from FindId. A screen that the system recreated shows its restored page.
			for (Fragment fragment : getSupportFragmentManager().getFragments())
				if (fragment instanceof DygAttendPage) fragmentClockIn = (DygAttendPage) fragment;
			fragmentClockIn.uploadAttend(user.getSimilarDegree(),user.getFace_base64());
		}
	}

	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		context=this;
		Utils.setStatusBarTheme(this);
		setContentView(R.layout.dyg_activity_attend);

		Bundle bundle=this.getIntent().getExtras();

		// Without extras, the screen only shows a toast and stays open, with no listeners or pages
		// set up.
		if(bundle!=null){
			token=bundle.getString("token");
			FindId();
		}
		else{
			Toast.makeText(context, "获取登录信息为空!", Toast.LENGTH_SHORT).show();
		}

	}

	private void FindId() {

		bottom_attend_btn=findViewById(R.id.bottom_attend_btn);
		bottom_orbital_btn=findViewById(R.id.bottom_orbital_btn);
		bottom_set_btn=findViewById(R.id.bottom_set_btn);

		bottom_attend_img=findViewById(R.id.bottom_attend_img);
		bottom_orbital_img=findViewById(R.id.bottom_orbital_img);
		bottom_set_img=findViewById(R.id.bottom_set_img);

		bottom_attend_text=findViewById(R.id.bottom_attend_text);
		bottom_orbital_text=findViewById(R.id.bottom_orbital_text);
		bottom_set_text=findViewById(R.id.bottom_set_text);

		dyg_attend_viewpager=findViewById(R.id.dyg_attend_viewpager);
		// An offscreen limit of 4 exceeds the three pages, so every fragment stays alive once
		// created; scrolling is turned off with setCanScroll(false).
		dyg_attend_viewpager.setPageMargin(dip2px(context, 0));
		dyg_attend_viewpager.setOffscreenPageLimit(4);
		dyg_attend_viewpager.setCanScroll(false);
		onListener();

		// onListener runs first, so a page change caused by setCurrentItem in InitViewpager also
		// reaches changePageBtn. This call paints the bar for the start page before any pages
		// exist.
		changePageBtn(showPage);

		InitViewpager();

	}

	private void InitViewpager() {
		ArrayList<Fragment> listfragment=new ArrayList<Fragment>();
		// The list order fixes the page indices: 0 is clock-in, 1 is trajectory and 2 is settings,
		// matching the bottom buttons. fragmentClockIn is kept so that onActivityResult can hand
		// it the clock-in result.
		fragmentClockIn = new DygAttendPage(context,token);
		DygTrajectoryPage dygTrajectoryPage = new DygTrajectoryPage(context,token);
		DygAttendSet dygAttendSet = new DygAttendSet(context,token);
		listfragment.add(fragmentClockIn);
		listfragment.add(dygTrajectoryPage);
		listfragment.add(dygAttendSet);
		FragmentManager fragmentManager=this.getSupportFragmentManager();
		FragmentViewpagerAdapter viewpagerAdapter=new FragmentViewpagerAdapter(fragmentManager, listfragment);
		dyg_attend_viewpager.setAdapter(viewpagerAdapter);
		dyg_attend_viewpager.setCurrentItem(showPage);
	}

	/**
	 * Resets all three tabs to the grey icon and text, then highlights the selected tab in blue;
	 * an index outside 0–2 leaves all three grey.
	 */
	private void changePageBtn(int position) {
		bottom_attend_img.setBackgroundResource(R.mipmap.dyg_attend_normal);
		bottom_attend_text.setTextColor(Color.parseColor("#bcbcbc"));

		bottom_orbital_img.setBackgroundResource(R.mipmap.dyg_orbital_normal);
		bottom_orbital_text.setTextColor(Color.parseColor("#bcbcbc"));

		bottom_set_img.setBackgroundResource(R.mipmap.dyg_set_normal);
		bottom_set_text.setTextColor(Color.parseColor("#bcbcbc"));

		switch (position) {

			case 0:
				bottom_attend_img.setBackgroundResource(R.mipmap.dyg_attend_press);
				bottom_attend_text.setTextColor(Color.parseColor("#3fa0f3"));
				// Page 0 calls Watched.update_attend_page each time it is selected, before the
				// department check.
				Watched.update_attend_page();
				// Both breaks leave the switch; the only difference when the department is unset
				// is the toast message posted to the handler.
				if(Utils.isEmpty(department_id)){
					handler.sendMessage(ToastHelp.GetHandlerMsg("请选择你的部门", SHOW_TOAST));
					break;
				}
				break;

			case 1:
				bottom_orbital_img.setBackgroundResource(R.mipmap.dyg_orbital_press);
				bottom_orbital_text.setTextColor(Color.parseColor("#3fa0f3"));

				if(Utils.isEmpty(department_id)){
					handler.sendMessage(ToastHelp.GetHandlerMsg("请选择你的部门", SHOW_TOAST));
					break;
				}
				break;

			case 2:
				bottom_set_img.setBackgroundResource(R.mipmap.dyg_set_press);
				bottom_set_text.setTextColor(Color.parseColor("#3fa0f3"));
				break;

		}
	}

	private void onListener() {
		bottom_attend_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dyg_attend_viewpager.setCurrentItem(0);
			}
		});

		bottom_orbital_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dyg_attend_viewpager.setCurrentItem(1);
			}
		});

		bottom_set_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dyg_attend_viewpager.setCurrentItem(2);
			}
		});

		dyg_attend_viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				changePageBtn(arg0);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// Stores the scroll fraction as 0–99 (0.42 becomes 42) and logs it.
				offset = (int) (arg1*100);
				Log.e("", offset+"");
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				break;

			default:
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish() {
		// Set to an empty string here, while onDestroy sets it to null.
		department_id="";
		super.finish();
	}

}
