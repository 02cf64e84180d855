/*
 * Renders FileItem rows for the file explorer list, reading the list passed in by reference so the
 * activity's changes appear after notifyDataSetChanged. Directory rows get a dark name, a 48dp
 * indent, no checkbox and either a folder or an SD icon. File rows get a grey name, a 16dp indent,
 * a checkbox showing isChecked and no icon. Row views are recycled, with their child views cached
 * in a Holder tag.
 */
package net.daum.android.solcalendar;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import net.daum.android.solcalendar.file.FileItem;
import net.daum.android.solcalendar.util.CommonUtils;

public class FileExplorerAdapter extends BaseAdapter {
    private Context context;
    private List<FileItem> items;

    public FileExplorerAdapter(Context context, List<FileItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0; callers such as onItemClick use the position instead.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Holder holder = null;

        // A new row is inflated only when there is no recycled view; its child lookups are stored
        // once in the Holder so later binds skip findViewById.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.file_explorer_row, null, false);
            holder = new Holder();
            holder.check = (CheckBox)convertView.findViewById(R.id.file_explorer_item_check);
            holder.icon = (ImageView)convertView.findViewById(R.id.file_explorer_item_icon);
            holder.icon_sd = (ImageView)convertView.findViewById(R.id.file_explorer_item_icon_sd);
            holder.name = (TextView)convertView.findViewById(R.id.file_explorer_item_name);

            convertView.setTag(holder);
        } else {
            holder = (Holder)convertView.getTag();
        }

        FileItem fileItem = items.get(position);

        // A recycled row may still show a previous item's check, so it is cleared before binding.
        // Directory rows stay unchecked.
        holder.check.setChecked(false);

        // A fresh params copy is made for each bind, and both branches set leftMargin. Without
        // that, a recycled row would keep the indent of its previous item type.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(holder.name.getLayoutParams());

        if (fileItem != null) {
            if (fileItem.isDirectory()) {
                holder.name.setTextColor(Color.parseColor("#1E1F22"));
                lp.leftMargin = CommonUtils.convertDipToPixels(context, 48f);
                holder.name.setLayoutParams(lp);
                holder.check.setVisibility(View.GONE);

                holder.icon.setVisibility(View.VISIBLE);
                // SD storage entries swap the folder icon for the SD icon; both icon views are set
                // explicitly because the row may be recycled.
                if (fileItem.isSdcard()) {
                	
                	holder.icon.setVisibility(View.GONE);
                	holder.icon_sd.setVisibility(View.VISIBLE);
                } else {
                	holder.icon.setVisibility(View.VISIBLE);
                	holder.icon_sd.setVisibility(View.GONE);
                }
            } else {
                holder.name.setTextColor(Color.parseColor("#616672"));
                lp.leftMargin = CommonUtils.convertDipToPixels(context, 16f);
                holder.name.setLayoutParams(lp);
                holder.check.setVisibility(View.VISIBLE);
                holder.check.setChecked(fileItem.isChecked());

                holder.icon.setVisibility(View.GONE);
                holder.icon_sd.setVisibility(View.GONE);
            }

            holder.name.setText(fileItem.getName());
        }

        return convertView;
    }

    /**
     * Cached child views of one row, stored as the row's tag.
     */
    private static class Holder {
        CheckBox check;
        ImageView icon;
        ImageView icon_sd;
        TextView name;
    }
}
