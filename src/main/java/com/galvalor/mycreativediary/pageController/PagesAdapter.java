/*
 * List adapter that turns two parallel arrays, page ids and titles, into rows of
 * R.layout.page_item. Each row shows its title on a background colour chosen from its id. Ids 18
 * and 25 are coloured differently for users who are not subscribed, unless the adapter is in list
 * mode.
 */
package com.galvalor.mycreativediary.pageController;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galvalor.mycreativediary.R;
import com.galvalor.mycreativediary.VariableStorage;

public class PagesAdapter extends BaseAdapter {
    private final long[] sIds;
    private final String[] sPages;
    private final Context context;
    private final boolean isList;

    public PagesAdapter(long[] sIds, String[] sPages, Context context, boolean isList) {
        super();
        this.sIds = sIds;
        this.sPages = sPages;
        this.context = context;
        this.isList = isList;
    }

    @Override
    public int getCount() {
        // The row count follows sPages, so sIds must be at least as long or getItemId throws.
        return sPages.length;
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no item object, so callers identify a row through getItemId.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return sIds[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when one is given, and a new one is inflated only otherwise.
        if (convertView == null) {
            LayoutInflater infltr = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infltr.inflate(R.layout.page_item, null);
        }

        TextView tv = convertView.findViewById(R.id.page_title);

        tv.setText(sPages[position]);

        switch ((int) sIds[position]) {
            case -1:
                tv.setBackgroundColor(context.getResources()
                        .getColor(R.color.work));
                break;
            case 25:
            case 18:
                if (!VariableStorage.bSubscribed && !isList)
                    tv.setBackgroundColor(context.getResources()
                            .getColor(R.color.off));
                else tv.setBackgroundColor(0xffffff);
                break;
            default:
                // 0xffffff has a zero alpha byte, so this background is fully transparent.
                tv.setBackgroundColor(0xffffff);
        }
        return convertView;
    }

}
