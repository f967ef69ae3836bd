/*
 * Drives the value-added-tax invoice qualification screens by swapping fragments in
 * ll_main_content: the record's status, the basic form, the file upload, the submit result and the
 * delegate form. At start, loadAddTaxInfoTask fetches the saved record on a worker thread, fills
 * the shared AddTaxModel and posts errCode to mHandler, which picks the first fragment on the main
 * thread. The fragments hand the model back through their listeners, which replace dataModel and
 * move to the next step, so dataModel holds the copy last returned. Two tab buttons switch between
 * the status screen and the delegate screen, the second only when the record is checked with
 * checkStatus 1. Two static methods check phone number formats.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.common.AuthorityInfo;
import cn.lorlavik.tekismmall.fragment.AddTaxBasicFragment;
import cn.lorlavik.tekismmall.fragment.AddTaxDelegateFragment;
import cn.lorlavik.tekismmall.fragment.AddTaxFilesFragment;
import cn.lorlavik.tekismmall.fragment.AddTaxStatusFragment;
import cn.lorlavik.tekismmall.fragment.AddTaxSubmitFragment;
import cn.lorlavik.tekismmall.model.AddTaxModel;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.LoginStatusUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AddBillActivity extends BaseActivity {

    private static final String TAG = AddBillActivity.class.getSimpleName();
    /**
     * Rules page that the attention button opens in WebShowActivity.
     */
    private static final String invoiceRules = "http://m.mall.example/static/rules/invoice.htm";
    protected class MessageType {
        public static final int ADDTAX_LOADED = 50;
    }

    /**
     * Shared between the worker thread, which fills it from the reply, and the main-thread
     * fragment callbacks, which replace it; each fragment receives it as the "ADD_TAX_DATA"
     * argument.
     */
    private AddTaxModel dataModel = new AddTaxModel();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_bill);

        final Button addtax =(Button)findViewById(R.id.btn_addtax);
        final Button delegate = (Button)findViewById(R.id.btn_delegate);
        //添加按钮的点击事件
        final int selectedBg = Color.parseColor("#d30000");
        final int selectTxt = Color.parseColor("#ffffff");
        final int commonBg = Color.parseColor("#bdbdbd");
        final int commonTxt = Color.parseColor("#5a5a5a");
        addtax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addtax.setBackgroundColor(selectedBg);
                addtax.setTextColor(selectTxt);
                delegate.setBackgroundColor(commonBg);
                delegate.setTextColor(commonTxt);
                showAddTaxStatusUI();
            }
        });
        delegate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the load finishes, or for any other status, the tab stays unselected and
                // a toast says the qualification has not passed review.
                if(dataModel.isChecked() && dataModel.getCheckStatus()==1) {
                    delegate.setBackgroundColor(selectedBg);
                    delegate.setTextColor(selectTxt);
                    addtax.setBackgroundColor(commonBg);
                    addtax.setTextColor(commonTxt);
                    showAddTaxDelegateUI();
                }else{
                    Toast.makeText(AddBillActivity.this,"增票资质审核未通过",Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button btn_attention=(Button) findViewById(R.id.btn_attention_bill);
        btn_attention.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(AddBillActivity.this,WebShowActivity.class);
                intent.putExtra("url", invoiceRules);
                startActivity(intent);
            }
        });

        //抓取资质信息
        new Thread(loadAddTaxInfoTask).start();
        findview();
    }

    private View progress;
    private View ll_help;

    private void findview() {
        findViewById(R.id.bill_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        progress =findViewById(R.id.progressbar_addbill);
        ll_help =findViewById(R.id.help_addbill);
    }

    /**
     * isReEdit passes the current model so the form is prefilled; false opens an empty form, used
     * after a delete or when no record exists.
     */
    protected void showFillBasicUI(boolean isReEdit) {
        AddTaxBasicFragment fragment = new AddTaxBasicFragment();
        if(isReEdit) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("ADD_TAX_DATA", dataModel);
            fragment.setArguments(bundle);
        }
        fragment.setOnSubmitListener(new AddTaxBasicFragment.OnSubmitListener() {
            @Override
            public void onCancel() {
                AddBillActivity.this.finish();
            }
            @Override
            public void onNext(AddTaxModel model) {
                Log.d(TAG, "基本信息填写成功");
                dataModel = model;
                showAddTaxFilesUI();
            }
        });
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.ll_main_content, fragment);
        // commitAllowingStateLoss does not throw when the activity state is already saved; this
        // screen and the status screen can be reached from mHandler after a network reply.
        transaction.commitAllowingStateLoss();

    }

    protected void showAddTaxStatusUI() {
        AddTaxStatusFragment fragment = new AddTaxStatusFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("ADD_TAX_DATA", dataModel);
        fragment.setArguments(bundle);
        fragment.setOnSubmitListener(new AddTaxStatusFragment.OnSubmitListener() {
            @Override
            public void onEdit() {
                // Editing keeps the loaded data in the form, while deleting starts the form empty.
                showFillBasicUI(true);
            }
            @Override
            public void onDelete() {
                showFillBasicUI(false);
            }
        });
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.ll_main_content, fragment);
        transaction.commitAllowingStateLoss();
    }


    protected void showAddTaxFilesUI() {
        AddTaxFilesFragment fragment = new AddTaxFilesFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("ADD_TAX_DATA", dataModel);
        fragment.setArguments(bundle);
        fragment.setOnSubmitListener(new AddTaxFilesFragment.OnSubmitListener() {
            @Override
            public void onPrev() {
                showFillBasicUI(true);
            }

            @Override
            public void onSubmit(AddTaxModel model) {
                dataModel = model;
                showAddTaxSubmitResultUI();
            }
        });
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.ll_main_content, fragment);
        // A plain commit throws if the state was already saved; this step is reached only from the
        // basic form's onNext.
        transaction.commit();
    }

    /**
     * No model argument is passed here; finishing returns to the status screen, which reads
     * dataModel as the files step last set it.
     */
    protected void showAddTaxSubmitResultUI() {
        AddTaxSubmitFragment fragment = new AddTaxSubmitFragment();
        fragment.setOnFinishListener(new AddTaxSubmitFragment.OnFinishListener() {
            @Override
            public void onFinish() {
                //转到增票资质页面
                showAddTaxStatusUI();
            }
        });
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.ll_main_content, fragment);
        transaction.commit();
    }
    protected void showAddTaxDelegateUI(){
        AddTaxDelegateFragment fragment =new AddTaxDelegateFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("ADD_TAX_DATA", dataModel);
        fragment.setArguments(bundle);
        fragment.setOnSubmitListener(new AddTaxDelegateFragment.OnSubmitListener() {
            @Override
            public void onSubmit(AddTaxModel model) {
                // Both outcomes click the add-tax tab from code, so its colours are restored and
                // the status screen shows the updated model.
                dataModel =model;
                ((Button)findViewById(R.id.btn_addtax)).performClick();
            }

            @Override
            public void onCancel() {
                ((Button)findViewById(R.id.btn_addtax)).performClick();
            }
        });
        FragmentTransaction transaction =getFragmentManager().beginTransaction();
        transaction.replace(R.id.ll_main_content,fragment);
        transaction.commit();
    }

    /**
     * Accepts an 11-digit mobile number starting 13, 15 or 18, or a landline. The landline area
     * code is 0 plus 1 or 2 and one digit (then 8 digits), or 0 plus 3 to 9 and two digits (then 7
     * or 8 digits). A dash after the area code is optional, and a 1-4 digit extension may follow a
     * dash. Example: "13812345678", "010-12345678" and "0571-1234567-12" match, while
     * "14812345678" does not.
     */
    public static boolean isPhoneNumberValid(String phoneNumber) {
        boolean isValid = false;
        String expression = "((^(13|15|18)[0-9]{9}$)|(^0[12]{1}\\d{1}-?\\d{8}$)|(^0[3-9]{1}\\d{2}-?\\d{7,8}$)|(^0[12]{1}\\d{1}-?\\d{8}-(\\d{1,4})$)|(^0[3-9]{1}\\d{2}-?\\d{7,8}-(\\d{1,4})$))";
        CharSequence inputStr = phoneNumber;
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }

    public static boolean isPhone(String phoneNUmber) {
        Pattern pattern = Pattern.compile("([0-9]{3,4}-)?[0-9]{7,8}");
        Matcher matcher;
        // Input of 9 characters or fewer is rejected before matching, so "12345678" fails though
        // the pattern alone would take it. "010-1234567" (11 characters) passes, while
        // "1234567890" fails because a prefix is allowed only with its dash.
        if (phoneNUmber.length() > 9) {
            matcher = pattern.matcher(phoneNUmber);
            if (matcher.matches() == true) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }

    }



    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Code 0 means a record came back, so its status is shown; -1 opens an empty basic
            // form; any other code leaves the content area unchanged.
            if(msg.what == MessageType.ADDTAX_LOADED) {
                int retcode = msg.arg1;
                if(retcode == 0) {
                    //跳转到结果页面
                    showAddTaxStatusUI();
                } else if(retcode == -1) {
                    showFillBasicUI(false);
                }
            }
        }
    };

    private Runnable loadAddTaxInfoTask = new Runnable() {
        @Override
        public void run() {
            AuthorityInfo authority = LoginStatusUtils.getInstance().getLoginInfo();
            String url = null;
            Map<String, String> postdata = new HashMap<String, String>();
            postdata.put("device", authority.getDevice());
            postdata.put("token", authority.getToken());
            url = "https://api.mall.example/mall_v105/gateway.do?service=addtax_list";
            String ret = HttpUtils.post(url, postdata, null);
            Log.d(TAG, String.valueOf(ret));
            // A null or empty reply sends no message, so no fragment is shown.
            if (!TextUtils.isEmpty(ret)) {
                Message msg = new Message();
                msg.what = MessageType.ADDTAX_LOADED;
                try {
                    JSONObject json = new JSONObject(ret);
                    // arg1 is set before the fields are read. A missing or mistyped field in
                    // addTax throws into the catch before sendMessage, so no message goes out and
                    // dataModel may be left partly filled.
                    int retcode = msg.arg1 = json.getInt("errCode");
                    if(retcode == 0) {
                        JSONObject addTax = json.getJSONObject("addTax");
                        dataModel.setId(addTax.getLong("id"));
                        dataModel.setChecked(addTax.getBoolean("checked"));
                        dataModel.setCheckStatus(addTax.getInt("checkStatus"));
                        dataModel.setCompany(addTax.getString("company"));
                        dataModel.setIdNumber(addTax.getString("idNumber"));
                        dataModel.setRegisgerAreaId(addTax.getLong("registerAreaId"));
                        dataModel.setRegisterAreaName(addTax.getString("registerArea"));
                        dataModel.setRegisterAddress(addTax.getString("registerAddress"));
                        dataModel.setRegisterTel(addTax.getString("registerTel"));
                        dataModel.setRegisterBank(addTax.getString("registerBank"));
                        dataModel.setRegisterAccount(addTax.getString("registerAccount"));
                        dataModel.setAreaTree(addTax.getString("area_tree"));
                        dataModel.setTaxData(addTax.getString("taxData"));
                        dataModel.setRegisterCert(addTax.getString("registerCertificate"));
                        dataModel.setTaxCert(addTax.getString("taxCertificate"));
                        dataModel.setOtherData(addTax.getString("otherData"));
                        dataModel.setReason(addTax.getString("reason"));
                        dataModel.setDelegate(addTax.getString("delegate"));
                    }
                    // Sent for any errCode that parsed, so mHandler receives non-zero codes as
                    // well as 0.
                    mHandler.sendMessage(msg);
                } catch (JSONException e) {
                    Log.e(TAG, "增票资质接口数据异常");
                }
            }
        }
    };
}
