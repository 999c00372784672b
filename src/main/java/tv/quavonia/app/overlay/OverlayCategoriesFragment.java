package tv.quavonia.app.overlay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import iptv.quavonia.tv.R;

import java.util.ArrayList;

import tv.quavonia.app.adapters.CategoriesAdapter;
import tv.quavonia.app.content.HeaderWithIndex;

/**
 * Lists the channel groups in the left pane. A pick sends the group's row index in the channel
 * list to the target fragment as the int extra "data", so the channel list opens at that group.
 */
public class OverlayCategoriesFragment extends Fragment {

    private ArrayList<HeaderWithIndex> mCategories;

    /**
     * The categories may be null when the channel list has not reported yet; the list is then
     * empty.
     */
    public static OverlayCategoriesFragment newInstance(ArrayList<HeaderWithIndex> categories) {
        OverlayCategoriesFragment fragment = new OverlayCategoriesFragment();
        Bundle args = new Bundle();
        args.putSerializable("data", categories);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mCategories = (ArrayList<HeaderWithIndex>) getArguments().getSerializable("data");
        }
        if (mCategories == null) {
            mCategories = new ArrayList<>();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_categories, container, false);

        final ListView listView = (ListView) view.findViewById(R.id.lvCategories);
        listView.setAdapter(new CategoriesAdapter(getActivity(), mCategories));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HeaderWithIndex header = (HeaderWithIndex) parent.getItemAtPosition(position);
                Intent intent = new Intent();
                intent.putExtra("data", header.index.intValue());
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            }
        });
        // Posted so focus is requested after the list has laid out its rows.
        view.post(new Runnable() {
            @Override
            public void run() {
                listView.requestFocus();
            }
        });
        return view;
    }
}
