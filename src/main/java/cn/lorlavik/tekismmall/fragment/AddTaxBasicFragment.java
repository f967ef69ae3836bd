/*
 * Collects a company's VAT-invoice qualification details in a form, checks them and posts them to
 * the addtax_add service, then reports the outcome to a host through OnSubmitListener.
 * onActivityCreated chooses between editing a model passed in the arguments and starting a new
 * one, then wires the cancel, next and area buttons. Next copies the form into dataModel, stops at
 * the first empty field or unchosen area, and otherwise runs saveAddTaxBasicInfoTask on a worker
 * thread. That task sends its result to the handler, which calls onNext with the same model on
 * errCode 0 and shows a toast otherwise.
 */
package cn.lorlavik.tekismmall.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.common.AuthorityInfo;
import cn.lorlavik.tekismmall.model.AddTaxModel;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.LoginStatusUtils;
import cn.lorlavik.tekismmall.view.AreaSelectView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddTaxBasicFragment extends Fragment {


    private static final String TAG = "AddTaxBasicFragment";
    /**
     * Shared by the form, the area popup and the save task. The popup writes the area id and name,
     * getAddTaxInfo writes the six text fields, and the worker thread reads them all.
     */
    private AddTaxModel dataModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_tax_basic_info,container,false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Any arguments bundle, even one without ADD_TAX_DATA, selects the edit path, and that
        // path expects an AddTaxModel under ADD_TAX_DATA.
        Bundle bundle = this.getArguments();
        //新增或修改分支
        if (bundle !=null)
        {
            Log.d(TAG,"编辑增票资质信息");
            this.dataModel = (AddTaxModel) bundle.getSerializable("ADD_TAX_DATA");
            // getView works here because onActivityCreated runs after onCreateView has returned
            // the inflated form.
            showAddTaxInfo();
        }
        else
        {
            Log.d(TAG,"新增培植资质信息");
            this.dataModel = new AddTaxModel();
        }
        final Button mBtnCancel = (Button) getView().findViewById(R.id.btn_cancel);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, cancel does nothing.
                if (onSubmitListener != null)
                    onSubmitListener.onCancel();
            }
        });

        final Button mBtnNext = (Button)getView().findViewById(R.id.btn_next);
        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //1.读取表单内容
                getAddTaxInfo();
                //2.数据校验
                if ("".equals(dataModel.getCompany()))
                {
                    Toast.makeText(getActivity(),"单位名称不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                // The checks compare with "" exactly, so a field that holds only spaces passes.
                if ("".equals(dataModel.getIdNumber()))
                {
                    Toast.makeText(getActivity(),"纳税人识别号不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                // The area is not typed in. Its id stays 0 until the popup's OK button sets it, or
                // it comes from the edited model. The checks stop at the first failure, so when
                // company and idNumber are both empty only the company toast shows.
                if (dataModel.getRegisgerAreaId() == 0)
                {
                    Toast.makeText(getActivity(),"请选择地区",Toast.LENGTH_SHORT).show();
                    return;
                }
                if ("".equals(dataModel.getRegisterAddress()))
                {
                    Toast.makeText(getActivity(),"注册地址不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                if ("".equals(dataModel.getRegisterTel()))
                {
                    Toast.makeText(getActivity(),"注册电话不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                if ("".equals(dataModel.getRegisterBank()))
                {
                    Toast.makeText(getActivity(),"开户银行不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                if ("".equals(dataModel.getRegisterAccount()))
                {
                    Toast.makeText(getActivity(),"银行账户不能为空",Toast.LENGTH_SHORT).show();
                    return;
                }
                // Each tap that passes validation starts a separate save thread.
                new Thread(saveAddTaxBasicInfoTask).start();
            }
        });

        TextView mBtnAreaSelect = (TextView) getView().findViewById(R.id.btn_area_select);
        mBtnAreaSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAreaSelect();
            }
        });
    }

    /**
     * Builds a new popup on each call. AreaSelectView drives the province, city and district
     * views, and the window is focusable and anchored below btn_area_select. Only the OK button
     * copies the choice into the form and the model; closing the popup any other way leaves both
     * unchanged.
     */
    protected void showAreaSelect() {
        View popView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_province, null);
        Button btn_ok_pop = (Button) popView.findViewById(R.id.btn_ok_pop);
        final int[] areaIds = new int[] {R.id.id_province_pop,R.id.id_city_pop,R.id.id_district_pop} ;
        final AreaSelectView areaSelectView = new AreaSelectView(popView,areaIds);
        final PopupWindow mPW = new PopupWindow(popView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPW.setTouchable(true);
        mPW.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
                // 这里如果返回true的话，touch事件将被拦截
                // 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
            }
        });

        mPW.showAsDropDown(getView().findViewById(R.id.btn_area_select));
        areaSelectView.show();

        btn_ok_pop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView tvAreaSelect = (TextView)getView().findViewById(R.id.btn_area_select);
                tvAreaSelect.setText(areaSelectView.getFullAreaName());
                // The area id feeds the 0-check in the next button's validation, and the full name
                // is stored so an edited model can show it again in showAddTaxInfo.
                dataModel.setRegisgerAreaId(areaSelectView.getAreaId());
                dataModel.setRegisterAreaName(areaSelectView.getFullAreaName());
                mPW.dismiss();
            }
        });

    }

    /**
     * Host callbacks: onNext receives the model only after the server reports errCode 0, and
     * onCancel fires from the cancel button.
     */
    public static interface OnSubmitListener {

        public void onNext(AddTaxModel dataModel);
        public void onCancel();
    }

    private OnSubmitListener onSubmitListener;

    /**
     * Without a listener, cancel does nothing and a successful save produces no visible result.
     */
    public void setOnSubmitListener(OnSubmitListener onSubmitListener) {
        this.onSubmitListener = onSubmitListener;
    }

    /**
     * Fills the form from the edited model, including the area name on the area button. The area
     * id is not shown but stays in dataModel, so an area the user leaves untouched still passes
     * validation.
     */
    protected void showAddTaxInfo() {
        View view = getView();

        EditText tvCompany = (EditText)view.findViewById(R.id.edt_company);
        tvCompany.setText(dataModel.getCompany());

        EditText tvIdNumber = (EditText)view.findViewById(R.id.edt_id_number);
        tvIdNumber.setText(dataModel.getIdNumber());

        EditText tvAddress = (EditText)view.findViewById(R.id.edt_address);
        tvAddress.setText(dataModel.getRegisterAddress());

        EditText tvPhone = (EditText)view.findViewById(R.id.edt_phone);
        tvPhone.setText(dataModel.getRegisterTel());

        EditText tvBank = (EditText)view.findViewById(R.id.edt_bank);
        tvBank.setText(dataModel.getRegisterBank());

        EditText tvAccount = (EditText)view.findViewById(R.id.edt_account);
        tvAccount.setText(dataModel.getRegisterAccount());

        TextView tvAreaSelect = (TextView)view.findViewById(R.id.btn_area_select);
        tvAreaSelect.setText(dataModel.getRegisterAreaName());
    }

    /**
     * Reads the six text fields into dataModel. EditText text converts to a non-null String, so
     * validation only has to reject empty strings. The area fields keep the values set by the
     * popup or the edited model.
     */
    protected void getAddTaxInfo() {
        View view = getView();

        EditText tvCompany = (EditText)view.findViewById(R.id.edt_company);
        dataModel.setCompany(tvCompany.getText().toString());

        EditText tvIdNumber = (EditText)view.findViewById(R.id.edt_id_number);
        dataModel.setIdNumber(tvIdNumber.getText().toString());

        EditText tvAddress = (EditText)view.findViewById(R.id.edt_address);
        dataModel.setRegisterAddress(tvAddress.getText().toString());

        EditText tvPhone = (EditText)view.findViewById(R.id.edt_phone);
        dataModel.setRegisterTel(tvPhone.getText().toString());

        EditText tvBank = (EditText)view.findViewById(R.id.edt_bank);
        dataModel.setRegisterBank(tvBank.getText().toString());

        EditText tvAccount = (EditText)view.findViewById(R.id.edt_account);
        dataModel.setRegisterAccount(tvAccount.getText().toString());



    }

    /**
     * The handler acts only on this message code.
     */
    class MessageType
    {
        public static final int ADDTAX_BASIC_INFO_SAVED = 41;
    }

    /**
     * A null or empty response sends a failure, as unreadable JSON does.
     */
    private Runnable saveAddTaxBasicInfoTask = new Runnable() {
        @Override
        public void run() {
            AuthorityInfo authorityInfo = LoginStatusUtils.getInstance().getLoginInfo();
            Map<String, String> params = new HashMap<String, String>();
            params.put("device", authorityInfo.getDevice());
            params.put("token", authorityInfo.getToken());
            params.put("company", dataModel.getCompany());
            params.put("idNumber", dataModel.getIdNumber());
            // The int area id is sent as its decimal string, so 42 becomes "42".
            params.put("areaId", dataModel.getRegisgerAreaId()+"");
            params.put("registerAddress", dataModel.getRegisterAddress());
            params.put("registerBank", dataModel.getRegisterBank());
            params.put("registerTel", dataModel.getRegisterTel());
            params.put("registerAccount", dataModel.getRegisterAccount());

            String url = "https://api.mall.example/mall_v105/gateway.do?service=addtax_add";

            String strData = HttpUtils.post(url, params, null);
            // String.valueOf makes a null response log as "null".
            Log.d(TAG,String.valueOf(strData));
            if (!TextUtils.isEmpty(strData)) {

                Message message = new Message();
                message.what = MessageType.ADDTAX_BASIC_INFO_SAVED;

                try {
                    JSONObject jsonData = new JSONObject(strData);
                    // A body without an int errCode also throws JSONException and is reported as
                    // -1, the same as a body that is not JSON.
                    message.arg1 = jsonData.getInt("errCode");
                } catch (JSONException e) {
                    message.arg1 = -1;
                    Log.e(TAG, "增票资质接口数据异常");
                }
                handler.sendMessage(message);
            } else {
                // This builds the same shape as the message above, with arg1 set to -1, so the
                // handler sees one format for every result.
                handler.sendMessage(handler.obtainMessage(MessageType.ADDTAX_BASIC_INFO_SAVED, -1, 0));
            }
        }
    };

    /**
     * Bound to the looper of the thread that constructs the fragment, so the listener call and the
     * toast run there and not on the save thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MessageType.ADDTAX_BASIC_INFO_SAVED) {
                // Only errCode 0 counts as saved. Any other code, including the -1 produced for an
                // empty or unparsable reply, shows the failure toast and leaves the form as it is.
                if (msg.arg1 == 0) {
                    if (onSubmitListener != null) {
                        onSubmitListener.onNext(dataModel);
                    }
                } else {
                    Toast.makeText(getActivity(), "信息保存失败", Toast.LENGTH_SHORT).show();
                }
            }
            super.handleMessage(msg);
        }
    };


}
