package com.jalteren.meudorama.ui.activities;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.Utils.RequestSystemChecker;
import com.jalteren.meudorama.ui.fragments.RequestsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: a tab pager with the home tab first and the requests tab last.
 */
public class HomeActivity extends BaseActivity {

    private ViewPager viewPager;
    private final List<Fragment> pages = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        viewPager = findViewById(R.id.vp_horizontal_ntb);
        viewPager.setOffscreenPageLimit(2);
        if (RequestSystemChecker.getCachedStatus(this)) {
            addPage(new RequestsFragment(), R.string.tab_requests);
        }
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }
        });
        TabLayout tabs = findViewById(R.id.bottomBar);
        tabs.setupWithViewPager(viewPager);
    }

    private void addPage(Fragment page, int title) {
        pages.add(page);
        titles.add(getString(title));
    }

    /**
     * Shows the home tab (the requests tab calls this on back).
     */
    public void navigateToHome() {
        viewPager.setCurrentItem(0);
    }
}
