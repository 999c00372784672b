/*
 * Signs a user in to the server and sends them on to the player or to an update screen. onCreate
 * fills the form from saved preferences and wires the alternative-server option, the info, key
 * mapper and speed test buttons and the subscription link. It may also start a login at once.
 * attemptLogin validates the fields, builds the request with loginUrl and sends it through AQuery,
 * which hands the JSON answer to onLoginRequestData. storeLogin then saves the session, the
 * credentials and the user's services and settings, after which the callback opens the player, or
 * the new-version screen when the server names a different app version. The form values read in
 * attemptLogin are kept in fields, so the callback stores exactly what was sent.
 */
package tv.quavonia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import iptv.quavonia.tv.R;

import org.json.JSONException;
import org.json.JSONObject;

import tv.quavonia.app.activity.SpeedtestActivity;
import tv.quavonia.app.keymapper.KeyMapperActivity;
import tv.quavonia.app.utils.DeviceIdItility;
import tv.quavonia.app.utils.ServerConfig;

public class LoginActivity extends AppCompatActivity {

    /**
     * Boolean intent extra; when true, onCreate skips the automatic login even if credentials are
     * remembered.
     */
    public static final String USER_LOGOUT = "userLogout";
    /**
     * String intent extra; only the exact value "yes" sets mAutoLogin to "no" and so blocks the
     * automatic login.
     */
    public static final String ARG_NOAUTOLOGIN = "noautologin";

    private SharedPreferences mPreferences;

