/*
 * Collects a person's or group's employment settings and posts them to the server as a form.
 * onCreate runs initView, initData, loadData and setListener in that order: the views come first,
 * then the HTTP client, the fixed position list and the selection adapter, then the intent extras
 * and the first skill-type fetch, and last the listeners, which need the adapter already built.
 * One overlay with a RecyclerView serves four pickers: each picker refills the shared list, and
 * chooseType records which picker is loaded. Skill types arrive from the server in up to three
 * levels, each fetched only after its parent is picked. doSubmit validates the form and posts it.
 */
package com.evvinex.zhjs.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evvinex.zhjs.AppLication;
import com.evvinex.zhjs.R;
import com.evvinex.zhjs.adapter.AdapterSelectText;
import com.evvinex.zhjs.help.Utils;
import com.evvinex.zhjs.javabean.AreaObj;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  文件描述：  人员信息录入界面
 */
public class GroupInfoSetActivity extends Activity {

  private Activity activity;
  private TextView tv_cancel,tv_name,tv_positionName,tv_contractEndDate,tv_dialogTitle,tv_loadHint;
  private TextView tv_workType01,tv_workType02,tv_workType03;
  private RadioGroup rg_properties, rg_medical, rg_pension, rg_insurance, rg_contract;
  private LinearLayout layoutDayMoney,layoutContract,layout_dialog;
  private EditText edt_dayMoney,edt_contractMoney,edt_contractAlimony;
  private EditText edt_bankCard,edt_bankPath,edt_contractContent,edt_proofread;
  private Button bt_submit;
  private OkHttpClient okHttpClient;
  private DatePickerDialog datePickerDialog;
  private RecyclerView recyclerView_dialog;

  /**
   * Base URL for every request; each call appends act, op and the key query parameter.
   */
  private final String urlHead = AppLication.ip_Add + "/mobile/index.php?";

