/*
 * Dialog that shows one button per format string and reports the chosen one back to its target
 * fragment. getInstance stores the formats and the video id in the arguments, and onCreate reads
 * them back, so they survive recreation. Each button sends both values to the target's
 * onActivityResult and then dismisses the dialog.
 */
package tv.quavonia.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import iptv.quavonia.tv.R;

public class FormatDialog extends DialogFragment {
    private String[] items;
    private String videoId;

    /**
     * Values travel in arguments rather than constructor parameters because the framework
     * recreates fragments with the no-argument constructor.
     */
    public static FormatDialog getInstance(String vid, String[] dialogItems) {
        FormatDialog newFragment = new FormatDialog();

        Bundle args = new Bundle();
        args.putStringArray("data", dialogItems);
        args.putString("id", vid);
        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = getArguments().getStringArray("data");
        videoId = getArguments().getString("id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        getDialog().setTitle(R.string.format_dialog_title);
        View v = inflater.inflate(R.layout.dialog_format_choose, container, false);

        LinearLayout llFormats = (LinearLayout) v.findViewById(R.id.llFormats);

        for (int i=0; i < items.length; i++) {
            final String format = items[i];
            Button but = new Button(getActivity());

            // Upper-casing is for display only; the extra keeps the original string, e.g. the
            // label shows "MP4" but "mp4" is sent.
            but.setText(format.toUpperCase());
            but.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("data", format);
                    intent.putExtra("id", videoId);
                    // Calls the target directly, so setTargetFragment must be called before the
                    // dialog is shown; otherwise getTargetFragment returns null.
                    getTargetFragment().onActivityResult(getTargetRequestCode(),
                            Activity.RESULT_OK, intent);
                    dismiss();
                }
            });

            llFormats.addView(but);
        }

        return v;
    }
}
