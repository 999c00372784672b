/*
 * Text view that shows the installed app's versionName, optionally wrapped in a format template
 * given as an XML attribute. Each constructor calls init after super. init reads the template,
 * then either fills the text from the package manager or, in the layout editor, shows a
 * placeholder.
 */
package tv.quavonia.app.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import iptv.quavonia.tv.R;

import java.util.Locale;

public class VersionView extends TextView {

    public VersionView(Context context) {
        super(context);
        init(context, null);
    }

    public VersionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public VersionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(21)
    public VersionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Only the versionTemplate attribute is read, as a format template, and the array is recycled
     * straight after.
     */
    private void init(Context context, AttributeSet attrs) {
        String template = null;
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VersionView);
            template = typedArray.getString(R.styleable.VersionView_versionTemplate);
            typedArray.recycle();
        }

        // In edit mode the package lookup is skipped, and the raw template or "version" is shown.
        if (!isInEditMode()) {
            setVersion(template);
        } else {
            setText(template == null ? "version" : template);
        }
    }

    private void setVersion(String template) {
        try {
            String version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;

            // A null versionName comes out here as the text "null".
            String resultVersion = String.format(Locale.getDefault(), "%s", version);
            if (template != null) {
                // The template's first specifier must accept a string. For example, "Version %s"
                // with "1.2" gives "Version 1.2", while a %d specifier would throw.
                setText(String.format(template, resultVersion));
            } else {
                // Without a template, "1.2" is shown as "v.1.2".
                setText(String.format("v.%s", resultVersion));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // не найдено
        }
    }
}
