/*
 * Adapter for navigation drawer rows that fills each NavItem's label and up to two icons into the
 * given layout. getView ignores convertView and wraps a fresh inflation of layoutResId in a new
 * RelativeLayout for every position.
 */
package app.backup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvaria.codeguard.R;

import java.util.List;

public class NavDrawerAdapter extends ArrayAdapter<NavItem> {
    public final int layoutResId;

    public NavDrawerAdapter(Context con, int layoutResourceId, List<NavItem> listItems) {
        super(con, layoutResourceId, listItems);
        layoutResId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View convertView2;
        // A new container is made on every call, so recycled views passed in are never reused. The
        // inflated layout is attached inside this container.
        convertView2 = new RelativeLayout(getContext());
        // "layout_inflater" is the platform's service name for LayoutInflater. If the lookup
        // returns null, the row stays an empty RelativeLayout.
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService("layout_inflater");
        if (inflater != null) {
            inflater.inflate(layoutResId, (ViewGroup)convertView2, true);
        }

        NavItem item = getItem(position);

        // All lookups go through the nav_drawer_item container; if the layout lacks it, no icon or
        // label is set.
        LinearLayout navDrawerItem = (LinearLayout)convertView2.findViewById(R.id.nav_drawer_item);
        if (item != null) {
            if (navDrawerItem != null) {
                // A negative resource id skips that icon and leaves whatever the layout defines.
                // The same rule applies to the second icon below.
                if(item.iconRes >= 0) {
                    ImageView iconView = (ImageView) navDrawerItem.findViewById(R.id.item_image);
                    if (iconView != null) {
                        iconView.setImageResource(item.iconRes);
                    }
                }
                if(item.iconResAlt >= 0 ) {
                    ImageView iconView2 = (ImageView) navDrawerItem.findViewById(R.id.item_image2);
                    if (iconView2 != null) {
                        iconView2.setImageResource(item.iconResAlt);
                    }
                }

                TextView text = (TextView)navDrawerItem.findViewById(R.id.item_name);
                if (text != null) {
                    text.setText(item.label);
                }
            }
        }
        return (View)convertView2;
    }
}
