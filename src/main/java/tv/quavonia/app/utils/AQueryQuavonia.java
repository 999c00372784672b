/*
 * Subclass of AQuery that adds no behaviour: each of its four constructors forwards its arguments
 * to the matching AQuery constructor.
 */
package tv.quavonia.app.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.androidquery.AQuery;

public class AQueryQuavonia extends AQuery {
    public AQueryQuavonia(Activity act) {
        super(act);
    }

    public AQueryQuavonia(Activity act, View root) {
        super(act, root);
    }

    public AQueryQuavonia(Context context) {
        super(context);
    }

    public AQueryQuavonia(View root) {
        super(root);
    }
}
