/*
 * Shows a full-width, non-dimming dialog pinned to the top end of the screen. From it the user can
 * open the speed test screen, close it, or tick a checkbox that stores the "slow_remind"
 * preference. onCreate sets up the window, inflates the layout and binds the views through
 * ButterKnife; the checkbox listener and both click handlers depend on those bound fields.
 * mContext is the constructor's context and is used both for the preferences and to start
 * SpeedtestActivity.
 */
package tv.quavonia.app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import iptv.quavonia.tv.R;

import tv.quavonia.app.AppPreferences;
import tv.quavonia.app.activity.SpeedtestActivity;

public class SlowConnectionDialog extends Dialog {

    @BindView(R.id.chBSlow)
    CheckBox mCheckBox;
    @BindView(R.id.btnSpeedtest)
    Button mBtnSpeedtest;
    private Context mContext;

    public SlowConnectionDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();

        // END follows layout direction, so the dialog sits at the top right in left-to-right
        // locales; clearing FLAG_DIM_BEHIND leaves the screen behind undimmed.
        wlp.gravity = Gravity.END | Gravity.TOP;
        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
        setContentView(R.layout.dialog_slow_connection);
        // Binding must come after setContentView because the views are looked up in the inflated
        // layout; mCheckBox and mBtnSpeedtest are null until this runs.
        ButterKnife.bind(this);

        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The stored value is inverted: checking the box writes false, so a true
                // slow_remind means the reminder is still wanted.
                AppPreferences.getPreferences(mContext).edit()
                        .putBoolean("slow_remind", !isChecked).apply();
            }
        });

        // Gives the speed test button initial focus instead of the checkbox.
        mBtnSpeedtest.requestFocus();
    }

    @OnClick(R.id.btnSpeedtest)
    void onSpeedTestClick() {
        // Dismisses first so the dialog is gone when SpeedtestActivity opens.
        dismiss();
        Intent intent = new Intent(mContext, SpeedtestActivity.class);
        mContext.startActivity(intent);
    }

    @OnClick(R.id.btnClose)
    void onCloseClick() {
        dismiss();
    }
}
