/*
 * Shows the signed-in member's profile, and lets the member change the head image and bind a
 * mobile number. Each network call runs on its own worker thread. These are a Runnable for the
 * profile query, a Runnable for the head upload, and two Thread subclasses for the SMS code and
 * mobile binding. Each posts a Message tagged with a MessageType code to the one handler, which
 * updates views and shows toasts on the main thread. Threads share the member model, uploadHead
 * and authtoken; the SMS code task's result supplies the authtoken that the bind task later sends.
 * Head changes go from album or camera to the crop step; the crop result case then shows and
 * uploads the cropped temp file.
 */
package cn.lorlavik.tekismmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lorlavik.tekismmall.R;
import cn.lorlavik.tekismmall.common.AuthorityInfo;
import cn.lorlavik.tekismmall.entity.MallApplication;
import cn.lorlavik.tekismmall.fragment.MobileBindDialog;
import cn.lorlavik.tekismmall.model.MemberModel;
import cn.lorlavik.tekismmall.model.SmsResultModel;
import cn.lorlavik.tekismmall.util.CommonUtils;
import cn.lorlavik.tekismmall.util.FileUtil;
import cn.lorlavik.tekismmall.util.HttpUtils;
import cn.lorlavik.tekismmall.util.LoginStatusUtils;
import cn.lorlavik.tekismmall.view.RoundImageView;
import cn.lorlavik.tekismmall.view.SelectPicPopupWindow;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountDataActivity extends Activity {

/**
 * Tag for the Log.e calls in toFile and the two task threads.
 */
private static final String TAG = "AccountDataActivity";
    /**
     * Filled on the loadMemberInfo worker thread and read by showMemberInfo only after
     * MEMBER_INFO_LOADED arrives. Its mobile is also set before a bind request and reset to null
     * if binding fails.
     */
    private MemberModel member = new MemberModel();
    private RoundImageView faceImage;
    private TextView Username = null;
    private TextView email;
    private TextView phone;
    private LinearLayout address;
    private TextView name;
    private FrameLayout head;
    private ImageLoader newImageLoader;
    /**
     * File sent by uploadHeader; onActivityResult sets it to the cropped temp file before starting
     * the upload thread.
     */
    private File uploadHead;
    //请求相册
    public static final int ACTIVITY_ALBUM_REQUESTCODE = 2000;
    //请求相机
    public static final int ACTIVITY_CAMERA_REQUESTCODE = 2001;
    //请求头像裁剪
    public static final int ACTIVITY_MODIFY_PHOTO_REQUESTCODE = 2002;
    // 声明弹出式菜单对象
    private SelectPicPopupWindow menuWindow;
    /**
     * Built while the Activity's fields are initialised on the main thread, so handleMessage runs
     * there and may touch views. For every message type, arg1 equal to 0 means success.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MessageType.MEMBER_INFO_LOADED:
                    // Any other value, such as 2 for an empty response or -1 for a parse failure,
                    // leaves the views as the layout defines them.
                    if (msg.arg1 == 0)
                        showMemberInfo();
                    break;
                case MessageType.MEMBER_HEADIMG_UPLOADED:
                    if (msg.arg1 == 0) {
                        Toast.makeText(AccountDataActivity.this, "上传成功！", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(AccountDataActivity.this, "上传失败！", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case MessageType.SMS_CODE_SENDED:
                    // obj is null when the response was empty or not valid JSON; then no toast
                    // appears and authtoken keeps its earlier value.
                    SmsResultModel obj = (SmsResultModel) msg.obj;
                    if (obj != null) {
                        if (obj.getError() == 0) {
                            // Kept for MemberMobileBindTask, which sends it with the SMS code.
                            authtoken = obj.getAuthtoken();
                        } else {
                            Toast.makeText(AccountDataActivity.this, obj.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case MessageType.MOBILE_BINDED:
                    if (msg.arg1 == 0) {
                        Toast.makeText(AccountDataActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
                        // member's mobile was set in onMobileBind before the request, so the new
                        // number can be shown now.
                        phone.setText(member.getMobile());
                    } else {
                        // Server message, or null when the response was empty or could not be
                        // parsed.
                        String message = (String) msg.obj;
                        Toast.makeText(AccountDataActivity.this, message, Toast.LENGTH_SHORT).show();
                        // Reset so the mobile row counts as unbound again and a later click
                        // reopens the bind dialog.
                        member.setMobile(null);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Written on the main thread by the handler and read on the MemberMobileBindTask thread; it
     * stays null until a code request succeeds.
     */
    private String authtoken; // 下一步要用到的参数


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_data);
        newImageLoader=ImageLoader.getInstance();
        faceImage = (RoundImageView) findViewById(R.id.account_face_image);
        phone = (TextView) findViewById(R.id.phone);
        Username = (TextView) findViewById(R.id.username);
        name = (TextView) findViewById(R.id.name);
        email = (TextView) findViewById(R.id.email);
        head = (FrameLayout)findViewById(R.id.fl_head);

        // 调用从服务器加载里面的线程
        new Thread(loadMemberInfo).start();

        //跳转到收货地址
        address=(LinearLayout)findViewById(R.id.framelayout_address);
        // Opens the shipping address screen; no result is expected back.
        address.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AccountDataActivity.this, AccountAddressActivity.class);
                startActivity(intent);
            }
        });

        ((ImageView) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 头像布局被点击时调用，出现选择保存照片方式的框
        head.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on each click and stored in menuWindow, so
                // itemsOnClickPhoto always dismisses the one last shown.
                menuWindow = new SelectPicPopupWindow(AccountDataActivity.this, itemsOnClickPhoto);
                //显示窗口(设置layout在PopupWindow中显示的位置)
                menuWindow.showAtLocation((View) AccountDataActivity.this.findViewById(R.id.main),
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            }
        });

        // Acts only while no number is bound; clicks on a row with a bound number do nothing.
        findViewById(R.id.ll_mobile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Android's JSONObject.getString turns a JSON null into the text "null", so that
                // string also counts as unbound.
                if(member.getMobile() == null || "".equals(member.getMobile()) || "null".equals(member.getMobile())) { // 绑定手机
                    MobileBindDialog dialog = new MobileBindDialog();
                    dialog.show(getFragmentManager(), "MOBILE_DLG_TAG");
                    // The dialog calls these listeners later, from its own buttons: first to
                    // request a code, then to bind with it.
                    dialog.setOnCodeSendListener(new MobileBindDialog.OnCodeSendListener() {
                        @Override
                        public void onCodeSend(String mobile) {
                            // Each send request starts a fresh thread; its result returns to the
                            // handler as SMS_CODE_SENDED.
                            new SmsCodeSendTask(mobile).start();
                        }
                    });
                    dialog.setOnMobileBindListener(new MobileBindDialog.OnMobileBindListener() {
                        @Override
                        public void onMobileBind(String mobile, String smsCode) {
                            // Set before the request so the handler can show it on success; the
                            // failure branch clears it.
                            member.setMobile(mobile);
                            new MemberMobileBindTask(mobile, smsCode).start();
                        }
                    });
                }

            }
        });

    }
    /**
     * Values for Message.what, shared by the worker threads and the handler.
     */
    private class MessageType {
        private static final int MEMBER_INFO_LOADED = 101;
        private static final int MEMBER_HEADIMG_UPLOADED = 103;
        private static final int SMS_CODE_SENDED = 102;
        private static final int MOBILE_BINDED = 104;
    }

    // 从服务器获取会员的信息的线程
    private Runnable loadMemberInfo = new Runnable() {
        @Override
        public void run() {
            // Ends as 0 on success, the server's errCode on a server error, -1 when parsing
            // throws, or 2 for an empty response.
            int error = 0;
            // 先获得登录的授权信息
            AuthorityInfo authorityInfo = LoginStatusUtils.getInstance().getLoginInfo();
            // 组装请求参数
            Map<String, String> params = new HashMap<String, String>();
            params.put("token", authorityInfo.getToken());
            params.put("device", authorityInfo.getDevice());
            // 执行http请求
            String strResult = HttpUtils.post("https://api.mall.example/mall_v105/gateway.do?service=member_query", params, null);
            if (strResult != null && strResult.trim().length() > 0) {
                try {
                    // 解析json获取错误码
                    JSONObject jsonObj = new JSONObject(strResult);
                    // A missing key, or an errCode that is not an Integer, throws and is caught
                    // below as -1.
                    error = (Integer) jsonObj.get("errCode");

                    if (error == 0) {// 获取会员的信息
                        // Fields are written here on the worker thread; the handler reads them
                        // only after the message below is sent.
                        JSONObject member_json = jsonObj.getJSONObject("member");
                        // 组装模板数据
                        member.setId(member_json.getLong("id"));
                        member.setUsername(member_json.getString("username"));
                        member.setHead(member_json.getString("head"));
                        member.setNickName(member_json.getString("name"));
                        member.setMobile(member_json.getString("mobile"));
                        member.setEmail(member_json.getString("email"));
                    }
                } catch (Exception ex) {
                    // Fields already copied into member before the failure stay set.
                    error = -1;
                }
            } else {
                error = 2;
            }
            // 返回一个消息，通知加载结果
            Message msg = handler.obtainMessage(MessageType.MEMBER_INFO_LOADED);
            msg.arg1 = error;
            handler.sendMessage(msg);
        }
    };

    // 在页面上显示会员的信息
    protected void showMemberInfo() {

        /*
         * 在这个页面只显示登陆用户的信息，所以Id为0的数据就没有必要处理了。
		 */
        if (member.getId() == 0)
            return;

        // A head URL that is null, empty or "null" is treated as absent, and the default drawable
        // is shown.
        if (member.getHead() != null && !"".equals(member.getHead()) && !"null".equals(member.getHead())) { //头像存在
            newImageLoader.displayImage(member.getHead(), faceImage, MallApplication.displayImageOptions);
        } else {// 默认图
            faceImage.setImageResource(R.drawable.img_head);
        }
        // Nickname comes from the response's "name" key.
        if (member.getNickName() != null) {
            name.setText(member.getNickName());
        }
        // Uses the same three-way check as the mobile row click, so an unbound member keeps the
        // layout's text.
        if (member.getMobile() != null && !"".equals(member.getMobile()) && !"null".equals(member.getMobile())) {
            phone.setText(member.getMobile());
        }
        if (member.getUsername() != null){
            Username.setText(member.getUsername());
        }
        if (member.getEmail() != null) {
            email.setText(member.getEmail());
        }
    }

    /**
     * Uploads uploadHead with the login token and device, then reports the service's "error"
     * value. error starts at -1, so an empty response counts as failure.
     */
    private Runnable uploadHeader = new Runnable() {
        public void run() {
            int error = -1;
            // 创建返回数据的消息
            Message msg = handler.obtainMessage(MessageType.MEMBER_HEADIMG_UPLOADED);
            // 先获得登录的授权信息
            AuthorityInfo authorityInfo = LoginStatusUtils.getInstance().getLoginInfo();
            // 组装请求参数
            Map<String, String> params = new HashMap<String, String>();
            params.put("token", authorityInfo.getToken());
            params.put("device", authorityInfo.getDevice());
            String strStatus = HttpUtils.uploadFile("https://api.mall.example/mall_v105/gateway.do?service=member_head", params, uploadHead);
            if (!TextUtils.isEmpty(strStatus)) {
                try {
                    // 解析json获取错误码
                    JSONObject jsonObj = new JSONObject(strStatus);
                    // A missing or non-integer "error" throws, and the catch reports -1.
                    error = jsonObj.getInt("error");
                } catch (Exception ex) {
                    error = -1;
                }
            }
            msg.arg1 = error;
            handler.sendMessage(msg);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored for every request code, including the crop step.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            // 如果是直接从相册获取
            case ACTIVITY_ALBUM_REQUESTCODE:
                if (resultCode == Activity.RESULT_OK) {
                    // Without a picked Uri there is nothing to crop, so the user is told to retry.
                    if(data.getData() == null){
                        Toast.makeText(AccountDataActivity.this, "图片无效，请重试", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Hands the picked image to the crop step; the file to upload is fixed only
                    // when the crop result arrives.
                    CommonUtils.cutPhoto(AccountDataActivity.this, data.getData(), true);
                }
                // toFile gives the crop temp file when data carries a Uri, else null; the crop
                // result case overwrites it.
                uploadHead = toFile(data);
                break;
            // 如果是调用相机拍照时
            case ACTIVITY_CAMERA_REQUESTCODE:
                if (resultCode == Activity.RESULT_OK) {
                    //将保存在本地的图片取出、缩小并按拍摄角度旋转
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // Decodes at half width and height, a quarter of the pixels; for example
                    // 4000x3000 becomes 2000x1500.
                    opts.inSampleSize = 2;
                    // The camera was given an output file, so the photo is read back from disk and
                    // rotated by the degree FileUtil reports before it is saved and cropped.
                    int degree = FileUtil.readPictureDegree(FileUtil.getHeadPhotoDir() +"user_photo_raw.jpg");
                    Bitmap bitmap = BitmapFactory.decodeFile(FileUtil.getHeadPhotoDir() +"user_photo_raw.jpg" ,opts);
                    Bitmap newbitmap = FileUtil.rotateBitmap(degree, bitmap);
                    FileUtil.saveCutBitmapForCache(AccountDataActivity.this, newbitmap);
                    //裁剪拍照获取的图片
                    CommonUtils.cutPhoto(AccountDataActivity.this, Uri.fromFile(FileUtil.getHeadPhotoFileRaw()), true);
                    // Camera results may carry no Uri; toFile then returns null, and the crop
                    // result sets the real file later.
                    uploadHead = toFile(data);
                }
                break;
            // 调用剪切功能完成后返回的数据
            case ACTIVITY_MODIFY_PHOTO_REQUESTCODE:
                // The cropped image is read from this fixed temp path, shown at once, and then
                // uploaded on a new thread.
                String path = FileUtil.getHeadPhotoDir() + "user_photo_temp.jpg";
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                faceImage.setImageBitmap(bitmap);
                // 获取保存到本地文件
                uploadHead = new File(path);
                // 调用保存修该到服务的业务逻辑
                new Thread(uploadHeader).start();
                break;
            default:
                break;
        }
    }

    //根据返回的Uri获取头像文件
    private File toFile(Intent data) {
        // Returns the fixed crop temp file when data carries a Uri. It returns null, with a log
        // entry, when the Uri is missing, and null without logging when data itself is null.
        File file = null;
        if (data != null) {
            Uri uri = data.getData();
            if (uri != null) {
                String[] strings = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(uri, strings, null, null, null);
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                String path = FileUtil.getHeadPhotoDir() + "user_photo_temp.jpg";
                file = new File(path);
            } else {
                Log.e(TAG, "uri为空!");
            }
        }
        return file;
    }

    // 指定 图片的方式，点击框的时候的点击事件监听器
    private View.OnClickListener itemsOnClickPhoto = new View.OnClickListener() {

        // The popup is dismissed before either picker starts.
        public void onClick(View v) {
            // 隐藏弹出窗口
            menuWindow.dismiss();
            switch (v.getId()) {
                // 通过相机获得图片
                case R.id.pop_camear:
                    // Without a camera, only the user_no_camera string is shown.
                    if (CommonUtils.isExistCamera(AccountDataActivity.this)) {
                        /*构造一个隐式Intent(启动系统相机的隐式意图常量)*/
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // EXTRA_OUTPUT makes the camera write the photo to this file rather than
                        // return it in the result Intent.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(FileUtil.getHeadPhotoFileRaw()));
                        intent.putExtra("orientation", 0);
                        /*调用原生相机拍照*/
                        startActivityForResult(intent, ACTIVITY_CAMERA_REQUESTCODE);
                    } else {
                        Toast.makeText(AccountDataActivity.this, getResources().getString(R.string.user_no_camera), Toast.LENGTH_SHORT).show();

                    }
                    menuWindow.dismiss();
                    break;
                case R.id.pop_photo:
                    //从相册获取头像
                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                    // Picks from the external image store; the result returns under
                    // ACTIVITY_ALBUM_REQUESTCODE.
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    //ACTIVITY_ALBUM_REQUESTCODE是请求相册的请求码
                    startActivityForResult(intent, ACTIVITY_ALBUM_REQUESTCODE);

                    menuWindow.dismiss();
                    break;
                default:
                    break;
            }

        }
    };



    /**
     * Requests an SMS code for the given number and sends an SmsResultModel to the handler. The
     * model carries the authtoken on success; msg.obj stays null when the response is empty or
     * malformed.
     */
    class SmsCodeSendTask extends Thread {
        private String mobile;
        private SmsCodeSendTask(String mobile) {
            this.mobile = mobile;
        }

        public void run() {
            // An empty number returns without sending any message, so nothing shows on screen.
            if(mobile == null || "".equals(mobile)) return;

            AuthorityInfo authorityInfo = LoginStatusUtils.getInstance().getLoginInfo();
            Map<String, String> params = new HashMap<String, String>();
            params.put("device", authorityInfo.getDevice());
            params.put("token", authorityInfo.getToken());
            params.put("mobile", mobile);

            String result = HttpUtils.post("https://api.mall.example/mall_v105/gateway.do?service=member_sms_code", params, null);

            Message msg = handler.obtainMessage(MessageType.SMS_CODE_SENDED);
            SmsResultModel model = null;

            if(result != null && !"".equals(result)) {
                try {
                    JSONObject resultJSON = new JSONObject(result);
                    model = new SmsResultModel();
                    // A missing "error" or "message" key throws; the catch only logs, so msg.obj
                    // stays null and the handler ignores it.
                    model.setError(resultJSON.getInt("error"));
                    model.setMessage(resultJSON.getString("message"));
                    // authtoken is read only on success, so its absence on an error response is
                    // not treated as malformed.
                    if(model.getError() == 0) {
                        model.setAuthtoken(resultJSON.getString("authtoken"));
                    }
                    msg.obj = model;
                } catch (JSONException e) {
                    Log.e(TAG, "短信发送接口数据异常");
                }
            }

            handler.sendMessage(msg);
        }
    }
    /**
     * Binds the number with the entered code and the authtoken from the last successful code
     * request, which may still be null.
     */
    class MemberMobileBindTask extends Thread {
        private String mobile;
        private String code;

        public MemberMobileBindTask(String mobile, String code) {
            this.mobile = mobile;
            this.code = code;
        }

        @Override
        public void run() {
            AuthorityInfo authorityInfo = LoginStatusUtils.getInstance().getLoginInfo();
            Map<String, String> params = new HashMap<String, String>();
            params.put("device", authorityInfo.getDevice());
            params.put("token", authorityInfo.getToken());
            params.put("mobile", mobile);
            params.put("code", code);
            params.put("authtoken", authtoken);

            String result = HttpUtils.post("https://api.mall.example/mall_v105/gateway.do?service=member_bind_mobile", params, null);

            // When the response is empty or not valid JSON, the message is sent with arg1 left at
            // -1 and obj null.
            Message msg = handler.obtainMessage(MessageType.MOBILE_BINDED);
            msg.arg1 = -1;
            if (result != null && !"".equals(result)) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // If "error" is read but "message" is missing, arg1 keeps the server code and
                    // obj stays null.
                    msg.arg1 = jsonObject.getInt("error");
                    msg.obj = jsonObject.getString("message");
                } catch (JSONException e) {
                    Log.e(TAG, "手机绑定接口数据异常");
                }
            }

            handler.sendMessage(msg);
        }
    }
}
