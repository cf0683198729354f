/*
 * Builds the main screen, which has a toolbar, a ViewPager, a tab bar tied to the pager, a banner
 * ad and, on Android 13 and later, a notification permission request. Pages and their titles go
 * into two parallel lists through addPage. Home is always added first and requests only when
 * RequestSystemChecker's cached status is true, so there are one or two tabs. The options menu
 * shows account entries according to the "LOGGED" preference. It is rebuilt on every resume and
 * right after logout, so returning from login updates it.
 */
package com.jalteren.meudorama.ui.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.Utils.RequestSystemChecker;
import com.jalteren.meudorama.Utils.SubscriptionSalesChecker;
import com.jalteren.meudorama.Utils.UniversalAdManager;
import com.jalteren.meudorama.ui.fragments.HomeFragment;
import com.jalteren.meudorama.ui.fragments.RequestsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: a tab pager with the home tab first and the requests tab last.
 */
public class HomeActivity extends BaseActivity {

    private ViewPager viewPager;
    /**
     * Index i of pages and of titles belong to the same tab. addPage is the only place that adds
     * to them, which keeps both lists the same length.
     */
    private final List<Fragment> pages = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        viewPager = findViewById(R.id.vp_horizontal_ntb);
        addPage(new HomeFragment(), R.string.tab_home);
        // The status is read only here, so a change takes effect the next time the activity is
        // created.
        if (RequestSystemChecker.getCachedStatus(this)) {
            addPage(new RequestsFragment(), R.string.tab_requests);
        }
        // The adapter is set after both lists are filled, because it reads their sizes and items.
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the visible page; the other page
        // stays started.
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
        // This builds the tabs from getPageTitle, so it has to come after setAdapter.
        tabs.setupWithViewPager(viewPager);
        UniversalAdManager.getInstance().loadAndShowBanner(this, findViewById(R.id.linear_layout_ads));
        // Android 13 and later show push notifications only once the user allows them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Request code 1 only labels this request.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The account entries follow the session, which login and logout change.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only the exact string "TRUE" counts as logged in. Null or any other value counts as
        // logged out, and the constant-first equals keeps null from throwing.
        boolean logged = "TRUE".equals(new PrefManager(this).getString("LOGGED"));
        menu.findItem(R.id.login).setVisible(!logged);
        menu.findItem(R.id.action_profile).setVisible(logged);
        menu.findItem(R.id.view_subscription).setVisible(logged);
        menu.findItem(R.id.action_logout).setVisible(logged);
        // The subscribe entry does not depend on login; SubscriptionSalesChecker alone decides it.
        menu.findItem(R.id.action_subscribe).setVisible(SubscriptionSalesChecker.canShowSubscriptionOption(this));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.login) {
            startActivity(new Intent(this, LoginActivity.class));
        } else if (id == R.id.action_profile) {
            // The profile screen gets the stored user id under "id".
            startActivity(new Intent(this, EditActivity.class).putExtra("id", new PrefManager(this).getInt("ID_USER")));
        } else if (id == R.id.nav_chat_suporte) {
            startActivity(new Intent(this, ChatActivity.class));
        } else if (id == R.id.btn_premium_support || id == R.id.btn_free_support) {
            startActivity(new Intent(this, ChatActivity.class)
                    .putExtra("support_type", id == R.id.btn_premium_support ? "premium" : "free"));
        } else if (id == R.id.action_subscribe) {
            startActivity(new Intent(this, SubscriptionActivity.class));
        } else if (id == R.id.view_subscription) {
            startActivity(new Intent(this, ViewSubscriptionActivity.class));
        } else if (id == R.id.action_logout) {
            // Clears the stored session before rebuilding the menu, so onPrepareOptionsMenu reads
            // the logged-out state.
            new PrefManager(this).clearUserSession();
            Toast.makeText(this, R.string.message_logout, Toast.LENGTH_SHORT).show();
            invalidateOptionsMenu();
        } else {
            // Ids not handled here go to the superclass, which also decides the return value.
            // Handled ids return true.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void addPage(Fragment page, int title) {
        pages.add(page);
        titles.add(getString(title));
    }

    /**
     * Shows the home tab (the requests tab calls this on back).
     */
    public void navigateToHome() {
        // Index 0 is always the home tab, because addPage adds it first.
        viewPager.setCurrentItem(0);
    }
}
