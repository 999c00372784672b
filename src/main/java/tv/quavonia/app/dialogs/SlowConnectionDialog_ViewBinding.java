/*
 * Wires SlowConnectionDialog's bound fields and click handlers to the views in its window. The
 * constructor looks up the checkbox and both buttons, stores them in the target, and attaches
 * debouncing click listeners that call onSpeedTestClick and onCloseClick. The views that carry
 * listeners are kept in fields so unbind can detach them; unbind clears everything once and throws
 * on a second call.
 */
package tv.quavonia.app.dialogs;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import iptv.quavonia.tv.R;

public class SlowConnectionDialog_ViewBinding implements Unbinder {
  private SlowConnectionDialog target;

  private View view2131296324;

  private View view2131296312;

  @UiThread
  public SlowConnectionDialog_ViewBinding(SlowConnectionDialog target) {
    // Searches from the dialog's decor view, so the dialog's content must already be set when this
    // runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SlowConnectionDialog_ViewBinding(final SlowConnectionDialog target, View source) {
    this.target = target;

    View view;
    // The findRequired lookups throw if a view is missing or has the wrong type; the string names
    // the field or method for that error message.
    target.mCheckBox = Utils.findRequiredViewAsType(source, R.id.chBSlow, "field 'mCheckBox'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.btnSpeedtest, "field 'mBtnSpeedtest' and method 'onSpeedTestClick'");
    target.mBtnSpeedtest = Utils.castView(view, R.id.btnSpeedtest, "field 'mBtnSpeedtest'", Button.class);
    // Kept only so unbind can remove the listener later.
    view2131296324 = view;
    // The debouncing listener drops rapid repeat clicks, so a double press starts the speed test
    // at most once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSpeedTestClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnClose, "method 'onCloseClick'");
    view2131296312 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCloseClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SlowConnectionDialog target = this.target;
    // Because target is nulled on the first call, a second unbind fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCheckBox = null;
    target.mBtnSpeedtest = null;

    view2131296324.setOnClickListener(null);
    view2131296324 = null;
    view2131296312.setOnClickListener(null);
    view2131296312 = null;
  }
}
