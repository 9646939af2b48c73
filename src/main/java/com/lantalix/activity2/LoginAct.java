/*
 * Implements a login screen with two modes held in a ViewFlipper: account plus password, and phone
 * number plus SMS verification code. Clicks go through onClick, which handles screen changes
 * itself and sends network actions to login() or getCode() only after a connectivity check.
 * login() posts the credentials through ServerConnect; on success it stores the user in
 * SharedPreferences and routes to an onboarding step screen or MainAct, based on the returned step
 * and certification fields. A second path, run() with its Handler, sends the same credentials with
 * userLogin() and reports through message codes. The shared fields userName, password, isPwd and
 * isConnect carry state between these paths.
 */
package com.lantalix.activity2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.lantalix.zidingyi.LoadDialog;
import com.lantalix.server.JSONToJava;
import com.lantalix.server.MyPostErrorListener;
import com.lantalix.server.NetRequest;
import com.lantalix.server.PostListener;
import com.lantalix.server.ServerConnect;
import com.lantalix.tool.LoginTimeOut;
import com.lantalix.tool.Tool;
import com.lantalix.tool.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆界面
 */
public class LoginAct extends Activity implements Runnable, View.OnClickListener {

    /**
     * Reassigned by each method to whichever preferences file it opened last, either "userInfo" or
     * "userName".
     */
    private SharedPreferences sp;

    private CheckBox autoLogin;
    /**
     * Only loaded from "userInfo" and written back by saveDataToSp; when true it also makes
     * saveDataToSp keep the password.
     */
    private boolean autoLogin_checked;

    /**
     * Copied from the launching intent's "isConn" extra.
     */
    private boolean isConn;
    /**
     * Refreshed by Tool.checkNet on every click and every login attempt, then forwarded as the
     * "isConn" extra to whichever screen opens next.
     */
    private boolean isConnect;
    /**
     * Parsed from the server's "bs_step" field; values 1 to 3 send the user through decidego
     * instead of to MainAct.
     */
    private int stepnum;
    private Button getcodeB;
    private CheckBox recordPwd;
    /**
     * Synced from the checkbox on login and on exit, so saveDataToSp knows whether to persist the
     * password.
     */
    private boolean recordPwd_checked;

    private AutoCompleteTextView userName_et;
    private EditText password_et;
    private Button login;
    private Button regist;

    /**
     * Holds the account name in password mode or the phone number in code mode, as read by
     * login().
     */
    private String userName;
    /**
     * Holds the typed password in password mode or the SMS code in code mode.
     */
    private String password;
    /**
     * The account id; it comes from the server response on login, or from the handler message in
     * the run() path.
     */
    private String userID;

    /**
     * True for password login and false for code login; it decides which fields login() reads, the
     * login_type sent, and how much gets saved.
     */
    private boolean isPwd;
    /**
     * Time of the last back press that only showed the exit hint; zero before the first press.
     */
    private long lastBackTime;
    // 保存返回的结果
    private Map<String, String> map;
    /**
     * Loop guard for run(); login() sets it true, and run() clears it after one pass, so each
     * start makes one request.
     */
    private boolean flag;
    /**
     * Shared loading dialog; getCode replaces it with a new instance, and the handler dismisses
     * whichever instance is current.
     */
    private LoadDialog dialog;

    private View zhaoPwd;

    //动画相关
    private ViewFlipper viewFlipper;
    private Button goauthButton;
    private Button backpwdButton;
    private AutoCompleteTextView phoneActv;
    private EditText codeEt;

    /**
     * Trimmed phone number checked in onClick and sent by getCode as "tel".
     */
    private String phoneString;

    private int backNum = 0;

    // 获取登录状态
    private void getDataFromSp() {
        // The defaults of "" and false mean a fresh install shows empty fields and unchecked
        // boxes.
        sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        userName = sp.getString("userName", "");
        password = sp.getString("password", "");

        autoLogin_checked = sp.getBoolean("autoLogin_checked", false);
        recordPwd_checked = sp.getBoolean("recordPwd_checked", false);
    }

