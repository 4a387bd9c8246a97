/*
 * Hosts two fragment pages, a group list and a person list, in a custom pager with scrolling
 * turned off, switched through two bottom buttons. onCreate reads the "token" extra, and FindId
 * passes it on to InitViewpager, which builds both fragments with it. FindId sets the listeners
 * before painting the bottom bar and building the adapter, so each later page change repaints the
 * bar through changePageBtn. Selecting the group page also calls Watched.update_attend_page. The
 * public static department_id is reset to an empty string when the screen finishes.
 */
package com.evvinex.zhjs.activity.dygattend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.evvinex.zhjs.activity.dygattend.help.Watched;
import com.evvinex.zhjs.activity.dygmanager.fragment.DygGroupList;
import com.evvinex.zhjs.activity.dygmanager.fragment.DygPersonList;
import com.evvinex.zhjs.help.Utils;

import java.util.ArrayList;

public class ActivityDygManager extends FragmentActivity{

	private Context context;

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
				case UPDATE_PAGE:
					break;
			}
		}
	};

	private LinearLayout bottom_group_list;
	private LinearLayout bottom_person_list;

	private ImageView bottom_group_img;
	private ImageView bottom_person_img;

	private TextView bottom_group_text;
	private TextView bottom_person_text;

	private ITViewPagerMap dyg_manage_viewpager;

	/**
	 * Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5 + 0.5, which becomes 5 px.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	/**
	 * Public static, starting empty; finish sets it back to empty.
	 */
	public static String department_id="";
	private int showPage=0;
	private final int UPDATE_PAGE=0x01;
	private final int SHOW_TOAST=0x9f;
	private ArrayList<Fragment> listfragment=new ArrayList<>();
	private FragmentViewpagerAdapter viewpagerAdapter;
	private int offset=0;
	private String token="";


	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		context=this;
		Utils.setStatusBarTheme(this);
		setContentView(R.layout.dyg_activity_manage);
		Bundle bundle=this.getIntent().getExtras();
		// The launching intent must carry extras: without them getExtras() returns null and this
		// call throws.
		token=bundle.getString("token");
		FindId();
	}

	private void FindId() {
		bottom_group_list=findViewById(R.id.bottom_group_list);
		bottom_person_list=findViewById(R.id.bottom_person_list);

		bottom_group_img=findViewById(R.id.bottom_group_img);
		bottom_person_img=findViewById(R.id.bottom_person_img);

		bottom_group_text=findViewById(R.id.bottom_group_text);
		bottom_person_text=findViewById(R.id.bottom_person_text);

		dyg_manage_viewpager=findViewById(R.id.dyg_manage_viewpager);
		dyg_manage_viewpager.setPageMargin(dip2px(context, 0));
		// A limit of 3 covers both pages, so neither fragment is destroyed while the other is
		// shown.
		dyg_manage_viewpager.setOffscreenPageLimit(3);
		dyg_manage_viewpager.setCanScroll(false);

		onListener();

		changePageBtn(showPage);

		InitViewpager();
	}

	private void InitViewpager() {
		// The list order sets index 0 to the group list and index 1 to the person list, matching
		// the two bottom buttons.
		listfragment=new ArrayList<>();
		DygGroupList dygGroupList = new DygGroupList(context,token);
		DygPersonList dygPersonList = new DygPersonList(context,token);

		listfragment.add(dygGroupList);
		listfragment.add(dygPersonList);


		FragmentManager fragmentManager=getSupportFragmentManager();
		viewpagerAdapter=new FragmentViewpagerAdapter(fragmentManager, listfragment);
		dyg_manage_viewpager.setAdapter(viewpagerAdapter);

		dyg_manage_viewpager.setCurrentItem(showPage);

	}

	/**
	 * Greys both tabs, then highlights the selected one in blue; any index other than 0 or 1
	 * leaves both grey.
	 */
	private void changePageBtn(int position) {

		bottom_group_img.setBackgroundResource(R.mipmap.dyg_group_normal);
		bottom_group_text.setTextColor(Color.parseColor("#bcbcbc"));

		bottom_person_img.setBackgroundResource(R.mipmap.dyg_person_normal);
		bottom_person_text.setTextColor(Color.parseColor("#bcbcbc"));

		switch (position) {

			case 0:
				bottom_group_img.setBackgroundResource(R.mipmap.dyg_group_press);
				bottom_group_text.setTextColor(Color.parseColor("#3fa0f3"));
				Watched.update_attend_page();
				break;

			case 1:
				bottom_person_img.setBackgroundResource(R.mipmap.dyg_person_press);
				bottom_person_text.setTextColor(Color.parseColor("#3fa0f3"));

				break;
		}
	}

	private void onListener() {
		bottom_group_list.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dyg_manage_viewpager.setCurrentItem(0);
			}
		});

		bottom_person_list.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dyg_manage_viewpager.setCurrentItem(1);
			}
		});

		dyg_manage_viewpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				changePageBtn(arg0);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				offset = (int) (arg1*100);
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
		department_id="";
		super.finish();
	}

}
