/*
 * Hosts the login, registration, real-name verification and agreement-viewer panels in one layout
 * and switches between them by toggling visibility. Button handlers check the input, store the
 * account or ID number in GlobalConst and hand the request to HttpManager. Results come back as
 * broadcasts to three inner receivers, registered in onCreate and removed in onDestroy. Login and
 * registration replies go to CheckISRealName, which opens the verification panel, starts
 * MainActivity with the session id, or shows the underage hint. A verification reply enters the
 * game with the saved id.
 */
package com.example.summonpluaclient;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

public class LoginActivity extends AppCompatActivity {
    /**
     * Storage permissions requested at startup under request code 3.
     */
    private static String[] PERMISSION_STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private static int REQUEST_PERMISSION_CODE = 3;
    private EditText IDCardInput;
    private String TAG = "LoginActivity";
    private TextView changePassWordText;
    private ImageView closeMask;
    private TextView comfirmHintText;
    private Button gotoResignBtn;
    private ImageView imageView;
    private ConstraintLayout linearLayout;
    private Button loginBtn;
    private ConstraintLayout loginGroup;
    /**
     * Receivers are built with the activity, so the same instances are registered in onCreate and
     * unregistered in onDestroy.
     */
    private LoginMsgReceiver loginMsgReceiver = new LoginMsgReceiver();
    private EditText passwordInput;
    private WebView protoWebView;
    private EditText reAccountInput;
    private EditText reComfirmPasswordInput;
    private EditText rePasswordInput;
    private Button resignBtn;
    private ResignMsgReceiver resignMsgReceiver = new ResignMsgReceiver();
    private ConstraintLayout resignGroup;
    private Button returnLoginBtn;
    private TextView textView4;
    private TextView textView5;
    private EditText userAccountInput;
    private EditText userNameInput;
    private CheckBox userProtoCheckBox;
    private ConstraintLayout userProtoGroup;
    private TextView userProtoText;
    private Button verifyBtn;
    private VerifyMsgRecevier verifyMsgRecevier = new VerifyMsgRecevier();
    private ConstraintLayout VerificationGroup;
    private ConstraintLayout webViewGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            // permitAll lifts StrictMode's checks, including those on network use, for this main
            // thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Must come before CreateMsgReceiver, because the action names it registers are built from
        // the prefix set here.
        GlobalConst.InitGlobalConst(this);
        this.linearLayout = (ConstraintLayout) findViewById(R.id.linearLayout);
        this.imageView = (ImageView) findViewById(R.id.imageView);
        this.webViewGroup = (ConstraintLayout) findViewById(R.id.webViewGroup);
        this.closeMask = (ImageView) findViewById(R.id.closeMask);
        this.protoWebView = (WebView) findViewById(R.id.protoWebView);
        this.VerificationGroup = (ConstraintLayout) findViewById(R.id.VerificationGroup);
        this.userNameInput = (EditText) findViewById(R.id.userNameInput);
        this.IDCardInput = (EditText) findViewById(R.id.IDCardInput);
        this.verifyBtn = (Button) findViewById(R.id.verifyBtn);
        this.resignGroup = (ConstraintLayout) findViewById(R.id.resignGroup);
        this.reAccountInput = (EditText) findViewById(R.id.reAccountInput);
        this.textView4 = (TextView) findViewById(R.id.textView4);
        this.rePasswordInput = (EditText) findViewById(R.id.rePasswordInput);
        this.textView5 = (TextView) findViewById(R.id.textView5);
        this.reComfirmPasswordInput = (EditText) findViewById(R.id.reComfirmPasswordInput);
        this.comfirmHintText = (TextView) findViewById(R.id.comfirmHintText);
        this.resignBtn = (Button) findViewById(R.id.resignBtn);
        this.userProtoGroup = (ConstraintLayout) findViewById(R.id.userProtoGroup);
        this.userProtoCheckBox = (CheckBox) findViewById(R.id.userProtoCheckBox);
        this.userProtoText = (TextView) findViewById(R.id.userProtoText);
        this.returnLoginBtn = (Button) findViewById(R.id.returnLoginBtn);
        this.loginGroup = (ConstraintLayout) findViewById(R.id.loginGroup);
        this.userAccountInput = (EditText) findViewById(R.id.userAccountInput);
        this.passwordInput = (EditText) findViewById(R.id.passwordInput);
        this.changePassWordText = (TextView) findViewById(R.id.changePassWordText);
        this.loginBtn = (Button) findViewById(R.id.loginBtn);
        this.gotoResignBtn = (Button) findViewById(R.id.gotoResignBtn);
        ChangeTextflow();
        CreateMsgReceiver();
        GetPermission(this);
    }

    public void OnGotoLogin(View view) {
        this.loginGroup.setVisibility(View.VISIBLE);
        this.resignGroup.setVisibility(View.INVISIBLE);
    }

    public void OnGotoResign(View view) {
        this.loginGroup.setVisibility(View.INVISIBLE);
        this.resignGroup.setVisibility(View.VISIBLE);
    }

    /**
     * Returns to the login panel from either other panel; GlobalConst.SID keeps whatever value it
     * had.
     */
    public void OnCancelBtn(View view) {
        this.VerificationGroup.setVisibility(View.INVISIBLE);
        this.resignGroup.setVisibility(View.INVISIBLE);
        this.loginGroup.setVisibility(View.VISIBLE);
    }

    /**
     * An empty account or password stops with a toast before any request; the account is stored
     * globally only once both are present.
     */
    public void onLoginBtn(View view) {
        String account = this.userAccountInput.getText().toString();
        String pwd = this.passwordInput.getText().toString();
        if (account.isEmpty()) {
            Toast.makeText(this, "请输入账号", Toast.LENGTH_SHORT).show();
            return;
        }
        if (pwd.isEmpty()) {
            Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
            return;
        }
        GlobalConst.USERACCOUNT = account;
        HttpManager.Ins().SendLogin(this, account, pwd);
    }

    public void onResignBtn(View view) {
        String account = this.reAccountInput.getText().toString();
        if (account.isEmpty()) {
            Toast.makeText(this, "请输入账号", Toast.LENGTH_SHORT).show();
            return;
        }
        String pwd = this.rePasswordInput.getText().toString();
        String comfirmPwd = this.reComfirmPasswordInput.getText().toString();
        // A mismatch shows the red hint and stops. An empty password with an empty confirmation
        // passes this check.
        if (!comfirmPwd.equals(pwd)) {
            this.comfirmHintText.setTextColor(Color.RED);
            this.comfirmHintText.setText("密码输入不一致");
            return;
        }
        // Registration also requires the agreement box to be ticked.
        boolean isProto = this.userProtoCheckBox.isChecked();
        if (!isProto) {
            Toast.makeText(this, "请勾选用户协议与隐私政策", Toast.LENGTH_SHORT).show();
            return;
        }
        GlobalConst.USERACCOUNT = account;
        HttpManager.Ins().SendResign(this, account, pwd);
    }

    public void OnVerifyBtn(View view) {
        String userName = this.userNameInput.getText().toString();
        String userIDCard = this.IDCardInput.getText().toString();
        if (userName.isEmpty()) {
            Toast.makeText(this, "请输入姓名", Toast.LENGTH_SHORT).show();
        } else if (userIDCard.isEmpty()) {
            Toast.makeText(this, "请输入身份证号码", Toast.LENGTH_SHORT).show();
        } else {
            // The ID number is saved before the request because SendVerification's reply handler
            // reads GlobalConst.IDCODE for the adult check. GlobalConst.SID was set by
            // CheckISRealName when this panel opened.
            GlobalConst.IDCODE = userIDCard;
            HttpManager.Ins().SendVerification(this, GlobalConst.SID, userName, userIDCard);
        }
    }

    public void OnCloseMaskTouch(View view) {
        // Hides only the viewer panel; the loaded page stays in the WebView.
        this.webViewGroup.setVisibility(View.INVISIBLE);
    }

    private void ChangeTextflow() {
        this.userProtoText.setText(GetclickableSpan());
        // LinkMovementMethod is what routes taps on the text to the ClickableSpans.
        this.userProtoText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private SpannableString GetclickableSpan() {
        // Span ranges are end-exclusive character indexes: 10 to 16 covers the first bracketed
        // title with its brackets, and 17 to 23 covers the second. Changing this text requires
        // recounting them.
        SpannableString spannableString = new SpannableString("登录或注册表示您同意《用户协议》与《隐私政策》");
        spannableString.setSpan(new UnderlineSpan(), 10, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Each clickable range opens its own URL from string resources.
                OpenProtoView(getResources().getString(R.string.url_userProto));
            }
        }, 10, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), 10, 16, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), 17, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                OpenProtoView(getResources().getString(R.string.url_privacy));
            }
        }, 17, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), 17, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * The viewer panel becomes visible only when a page finishes loading, so nothing is shown
     * while it loads.
     */
    private void OpenProtoView(String url) {
        this.protoWebView.loadUrl(url);
        this.protoWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url2) {
                super.onPageFinished(view, url2);
                LoginActivity.this.webViewGroup.setVisibility(View.VISIBLE);
            }
        });
    }

    public void GetPermission(Activity activity) {
        // Runtime requests run only above API 21. The whole array is requested once per missing
        // permission, so with both missing the same request is made twice.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            for (int i = 0; i < PERMISSION_STORAGE.length; i++) {
                if (ActivityCompat.checkSelfPermission(activity, PERMISSION_STORAGE[i]) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, PERMISSION_STORAGE, REQUEST_PERMISSION_CODE);
                }
            }
        }
    }

    private void CreateMsgReceiver() {
        AddMsgReceiver(HttpRecieverBroadcast.getResignCallback(), this.resignMsgReceiver);
        AddMsgReceiver(HttpRecieverBroadcast.getLoginCallback(), this.loginMsgReceiver);
        AddMsgReceiver(HttpRecieverBroadcast.getVerifyCallback(), this.verifyMsgRecevier);
    }

    private void AddMsgReceiver(String name, BroadcastReceiver receiver) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(name);
        // Only senders holding CALLBACK_PERMISSION reach these receivers. A null scheduler runs
        // onReceive on the main thread, which lets the receivers change views directly.
        registerReceiver(receiver, intentFilter, HttpRecieverBroadcast.CALLBACK_PERMISSION, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // All three receivers registered in onCreate are removed here, so none outlives the
        // activity.
        unregisterReceiver(this.resignMsgReceiver);
        unregisterReceiver(this.loginMsgReceiver);
        unregisterReceiver(this.verifyMsgRecevier);
    }

    /**
     * Not verified: shows the verification panel and keeps the sid for the later request. Verified
     * with flag 1: enters the game. Verified with flag 0 or -1: shows the underage hint and stays.
     * Example: a login reply with an ID number whose date failed to parse keeps -1 and gets the
     * hint.
     */
    private void CheckISRealName(boolean result, String sid, int adultFlag) {
        if (!result) {
            this.VerificationGroup.setVisibility(View.VISIBLE);
            this.resignGroup.setVisibility(View.INVISIBLE);
            this.loginGroup.setVisibility(View.INVISIBLE);
            GlobalConst.SID = sid;
        } else if (adultFlag == 1) {
            EnterGame(sid);
        } else {
            Toast.makeText(this, getString(R.string.str_childHint), Toast.LENGTH_SHORT).show();
        }
    }

    private void CheckISAdult(String idCard, String userName) {
    }

    private void EnterGame(String sid) {
        // The session id goes out under the lowercase "sid" extra; finish removes this activity,
        // so Back does not return to login.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("sid", sid);
        startActivity(intent);
        finish();
    }

    private class ResignMsgReceiver extends BroadcastReceiver {
        private ResignMsgReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String sid = intent.getStringExtra("Sid");
            // A missing AdultFlag defaults to 0. SendResign sends -1 and false, which opens the
            // verification panel.
            int adultFlag = intent.getIntExtra("AdultFlag", 0);
            boolean isRealName = intent.getBooleanExtra("IsRealName", false);
            LoginActivity.this.CheckISRealName(isRealName, sid, adultFlag);
        }
    }

    private class LoginMsgReceiver extends BroadcastReceiver {
        private LoginMsgReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String sid = intent.getStringExtra("Sid");
            // Handled exactly like registration; the two receivers differ only in the action they
            // are registered for.
            int adultFlag = intent.getIntExtra("AdultFlag", 0);
            boolean isRealName = intent.getBooleanExtra("IsRealName", false);
            LoginActivity.this.CheckISRealName(isRealName, sid, adultFlag);
        }
    }

    private class VerifyMsgRecevier extends BroadcastReceiver {
        private VerifyMsgRecevier() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The verification broadcast carries no extras, so the game starts with
            // GlobalConst.SID, which was stored when the verification panel opened.
            LoginActivity.this.EnterGame(GlobalConst.SID);
        }
    }
}
