/*
 * Connects SpeedtestActivity to its layout. The constructor finds each view by id under the given
 * root, casts it and stores it in the activity's fields, then gives the three buttons listeners
 * that call onBtnStartClicked, onBtnCloseClicked and onBtnServerClicked. The button views are also
 * kept here so unbind can remove those listeners and clear the activity's fields.
 * DebouncingOnClickListener drops a click that follows another too quickly, so a double tap runs a
 * handler once.
 */
package tv.quavonia.app.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import iptv.quavonia.tv.R;

public class SpeedtestActivity_ViewBinding implements Unbinder {
    private SpeedtestActivity target;

    /**
     * The three button views, kept only so unbind can detach their listeners.
     */
    private View view2131296325;
    private View view2131296312;
    private View view2131296321;

    /**
     * Uses the window's decor view as the root, so ids are looked up across the whole activity
     * layout.
     */
    @UiThread
    public SpeedtestActivity_ViewBinding(SpeedtestActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public SpeedtestActivity_ViewBinding(final SpeedtestActivity target, View source) {
        this.target = target;

        View view;
        // Each lookup fails at bind time, naming the quoted field, if the layout lacks the id or
        // the view has another type.
        target.mRvServers = Utils.findRequiredViewAsType(source, R.id.rvServers, "field 'mRvServers'", RecyclerView.class);
        view = Utils.findRequiredView(source, R.id.btnStart, "field 'mBtnStart' and method 'onBtnStartClicked'");
        target.mBtnStart = Utils.castView(view, R.id.btnStart, "field 'mBtnStart'", Button.class);
        view2131296325 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBtnStartClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnClose, "field 'mBtnClose' and method 'onBtnCloseClicked'");
        target.mBtnClose = Utils.castView(view, R.id.btnClose, "field 'mBtnClose'", Button.class);
        view2131296312 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBtnCloseClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.btnSetServer, "field 'mBtnServer' and method 'onBtnServerClicked'");
        target.mBtnServer = Utils.castView(view, R.id.btnSetServer, "field 'mBtnServer'", Button.class);
        view2131296321 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBtnServerClicked();
            }
        });
        target.mTvResult = Utils.findRequiredViewAsType(source, R.id.tvResult, "field 'mTvResult'", TextView.class);
    }

    /**
     * Clears the activity's view fields and the button listeners so neither keeps the views; a
     * second call finds target null and throws.
     */
    @Override
    @CallSuper public void unbind() {
        SpeedtestActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRvServers = null;
        target.mBtnStart = null;
        target.mBtnClose = null;
        target.mBtnServer = null;
        target.mTvResult = null;

        view2131296325.setOnClickListener(null);
        view2131296325 = null;
        view2131296312.setOnClickListener(null);
        view2131296312 = null;
        view2131296321.setOnClickListener(null);
        view2131296321 = null;
    }
}
