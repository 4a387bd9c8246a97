/*
 * Hosts a screen with three bottom tabs, range, trajectory and settings, each a fragment placed in
 * one shared container. A tab click runs a single transaction that hides every fragment and greys
 * every tab, then adds the chosen fragment on first use or refreshes and shows it later, and
 * colours that tab. The range and trajectory tabs need project_id, which is set from outside
 * through setProject_id; the settings tab opens first and needs no project. Face clock-in results
 * come back through onActivityResult and are passed to the range or settings fragment.
 */
package com.evvinex.zhjs.activity;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.fragment.RangeFragment;
import com.evvinex.zhjs.fragment.SettingsFragment;
import com.evvinex.zhjs.fragment.TrajectoryFragment;
import com.evvinex.zhjs.help.Utils;
import com.evvinex.zhjs.javabean.User;

public class AttendMain extends Activity implements View.OnClickListener
{

    /**
     * Begun anew on each onClick; hideAllFragment queues its hide operations on it, so it must be
     * set before that call.
     */
    private FragmentTransaction transaction;
    /**
     * Null until the tab is first opened; the null also tells onClick to add the fragment rather
     * than show it.
     */
    private RangeFragment rangeFragment = null;
    private SettingsFragment settingsFragment = null;
    private TrajectoryFragment trajectoryFragment = null;
    public String project_id;
    /**
     * Only stored through setCanLongPunch; nothing in this class reads it.
     */
    public boolean canLongPunch = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 222 with a successful clock-in carries the matched person in the
        // "clock_person" extra; its similarity and base64 face go to the range fragment, and
        // nothing is sent if that tab was never opened.
        if (222 == requestCode && FaceClockInActivity.RESULT_CLOCK_SUCCESS == resultCode && null != data)
        {
            User user = (User) data.getSerializableExtra("clock_person");
            if (null != rangeFragment)
            {
                rangeFragment.uploadAttend(user.getSimilarDegree(), user.getFace_base64());
            }
        }
        // Request 233 with result 666666 reloads face data in the settings fragment, which
        // onCreate already created by opening the settings tab.
        if (233 == requestCode && 666666 == resultCode)
        {
            settingsFragment.initUserFaceData();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Dropping the saved fragment state stops the framework from restoring old fragments after
        // recreation; this class tracks its fragments in fields that start null, so restored
        // copies would sit untracked in the container beside the new ones.
        if (savedInstanceState != null)
            savedInstanceState.putParcelable("android:fragments", null);

        super.onCreate(savedInstanceState);
        Utils.setStatusBarTheme(this);

        setContentView(R.layout.activity_attend);
        //没有网络，暂不支持打开
        if (!isNetworkConnected(getApplicationContext()))
        {
            Toast.makeText(getApplicationContext(), "无网络连接！", Toast.LENGTH_SHORT).show();
            finish();
        }

        RelativeLayout bottom_range = findViewById(R.id.bottom_range);
        RelativeLayout bottom_settings = findViewById(R.id.bottom_settings);
        RelativeLayout bottom_trajectory = findViewById(R.id.bottom_trajectory);
        bottom_range.setOnClickListener(this);
        bottom_settings.setOnClickListener(this);
        bottom_trajectory.setOnClickListener(this);
        // Selecting settings first creates its fragment and highlights that tab at launch.
        onClick(bottom_settings);
    }