  /**
   * Read from the intent in loadData. group_id and user_id go into every form, and key goes into
   * every URL.
   */
  private String key, group_id, user_id;
  /**
   * Taken when the activity is created; it only sets the day the date picker first shows.
   */
  private Calendar calendar = Calendar.getInstance();
  private String selectDate = "";
  /**
   * Codes posted as they are by doSubmit. They start at 0, but the check() calls in setListener
   * fire the listeners, so properties starts at 1, medical and pension at 0, insurance at 1 and
   * contract at 0.
   */
  private int properties = 0, medical = 0, pension = 0, insurance = 0, contract = 0;
  /**
   * Intent extra "type": 1 selects the contract_new_info endpoints, and any other value, including
   * the default 0, selects the subcontract_new_info ones.
   */
  private int type;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_group_info_set);

    activity = this;

    // The order matters: initData needs recyclerView_dialog from initView, and setListener
    // registers on adapterSelectText, which initData creates.
    initView();
    initData();
    loadData();
    setListener();
  }

  /**
   *  控件 初始化
   */
  private void initView() {
    tv_cancel = findViewById(R.id.rg_group_set_cancel);
    tv_name = findViewById(R.id.rg_group_set_user_name_tv);

    rg_properties = findViewById(R.id.rg_group_set_properties_radio_group);
    rg_medical = findViewById(R.id.rg_group_set_medical_radio_group);
    rg_pension = findViewById(R.id.rg_group_set_pension_radio_group);
    rg_insurance = findViewById(R.id.rg_group_set_insurance_radio_group);
    rg_contract = findViewById(R.id.rg_group_set_contract_radio_group);

    tv_positionName = findViewById(R.id.rg_group_set_position);

    layoutDayMoney = findViewById(R.id.rg_group_set_day_money_layout);
    edt_dayMoney = findViewById(R.id.rg_group_set_day_money_edt);
    edt_bankCard = findViewById(R.id.rg_group_set_bank_card_edt);
    edt_bankPath = findViewById(R.id.rg_group_set_bank_path_edt);

    layoutContract = findViewById(R.id.rg_group_set_by_contract_layout);
    edt_contractMoney = findViewById(R.id.rg_group_set_by_contract_money_edt);
    edt_contractAlimony = findViewById(R.id.rg_group_set_by_contract_alimony_edt);
    tv_contractEndDate = findViewById(R.id.rg_group_set_by_contract_date_tv);

    edt_contractContent = findViewById(R.id.rg_group_set_contract_content_edt);

    bt_submit = findViewById(R.id.rg_group_set_submit_btn);

    tv_loadHint = findViewById(R.id.rg_load_hint_tv);

    layout_dialog = findViewById(R.id.rg_dialog_layout);
    tv_dialogTitle = findViewById(R.id.rg_dialog_title_tv);
    recyclerView_dialog = findViewById(R.id.rg_dialog_recycler);

    edt_proofread = findViewById(R.id.rg_group_set_proofread_money_edt);

    tv_workType01 = findViewById(R.id.rg_group_set_work_type_01);
    tv_workType02 = findViewById(R.id.rg_group_set_work_type_02);
    tv_workType03 = findViewById(R.id.rg_group_set_work_type_03);
  }

  private void initData() {
    // The 9 s connect and 18 s read timeouts apply to the skill-type fetches and to the submit.
    okHttpClient = new OkHttpClient.Builder().connectTimeout(9, TimeUnit.SECONDS).readTimeout(18, TimeUnit.SECONDS).build();

    // Fixed position choices with ids "1" to "13"; the id of the one picked is posted as
    // position_id.
    listWorkName.add(new AreaObj("1","项目总监"));
    listWorkName.add(new AreaObj("2","项目经理"));
    listWorkName.add(new AreaObj("3","施工员"));
    listWorkName.add(new AreaObj("4","质量员"));
    listWorkName.add(new AreaObj("5","材料员"));
    listWorkName.add(new AreaObj("6","安全员"));
    listWorkName.add(new AreaObj("7","机械员"));
    listWorkName.add(new AreaObj("8","驻场监理"));
    listWorkName.add(new AreaObj("9","监督员"));
    listWorkName.add(new AreaObj("10","专管员"));
    listWorkName.add(new AreaObj("11","资料员"));
    listWorkName.add(new AreaObj("12","标准员"));
    listWorkName.add(new AreaObj("13","劳务员"));

    // The adapter shows the shared list, which each picker refills before it opens the overlay.
    adapterSelectText = new AdapterSelectText(activity,list);
    recyclerView_dialog.setLayoutManager(new LinearLayoutManager(activity));
    recyclerView_dialog.setAdapter(adapterSelectText);
  }

  private void loadData() {
    Intent intent = getIntent();
    key = intent.getStringExtra("key");
    // A missing extra only raises a toast. The screen stays open and later requests go out with
    // an empty group_id or user_id, or a null key.
    if (Utils.isEmpty(key)) {
      Toast.makeText(activity,"获取key失败，请退出后重试！",Toast.LENGTH_SHORT).show();
    }
    group_id = intent.getStringExtra("group_id");
    if (Utils.isEmpty(group_id)) {
      group_id = "";
      Toast.makeText(activity,"获取GroupId失败，请退出后重试！",Toast.LENGTH_SHORT).show();
    }
    user_id = intent.getStringExtra("user_id");
    if (Utils.isEmpty(user_id)) {
      user_id = "";
      Toast.makeText(activity,"获取UserId失败，请退出后重试！",Toast.LENGTH_SHORT).show();
    }
    type = intent.getIntExtra("type",0);

    // The header shows both name and group when both are present, only the one present otherwise,
    // and is hidden when neither is.
    String name = intent.getStringExtra("name");
    if (Utils.isNotEmpty(name)) {
      String groupName = intent.getStringExtra("group_name");
      if (Utils.isNotEmpty(groupName))
        tv_name.setText(new StringBuffer("人员姓名：").append(name).append("\t\t班组：").append(groupName));
      else {
        tv_name.setText(new StringBuffer("人员姓名：").append(name));
      }
    } else {
      String groupName = intent.getStringExtra("group_name");
      if (Utils.isNotEmpty(groupName))
        tv_name.setText(new StringBuffer("班组名称：").append(groupName));
      else {
        tv_name.setVisibility(View.GONE);
      }
    }

    // Fetches the top-level skill types with no parent_id. It runs after group_id, key and type
    // are set because the request uses all three. A null result leaves listWorkType empty, so the
    // first-level picker then opens with no items.
    getWorkTypeList("", new OnChangeListener() {
      @Override
      public void onChange(List<AreaObj> list) {
        if (list != null) {
          listWorkType.addAll(list);
        }
      }
    });
  }

  private void setListener() {
    tv_cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    // Each listener is set before its check() call so that the call fires it. The field, and for
    // rg_contract the layout visibility, then match the preselected button.
    rg_properties.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
          case R.id.rg_group_set_properties_1: properties = 1; break;
          case R.id.rg_group_set_properties_2: properties = 2; break;
        }
      }
    });
    rg_properties.check(R.id.rg_group_set_properties_1);

    rg_medical.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
          // Here yes maps to 0 and no to 1, unlike insurance below, where yes is 1 and no is 2.
          case R.id.rg_group_set_medical_yes: medical = 0; break;
          case R.id.rg_group_set_medical_no: medical = 1; break;
        }
      }
    });
    rg_medical.check(R.id.rg_group_set_medical_yes);

    rg_pension.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
          case R.id.rg_group_set_pension_yes: pension = 0; break;
          case R.id.rg_group_set_pension_no: pension = 1; break;
        }
      }
    });
    rg_pension.check(R.id.rg_group_set_pension_yes);

    rg_insurance.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
          case R.id.rg_group_set_insurance_yes: insurance = 1; break;
          case R.id.rg_group_set_insurance_no: insurance = 2; break;
        }
      }
    });
    rg_insurance.check(R.id.rg_group_set_insurance_yes);

    rg_contract.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
          // Daily wage (0) shows the day-money row and hides the contract fields; contract (1)
          // does the reverse. doSubmit requires only the fields of the mode that is selected.
          case R.id.rg_group_set_contract_0: contract = 0;
            layoutDayMoney.setVisibility(View.VISIBLE);
            layoutContract.setVisibility(View.GONE);break;
          case R.id.rg_group_set_contract_1: contract = 1;
            layoutDayMoney.setVisibility(View.GONE);
            layoutContract.setVisibility(View.VISIBLE);break;
        }
      }
    });
    rg_contract.check(R.id.rg_group_set_contract_0);

    // chooseType tells which picker filled list, so position indexes into that picker's data.
    adapterSelectText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (chooseType) {
          case 1:objPosition = list.get(position);
            tv_positionName.setText(objPosition.getArea_name());
            break;
          // Skill-type level 1 shows the picked name and then fetches its children. If there are
          // children, level 2 is cleared and shown, level 3 is hidden, and skillType is reset so
          // that a deeper choice is required. If there are none, the level-1 item itself becomes
          // skillType. Both branches run on the UI thread because the callback comes from OkHttp.
          case 2:
            AreaObj area01 = list.get(position);
            tv_workType01.setText(area01.getArea_name());
            getWorkTypeList(area01.getArea_id(), new OnChangeListener() {
              @Override
              public void onChange(final List<AreaObj> area02List) {
                activity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    if (area02List != null && area02List.size() > 0) {
                      skillType = null;
                      listWorkType02.clear();
                      listWorkType02.addAll(area02List);
                      adapterSelectText.notifyDataSetChanged();
                      tv_workType02.setText("");
                      tv_workType02.setVisibility(View.VISIBLE);

                      tv_workType03.setText("");
                      tv_workType03.setVisibility(View.GONE);
                    } else {
                      skillType = area01;

                      tv_workType02.setText("");
                      tv_workType02.setVisibility(View.GONE);

                      tv_workType03.setText("");
                      tv_workType03.setVisibility(View.GONE);
                    }
                  }
                });
              }
            });
            break;
          // Level 2 works like level 1 one step deeper: level 3 is shown if the item has children,
          // and otherwise the level-2 item becomes skillType.
          case 3:
            AreaObj area02 = list.get(position);
            tv_workType02.setText(area02.getArea_name());
            getWorkTypeList(area02.getArea_id(), new OnChangeListener() {
              @Override
              public void onChange(final List<AreaObj> area03List) {
                activity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    tv_workType03.setText("");
                    if (area03List != null && area03List.size() > 0) {
                      skillType = null;
                      listWorkType03.clear();
                      listWorkType03.addAll(area03List);
                      adapterSelectText.notifyDataSetChanged();
                      tv_workType03.setVisibility(View.VISIBLE);
                    } else {
                      skillType = area02;
                      tv_workType03.setVisibility(View.GONE);
                    }
                  }
                });
              }
            });
            break;
          // Level 3 is the deepest level, so the item picked here is the skill type.
          case 4: skillType = list.get(position);
            tv_workType03.setText(skillType.getArea_name());break;
        }
        // The overlay closes on every pick, before any child fetch returns.
        layout_dialog.setVisibility(View.GONE);
      }
    });

    // Tapping the overlay background dismisses it and leaves every selection unchanged.
    layout_dialog.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        layout_dialog.setVisibility(View.GONE);
      }
    });

    tv_positionName.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The list is refilled only when a different picker was loaded last, so reopening the same
        // picker keeps its contents.
        if (1 != chooseType) {
          tv_dialogTitle.setText("职位名称选择");
          list.clear();
          list.addAll(listWorkName);
          adapterSelectText.notifyDataSetChanged();
        }
        chooseType = 1;
        layout_dialog.setVisibility(View.VISIBLE);
      }
    });

    datePickerDialog = new DatePickerDialog(activity, R.style.Theme_AppCompat_Light_Dialog,
        new DatePickerDialog.OnDateSetListener() {
      @Override
      public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // DatePicker months are zero-based, so month index 2 becomes 3. A month or day below 10
        // gets a leading zero, for example "03" and "05", which gives a yyyy-MM-dd string.
        month += 1;
        selectDate = new StringBuilder().append(year).append("-").append(month > 9 ? month : ("0" + month)).append("-")
            .append(dayOfMonth > 9 ? dayOfMonth : ("0" + dayOfMonth)).toString();
        tv_contractEndDate.setText(selectDate);
      }
    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH));
    datePickerDialog.setCanceledOnTouchOutside(true);
    tv_contractEndDate.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        datePickerDialog.show();
      }
    });

    bt_submit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        doSubmit();
      }
    });

    tv_workType01.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Level 1 is reloaded from listWorkType, which the fetch in loadData fills.
        if (2 != chooseType) {
          tv_dialogTitle.setText("工种类型选择");
          list.clear();
          list.addAll(listWorkType);
          adapterSelectText.notifyDataSetChanged();
        }
        chooseType = 2;
        layout_dialog.setVisibility(View.VISIBLE);
      }
    });

    tv_workType02.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // listWorkType02 holds the children of the last level-1 pick.
        if (3 != chooseType) {
          tv_dialogTitle.setText("工种类型选择");
          list.clear();
          list.addAll(listWorkType02);
          adapterSelectText.notifyDataSetChanged();
        }
        chooseType = 3;
        layout_dialog.setVisibility(View.VISIBLE);
      }
    });

    tv_workType03.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // listWorkType03 holds the children of the last level-2 pick.
        if (4 != chooseType) {
          tv_dialogTitle.setText("工种类型选择");
          list.clear();
          list.addAll(listWorkType03);
          adapterSelectText.notifyDataSetChanged();
        }
        chooseType = 4;
        layout_dialog.setVisibility(View.VISIBLE);
      }
    });
  }

  /**
   * Picker currently loaded into list: 1 is the position picker, and 2, 3 and 4 are the skill-type
   * levels. It is 0 before any picker is opened.
   */
  private int chooseType;
  /**
   * Position chosen in picker 1. It is null until a position is picked, and doSubmit refuses to
   * post while it is null.
   */
  private AreaObj objPosition = null;
  /**
   * Backing list of adapterSelectText; its contents are replaced each time a different picker
   * opens.
   */
  private List<AreaObj> list = new ArrayList<>();
  private List<AreaObj> listWorkName = new ArrayList<>();
  private List<AreaObj> listWorkType = new ArrayList<>();
  private List<AreaObj> listWorkType02 = new ArrayList<>();
  private List<AreaObj> listWorkType03 = new ArrayList<>();
  private AdapterSelectText adapterSelectText;
  /**
   * The chosen skill-type item that has no children. It is null while a further level must still
   * be picked. Its id and name are posted as skill_type and skill_name.
   */
  private AreaObj skillType = null;

  /**
   * The checks run in a fixed order and stop at the first failure with a toast, so nothing is sent
   * until all of them pass.
   */
  private void doSubmit() {
    if (null == objPosition) {
      Toast.makeText(activity,"请选择职位名称",Toast.LENGTH_SHORT).show();
      return;
    }

    String dayMoney = edt_dayMoney.getText().toString();
    String contractMoney = edt_contractMoney.getText().toString();
    String contractAlimony = edt_contractAlimony.getText().toString();

    // Only the fields of the selected mode are required, and those of the other mode are blanked
    // so that hidden input is not posted. For example, with contract 0 and a day money of 150, any
    // amount left in the hidden contract fields is sent as an empty string.
    if (0 == contract) {
      if (Utils.isEmpty(dayMoney)) {
        Toast.makeText(activity,"请填写日工资金额",Toast.LENGTH_SHORT).show();
        return;
      } else {
        contractMoney = "";
        contractAlimony = "";
      }
    } else if (1 == contract) {
      if (Utils.isEmpty(contractMoney)) {
        Toast.makeText(activity,"请填写承包金额",Toast.LENGTH_SHORT).show();
        return;
      } else if (Utils.isEmpty(contractAlimony)) {
        Toast.makeText(activity,"请填写承包生活费",Toast.LENGTH_SHORT).show();
        return;
      } else {
        dayMoney = "";
      }
    }

    // End date and remark are sent only in contract mode and go as empty strings otherwise.
    String contractEndDate = tv_contractEndDate.getText().toString();
    if (Utils.isEmpty(contractEndDate) || 0 == contract) {
      contractEndDate = "";
    }

    String contractContent = edt_contractContent.getText().toString();
    if (Utils.isEmpty(contractContent) || 0 == contract) {
      contractContent = "";
    }

    String proofreadMoney = edt_proofread.getText().toString();
    if (Utils.isEmpty(proofreadMoney)) {
      Toast.makeText(activity,"工种工资核定标准必填项还未填写",Toast.LENGTH_SHORT).show();
      return;
    }

    String bankCard = edt_bankCard.getText().toString();
    // The bank card may be left empty; otherwise its length must be 12 to 19. An 11-character
    // number fails the first test and a 20-character one fails the second.
    if ((Utils.isNotEmpty(bankCard) && bankCard.length() < 12) || 20 <= bankCard.length()) {
      Toast.makeText(activity,"银行卡号输入有误",Toast.LENGTH_SHORT).show();
      return;
    }

    String bankPath = edt_bankPath.getText().toString();
    if (Utils.isEmpty(bankPath)) {
      bankPath = "";
    }

    // Passes only when the last level shown has been picked and the chosen item has both an id and
    // a name.
    if (skillType == null || Utils.isEmpty(skillType.getArea_id()) || Utils.isEmpty(skillType.getArea_name())) {
      Toast.makeText(activity,"\"工种类型\"必选项还未选择！",Toast.LENGTH_SHORT).show();
      return;
    }

    // Every field is always present in the form; unused ones are sent as empty strings.
    FormBody requestBody = new FormBody.Builder()
        .add("group_id",group_id)
        .add("user_id",user_id)
        .add("properties",String.valueOf(properties))
        .add("position_id",objPosition.getArea_id())
        .add("is_ctiy_medical",String.valueOf(medical))
        .add("is_ctiy_pension",String.valueOf(pension))
        .add("is_insurance",String.valueOf(insurance))
        .add("contract_type",String.valueOf(contract))
        .add("date_count",dayMoney)
        .add("contract_amount",contractMoney)
        .add("living_count",contractAlimony)
        .add("query_start_time",contractEndDate)
        .add("contract_remark",contractContent)
        .add("bank_card",Utils.isEmpty(bankCard) ? "" : bankCard)
        .add("bank_address",bankPath)
        .add("wage_standard",proofreadMoney)
        .add("skill_type",skillType.getArea_id())
        .add("skill_name",skillType.getArea_name())
        .build();
    // type 1 posts to contract_new_info and any other value posts to subcontract_new_info, both
    // with op group_user_add.
    String url;
    if (1 == type) {
      url = urlHead + "act=contract_new_info&op=group_user_add&key=" + key;
    } else {
      url = urlHead + "act=subcontract_new_info&op=group_user_add&key=" + key;
    }
    Request request = new Request.Builder()
        .url(url)
        .post(requestBody)
        .build();

    tv_loadHint.setText("提交中，请稍后···");
    tv_loadHint.setVisibility(View.VISIBLE);

    okHttpClient.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        Utils.logDebugError(getClass(),"提交上传出错error：" + e.toString());
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            tv_loadHint.setVisibility(View.GONE);
            Toast.makeText(activity,"提交上传出错：" + e.toString(),Toast.LENGTH_LONG).show();
          }
        });
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        // The hint is hidden first, in its own UI post, so it disappears whatever the body holds.
        // An empty or unparsable body then leaves the screen open with no message.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            tv_loadHint.setVisibility(View.GONE);
          }
        });
        ResponseBody body = response.body();
        if (null != body) {
          String result = body.string();
          if (Utils.isNotEmpty(result)) {
            try {
              JSONObject obj = new JSONObject(result);
              int code = obj.optInt("code");
              JSONObject datas = obj.optJSONObject("datas");
              if (datas == null) datas = new JSONObject();
              // Code 200 shows the server's message, or a default one, and closes the screen. Any
              // other code shows the error and keeps the form open for another try.
              if (200 == code) {
                // A missing "datas" reads as an empty one, so the default message is shown.
                String msg = datas.optString("error");
                if (Utils.isEmpty(msg)) {
                  msg = "添加成功";
                }
                final String finalMsg = msg;
                activity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    Toast.makeText(activity,finalMsg, Toast.LENGTH_LONG).show();
                    finish();
                  }
                });
              } else {
                String msg = datas.optString("error");
                if (Utils.isEmpty(msg)) {
                  msg = "提交上传失败！";
                }
                final String finalMsg = msg;
                activity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    Toast.makeText(activity,finalMsg, Toast.LENGTH_LONG).show();
                  }
                });
              }
            } catch (JSONException jsonE) {
              // Parse errors are only logged, and the user sees no message.
              Utils.logDebugError(getClass(),jsonE.toString() + Utils.getLineNumber() + "\nresult = " + result);
            }
          }
        }
      }
    });

  }

  /**
   * Receives a fetched skill-type list, or null when the server returned none. It is called on the
   * OkHttp callback thread, so callers that touch views post to the UI thread.
   */
  private interface OnChangeListener{ void onChange(List<AreaObj> list);}

  /**
   * Posts group_id, and parent_id when one is given, to the getskill op of the endpoint that type
   * selects. An empty parent_id asks for the top level.
   */
  private void getWorkTypeList(String parent_id,final OnChangeListener listener) {
    FormBody formBody;
    if (Utils.isNotEmpty(parent_id)) {
      formBody = new FormBody.Builder()
          .add("group_id",group_id)
          .add("parent_id",parent_id)
          .build();
    } else {
      formBody = new FormBody.Builder()
          .add("group_id",group_id)
          .build();
    }
    String url;
    if (1 == type) {
      url = urlHead + "act=contract_new_info&op=getskill&key=" + key;
    } else {
      url = urlHead + "act=subcontract_new_info&op=getskill&key=" + key;
    }
    Request request = new Request.Builder()
        .url(url)
        .post(formBody)
        .build();

    okHttpClient.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        Utils.logDebugError(getClass(),"获取工种列表出错error：" + e.toString());
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            tv_loadHint.setVisibility(View.GONE);
            Toast.makeText(activity,"获取工种列表出错：" + e.toString(),Toast.LENGTH_LONG).show();
          }
        });
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        ResponseBody body = response.body();
        if (null != body) {
          String result = body.string();
          if (Utils.isNotEmpty(result)) {
            try {
              JSONObject obj = new JSONObject(result);
              int code = obj.optInt("code");
              JSONObject datas = obj.optJSONObject("datas");
              if (datas == null) datas = new JSONObject();
              // A 200 with items maps each entry's id and name into an AreaObj. A 200 with a
              // missing or empty list reports null, which callers treat as having no deeper level.
              // Other codes only show a toast and do not call the listener.
              if (200 == code) {
                JSONArray array = datas.optJSONArray("list");
                if (null != array && array.length() > 0) {
                  List<AreaObj> arrayList = new ArrayList<>();
                  for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.optJSONObject(i);
                    AreaObj area = new AreaObj(o.optString("id"),o.optString("name"));
                    arrayList.add(area);
                  }
                  listener.onChange(arrayList);
                } else {
                  listener.onChange(null);
                }
              } else {
                String msg = datas.optString("error");
                if (Utils.isEmpty(msg)) {
                  msg = "获取工种列表失败";
                }
                final String finalMsg = msg;
                activity.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    Toast.makeText(activity,finalMsg, Toast.LENGTH_LONG).show();
                  }
                });
              }
            } catch (JSONException jsonE) {
              // A malformed body is only printed, and the listener is not called.
              jsonE.printStackTrace();
            }
          }
        }
      }
    });
  }

}