    /**
     * Reloaded from the form on each attemptLogin and read back in onLoginRequestData, so these
     * hold the credentials of the pending request.
     */
    private String mLogin = "";
    private String mPassword = "";
    private Boolean mRememberLogin = false;
    private EditText mLoginView;
    private EditText mPasswordView;
    private CheckBox mRememberLoginView;
    private String mError = "";
    /**
     * Stays "yes" unless the launching intent asked for no automatic login; onCreate compares it
     * as a string.
     */
    private String mAutoLogin = "yes";
    private CheckBox mChbServer;
    private EditText mEtServer;
    /**
     * Holds the alternative-server choice and address; the sign-in button saves the typed address
     * here before the login request is built.
     */
    private ServerConfig mServerConfig;
    private ImageButton ibInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getString(ARG_NOAUTOLOGIN) != null && extras.getString(ARG_NOAUTOLOGIN).equals("yes")) {
            mAutoLogin = "no";
        }

        mPreferences = AppPreferences.getPreferences(this);
        mServerConfig = new ServerConfig(this);

        // These are empty strings after a successful login with remember turned off, because
        // storeLogin writes "" then; the remember box defaults to checked on a first start.
        mLogin = mPreferences.getString("loginId", "");
        mPassword = mPreferences.getString("loginPassword", "");
        mRememberLogin = mPreferences.getBoolean("loginRemember", true);

        mLoginView = (EditText) findViewById(R.id.login);
        mLoginView.setText(mLogin);
        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView.setText(mPassword);
        mEtServer = (EditText) findViewById(R.id.etServer);
        mRememberLoginView = (CheckBox) findViewById(R.id.rememberLogin);
        mRememberLoginView.setChecked(mRememberLogin);

        View signInButton = findViewById(R.id.login_sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the alternative server on, an empty or blank address (trim turns "  " into
                // "") puts an error on the field and stops the sign-in; otherwise the address is
                // stored before logging in.
                if (mServerConfig.isUseAlternativeServer()) {
                    String server = mEtServer.getText().toString().trim();
                    mEtServer.setError(null);
                    if (TextUtils.isEmpty(server)) {
                        mEtServer.setError(getString(R.string.toats_empty_server));
                        return;
                    } else {
                        mServerConfig.setAlternativeServer(server);
                    }
                }
                checkActivationAndLogin();
            }
        });

        View resetButton = findViewById(R.id.login_reset_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoginView.setText("");
                mPasswordView.setText("");
            }
        });
        mChbServer = (CheckBox) findViewById(R.id.chbServer);
        // Each toggle saves the choice at once and shows or hides the address field.
        mChbServer.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mServerConfig.setUseAlternativeServer(isChecked);
                mEtServer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        // setChecked only calls the listener when the state actually changes, so the field's
        // visibility is also set directly here to match the saved choice.
        boolean isUseAlternativeServer = new ServerConfig(this).isUseAlternativeServer();
        mChbServer.setChecked(isUseAlternativeServer);
        mEtServer.setVisibility(isUseAlternativeServer ? View.VISIBLE : View.GONE);
        mEtServer.setText(mServerConfig.getAlternativeServer());

        findViewById(R.id.ibInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(LoginActivity.this)
                        .setTitle(R.string.text_alternative_server_part1)
                        .setMessage(R.string.text_alternative_server_part2)
                        .setCancelable(true)
                        .setPositiveButton(getString(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });

        TextView tvSubscription = (TextView) findViewById(R.id.login_subscription);
        if(tvSubscription!=null){
            tvSubscription.setText(Html.fromHtml(getString(R.string.login_subscription_text)));
            tvSubscription.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    try {
                        // Any failure to open the link, such as no app that can view it, is
                        // swallowed, so the tap then does nothing.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppParams.SUBSCRIPTION_URL));
                        startActivity(browserIntent);
                    } catch (Exception e) {}
                }
            });
        }

        boolean userLogout = getIntent().getBooleanExtra(USER_LOGOUT, false);

        // Logs in at once only when this is not a logout return, remember is on, the intent did
        // not ask for no auto-login and the appAutoLogin preference is not false; it sends the
        // credentials just put into the form.
        if (!userLogout && mRememberLogin && mAutoLogin.equals("yes") &&
                mPreferences.getBoolean("appAutoLogin", true)) {
            checkActivationAndLogin();
        }

        findViewById(R.id.btnKeyMapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, KeyMapperActivity.class);
                startActivity(intent);
            }
        });
        findViewById(R.id.btnSpeedtest).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, SpeedtestActivity.class);
                startActivity(intent);
            }
        });
    }


    /**
     * Shared entry point for the sign-in button and the automatic login; it runs attemptLogin.
     */
    private void checkActivationAndLogin() {
        attemptLogin();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.login_activity, menu);

        return true;
    }

    /**
     * Attempts AQuery to login to the server
     */
    public void attemptLogin() {
        mError = "";

        // Reset errors.
        mLoginView.setError(null);
        mPasswordView.setError(null);

        // The values come from the form, not from preferences, so edits made before pressing sign
        // in are what gets sent.
        mLogin = mLoginView.getText().toString();
        mPassword = mPasswordView.getText().toString();
        mRememberLogin = mRememberLoginView.isChecked();


        View focusView = null;
        boolean cancel = false;

        // Validate login and password.
        if (TextUtils.isEmpty(mLogin)) {
            mLoginView.setError(getString(R.string.error_field_required));
            focusView = mLoginView;
            cancel = true;
        } else if (TextUtils.isEmpty(mPassword)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (mPassword.length() < 4) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }


        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a AQuery task to
            // perform the user login attempt.
            try {
                // getCurrentFocus can return null when no view has focus; the catch lets the login
                // go on without hiding the keyboard in that case.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); // hide keyboard
            } catch (Exception ignore) {
            }

            String loginRequest = loginUrl(getApplicationContext(), mLogin, mPassword);

            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.progress_login));
            progressDialog.setIndeterminate(true);

            // AQuery calls back by method name, so onLoginRequestData must stay public with this
            // name and its (String, JSONObject, AjaxStatus) parameters; progress shows the dialog
            // while the request runs.
            AQuery aq = new AQuery(this);
            Log.d("Qhash", "attemptLogin");

            aq.progress(progressDialog).ajax(loginRequest, JSONObject.class,
                    this, "onLoginRequestData");
        }
    }

    /**
     * The login request for these credentials; ReloginActivity sends the same one.
     */
    static String loginUrl(Context context, String login, String password) {
        // appendQueryParameter encodes each value, so a login such as "a b" is sent as a%20b and
        // an & in the password cannot split the query.
        Uri.Builder urlBuilder = Uri.parse(AppParams.LOGIN_URL).buildUpon();

        urlBuilder.appendQueryParameter("login", login);
        urlBuilder.appendQueryParameter("pass", password);

        urlBuilder.appendQueryParameter("device", FlavorsParams.DEVICE);

        urlBuilder.appendQueryParameter(AppParams.DEVICE_ID, DeviceIdItility.getInstance(context).getDeviceId());

        return urlBuilder.build().toString();
    }

    /**
     * Keeps what a successful login answer gives (session, credentials, services, settings) and
     * returns "", or returns the error to show. ReloginActivity keeps its answer the same way.
     */
    static String storeLogin(Activity activity, JSONObject json, String login, String password, boolean rememberLogin) {
        // An empty string means success; callers test the result with isEmpty.
        String loginError = "";
        SharedPreferences preferences = AppPreferences.getPreferences(activity);
        if (json != null) {
            try {
                // An error object in the answer wins: its message is returned and nothing is
                // stored, so the previous session stays in preferences.
                if (json.has("error")) {
                    // Found error
                    JSONObject error = json.getJSONObject("error");
                    loginError = error.getString("message");
                } else {
                    // Data has returned
                    AppMain app = (AppMain) activity.getApplication();
                    // Keeps the whole answer on the application object so other screens can read
                    // it after this activity finishes.
                    app.loginConfig = json;

                    SharedPreferences.Editor editor = preferences.edit();
                    // A missing sid or sid_name throws JSONException, which becomes the
                    // invalid-data message below.
                    editor.putString("sessionId", json.getString("sid"));
                    editor.putString("sessionKey", json.getString("sid_name"));

                    editor.putBoolean("loginRemember", rememberLogin);
                    // With remember off, the saved login and password are blanked so the next
                    // start shows an empty form, and loginRemember false also stops the automatic
                    // login.
                    if (rememberLogin) {
                        editor.putString("loginId", login);
                        editor.putString("loginPassword", password);
                    } else {
                        editor.putString("loginId", "");
                        editor.putString("loginPassword", "");
                    }
                    // commit writes synchronously, so the session is saved before the next screen
                    // starts.
                    editor.commit();

                    AppUser user = app.getAppUser();
                    // services and settings are optional; the user object is only updated for the
                    // keys that are present.
                    if (json.has("services")) {
                        user.setServices(json.getJSONObject("services"));
                    }
                    if (json.has("settings")) {
                        user.setSettings(json.getJSONObject("settings"));
                    }
                }
            } catch (JSONException e) {
                loginError = activity.getString(R.string.toast_server_invalid_data);
            }
        } else {
            // A null answer, as AQuery delivers for a failed request or a body that is not JSON,
            // yields the response-error message.
            loginError = activity.getString(R.string.toast_server_response_error);
        }
        return loginError;
    }

    public void onLoginRequestData(String url, JSONObject json, AjaxStatus status) {
        mError = storeLogin(this, json, mLogin, mPassword, mRememberLogin);
        // On error the message is toasted and focus goes back to the login field for a retry; no
        // screen change happens.
        if (!mError.isEmpty()) {
            Toast.makeText(getApplicationContext(), mError, Toast.LENGTH_SHORT).show();
            mLoginView.requestFocus();
        } else {
            // On success, finish removes the login screen from the back stack whichever next
            // screen opens.
            if (!newVersionAvialable(json)) {
                startActivity(new Intent(this, ExoPlayerActivityNew.class));
                finish();
            } else {
                startNewVersionActivity(json.optJSONObject("android_version"));
            }
        }
    }

    private void startNewVersionActivity(JSONObject jsonVersion) {
        // optString gives "" for an absent key, so a missing link for this build's install type
        // leads to an empty install URL.
        String market = jsonVersion.optString(AppParams.InstallType.MARKET.getLinkKey());
        String site = jsonVersion.optString(AppParams.InstallType.SITE.getLinkKey());
        String atv = jsonVersion.optString(AppParams.InstallType.ANDROID_BOX.getLinkKey());
        String sbox = jsonVersion.optString(AppParams.InstallType.QUAVONIA_BOX.getLinkKey());
        String sbox2 = jsonVersion.optString(AppParams.InstallType.QUAVONIA_BOX2.getLinkKey());

        String linkUrl = "";
        // Only the link for the build's configured install type is passed on; the others are read
        // but not used.
        if (FlavorsParams.INSTALL_TYPE == AppParams.InstallType.MARKET) {
            linkUrl = market;
        } else if (FlavorsParams.INSTALL_TYPE == AppParams.InstallType.SITE) {
            linkUrl = site;
        } else if (FlavorsParams.INSTALL_TYPE == AppParams.InstallType.ANDROID_BOX) {
            linkUrl = atv;
        } else if (FlavorsParams.INSTALL_TYPE == AppParams.InstallType.QUAVONIA_BOX) {
            linkUrl = sbox;
        } else if (FlavorsParams.INSTALL_TYPE == AppParams.InstallType.QUAVONIA_BOX2) {
            linkUrl = sbox2;
        }

        // With the alternative server in use, the first occurrence of the primary host in the link
        // is swapped for the mirror host.
        if (new ServerConfig(this).isUseAlternativeServer()) {
            linkUrl = linkUrl.replaceFirst("primary.example", "mirror.example");
        }

        Intent intent = new Intent(this, NewVersionActivity.class);
        intent.putExtra("extra_install_url", linkUrl);
        startActivity(intent);
        finish();
    }

    /**
     * Returns true when the server names any version different from the installed versionName,
     * compared ignoring case. This is a difference test, not an ordering, so an older server
     * version also counts: installed "2.1" against "2.1" gives false, against "2.2" gives true.
     */
    private Boolean newVersionAvialable(JSONObject json) {
        if (json.has("android_version")) {
            JSONObject jsonVersion = json.optJSONObject("android_version");

            String appVersion = null;
            try {
                // If the package cannot be found, appVersion stays null and the method reports no
                // update.
                appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (appVersion != null) {
                if (FlavorsParams.INSTALL_TYPE == AppParams.InstallType.MARKET) {
                    String jsonName = jsonVersion.optString(AppParams.InstallType.MARKET.getVersionKey());
                    return !appVersion.equalsIgnoreCase(jsonName);
                } else if (FlavorsParams.INSTALL_TYPE == AppParams.InstallType.SITE) {
                    String jsonName = jsonVersion.optString(AppParams.InstallType.SITE.getVersionKey());
                    return !appVersion.equalsIgnoreCase(jsonName);
                } else if (FlavorsParams.INSTALL_TYPE == AppParams.InstallType.ANDROID_BOX) {
                    String jsonName = jsonVersion.optString(AppParams.InstallType.ANDROID_BOX.getVersionKey());
                    return !appVersion.equalsIgnoreCase(jsonName);
                } else if (FlavorsParams.INSTALL_TYPE == AppParams.InstallType.QUAVONIA_BOX) {
                    String jsonName = jsonVersion.optString(AppParams.InstallType.QUAVONIA_BOX.getVersionKey());
                    // A link instead of a version name means no update check
                    if (jsonName.startsWith("http")) {
                        return false;
                    }
                    return !appVersion.equalsIgnoreCase(jsonName);
                } else if (FlavorsParams.INSTALL_TYPE == AppParams.InstallType.QUAVONIA_BOX2) {
                    String jsonName = jsonVersion.optString(AppParams.InstallType.QUAVONIA_BOX2.getVersionKey());
                    return !appVersion.equalsIgnoreCase(jsonName);
                }
            }
        }
        // No android_version key, no installed version name, or an install type not listed above
        // all mean no update.
        return false;
    }
}
