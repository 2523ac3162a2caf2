package com.jalviria.vacroncam3.ui.main;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.jalviria.vacroncam3.ui.event.Event_Fragment;
import com.jalviria.vacroncam3.ui.group.Group_Fragment;
import com.jalviria.vacroncam3.ui.home.Home_Fragment;
import com.jalviria.vacroncam3.ui.settings.Settings_Fragment;

/**
 * Pager adapter of TabbedActivity: page 0 Home, 1 Group, 2 Event, 3 Settings. Titles are empty
 * because TabbedActivity puts an icon on each tab. The static helpers let the fragments reach
 * each other through the live pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * The live pages, taken from instantiateItem, so after a state restore they are the fragments
     * the FragmentManager brought back rather than the ones getItem would create.
     */
    private static Home_Fragment home_Fragment = null;
    private static Group_Fragment group_Fragment = null;

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        // The 1-arg constructor keeps BEHAVIOR_SET_USER_VISIBLE_HINT: all four fragments react in
        // setUserVisibleHint.
        super(fm);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return Home_Fragment.newInstance();
            case 1:
                return Group_Fragment.newInstance();
            case 2:
                return Event_Fragment.newInstance();
            default:
                return Settings_Fragment.newInstance();
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Object fragment = super.instantiateItem(container, position);
        if (position == 0) {
            home_Fragment = (Home_Fragment) fragment;
        } else if (position == 1) {
            group_Fragment = (Group_Fragment) fragment;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }

    @Override
    public int getCount() {
        return 4;
    }

    /**
     * Refreshes the group tab. reloadSPF_Group_Data needs the activity, so it runs only while the
     * group page is attached.
     */
    public static void reloadGroupList() {
        if (group_Fragment != null && group_Fragment.isAdded()) {
            group_Fragment.reloadSPF_Group_Data();
        }
    }

    /**
     * Shows group pos on the home page (pos indexes Util.global_spf_group_data).
     */
    public static void changeToGroupList(int pos) {
        if (home_Fragment != null) {
            home_Fragment.changeToGroupList(pos);
        }
    }
}
