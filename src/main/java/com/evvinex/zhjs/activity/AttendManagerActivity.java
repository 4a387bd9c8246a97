/*
 * Hosts a manager screen with three bottom tabs, settings, personnel and location, each a fragment
 * in one shared container. A tab click queues a single transaction that hides all fragments and
 * greys all tabs, then adds or shows the chosen one. onCreate reads cookies to fill the public
 * manager type, key and project fields, then opens the settings tab. The personnel and location
 * tabs need projectId, which is assigned from outside; without it the click changes no fragment
 * and keeps the settings tab highlighted. A successful face clock-in result is handed to the
 * personnel fragment's attend call. Most steps sit in try blocks that print and swallow
 * exceptions.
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
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evvinex.zhjs.R;
import com.evvinex.zhjs.help.Utils;
import com.evvinex.zhjs.http.HttpUtils;
import com.evvinex.zhjs.javabean.User;
import com.evvinex.zhjs.manager_fragment.ManagerLocationFragment;
import com.evvinex.zhjs.manager_fragment.ManagerPersonFragment;
import com.evvinex.zhjs.manager_fragment.ManagerSetFragment;

public class AttendManagerActivity extends Activity implements View.OnClickListener
{
    /**
     * Started in onClick before hideAllFragment queues its hides on it; hideAllFragment depends on
     * it being set.
     */
    private FragmentTransaction transaction;
    private ManagerSetFragment managerSetFragment = null;
    private ManagerPersonFragment managerPersonFragment = null;
    private ManagerLocationFragment managerLocationFragment = null;
    public String projectId;
    public String projectName;
    /**
     * The tab icon and label views are looked up once in onCreate and reused by onClick and
     * hideAllFragment, so neither may run before those lookups.
     */
    ImageView imageViewSet;
    ImageView imageViewPerson;
    ImageView imageViewLocation;
    TextView textViewSet;
    TextView textViewPerson;
    TextView textViewLocation;
    public int managerType = 0;//0项目管理,1合同管理
    /**
     * Set from the contract_key cookie when it is non-blank, otherwise from subcontract_key; stays
     * null when neither is.
     */
    public String managerKey;
    /**
     * Stays "" unless contract_key is found; then it holds whatever getCookie returns for
     * project_depart_id.
     */
    public String proID = "";
    /**
     * The field initializer already points at this activity; onActivityResult assigns it again
     * before use.
     */
    private Context context = this;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        context = this;
        // Request 333 with a successful clock-in passes similarity and base64 face to the
        // personnel fragment; a failure toast shows when that fragment was never opened, the
        // person is null or the face data is empty, and other request codes do nothing here.
        if (333 == requestCode && FaceClockInActivity.RESULT_CLOCK_SUCCESS == resultCode && null != data)
        {
            User user = (User) data.getSerializableExtra("clock_person");
            if (managerPersonFragment != null && user != null && !Utils.isEmpty(user.getFace_base64()))
            {
                managerPersonFragment.attend(user.getSimilarDegree(), user.getFace_base64());
            } else
            {
                Toast.makeText(context, "操作失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Drops saved fragment state so recreation does not restore fragments that the null fields
        // below would not know about, which would leave duplicates in the container.
        if (savedInstanceState != null)
            savedInstanceState.putParcelable("android:fragments", null);

        super.onCreate(savedInstanceState);
        Utils.setStatusBarTheme(this);

        setContentView(R.layout.activity_attend_manager);
        try
        {
//没有网络，暂不支持打开
            if (!isNetworkConnected(getApplicationContext()))
            {
                Toast.makeText(getApplicationContext(), "无网络连接！", Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        RelativeLayout bottom_set = findViewById(R.id.bottom_set);
        RelativeLayout bottom_person = findViewById(R.id.bottom_person);
        RelativeLayout bottom_location = findViewById(R.id.bottom_location);

        imageViewSet = findViewById(R.id.bottom_set_image);
        textViewSet = findViewById(R.id.bottom_set_text);
        imageViewPerson = findViewById(R.id.bottom_person_image);
        textViewPerson = findViewById(R.id.bottom_person_text);
        imageViewLocation = findViewById(R.id.bottom_location_image);
        textViewLocation = findViewById(R.id.bottom_location_text);
        bottom_set.setOnClickListener(this);
        bottom_person.setOnClickListener(this);
        bottom_location.setOnClickListener(this);

        //contract_key
        try
        {
            // The lookup is wrapped in try so a failure here leaves managerType at 0 and managerKey
            // null.
            if (HttpUtils.getCookie(context, "contract_key") != null && !HttpUtils.getCookie(context, "contract_key").trim().equals(""))
            {
                managerType = 1;
                managerKey = HttpUtils.getCookie(context, "contract_key");
                proID = HttpUtils.getCookie(context, "project_depart_id");//contract_key项目id
            } else if (HttpUtils.getCookie(context, "subcontract_key") != null && !HttpUtils.getCookie(context, "subcontract_key").trim().equals(""))
            {
                managerKey = HttpUtils.getCookie(context, "subcontract_key");
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        // Called last because hideAllFragment needs the view fields found above.
        onClick(bottom_set);
    }

    /**
     * Returns false for a null context, a missing service, no active network or any exception;
     * otherwise it reports whether the active network is available.
     */
    public boolean isNetworkConnected(Context context)
    {
        try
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
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onClick(View v)
    {
        try
        {
            transaction = getFragmentManager().beginTransaction();
            hideAllFragment();
            switch (v.getId())
            {
                case R.id.bottom_person:
                    // Without a project the return skips commit, so no fragment's visibility
                    // changes; the settings tab, greyed by hideAllFragment, is coloured again.
                    if (projectId == null || projectId.equals(""))
                    {
                        Toast.makeText(getApplicationContext(), "请先选择项目！", Toast.LENGTH_SHORT).show();
                        imageViewSet.setImageResource(R.mipmap.bottom_setting_cur);
                        textViewSet.setTextColor(Color
                                .parseColor("#3fa0f3"));
                        return;
                    }
                    if (managerPersonFragment == null)
                    {
                        managerPersonFragment = new ManagerPersonFragment();
                        transaction.add(R.id.frame_manager_container, managerPersonFragment);
                    } else
                    {
                        // reload runs before show, so the personnel list is refreshed when it
                        // reappears.
                        managerPersonFragment.reload();
                        transaction.show(managerPersonFragment);
                    }
                    imageViewPerson.setImageResource(R.mipmap.bottom_person_cur);
                    textViewPerson.setTextColor(Color
                            .parseColor("#3fa0f3"));
                    break;
                case R.id.bottom_location:
                    // An exception here is caught locally, so the break and the commit below still
                    // run with whatever operations were already queued.
                    try
                    {
                        if (projectId == null || projectId.equals(""))
                        {
                            Toast.makeText(getApplicationContext(), "请先选择项目！", Toast.LENGTH_SHORT).show();
                            imageViewSet.setImageResource(R.mipmap.bottom_setting_cur);
                            textViewSet.setTextColor(Color
                                    .parseColor("#3fa0f3"));
                            return;
                        }
                        Log.e("", "位置信息查看");
                        if (managerLocationFragment == null)
                        {
                            managerLocationFragment = new ManagerLocationFragment();
                            transaction.add(R.id.frame_manager_container, managerLocationFragment);
                        } else
                        {
                            // The fragment is shown first and change_choose is called after it;
                            // the settings branch uses the same order.
                            transaction.show(managerLocationFragment);
                            managerLocationFragment.change_choose();
                        }
                        imageViewLocation.setImageResource(R.mipmap.pubch_in_press);
                        textViewLocation.setTextColor(Color
                                .parseColor("#3fa0f3"));
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                case R.id.bottom_set:
                    if (managerSetFragment == null)
                    {
                        managerSetFragment = new ManagerSetFragment();
                        transaction.add(R.id.frame_manager_container, managerSetFragment);
                    } else
                    {
                        transaction.show(managerSetFragment);
                        managerSetFragment.change_choose();
                    }
                    imageViewSet.setImageResource(R.mipmap.bottom_setting_cur);
                    textViewSet.setTextColor(Color
                            .parseColor("#3fa0f3"));
                    break;
            }
            // Unlike commitAllowingStateLoss, commit throws IllegalStateException once the
            // activity state has been saved; the outer catch prints it and the switch is dropped.
            transaction.commit();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Hides only the fragments that have been created, and resets every tab to its unselected icon
     * and "#bcbcbc" label colour; onClick then colours the chosen tab "#3fa0f3".
     */
    private void hideAllFragment()
    {
        if (managerSetFragment != null)
            transaction.hide(managerSetFragment);
        if (managerPersonFragment != null)
            transaction.hide(managerPersonFragment);
        if (managerLocationFragment != null)
            transaction.hide(managerLocationFragment);
        imageViewPerson.setImageResource(R.mipmap.bottom_person);
        textViewPerson.setTextColor(Color
                .parseColor("#bcbcbc"));
        imageViewSet.setImageResource(R.mipmap.bottom_setting);
        textViewSet.setTextColor(Color
                .parseColor("#bcbcbc"));
        imageViewLocation.setImageResource(R.mipmap.pubch_in_normal);
        textViewLocation.setTextColor(Color
                .parseColor("#bcbcbc"));
    }
}