    // 保存登录状态
    private void saveDataToSp() {
        // Writes every login field in one editor; commit is synchronous, so the values are on disk
        // before finish() runs.
        sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isLogin", true);
        editor.putString("userID", userID);
        editor.putString("userName", userName);
        // 只在记住密码（或自动登录要用）时保存密码
        editor.putString("password", recordPwd_checked || autoLogin_checked ? password : "");
        // Example: with both boxes unchecked, the password is stored as "" while the user name and
        // id are still kept.
        editor.putBoolean("autoLogin_checked", autoLogin_checked);
        editor.putBoolean("recordPwd_checked", recordPwd_checked);
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_act);

        userName_et = (AutoCompleteTextView) findViewById(R.id.username);
        password_et = (EditText) findViewById(R.id.password);
        login = (Button) findViewById(R.id.login);
        regist = (Button) findViewById(R.id.regist);
        recordPwd = (CheckBox) findViewById(R.id.jizhumima);
        zhaoPwd = findViewById(R.id.zhaohuimima);


        // Must run before the setText calls so the fields are prefilled from the saved values.
        getDataFromSp();
        userName_et.setText(userName);
        password_et.setText(password);

        recordPwd.setChecked(recordPwd_checked);

        // Read once here; later code forwards isConnect rather than this value.
        isConn = getIntent().getBooleanExtra("isConn", false);
        /**
         * 设置监听事件
         */
        login.setOnClickListener(this);
        regist.setOnClickListener(this);
        zhaoPwd.setOnClickListener(this);

