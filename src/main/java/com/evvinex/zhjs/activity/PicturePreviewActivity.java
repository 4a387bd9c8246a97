/*
 * Shows a swipeable, full-screen gallery of images whose URLs arrive in the launching intent as
 * the string list "img_arr", opening at the optional "position" extra and keeping a
 * "current/total" counter in the title. onCreate reads the extras and then calls init, which
 * builds the SamplePagerAdapter over the list and wires a page-change listener that refreshes the
 * counter. For each page, the adapter inflates a layout holding a PhotoView and a progress
 * overlay. It then either decodes a file already at the local cache path or starts a FileLoader
 * download with that path as the target, decoding the result when the loader reports completion.
 * Both the cache lookup and the download take their path from get_img_path, so they use the same
 * file name.
 */
package com.evvinex.zhjs.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evvinex.zhjs.AppLication;
import com.evvinex.zhjs.R;
import com.evvinex.zhjs.help.Utils;
import com.evvinex.zhjs.view.photoview.PhotoView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class PicturePreviewActivity extends Activity {
	
	private ViewPager mViewPager;
	private Context context=null;
	private ArrayList<String> img_arr=new ArrayList<>();
	private TextView title_tv;

	int position=0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature is requested before setContentView, which is the order Android
		// requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Utils.setStatusBarTheme(this);
		setContentView(R.layout.activity_imgpreview);
		
		context=this;

		// With no extras bundle, getExtras() returns null and this call throws; the catch shows a
		// toast and finishes, and the return keeps init from running.
		try {
			img_arr=this.getIntent().getExtras().getStringArrayList("img_arr");
		} catch (Exception e) {
			Toast.makeText(this.context, "未获取到图片" , Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// The start page is optional; without it, position keeps its default of 0, the first
		// image.
		try {
			position=getIntent().getExtras().getInt("position");
		} catch (Exception e) {
		}

		init();
		
	}
	
	public void init() {
		title_tv=findViewById(R.id.title_tv);
		
		context=this;
		mViewPager = findViewById(R.id.previewviewpager);
		// The adapter is given this same list, so the page count and the counter's total are both
		// taken from img_arr.
		adapter =new SamplePagerAdapter(img_arr);
		mViewPager.setAdapter(adapter);
		try {
			// The counter is 1-based: position 2 in a list of 5 shows "3/5".
			title_tv.setText((position+1)+"/"+img_arr.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				title_tv.setText((position+1)+"/"+img_arr.size());
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		// The counter was already set above for this position, so it is correct before any page
		// change is reported.
		mViewPager.setCurrentItem(position);
	}
	SamplePagerAdapter adapter=null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Hashes the UTF-8 bytes with MD5 and returns 32 lowercase hex characters. Each byte is masked
	 * with 0xff to get 0–255, and values below 16 get a leading zero, so byte 0x0a becomes "0a"
	 * rather than "a". Returns null if either checked exception is caught.
	 */
	public static String stringToMD5(String strValue) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] byteArray = md5.digest(strValue.getBytes("UTF-8"));
			StringBuilder md5StrBuff = new StringBuilder(byteArray.length * 2);
			for (int i = 0; i < byteArray.length; i++) {
				int tempInt = byteArray[i] & 0xff;
				if (tempInt < 16) {
					md5StrBuff.append("0");
				}
				md5StrBuff.append(Integer.toHexString(tempInt));
			}
			return md5StrBuff.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}

	// Local cache path: MD5 of the URL plus the URL's last five characters
	private String get_img_path(String url) {
		// For a URL ending in "/pic.png", the suffix is "c.png", so the file is save_Path +
		// "/Image/" + the 32-character hash + "c.png".
		return AppLication.save_Path + "/Image/" + stringToMD5(url)+url.substring(url.length()-5,url.length());
	}

	/**
	 * Builds one page per URL in the list it was given; a null list yields zero pages.
	 */
	class SamplePagerAdapter extends PagerAdapter {
		private ArrayList<String> imgurlArray=new ArrayList<>();
		private View mCurrentView;
		SamplePagerAdapter(ArrayList<String> imgurlArray){
			this.imgurlArray=imgurlArray;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// Records the view the pager treats as current, which getPrimaryItem returns.
			mCurrentView = (View) object;
		}

		public View getPrimaryItem() {
			return mCurrentView;
		}

		@Override
		public int getCount() {
			if (imgurlArray == null) {
				return 0;
			}
			else{
				return imgurlArray.size();
			}
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position) {

			View root ;
			LayoutInflater inflate = LayoutInflater.from(context);
			// Inflated with no parent; the view is attached below through addView at match-parent
			// size.
			root = inflate.inflate(R.layout.viewpager_item,null);

			final PhotoView photoView = root.findViewById(R.id.iv_photo);
			final TextView progress_tv = root.findViewById(R.id.load_img_progress);
			final RelativeLayout Progress_lay=root.findViewById(R.id.Progress_lay);

			try {
				// The overlay starts hidden and reset to "0%", and it is shown only when the file
				// has to be downloaded.
				Progress_lay.setVisibility(View.GONE);
				progress_tv.setVisibility(View.GONE);
				progress_tv.setText("0%");
				File tmpfile=new File(get_img_path(imgurlArray.get(position)));
				// A file already at the cache path is decoded at once, without a network request.
				if(tmpfile.exists()){
					Log.e("test","文件已存在!"+tmpfile.getPath());
					Bitmap bitmap = BitmapFactory.decodeFile(tmpfile.getPath());
					photoView.setImageBitmap(bitmap);
				}
				else{
					try {
						progress_tv.setVisibility(View.VISIBLE);
						Progress_lay.setVisibility(View.VISIBLE);
						new com.evvinex.zhjs.help.FileLoader().loadNetFile(imgurlArray.get(position), get_img_path(imgurlArray.get(position)),new com.evvinex.zhjs.help.FileLoader.FileProgressCallBack(){

							@Override
							public void fileLoaded(boolean isSuccess, String url, String filePath) {
								// isSuccess is not read here: filePath is decoded and the overlay
								// hidden in either case.
								try {
									Log.e("test", "下载完成："+url+"地址:"+imgurlArray.get(position));
									Bitmap bitmap = BitmapFactory.decodeFile(filePath);
									photoView.setImageBitmap(bitmap);
									Progress_lay.setVisibility(View.GONE);
									progress_tv.setVisibility(View.GONE);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							@Override
							public void fileProgress(long total, long current) {
								// Converts progress to a whole percent. For example, 3,000 of
								// 12,000 gives 0.25 and shows "25%"; a value that truncates to 0
								// leaves the text unchanged.
								double x=current/(double)total;
								Log.e("test", "下载进度："+x+"地址:"+imgurlArray.get(position));
								int progress=(int)(x*100);
								if(progress>0){
									progress_tv.setText(progress+"%");
								}
							}
							@Override
							public void fileLength(String url, long length) {
								Log.e("test", "总长："+length);
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// The page is added to the container here, and root is returned as the key that
			// isViewFromObject matches and destroyItem removes.
			container.addView(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			photoView.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View arg0) {
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
			return root;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
