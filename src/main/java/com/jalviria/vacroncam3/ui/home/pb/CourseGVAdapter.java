package com.jalviria.vacroncam3.ui.home.pb;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalviria.vacroncam3.R;

import java.util.ArrayList;

/**
 * Grid adapter that can highlight one clicked item. Resource id 0 is passed because getView
 * inflates its own layout.
 */
public class CourseGVAdapter extends ArrayAdapter<CourseModel>
{
    Context context;

    /**
     * -1 matches no position, so no item is highlighted until an index is set.
     */
    private int clickItemIndex = -1;
    private boolean isShowLight = false;

    public CourseGVAdapter(Context context, ArrayList<CourseModel> CourseModelArrayList) {
        super(context, 0, CourseModelArrayList);
        this.context = context;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            PB_ViewHolder pb_holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.grid_view_item, parent, false);
                pb_holder = new PB_ViewHolder();

                // initializing our views with their ids.
                pb_holder.courseTV = convertView.findViewById(R.id.idTVCourse);
                pb_holder.courseIV = convertView.findViewById(R.id.idIVcourse);
                pb_holder.courseVV = (View) convertView.findViewById(R.id.idVLight);
                convertView.setTag(pb_holder);
            } else {
                // Recycled view: reuse the holder stored in its tag at creation.
                pb_holder = (PB_ViewHolder) convertView.getTag();
            }

            // in below line we are getting data from our modal class.
            CourseModel model = getItem(position);

            // after that we are setting the date to our text view.
            pb_holder.courseTV.setText(model.getCourse_date());

            // below line is use to set image to our image view.
            pb_holder.courseIV.setImageResource(model.getImgid());

            // highlight the clicked item when highlighting is enabled
            if (position == clickItemIndex && isShowLight) {
                // Both branches set visibility and colour because recycled views keep the previous
                // item's state.
                pb_holder.courseVV.setVisibility(View.VISIBLE);
                pb_holder.courseTV.setTextColor(context.getResources().getColor((R.color.setting_title)));
            } else {
                // INVISIBLE rather than GONE keeps the highlight's space, so items do not shift.
                pb_holder.courseVV.setVisibility(View.INVISIBLE);
                pb_holder.courseTV.setTextColor(context.getResources().getColor((R.color.black)));
            }

        } catch (Exception e) {
            // Any failure is only logged, and convertView is returned as it stands.
            Log.d("TAG", e.getMessage());
        }
        // in below line we are returning our convertview.
        return convertView;
    }

    /**
     * Takes effect only when getView runs again for that position.
     */
    protected void setClickItemIndex(int index) {
        this.clickItemIndex = index;
    }

    protected int getClickItemIndex(){
        return this.clickItemIndex;
    }

    /**
     * The highlight shows only while this is true and the index matches.
     */
    protected void isShowLight (boolean isShowLight){
        this.isShowLight = isShowLight;
    }
}
