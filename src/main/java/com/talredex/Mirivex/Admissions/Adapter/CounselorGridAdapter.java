/*
 * Binds a list of counselors to rows that show each one's name and thumbnail. The name color is
 * chosen per module ID, and the thumbnail is loaded through Utils.displayImage at a size set by
 * the device's resolution class. Callers can read back the counselor object or its GUID for a
 * position.
 */
package com.talredex.Mirivex.Admissions.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talredex.Mirivex.Admissions.Counselor.Model.Counselor;
import com.talredex.Mirivex.ApplicationController.ApplicationController;
import com.talredex.Mirivex.R;
import com.talredex.Mirivex.ThemeManager.ThemeManager;
import com.talredex.Mirivex.Utils.Utils;

import java.util.ArrayList;

public class CounselorGridAdapter extends RecyclerView.Adapter<CounselorGridAdapter.CounselorViewHolder> {

    private Context context;
    private ArrayList<Counselor> counselorsList;
    private int moduleId;
    private int bottomBarType;

    /**
     * Thumbnail size in pixels: fixed values on high- and low-resolution devices, otherwise 50 by
     * 65 scaled by density and truncated; density 1.5, for example, gives 75 by 97. The aspect
     * ratio is not fixed.
     */
    private Utils.ImageConfig counselorSize = new Utils.ImageConfig() {

        @Override
        public int getHeight() {
            if (ApplicationController.isHighResolution) {
                return 98;
            } else if (ApplicationController.isLowResolution) {
                return 49;
            } else {
                return (int)(65 * ApplicationController.density);
            }
        }

        @Override
        public int getWidth() {
            if (ApplicationController.isHighResolution) {
                return 75;
            } else if (ApplicationController.isLowResolution) {
                return 38;
            } else {
                return (int)(50 * ApplicationController.density);
            }
        }

        @Override
        public boolean isFixAspect() {
            return false;
        }
    };

    public CounselorGridAdapter(Context context, ArrayList<Counselor> counselorsList, int moduleId) {
        this.context = context;
        this.counselorsList = counselorsList;
        this.moduleId = moduleId;
        // Worked out and stored once here, though the binding code never reads it.
        bottomBarType = ApplicationController.getBottomBarLayout(Utils.getUIChoice(context));
    }

    @Override
    public CounselorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.admissions_counselor_counselorlistadapter_row, parent, false);
        return new CounselorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CounselorViewHolder holder, final int position) {

        // Module 22 uses the counselorgrid color resource; other modules use the theme color named
        // with their ID as prefix, e.g. 105counselorgrid.
        if (moduleId != 22) {
            holder.label.setTextColor(ThemeManager.getCustomColor(moduleId + "counselorgrid"));//set color for row item
        } else {
            holder.label.setTextColor(context.getResources().getColor(R.color.counselorgrid));
        }
        // Name and thumbnail both come from the list entry at this position.
        holder.label.setText(counselorsList.get(position).getFullName());
        Utils.displayImage(counselorsList.get(position).getImgThumbnail(), context, holder.thumbnail, counselorSize);


    }

    @Override
    public int getItemCount() {
        return counselorsList.size();
    }

    public Object getItem(int position) {
        return counselorsList.get(position);
    }

    /**
     * Returns the IServGUID of the counselor at this position; the position must lie within the
     * list.
     */
    public String getItemGuid(int position) {
        return counselorsList.get(position).getIServGUID();
    }

    /**
     * Every position reports ID 0, so rows have no distinct stable IDs.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    public class CounselorViewHolder extends RecyclerView.ViewHolder {

        TextView label;
        ImageView thumbnail;

        public CounselorViewHolder(View itemView) {
            super(itemView);

            label = (TextView) itemView.findViewById(R.id.admissions_counselorlistadapter_row_counselorname);
            thumbnail = (ImageView) itemView.findViewById(R.id.admissions_counselorlistadapter_row_thumbnail);
        }
    }
}
