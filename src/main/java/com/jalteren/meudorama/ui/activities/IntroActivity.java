/*
 * Runs a five-slide intro pager. Next moves one slide forward, its label turns to "done" on the
 * last slide, and skip or next on the last slide leaves through launchHome. launchHome records
 * that the intro has been seen, opens HomeActivity and finishes this screen.
 */
package com.jalteren.meudorama.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.jalteren.meudorama.Provider.PrefManager;
import com.jalteren.meudorama.R;
import com.jalteren.meudorama.ui.Adapters.IntroAdapter;

import java.util.Arrays;
import java.util.List;

/**
 * The intro slides the start shows on the first launch only; leaving them opens HomeActivity.
 */
public class IntroActivity extends AppCompatActivity {
    /**
     * The values only give the slide count to IntroAdapter. slides.size() drives the last index,
     * which is 4 here.
     */
    private final List<Integer> slides = Arrays.asList(1, 2, 3, 4, 5);
    private ViewPager view_pager_slide;
    private TextView text_view_next_done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        view_pager_slide = findViewById(R.id.view_pager_slide);
        text_view_next_done = findViewById(R.id.text_view_next_done);
        view_pager_slide.setAdapter(new IntroAdapter(this, slides));
        view_pager_slide.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // With five slides, position 4 shows "done" and positions 0 to 3 show "next".
                text_view_next_done.setText(position == slides.size() - 1 ? R.string.done : R.string.next_slide);
            }
        });
        findViewById(R.id.linear_layout_skip).setOnClickListener(v -> launchHome());
        findViewById(R.id.linear_layout_next).setOnClickListener(v -> {
            // For example, on the last slide (index 4) next is 5, which is not less than 5, so
            // home opens instead of moving forward.
            int next = view_pager_slide.getCurrentItem() + 1;
            if (next < slides.size()) {
                view_pager_slide.setCurrentItem(next);
            } else {
                launchHome();
            }
        });
    }

    private void launchHome() {
        new PrefManager(this).setFirstTimeLaunch(false);
        startActivity(new Intent(this, HomeActivity.class));
        // Finishing takes the intro off the back stack, so back from home does not return to it.
        finish();
    }
}
