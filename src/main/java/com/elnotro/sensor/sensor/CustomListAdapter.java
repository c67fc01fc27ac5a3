/*
 * Renders each list row from four parallel lists that share one index: title, description, MAC
 * text and value. getView inflates a new row on every call, fills four text views from the same
 * position, hides the value view when its entry is empty and picks an icon by matching the
 * description text exactly. The description list also drives the icon, so its strings must match
 * the two literals below for an icon to be set.
 */
package com.elnotro.sensor.sensor;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CustomListAdapter extends ArrayAdapter<String> {
    private final Activity context;
    /**
     * The base ArrayAdapter counts rows from this list, and desc, mac and val are read at the same
     * position, so each must hold at least as many entries or get throws.
     */
    private final ArrayList itemname;
    private final ArrayList desc;
    private final ArrayList mac;
    private final ArrayList val;

    public CustomListAdapter(Activity context, ArrayList itemname, ArrayList desc, ArrayList mac, ArrayList val) {
        super(context, R.layout.list_item2, itemname);
        this.context=context;
        this.itemname=itemname;
        this.desc=desc;
        this.mac=mac;
        this.val=val;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // The recycled view argument is not used, so a full row is inflated and looked up again
        // each time a row is shown.
        View rowView = inflater.inflate(R.layout.list_item2, null, true);
        TextView txtTitle = rowView.findViewById(R.id.tv);
        TextView txtDesc = rowView.findViewById(R.id.tv2);
        TextView txtMac = rowView.findViewById(R.id.tv3);
        TextView txtVal = rowView.findViewById(R.id.tv4);
        ImageView iv = rowView.findViewById(R.id.icon);

        txtTitle.setText(itemname.get(position).toString());
        txtTitle.setTypeface(Sys.getFont(context));

        txtDesc.setText(desc.get(position).toString());
        txtDesc.setTypeface(Sys.getFont(context));

        txtMac.setText(mac.get(position).toString());
        txtMac.setTypeface(Sys.getFont(context));

        txtVal.setText(val.get(position).toString());
        txtVal.setTypeface(Sys.getFontNum(context));
        // An empty value collapses the view with GONE so the row takes no space for it; any other
        // value keeps it visible.
        if(val.get(position).equals("")) {
            txtVal.setVisibility(View.GONE);
        }
        else {
            txtVal.setVisibility(View.VISIBLE);
        }

        // A description matching neither literal leaves the image view with whatever the row
        // layout defines.
        if (desc.get(position).equals("Czujnik temperatury")) {
            iv.setImageResource(R.drawable.icon_temp_hum2);
        }
        else if (desc.get(position).equals("Sterownik RGBW")) {
            iv.setImageResource(R.drawable.icon_rgbw);
        }
        return rowView;
    }

}
