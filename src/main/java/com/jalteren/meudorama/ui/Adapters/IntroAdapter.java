/*
 * Pages an intro sequence in a ViewPager, one page per entry in the slide list. Each entry's value
 * from 1 to 5 picks one of five slide layouts. Pages are inflated on demand, added to the
 * container and removed again when the pager destroys them. The view itself serves as the page
 * key, which is why isViewFromObject compares by identity.
 */
package com.jalteren.meudorama.ui.Adapters;

import android.content.Context;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalteren.meudorama.R;

import java.util.ArrayList;
import java.util.List;

public class IntroAdapter extends PagerAdapter {

    private Context mContext;
    private List<Integer> slides= new ArrayList<>();

    public IntroAdapter(Context context, List<Integer> slides){
        this.slides = slides;
        mContext = context;
    }

    @Override
    public int getCount() {
        return slides.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_slide_1, container, false);
        // A value outside 1–5 matches no case, so the item_slide_1 view inflated just above is
        // used.
        switch (slides.get(position)){
            case 1:
                view = inflater.inflate(R.layout.item_slide_1, container, false);
                break;
            case 2:
                view = inflater.inflate(R.layout.item_slide_2, container, false);
                break;
            case 3:
                view = inflater.inflate(R.layout.item_slide_3, container, false);
                break;
            case 4:
                view = inflater.inflate(R.layout.item_slide_4, container, false);
                break;
            case 5:
                view = inflater.inflate(R.layout.item_slide_5, container, false);
                break;
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * This is the older View-based overload; it casts the container to ViewPager, so it assumes
     * the pager itself is the container.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }
    @Override
    public int getItemPosition(Object object) {
        // Every page is reported as gone, so notifyDataSetChanged makes the pager recreate all
        // pages from the current list.
        return POSITION_NONE;
    }
    @Nullable
    @Override
    public Parcelable saveState() {
        // Returning null means the adapter keeps no state across saving and restoring.
        return null;
    }
    @Override
    public float getPageWidth(int position) {
        // Each page takes the pager's full width.
        return 1f;

    }
}
