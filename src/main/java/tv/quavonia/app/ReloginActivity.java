package tv.quavonia.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import iptv.quavonia.tv.R;

import org.json.JSONObject;

/**
 * Started by any screen on error code "12". Signs in again with the stored login and password,
 * sending LoginActivity's request and keeping the answer the way LoginActivity does, then finishes
 * so the screen that asked is shown again. Without a stored login, or when the login fails, the
 * login screen opens instead.
 */
public class ReloginActivity extends AppCompatActivity {

    private String mLogin = "";
    private String mPassword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences preferences = AppPreferences.getPreferences(this);
        mLogin = preferences.getString("loginId", "");
        mPassword = preferences.getString("loginPassword", "");

        if (TextUtils.isEmpty(mLogin) || TextUtils.isEmpty(mPassword)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_login));
        progressDialog.setIndeterminate(true);

        String url = LoginActivity.loginUrl(getApplicationContext(), mLogin, mPassword);
        new AQuery(this).progress(progressDialog).ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                onLoginRequestData(json);
            }
        });
    }

    private void onLoginRequestData(JSONObject json) {
        // Only a stored login gets here, so it stays stored.
        String error = LoginActivity.storeLogin(this, json, mLogin, mPassword, true);
        if (!error.isEmpty()) {
            Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            // The stored login did not sign in, so the login screen shows it without sending it
            // again by itself.
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra(LoginActivity.ARG_NOAUTOLOGIN, "yes");
            startActivity(intent);
        }
        finish();
    }
}