    /**
     * Returns false for a null context, a missing connectivity service or no active network;
     * otherwise it reports whether the active network is available.
     */
    public boolean isNetworkConnected(Context context)
    {
        if (context != null)
        {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = null;
            if (mConnectivityManager != null)
            {
                mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            }
            if (mNetworkInfo != null)
            {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    @Override
    public void onClick(View v)
    {
        // A fresh transaction for each click; everything is hidden and greyed first, so only the
        // chosen tab ends up coloured.
        transaction = getFragmentManager().beginTransaction();
        hideAllFragment();
        switch (v.getId())
        {
            case R.id.bottom_range:
                // Without a project the method returns before commit, so no fragment changes
                // visibility, but hideAllFragment has already greyed all three tabs.
                if (project_id == null || "".equals(project_id))
                {
                    Toast.makeText(getApplicationContext(), "请先选择项目！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The first visit adds the fragment; later visits call loadMapRange to refresh it
                // before showing it.
                if (rangeFragment == null)
                {
                    rangeFragment = new RangeFragment();
                    transaction.add(R.id.frame_container, rangeFragment);
                } else
                {
                    rangeFragment.loadMapRange();
                    transaction.show(rangeFragment);
                }
                ((ImageView) findViewById(R.id.bottom_range_image))
                        .setImageResource(R.mipmap.bottom_range_cur_ico);
                ((TextView) findViewById(R.id.bottom_range_text)).setTextColor(Color
                        .parseColor("#3fa0f3"));
                break;
            case R.id.bottom_trajectory:
                if (project_id == null || "".equals(project_id))
                {
                    Toast.makeText(getApplicationContext(), "请先选择项目！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (trajectoryFragment == null)
                {
                    trajectoryFragment = new TrajectoryFragment(this);
                    transaction.add(R.id.frame_container, trajectoryFragment);
                } else
                {
                    // Both refresh calls run before show, so the trajectory view is updated when
                    // it reappears.
                    trajectoryFragment.initData();
                    trajectoryFragment.initButton();
                    transaction.show(trajectoryFragment);
                }
                ((ImageView) findViewById(R.id.bottom_trajectory_image))
                        .setImageResource(R.mipmap.bottom_trajectory_cur_ico);
                ((TextView) findViewById(R.id.bottom_trajectory_text)).setTextColor(Color
                        .parseColor("#3fa0f3"));
                break;
            case R.id.bottom_settings:
                if (settingsFragment == null)
                {
                    settingsFragment = new SettingsFragment();
                    transaction.add(R.id.frame_container, settingsFragment);
                } else
                {
                    transaction.show(settingsFragment);
                }
                ((ImageView) findViewById(R.id.bottom_settings_image))
                        .setImageResource(R.mipmap.bottom_sttings_cur_ico);
                ((TextView) findViewById(R.id.bottom_settings_text)).setTextColor(Color
                        .parseColor("#3fa0f3"));
                break;

        }
        // commitAllowingStateLoss lets the switch go through even after the activity state has
        // been saved; the change may then be missing from that saved state.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Hides only the fragments that have been created, and resets all three icons and labels to
     * the unselected look in "#bcbcbc"; onClick then colours the chosen tab "#3fa0f3".
     */
    private void hideAllFragment()
    {
        if (rangeFragment != null)
            transaction.hide(rangeFragment);
        if (trajectoryFragment != null)
            transaction.hide(trajectoryFragment);
        if (settingsFragment != null)
            transaction.hide(settingsFragment);
        ImageView bottom_range_image = findViewById(R.id.bottom_range_image);
        bottom_range_image.setImageResource(R.mipmap.bottom_range_ico);
        TextView bottom_range_text = findViewById(R.id.bottom_range_text);
        bottom_range_text.setTextColor(Color
                .parseColor("#bcbcbc"));
        ImageView bottom_trajectory_image = findViewById(R.id.bottom_trajectory_image);
        bottom_trajectory_image.setImageResource(R.mipmap.bottom_trajectory_ico);
        TextView bottom_trajectory_text = findViewById(R.id.bottom_trajectory_text);
        bottom_trajectory_text.setTextColor(Color
                .parseColor("#bcbcbc"));
        ImageView bottom_settings_image = findViewById(R.id.bottom_settings_image);
        bottom_settings_image.setImageResource(R.mipmap.bottom_sttings_ico);
        TextView bottom_settings_text = findViewById(R.id.bottom_settings_text);
        bottom_settings_text.setTextColor(Color
                .parseColor("#bcbcbc"));
    }

    public String getProject_id()
    {
        return project_id;
    }

    public void setProject_id(String project_id)
    {
        this.project_id = project_id;
    }

    public void setCanLongPunch(boolean canLongPunch)
    {
        this.canLongPunch = canLongPunch;
    }
}