        // Needs userName_et, which is already found above; initViews then binds the second page of
        // the flipper.
        setAutoCompleteTextView();
        initViews();

    }

    /**
     * 初始化其他界面
     */
    private void initViews() {
        //动画
        viewFlipper = (ViewFlipper) findViewById(R.id.login_viewflipper);
        // 初始化第二个布局组件
        phoneActv = (AutoCompleteTextView) findViewById(R.id.username02);
        codeEt = (EditText) findViewById(R.id.password02);
        getcodeB = (Button) findViewById(R.id.getcode_button);
        goauthButton = (Button) findViewById(R.id.goauth_button);
        backpwdButton = (Button) findViewById(R.id.backpwd_button);
        //文字下划线
        goauthButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        backpwdButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    // 进行数据保存
    private void saveUserNameToSp() {
        // A separate "userName" file holds only the last successfully logged-in name, which feeds
        // the autocomplete list.
        sp = getSharedPreferences("userName", Context.MODE_APPEND);
        sp.edit().putString("userName", userName).commit();
    }

    /**
     * 设置自动补全文本框的所用对象
     */
    private void setAutoCompleteTextView() {
        sp = getSharedPreferences("userName", Context.MODE_APPEND);
        // A one-element suggestion array; if no name was ever saved, that element is null.
        String[] recordName = {sp.getString("userName", null)};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(LoginAct.this, R.layout.auto_complete_textview,
                R.id.auto_complete_tv, recordName);
        // Suggestions appear only after two characters are typed.
        userName_et.setThreshold(2);
        userName_et.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        // Connectivity is sampled on every click, but only actions routed to the second switch act
        // on the result.
        isConnect = Tool.checkNet(LoginAct.this);
        boolean needsNet = false;
        // Register and the two page flips work offline; every other id falls to default and needs
        // a network.
        switch (v.getId()) {
            case R.id.regist:
                Intent intent = new Intent(this, FoundBusiness.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            case R.id.goauth_button:
                // Going to the code-login page slides in from the right, and backpwd_button
                // reverses the direction.
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));
                viewFlipper.showNext();
                break;
            case R.id.backpwd_button:
                viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_left));
                viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_right));
                viewFlipper.showPrevious();
                break;
            default:
                needsNet = true;
                break;
        }
        if (needsNet) {
            if (isConnect) {
                switch (v.getId()) {
                    // 忘记密码的逻辑
                    case R.id.zhaohuimima:
                        Intent zhaomimaIntent = new Intent(LoginAct.this,
                                ZhaomimaAct.class);
                        zhaomimaIntent.putExtra("isConn", isConnect);
                        zhaomimaIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(zhaomimaIntent);
                        break;
                    // 密码登录
                    case R.id.login:
                        // Capture the checkbox now so saveDataToSp sees the state at login time.
                        if (recordPwd.isChecked()) {
                            recordPwd_checked = true;
                        } else {
                            recordPwd_checked = false;
                        }
                        isPwd = true;
                        login();
                        break;
                    // 获取验证码
                    case R.id.getcode_button:
                        phoneString = phoneActv.getText().toString().trim();
                        if (!phoneString.equals("")) {
                            // Both patterns allow optional parentheses around the first three
                            // digits and an optional dash or space between groups; they total
                            // eleven digits split 3-3-5 or 3-4-4. Example: "138 1234 5678" matches
                            // the second pattern and "13812345678" matches both.
                            String expression = "^\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{5})$";
                            String expression2 = "^\\(?(\\d{3})\\)?[- ]?(\\d{4})[- ]?(\\d{4})$";
                            Pattern pattern = Pattern.compile(expression);
                            Matcher matcher = pattern.matcher(phoneString);
                            Pattern pattern2 = Pattern.compile(expression2);
                            Matcher matcher2 = pattern2.matcher(phoneString);
                            if (matcher.matches() || matcher2.matches()) {
                                getCode();
                            } else {
                                Util.toaster("手机格式输入有误");
                            }
                        } else {
                            Util.toaster("手机号不能为空");
                        }
                        break;
                    // 验证码登录
                    case R.id.login02:
                        // Code login reuses login(), which reads phoneActv and codeEt when isPwd
                        // is false.
                        isPwd = false;
                        login();
                        break;
                }
            } else {
                Toast.makeText(LoginAct.this, "网路不给力啊！", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    // handler接收消息
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // 隐藏
            dialog.dismiss();
            // 获取消息
            String loginContent = msg.getData().getString("Msg");
            switch (msg.what) {
                // 登录成功
                case 0:
                    Toast.makeText(LoginAct.this, "登录成功", Toast.LENGTH_SHORT)
                            .show();
                    // In this path the id comes from the message, not from a JSON field.
                    userID = loginContent;

                    saveDataToSp();
                    saveUserNameToSp();

                    Intent intent = new Intent(LoginAct.this, MainAct.class);

                    intent.putExtra("isConn", isConnect);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    //结束登陆
                    finish();
                    break;
                // 登录失败
                case 1:
                    Toast.makeText(LoginAct.this, loginContent, Toast.LENGTH_SHORT).show();
                    break;
                // 请求失败
                case ERR_DIALOG:
                    Tool.errDialog(LoginAct.this);
                    break;
            }
        }
    };


    // 子线程执行登录
    @Override
    public void run() {
        // Runs at most one request per start, because flag is cleared at the end of the body.
        while (flag) {
            String xmlStr = userLogin(userName, password);
            Message msg;
            if (xmlStr != null) {
                // 进行相关解析
                map = Tool.jsonParse(Tool.xmlParse(xmlStr));
                msg = handler.obtainMessage();
                if (map.get("Result").equals("0")) {
                    // 登录成功
                    msg.what = 0;
                } else {
                    // 登录失败
                    msg.what = 1;
                }
                Bundle data = new Bundle();
                data.putString("Msg", map.get("Msg"));
                msg.setData(data);
                handler.sendMessage(msg);
            } else {
                // 请求失败
                msg = handler.obtainMessage();
                msg.what = ERR_DIALOG;
                handler.sendMessage(msg);
            }
            flag = false;
        }
    }

    // 新建一个自定义Dialog
    public void showDialog() {
        // Replaces the shared dialog field; the handler later dismisses this instance.
        dialog = new LoadDialog(LoginAct.this, R.style.dialog);
        dialog.show();
    }

    private void login() {
        String loginType;
        //获取用户名和密码
        if (isPwd) {
            //手机号，密码
            userName = userName_et.getText().toString().trim();
            password = password_et.getText().toString().trim();
            // An empty login_type selects password login, and "msg" selects SMS code login.
            loginType = "";
        } else {
            userName = phoneActv.getText().toString().trim();
            password = codeEt.getText().toString().trim();
            loginType = "msg";
        }
        // 判断网络是否连接
        isConnect = Tool.checkNet(LoginAct.this);
        if (isConnect) {
            // Both values must be non-empty after trimming; otherwise a mode-specific toast is
            // shown and nothing is sent.
            if (!"".equals(userName) && !"".equals(password)) {
                flag = true;
                //开始登陆
                ServerConnect load_service = new ServerConnect(this, "/user/login.json") {
                    @Override
                    public void reflashUI(Map<String, Object> map) {
                        // A retcode other than 0 is ignored here, so the user stays on this
                        // screen.
                        if ((int) map.get("retcode") == 0) {
                            // 登录账号ID
                            userID = (String) JSONToJava.parseJava(map.get("data").toString()).get("userId");
                            stepnum = Integer.parseInt((String) JSONToJava.parseJava(map.get("data").toString()).get("bs_step"));
                            if (isPwd) {
                                // 登录成功，存储用户信息
                                saveDataToSp();
                                saveUserNameToSp();
                            } else {
                                // 登录成功，存储用户信息
                                sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sp.edit();
                                editor.putBoolean("isLogin", true);
                                editor.putString("userID", userID);
                                editor.commit();
                            }
                            // Example: bs_step "2" opens OnlineSecond and returns; step 0 or any
                            // value above 3 falls through to the certification check.
                            if (stepnum >= 1 && stepnum <= 3) {
                                decidego();
                                return;
                            }
                            //11表示已认证，其他表示未认证
                            boolean isAuth = false;
                            // shop_cert 11 gives isAuth true; 10 or any other number leaves it
                            // false.
                            int certnum = Integer.parseInt((String) JSONToJava.parseJava(map.get("data").toString()).get("shop_cert"));
                            if (certnum == 10) {
                                isAuth = false;
                            } else if (certnum == 11) {
                                isAuth = true;
                            }
                            Intent intent = new Intent(LoginAct.this, MainAct.class);
                            intent.putExtra("isConn", isConnect);
                            intent.putExtra("isAuth", isAuth);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                        }
                    }
                };
                // ServerConnect receives "key=value" strings; loginType decides how the server
                // reads pwd.
                load_service.execute("name=" + userName, "pwd=" + password, "login_type=" + loginType, "login_lvl=1");
            } else {
                if (isPwd) {
                    Toast.makeText(LoginAct.this, "用户名或密码不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(LoginAct.this, "用户名或验证码不能为空", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(LoginAct.this, "当前没有网络连接", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 根据步骤编号进行跳转
     */
    private void decidego() {
        Intent intent;
        // Each branch clears the task above the target and finishes this screen, so Back does not
        // return to login; steps outside 0 to 3 do nothing.
        switch (stepnum) {
            case 0:
                // 登录成功
                Toast.makeText(LoginAct.this, "登录成功", Toast.LENGTH_SHORT).show();
                intent = new Intent(LoginAct.this, MainAct.class);
                intent.putExtra("isConn", isConnect);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            case 1:
                intent = new Intent(LoginAct.this, OnlineFirst.class);
                intent.putExtra("isConn", isConnect);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            case 2:
                intent = new Intent(LoginAct.this, OnlineSecond.class);
                intent.putExtra("isConn", isConnect);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
            case 3:
                intent = new Intent(LoginAct.this, OnlineThird.class);
                intent.putExtra("isConn", isConnect);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * @param username
     * @param password
     * @return 联网成功返回相关信息，否则返回null
     */
    public String userLogin(String username, String password) {
        String requestURL = "http://www.login-service.example/services/userservice.asmx/Login";
        // Sends a UTF-8 form post with username, password and a fixed guid parameter.
        HttpPost httpPost = new HttpPost(requestURL);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("guid", "YOUR_SERVICE_GUID"));
        try {
            // 设置要提交的数据
            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            // 创建一个http客户端
            HttpClient httpClient = new DefaultHttpClient();
            // 设置超时时间
            HttpConnectionParams.setConnectionTimeout(
                    httpClient.getParams(), 5000);
            // 客户端发送请求
            HttpResponse httpResponse = httpClient.execute(httpPost);
            // 获得响应
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // 保存查询结果
                return EntityUtils.toString(httpResponse.getEntity());
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached on any non-200 status or any caught exception; run() turns null into ERR_DIALOG.
        return null;
    }

    // 对返回键的判断
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 第一次点击弹出提示框，第二次才退出
            long now = System.currentTimeMillis();
            // Example: the first press at t=0 passes because lastBackTime starts at 0, so only the
            // hint shows; a second press at 2000 ms is within the 3000 ms window, so the screen
            // exits.
            if (now - lastBackTime > SPACE_TIME) {
                lastBackTime = now;
                Toast.makeText(LoginAct.this, "再按一次返回键关闭程序",
                        Toast.LENGTH_LONG).show();
            } else {
                if (recordPwd.isChecked()) {
                    recordPwd_checked = true;
                } else {
                    recordPwd_checked = false;
                    // Clearing the password here means saveDataToSp stores "" unless auto-login is
                    // set.
                    password = "";
                }
                // 密码登录时保存
                if (isPwd) {
                    saveDataToSp();
                    saveUserNameToSp();
                }
                finish();
            }
        }
        return false;
    }


    /**
     * Shows the loading dialog, then sends the phone number; all outcomes dismiss the dialog after
     * handling, including a JSON parse failure.
     */
    private void getCode() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("tel", phoneString);
        dialog = new LoadDialog(this, R.style.dialog);
        dialog.show();
        NetRequest.JsonPost(this, "GET", "/user/login_send_msg.json", params, new PostListener() {
            @Override
            public void onResponse(String ResponseString) {
                try {
                    JSONObject jsonObject = new JSONObject(ResponseString);
                    // retcode 0 starts a 120-second countdown that ticks once per second and locks
                    // the get-code button.
                    if (jsonObject.optInt("retcode", -1) == 0) {
                        TimeCount time = new TimeCount(120000, 1000);
                        time.start();
                        Util.toaster("验证码发送成功，请注意查收！");
                    } else if (jsonObject.optInt("retcode", -1) == -1) {
                        new LoginTimeOut(LoginAct.this) {
                            @Override
                            public void reRequest() {
                                getCode();
                            }

                            @Override
                            public void reLoginError() {
                                finish();
                            }
                        }.login(2);
                    } else {
                        // Any other retcode shows the server's "msg", or a fallback text when it
                        // is absent.
                        new AlertDialog.Builder(LoginAct.this).setMessage(jsonObject.optString("msg", "服务器返回数据错误")).setNegativeButton("知道了", null).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (LoginAct.this.dialog.isShowing()) {
                    LoginAct.this.dialog.dismiss();
                }
            }
        }, new MyPostErrorListener(dialog));

    }

    /**
     * Message code for a failed request, kept apart from 0 for success and 1 for failure in the
     * handler.
     */
    private final int ERR_DIALOG = 4;
    /**
     * Window in milliseconds within which a second back press exits.
     */
    private final int SPACE_TIME = 3000;

    /**
     * Drives the get-code button during the resend wait and restores its label and clickability
     * when the wait ends.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            getcodeB.setText("获取验证码");
            getcodeB.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            getcodeB.setClickable(false);
            // Integer division floors the remaining time, so 1999 ms shows 1 second.
            getcodeB.setText("剩余" + (millisUntilFinished / 1000) + "秒");
        }
    }
}
