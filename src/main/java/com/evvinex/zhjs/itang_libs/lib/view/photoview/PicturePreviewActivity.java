/*
 * Shows a swipeable full-screen gallery of image URLs. onCreate reads the list, the start index
 * and a cache folder from the intent extras, then Init sets up the pager, the "n/total" title and
 * the close button. For each page, SamplePagerAdapter decodes a cached file named from the MD5 of
 * its URL if that file exists. Otherwise it downloads the image to that path, shows a percentage
 * while loading, and decodes the file once the download completes.
 */
package com.evvinex.zhjs.itang_libs.lib.view.photoview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.itang_libs.lib.help.BitmapDispose;
import com.evvinex.zhjs.itang_libs.lib.help.FileLoader;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class PicturePreviewActivity extends Activity {
	private ViewPager mViewPager;
	private LinearLayout close_this_page;
	private TextView title_tv;
	private Context context = null;
	private ArrayList<String> img_arr = new ArrayList<>();
	int position = 0;
	SamplePagerAdapter adapter = null;
	private String save_path = "";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature has to be requested before setContentView adds content.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imgpreview);
		context = this;
		try {
			// A missing extras bundle throws here, so the screen shows a toast and closes, and the
			// return skips Init. If only the key is absent, the list becomes null; getCount in the
			// adapter treats that as zero pages.
			img_arr = (ArrayList<String>) getIntent().getExtras().getStringArrayList("img_arr");
		} catch (Exception e) {
			Toast.makeText(context, "未获取到图片", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		try {
			// If the key is absent, the page index stays at 0.
			position = getIntent().getExtras().getInt("position");
		} catch (Exception e) {
		}
		try {
			// get_img_path puts this prefix directly in front of the file name, so it must already
			// end with a separator.
			save_path = getIntent().getExtras().getString("path");
		} catch (Exception e) {
		}
		Init();
	}
	
	public void Init(){
		close_this_page = (LinearLayout)findViewById(R.id.close_this_page);
		title_tv = (TextView)findViewById(R.id.title_tv);
		context = this;
		mViewPager = (HackyViewPager) findViewById(R.id.previewviewpager);
		
		adapter =  new PicturePreviewActivity.SamplePagerAdapter(img_arr);
		mViewPager.setAdapter(adapter);
		
		try {
			// The title uses a 1-based index: position 0 in three images shows "1/3".
			title_tv.setText( position+1+ "/"+img_arr.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageSelected(int position) {
				// This parameter hides the field, so the field keeps the starting index and only
				// the title follows swipes.
				title_tv.setText(position+1+ "/"+img_arr.size());
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		// Jumps to the requested page; the title for it was already set above.
		mViewPager.setCurrentItem(position);
		
		close_this_page.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Creates one page view per URL when the pager asks for it, and removes it when it leaves
	 * range.
	 */
	class SamplePagerAdapter extends PagerAdapter {
		private View mCurrentView;
		private ArrayList<String> imgurlArray = new ArrayList<String>();
		public SamplePagerAdapter(ArrayList<String> imgurlArray) {
			this.imgurlArray = imgurlArray;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// Keeps the view currently shown so getPrimaryItem can return it.
			mCurrentView = (View) object;
		}

		public View getPrimaryItem() {
			return mCurrentView;
		}

		@Override
		public int getCount() {
			return imgurlArray == null ? 0 : imgurlArray.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position) {
			// Inflated without a parent; the layout params are supplied when it is added to the
			// container below.
			View view=LayoutInflater.from(context).inflate(R.layout.viewpager_item, null);
			final PhotoView photoView = (PhotoView) view.findViewById(R.id.iv_photo);
			final TextView progress_tv  = (TextView) view.findViewById(R.id.load_img_progress);
			final RelativeLayout Progress_lay  = (RelativeLayout) view.findViewById(R.id.Progress_lay);
			try {
				Progress_lay.setVisibility(View.GONE);
				progress_tv.setVisibility(View.GONE);
				progress_tv.setText("0%");
				// The same URL always maps to the same cache path, so a second view reads the
				// saved file instead of downloading again.
				final File file = new File(get_img_path(imgurlArray.get(position)));
				if (file.exists()) {
					Log.e("test", "文件已存在!"+file.getPath());
					photoView.setImageBitmap(BitmapDispose.getBitmapWithWidth(file.getPath(),1024));
				} else {
					try {
						// The overlay stays visible until fileLoaded hides it.
						progress_tv.setVisibility(View.VISIBLE);
						Progress_lay.setVisibility(View.VISIBLE);
						new FileLoader().loadNetFile(imgurlArray.get(position), get_img_path(imgurlArray.get(position)),
								new FileLoader.FileProgressCallBack() {

									@Override
									public void fileLoaded(boolean status, String file_url,
											String file_path) {
										// file_path is decoded whatever the status value is; any
										// exception is caught and printed.
										try {
											Log.e("test", "下载完成："+file_url+"地址:"+imgurlArray.get(position));
											Bitmap bp = BitmapDispose.getBitmapWithWidth(file_path,1024);
											photoView.setImageBitmap(bp);
											Progress_lay.setVisibility(View.GONE);
											progress_tv.setVisibility(View.GONE);
										} catch (Exception e) {
											e.printStackTrace();
										}
										
									}

									@Override
									public void fileProgress(long total_num,
											long loaded_num) {
										// Example: 512 of 2048 bytes gives 0.25, so "25%" is
										// shown; a value of 0% is never written, and the initial
										// "0%" stays until the first step.
										double bi = (double) loaded_num/(double) total_num;
										Log.e("test", "下载进度："+bi+"地址:"+imgurlArray.get(position));
										int progress = (int)(bi*100);
										if (progress>0) {
											progress_tv.setText(progress+"%");
										}
									}

									@Override
									public void fileLength(String file_url, long total_lenght) {
										Log.e("test", "总长：" + total_lenght);
									}

								});

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The inflated view is both added to the container and returned as the page key, and
			// isViewFromObject compares the two by identity.
			container.addView(view, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
			photoView.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View view) {
					// Returning false leaves the long press unconsumed.
					return false;
				}
			});
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			container.removeView((View) object);
		}
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}
	
	/**
	 * Returns the digest as 32 lowercase hex characters, or null if MD5 or UTF-8 is unavailable.
	 */
	public static String stringToMD5(String plainText) {
	    byte[] secretBytes = null;
	    try {
	        secretBytes = MessageDigest.getInstance("MD5").digest(plainText.getBytes("UTF-8"));
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	        return null;
	    } catch (UnsupportedEncodingException e) {
	        e.printStackTrace();
	        return null;
	    }

	    StringBuilder md5code = new StringBuilder(secretBytes.length * 2);
	    // 每个字节转为两位十六进制
	    for (byte b : secretBytes) {
	        // The mask turns the signed byte into 0–255; values below 16 get a leading zero, so
	        // 0x0a becomes "0a".
	        int value = b & 0xff;
	        if (value < 16) {
	            md5code.append("0");
	        }
	        md5code.append(Integer.toHexString(value));
	    }
	    return md5code.toString();
	}
	
	private String get_img_path(String url){
		// The last five characters of the URL become the suffix: ".../pic.jpeg" keeps ".jpeg",
		// ".../pic.png" keeps "c.png". URLs shorter than five characters make substring throw.
		return save_path+stringToMD5(url)+url.substring(url.length()-5);
	}
}
