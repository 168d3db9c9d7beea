/*
 * Shows a list of two or three sharing modes and reports the tapped row's position, which is the
 * mode, to the listener before dismissing itself. newInstance stores in the arguments whether the
 * public row is shown and which mode is current. onCreateView reads these to size the list and
 * flag the current row. The listener is set separately and held only in a field.
 */
package com.caltefen.sharlibs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the sharing modes and reports the one tapped: 0 only me, 1 all friends, 2 public. The
 * row's position is its mode, and the current mode is flagged.
 */
public class ShareDialog extends DialogFragment {

    public interface ShareDialogListener {
        void onShareDialogComplete(int sharingMode);
    }

    private static final String WITH_PUBLIC = "with_public";
    private static final String SHARING_MODE = "sharing_mode";

    /**
     * ICONS, NAMES and REMARKS are indexed by mode, so all three must stay in the order only me,
     * all friends, public.
     */
    private static final int[] ICONS = { R.drawable.sharing_only_me, R.drawable.sharing_all_friends,
            R.drawable.ic_public };
    private static final int[] NAMES = { R.string.sharing_mode_onlyme_str3,
            R.string.sharing_mode_all_friends3, R.string.sharing_mode_public3 };
    private static final int[] REMARKS = { R.string.sharing_mode_onlyme_str_rem3,
            R.string.sharing_mode_all_friends_rem3, R.string.sharing_mode_public_rem3 };

    /**
     * The listener is not kept in the arguments, so a dialog the system recreates has no listener
     * until setShareDialogListener is called again; a tap then only dismisses.
     */
    private ShareDialogListener m_listener;

    /**
     * The public row is listed when withPublic is set. The first three flags are not read; their
     * callers pass false.
     */
    public static ShareDialog newInstance(boolean flag1, boolean flag2, boolean flag3,
            boolean withPublic, int sharingMode) {
        ShareDialog dialog = new ShareDialog();
        Bundle args = new Bundle();
        args.putBoolean(WITH_PUBLIC, withPublic);
        args.putInt(SHARING_MODE, sharingMode);
        dialog.setArguments(args);
        return dialog;
    }

    public void setShareDialogListener(ShareDialogListener listener) {
        m_listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has its own title.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.share_dialog_layout, container, false);
        // The arguments exist only when the dialog is made through newInstance. Setting the count
        // to 2 hides public because it is the last row; a current mode of 2 without the public row
        // leaves no row flagged.
        final int count = getArguments().getBoolean(WITH_PUBLIC) ? 3 : 2;
        final int current = getArguments().getInt(SHARING_MODE);
        ListView list = (ListView) view.findViewById(R.id.share_dialog_list_view);
        list.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return count;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused, and every view in the row is reset, so no content from
                // an earlier position remains.
                View v = convertView != null ? convertView : getActivity().getLayoutInflater()
                        .inflate(R.layout.other_file_prop_item, parent, false);
                ((ImageView) v.findViewById(R.id.lst_shr_mode_item_pic)).setImageResource(ICONS[position]);
                ((TextView) v.findViewById(R.id.lst_shr_mode_name)).setText(NAMES[position]);
                ((TextView) v.findViewById(R.id.lst_shr_mode_rem)).setText(REMARKS[position]);
                // INVISIBLE keeps the flag's space, and setting it on every call clears the flag
                // on a recycled row that is not current.
                v.findViewById(R.id.lst_chekingFlagImgV).setVisibility(
                        position == current ? View.VISIBLE : View.INVISIBLE);
                return v;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position is reported as the mode, and the dialog is dismissed whether or not
                // a listener is set.
                if (m_listener != null) {
                    m_listener.onShareDialogComplete(position);
                }
                dismiss();
            }
        });
        return view;
    }
}
