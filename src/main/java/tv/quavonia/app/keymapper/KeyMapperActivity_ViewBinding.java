/*
 * Connects KeyMapperActivity's list field and its Save and Reset handlers to views under the
 * activity's decor view, attaching debouncing click listeners that call onSave and onReset. The
 * views with listeners are kept in fields so unbind can detach them; unbind nulls the target and
 * throws on a second call.
 */
package tv.quavonia.app.keymapper;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import iptv.quavonia.tv.R;

public class KeyMapperActivity_ViewBinding implements Unbinder {
  private KeyMapperActivity target;

  private View view2131296320;

  private View view2131296316;

  @UiThread
  public KeyMapperActivity_ViewBinding(KeyMapperActivity target) {
    // Searches from the window's decor view, so the activity's content view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public KeyMapperActivity_ViewBinding(final KeyMapperActivity target, View source) {
    this.target = target;

    View view;
    // Throws if the list view is missing or is not a ListView.
    target.mListView = Utils.findRequiredViewAsType(source, R.id.listKeys, "field 'mListView'", ListView.class);
    view = Utils.findRequiredView(source, R.id.btnSave, "method 'onSave'");
    view2131296320 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSave();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnKeysReset, "method 'onReset'");
    view2131296316 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onReset();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    KeyMapperActivity target = this.target;
    // A second unbind fails here because target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;

    view2131296320.setOnClickListener(null);
    view2131296320 = null;
    view2131296316.setOnClickListener(null);
    view2131296316 = null;
  }
}
