/*
 * Feeds a list of Update objects, app and file updates alike, to an expandable list in which each
 * update is one group with exactly one child. The group row shows the name and a colored state
 * label, plus the icon and download progress for app updates. The child row shows the current and
 * available versions and any description. The context given to the constructor supplies both the
 * colors and the layout inflater.
 */
package nz.co.norrivio.updater;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class UpdateAdapter extends BaseExpandableListAdapter {
    private Context con;
    private ArrayList<? extends Update> updates;


    public UpdateAdapter(ArrayList<? extends Update> updates, Context con) {
        this.con = con;
        // The list is kept by reference, not copied, so positions index straight into the caller's
        // list.
        this.updates = updates;
    }


    public int getGroupCount() {
        return this.updates.size();
    }


    public int getChildrenCount(int groupPosition) {
        // Each update has exactly one detail row, which is why getChild returns the same object as
        // getGroup.
        return 1;
    }


    public Object getGroup(int groupPosition) {
        return this.updates.get(groupPosition);
    }


    public Object getChild(int groupPosition, int childPosition) {
        return this.updates.get(groupPosition);
    }


    public long getGroupId(int groupPosition) {
        return groupPosition;
    }


    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }


    public boolean hasStableIds() {
        return true;
    }


    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Log.d("ADap", "Creating group view " + groupPosition);
        // A new view is inflated on every call and convertView is ignored, so no recycled row
        // carries over another update's icon, bar or label.
        View inf = getInflater().inflate(R.layout.update_list_item, null);
        //Get app data
        Update upd = (Update) getGroup(groupPosition);
        //Name label
        ((TextView) inf.findViewById(R.id.name_label)).setText(upd.getName());
        //Icon image, if present
        if (upd instanceof AppUpdate) {
            Drawable icon=((AppUpdate) upd).getIcon();
            //If null, the icon wasnt found
            if (icon != null) {
                ((ImageView) inf.findViewById(R.id.imageView1)).setImageDrawable(icon);
                inf.findViewById(R.id.imageView1).setVisibility(View.VISIBLE);
            } else {
                // Without an icon the image leaves the layout and the name gets padding in its
                // place.
                inf.findViewById(R.id.imageView1).setVisibility(View.GONE);
                inf.findViewById(R.id.name_label).setPadding(2, 7, 2, 7);
            }
            Log.d("UpdAdapter","Rendering "+upd.getName()+" , progress "+((AppUpdate)upd).getProgress());
            // The bar shows only for values strictly between 0 and 100: 45 shows it, while 0 and
            // 100 both hide it.
            if (((AppUpdate) upd).getProgress() > 0 && ((AppUpdate) upd).getProgress() < 100) {
                inf.findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
                ProgressBar pb = inf.findViewById(R.id.progressBar1);
                pb.setProgress(((AppUpdate) upd).getProgress());
            } else {
                inf.findViewById(R.id.progressBar1).setVisibility(View.GONE);
            }
        }
        //State label
        TextView state = inf.findViewById(R.id.state_label);

        if (upd.isUpdateRequired()) {



            state.setTypeface(Typeface.DEFAULT_BOLD);
            // Order matters: code 0 gives New first; otherwise an app needing a reinstall gives
            // Reinstall, and anything else gives Update. For example, current 5, new 8 and
            // uninstallBelow 7 show a red Reinstall, while uninstallBelow 3 shows an orange
            // Update.
            if (upd.getCurrentVersionCode()==0) {
                state.setText("New");
                state.setTextColor(this.con.getResources().getColor(R.color.red));
            } else if (upd instanceof AppUpdate && ((AppUpdate) upd).isReinstallRequired()) {
                state.setText("Reinstall");
                state.setTextColor(this.con.getResources().getColor(R.color.red));
            } else {
                state.setText("Update");
                state.setTextColor(this.con.getResources().getColor(R.color.orange));
            }
        } else {
            // An app or file with no pending update, for example one already at the new version,
            // shows green Installed.
            state.setText("Installed");
            state.setTextColor(this.con.getResources().getColor(R.color.green));
            state.setTypeface(Typeface.DEFAULT);
        }
        return inf;
    }

    private LayoutInflater getInflater() {
        return (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Log.d("UpdAdap", "Getting child view");
        View inf = getInflater().inflate(R.layout.update_list_child, null);
        // Reads the group's update, since each group has only the one child.
        Update upd = (Update) getGroup(groupPosition);
        ((TextView) inf.findViewById(R.id.currentv_label)).setText("Current: " + upd.getCurrentVersionString());
        ((TextView) inf.findViewById(R.id.newv_label)).setText("Available: " + upd.getNewVersionString());
        if (upd.isUpdateRequired()) {
            ((TextView) inf.findViewById(R.id.newv_label)).setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            ((TextView) inf.findViewById(R.id.newv_label)).setTypeface(Typeface.DEFAULT);
        }

        // FileUpdate always returns null here, so file rows never show a description.
        if (upd.getDescription() != null) {
            ((TextView) inf.findViewById(R.id.description_label)).setText(upd.getDescription());
            inf.findViewById(R.id.description_label).setVisibility(View.VISIBLE);
        } else {
            inf.findViewById(R.id.description_label).setVisibility(View.GONE);
        }

        return inf;


    }


    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows only show details and cannot be selected.
        return false;
    }
}
