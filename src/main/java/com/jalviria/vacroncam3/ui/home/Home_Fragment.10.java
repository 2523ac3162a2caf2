package com.jalviria.vacroncam3.ui.home;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import androidx.fragment.app.Fragment;
import com.jalviria.vacroncam3.tool.device.ListViewData;
import java.util.ArrayList;

public class Home_Fragment extends Fragment  {

    ArrayList<ListViewData> ALL_listviewData = new ArrayList<ListViewData>();
    ArrayList<ListViewData> search_listviewData = new ArrayList<ListViewData>();

    boolean isSimpleType = false;

    SurfaceView sf_full;
    ImageView iv_full;

    ArrayList<String> ALL_DName = new ArrayList<String>();

    public String searchKey = "";

    boolean isFullViseo = false;
    int positionFull = -1;

    DeviceListView deviceListViewFull;
    /**
     * Rows come from the fragment's lists, picked by searchKey on every call, so a searchKey
     * change must be followed by a refresh for count and rows to match.
     */
    public class MyAdapter extends BaseAdapter implements View.OnClickListener {
        private LayoutInflater myInflater;

        private ArrayList<ListViewData> is;
        public MyAdapter(Context mContext, ArrayList<ListViewData> is) {
            this.myInflater= LayoutInflater.from(mContext);
            this.is=is;

        }
        public int getCount() {
            int countD = 0;
            // An empty searchKey means the full device list; any other value selects
            // search_listviewData. A null list counts as zero rows.
            if(!searchKey.equals(""))
            {
                if (search_listviewData != null)
                    countD = search_listviewData.size();
            }
            else
            {if (ALL_listviewData != null) {
                countD = ALL_listviewData.size();
            }}

            return  countD;
        }

        /**
         * The position itself is returned, not the ListViewData at that position.
         */
        public Object getItem(int i) {
            return i;
        }

        public long getItemId(int i) {
            return i;
        }

        /**
         * Each call builds a new DeviceListView and stores it on the row's data, so
         * getDeviceListView() later returns the view now on screen.
         */
        public View getView(int i, View view, ViewGroup viewGroup) {
            if(!searchKey.equals("")) {
                DeviceListView deviceListView = new DeviceListView(getActivity(), Home_Fragment.this, myInflater, search_listviewData.get(i), i, isSimpleType,
                        handlerList, "");
                deviceListView.setDevicesName(ALL_DName);
                view = deviceListView.getView();
                search_listviewData.get(i).setDeviceListView(deviceListView);
            }
            else
            {
                // If the entry is null or building fails, the view passed in is returned
                // unchanged.
                try {
                    if (ALL_listviewData.get(i) != null) {

                        DeviceListView deviceListView = new DeviceListView(getActivity(), Home_Fragment.this, myInflater, ALL_listviewData.get(i), i, isSimpleType,
                                handlerList, "");
                        deviceListView.setDevicesName(ALL_DName);
                        view = deviceListView.getView();
                        ALL_listviewData.get(i).setDeviceListView(deviceListView);
                        Log.i("TAG", "MyAdapter getView() 001:" + i);
                    }
                }catch (Exception ex)
                {

                }
            }
            // Re-attach the full-screen view to the rebuilt row that is currently shown full-screen
            if(positionFull == i && isFullViseo) {
                // positionFull indexes whichever list searchKey currently selects.
                try {
                    if(searchKey.equals("")) {
                        deviceListViewFull = ALL_listviewData.get(positionFull).getDeviceListView();
                    }
                    else
                    {
                        deviceListViewFull = search_listviewData.get(positionFull).getDeviceListView();
                    }
                    deviceListViewFull.openFullView(iv_full, sf_full);
                }catch (Exception e)
                {

                }
            }

            return view;
        }

        public void onClick(View view) {
            Log.i("TAG", "MyAdapter onClick:" + view.getId());
            view.getId();
        }


    }
}
