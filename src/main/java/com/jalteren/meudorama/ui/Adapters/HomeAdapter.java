/*
 * Drives the home RecyclerView from a list of Data rows. getItemViewType reads each row's view
 * type, onCreateViewHolder picks a layout and holder for it, and onBindViewHolder fills that
 * holder, mostly by giving it a fresh inner adapter. Latest episodes are not stored per row but in
 * one adapter-wide list that updateLatestEpisodes replaces, while continue-watching rows carry
 * their own episodes. Taps start other activities with intent extras such as id, genre and
 * season_number.
 */
package com.jalteren.meudorama.ui.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalteren.meudorama.R;
import com.jalteren.meudorama.Utils.ContinueWatchingManager;
import com.jalteren.meudorama.Utils.WatchProgressManager;
import com.jalteren.meudorama.entity.BannerResponse;
import com.jalteren.meudorama.entity.Data;
import com.jalteren.meudorama.entity.Genre;
import com.jalteren.meudorama.entity.LatestEpisode;
import com.jalteren.meudorama.entity.Poster;
import com.jalteren.meudorama.ui.activities.AllEpisodesActivity;
import com.jalteren.meudorama.ui.activities.GenreActivity;
import com.jalteren.meudorama.ui.activities.MovieActivity;
import com.jalteren.meudorama.ui.activities.SerieActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The home list: one row per Data, its kind given by the view type (0 and 7 spacers, 1 slides,
 * 2 channels, 3 genre, 5 AdMob native ad, 6 latest episodes, 8 MAX native ad, 9 banner,
 * 10 continue watching). It works on HomeFragment's own list, which the fragment changes in place.
 */
public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the id of the entry whose close button was tapped; the card only forwards the id
     * and removes nothing itself.
     */
    public interface OnRemoveItemListener {
        void onRemoveItem(int episodeId);
    }

    /**
     * Not copied, so after the caller inserts or removes rows it must make the matching safeNotify
     * call, or positions here go stale.
     */
    private final List<Data> dataList;
    private final Activity activity;
    /**
     * Run as is when the clear button of a continue-watching row is tapped; it is called only on
     * that tap.
     */
    private final Runnable clearContinueWatchingCallback;
    private final OnRemoveItemListener removeItemCallback;
    /**
     * One list shared by every view type 6 row; it starts empty, so such a row binds to an empty
     * list before the first updateLatestEpisodes.
     */
    private List<LatestEpisode> latestEpisodes = new ArrayList<>();
    /**
     * Stays null until the adapter is attached; while null, runSafely notifies at once.
     */
    private RecyclerView recyclerView;

    public HomeAdapter(List<Data> dataList, Activity activity, Runnable clearContinueWatchingCallback, OnRemoveItemListener removeItemCallback) {
        this.dataList = dataList;
        this.activity = activity;
        this.clearContinueWatchingCallback = clearContinueWatchingCallback;
        this.removeItemCallback = removeItemCallback;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public int getItemViewType(int position) {
        // The row's view type is used directly as the RecyclerView view type, so holders are
        // recycled only between rows of the same kind.
        return dataList.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Types 0, 4, 7 and any unknown value fall to the empty layout, so a new kind without a
        // case here shows as a blank row instead of failing.
        switch (viewType) {
            case 1:
                return new SlidesHolder(inflater.inflate(R.layout.item_slides, parent, false));
            case 2:
                // Channels reuse the plain horizontal row holder, told which RecyclerView id the
                // item_channels layout uses.
                return new RowHolder(inflater.inflate(R.layout.item_channels, parent, false), R.id.recycle_view_channels_item);
            case 3:
                return new GenreHolder(inflater.inflate(R.layout.item_genres, parent, false));
            case 5:
                // Both native ad kinds get only their layout here; onBindViewHolder has no case
                // for them.
                return new PlainHolder(inflater.inflate(R.layout.item_admob_native_ads, parent, false));
            case 6:
                return new SectionHolder(inflater.inflate(R.layout.item_latest_episodes_section, parent, false), R.id.recycler_view_latest_episodes);
            case 8:
                return new PlainHolder(inflater.inflate(R.layout.item_max_native_ads, parent, false));
            case 9:
                return new BannerHolder(inflater.inflate(R.layout.item_banner, parent, false));
            case 10:
                return new ContinueWatchingSectionHolder(inflater.inflate(R.layout.item_continue_watching_section, parent, false));
            default:
                return new PlainHolder(inflater.inflate(R.layout.item_empty, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Data data = dataList.get(position);
        // Switches on the holder's type, which equals this row's view type, so each cast below
        // matches the holder onCreateViewHolder built; types without a case are left unbound.
        switch (holder.getItemViewType()) {
            // A new pager adapter is set on each bind; a null slides list becomes empty inside
            // SlidePagerAdapter.
            case 1:
                ((SlidesHolder) holder).pager.setAdapter(new SlidePagerAdapter(data.getSlides()));
                break;
            // Channels are shown with the same PosterAdapter as ordinary genre rows.
            case 2:
                ((RowHolder) holder).list.setAdapter(new PosterAdapter(data.getChannels(), activity));
                break;
            case 3:
                bindGenre((GenreHolder) holder, data.getGenre());
                break;
            // Every type 6 row binds the one shared latestEpisodes list, not anything from its own
            // Data.
            case 6:
                SectionHolder latest = (SectionHolder) holder;
                latest.title.setText(R.string.latest_episodes_title);
                latest.more.setText(R.string.see_more);
                latest.more.setOnClickListener(v -> activity.startActivity(new Intent(activity, AllEpisodesActivity.class)));
                // updateLatestEpisodes replaces the list and rebinds these rows, so this line then
                // picks up the new list.
                latest.list.setAdapter(new LatestEpisodesAdapter(latestEpisodes, activity));
                break;
            // Banners come from this row's Data, set through setBanners.
            case 9:
                ((BannerHolder) holder).pager.setAdapter(new BannerPagerAdapter(data.getBanners()));
                break;
            case 10:
                ContinueWatchingSectionHolder section = (ContinueWatchingSectionHolder) holder;
                section.title.setText(R.string.continue_watching_title);
                section.more.setText(R.string.clear_list);
                // The section's text link becomes the clear button; the callback, not this
                // adapter, decides what to clear and which rows to remove.
                section.more.setOnClickListener(v -> clearContinueWatchingCallback.run());
                // A null list is replaced with a fresh empty one so the cards can be counted. A
                // non-null list is used as the same object, so ContinueWatchingAdapter.removeItem
                // removes from the Data's own list.
                List<LatestEpisode> episodes = data.getEpisodes() != null ? data.getEpisodes() : new ArrayList<>();
                // The card adapter is kept on the holder so code that holds the holder can reach
                // it, for example to call removeItem; a rebind replaces it.
                section.adapter = new ContinueWatchingAdapter(episodes, activity, removeItemCallback);
                section.list.setAdapter(section.adapter);
                break;
        }
    }

    /**
     * Sets the title, a more button that opens GenreActivity, and the poster row with an adapter
     * chosen by the genre id.
     */
    private void bindGenre(GenreHolder holder, Genre genre) {
        holder.title.setText(genre.getTitle());
        holder.more.setOnClickListener(v -> {
            Intent intent = new Intent(activity, GenreActivity.class);
            // The whole Genre goes into the intent as a Parcelable, all its posters included, so a
            // long row makes a large intent.
            intent.putExtra("genre", genre);
            activity.startActivity(intent);
        });
        // Null posters become an empty row rather than reaching the poster adapter as null.
        List<Poster> posters = genre.getPosters() != null ? genre.getPosters() : new ArrayList<>();
        // The top 20 row (id 0) shows its ranking.
        if (genre.getId() != null && genre.getId() == 0) {
            holder.list.setAdapter(new PosterTopAdapter(posters, activity));
        } else {
            // Any other id, null included, shows plain posters, so the best rated row (-1) has no
            // ranking.
            holder.list.setAdapter(new PosterAdapter(posters, activity));
        }
    }

    /**
     * Hands the episodes to every latest-episodes row (view type 6) and rebinds it.
     */
    public void updateLatestEpisodes(List<LatestEpisode> episodes) {
        // Copies the given list, so later changes to the caller's list do not show until the next
        // call; null clears it. For example, with rows of types [1, 6, 3, 6], positions 1 and 3
        // are rebound.
        latestEpisodes = episodes != null ? new ArrayList<>(episodes) : new ArrayList<>();
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).getViewType() == 6) {
                // Only type 6 rows are notified, so the other rows are not redrawn.
                safeNotifyItemChanged(i);
            }
        }
    }

    // The notify methods below are called from network callbacks; while the list is in a
    // layout pass the change is posted after it instead of throwing.
    public void safeNotifyDataSetChanged() {
        runSafely(this::notifyDataSetChanged);
    }

    public void safeNotifyItemInserted(int position) {
        runSafely(() -> notifyItemInserted(position));
    }

    public void safeNotifyItemRemoved(int position) {
        runSafely(() -> notifyItemRemoved(position));
    }

    public void safeNotifyItemChanged(int position) {
        runSafely(() -> notifyItemChanged(position));
    }

    /**
     * During a layout pass it reposts itself to the view's message queue and checks again when
     * that message runs, so a notify may be put off more than once before it runs.
     */
    private void runSafely(Runnable notify) {
        if (recyclerView != null && recyclerView.isComputingLayout()) {
            recyclerView.post(() -> runSafely(notify));
            return;
        }
        notify.run();
    }

    /**
     * Finds the inner list by id and gives it a left-to-right horizontal layout; the id must exist
     * in the inflated layout, or findViewById returns null and the next call fails.
     */
    private static RecyclerView horizontal(View itemView, int listId) {
        RecyclerView list = itemView.findViewById(listId);
        list.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        return list;
    }

    static class PlainHolder extends RecyclerView.ViewHolder {
        PlainHolder(View itemView) {
            super(itemView);
        }
    }

    static class SlidesHolder extends RecyclerView.ViewHolder {
        final ViewPager pager;

        SlidesHolder(View itemView) {
            super(itemView);
            pager = itemView.findViewById(R.id.view_pager_slide);
        }
    }

    static class BannerHolder extends RecyclerView.ViewHolder {
        final ViewPager pager;

        BannerHolder(View itemView) {
            super(itemView);
            pager = itemView.findViewById(R.id.view_pager_banner);
        }
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final RecyclerView list;

        RowHolder(View itemView, int listId) {
            super(itemView);
            list = horizontal(itemView, listId);
        }
    }

    /**
     * Adds the title and the more icon above a genre row's horizontal poster list.
     */
    static class GenreHolder extends RowHolder {
        final TextView title;
        final ImageView more;

        GenreHolder(View itemView) {
            super(itemView, R.id.recycle_view_posters_item_genre);
            title = itemView.findViewById(R.id.text_view_item_genre_title);
            more = itemView.findViewById(R.id.image_view_item_genre_more);
        }
    }

    /**
     * Adds a header title and a text link above a horizontal list; the latest-episodes and
     * continue-watching rows use it.
     */
    static class SectionHolder extends RowHolder {
        final TextView title;
        final TextView more;

        SectionHolder(View itemView, int listId) {
            super(itemView, listId);
            title = itemView.findViewById(R.id.text_view_section_title);
            more = itemView.findViewById(R.id.text_view_section_more);
        }
    }

    /**
     * Public, with a public adapter field, so code outside this class can reach the card adapter
     * of a bound row.
     */
    public static class ContinueWatchingSectionHolder extends SectionHolder {
        public ContinueWatchingAdapter adapter;

        ContinueWatchingSectionHolder(View itemView) {
            super(itemView, R.id.recycler_view_continue_watching);
        }
    }

    /**
     * An inner class, so a slide tap can use the outer activity. Each page is inflated when the
     * pager asks for it and removed in destroyItem, and the page view itself is the key that
     * isViewFromObject compares.
     */
    private class SlidePagerAdapter extends PagerAdapter {
        private final List<Poster> slides;

        SlidePagerAdapter(List<Poster> slides) {
            // A null list pages as empty.
            this.slides = slides != null ? slides : new ArrayList<>();
        }

        @Override
        public int getCount() {
            return slides.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View view = LayoutInflater.from(container.getContext()).inflate(R.layout.item_slide_one, container, false);
            Poster slide = slides.get(position);
            ImageView image = view.findViewById(R.id.image_view_item_slide_one);
            // Picasso shows the placeholder while loading and on failure.
            Picasso.get().load(slide.getImage()).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(image);
            ((TextView) view.findViewById(R.id.text_view_item_slide_one_title)).setText(slide.getTitle());
            // The tapped slide and its image view are handed to PosterAdapter.openPoster.
            view.setOnClickListener(v -> PosterAdapter.openPoster(activity, slide, image));
            // The pager does not add pages itself; the view must be added to the container before
            // it is returned as the page key.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }

    /**
     * Pages banners the same way as the slides, but uses the list as given.
     */
    private class BannerPagerAdapter extends PagerAdapter {
        private final List<BannerResponse.Banner> banners;

        BannerPagerAdapter(List<BannerResponse.Banner> banners) {
            this.banners = banners;
        }

        @Override
        public int getCount() {
            return banners.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The root of item_banner_pager must be an ImageView, since it is cast to one.
            ImageView view = (ImageView) LayoutInflater.from(container.getContext()).inflate(R.layout.item_banner_pager, container, false);
            BannerResponse.Banner banner = banners.get(position);
            Picasso.get().load(banner.getImageUrl()).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(view);
            view.setOnClickListener(v -> {
                // A banner without a target URL stays tappable but does nothing; otherwise
                // ACTION_VIEW opens the URL in whatever app handles it.
                if (banner.getTargetUrl() != null && !banner.getTargetUrl().isEmpty()) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(banner.getTargetUrl())));
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }

    /**
     * The "Continuar Assistindo" cards: what was watched last, with its progress. A tap reopens
     * the series at that episode (or the movie); the close button removes the entry.
     */
    public static class ContinueWatchingAdapter extends RecyclerView.Adapter<ContinueWatchingAdapter.Holder> {
        /**
         * The same object as the row's Data list, so removals here change the Data too.
         */
        private final List<LatestEpisode> episodes;
        private final Activity activity;
        private final OnRemoveItemListener removeListener;

        ContinueWatchingAdapter(List<LatestEpisode> episodes, Activity activity, OnRemoveItemListener removeListener) {
            this.episodes = episodes;
            this.activity = activity;
            this.removeListener = removeListener;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_continue_watching_episode, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            LatestEpisode episode = episodes.get(position);
            holder.title.setText(episode.getTitle());
            holder.subtitle.setText(episode.getSeriesTitle());
            // An empty image string becomes null, because Picasso rejects an empty path but shows
            // the placeholder for a null one.
            Picasso.get().load(episode.getImage() != null && !episode.getImage().isEmpty() ? episode.getImage() : null)
                    .placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(holder.image);
            // A series entry is looked up by series id, parsed season number and episode id, any
            // other entry by its id as a movie; with no saved progress the bar is hidden.
            Map<String, Long> progress = progressOf(episode);
            if (progress != null) {
                // Reads the "position" and "duration" entries of the saved map;
                // WatchProgressManager turns them into the bar's percentage.
                holder.progress.setProgress(WatchProgressManager.calculateProgressPercentage(progress.get("position"), progress.get("duration")));
                holder.progress.setVisibility(View.VISIBLE);
            } else {
                holder.progress.setVisibility(View.GONE);
            }
            // Only forwards the id; the row goes away when the listener calls removeItem or
            // changes the list itself.
            holder.remove.setOnClickListener(v -> removeListener.onRemoveItem(episode.getId()));
            holder.itemView.setOnClickListener(v -> open(episode));
        }

        @Override
        public int getItemCount() {
            return episodes.size();
        }

        /**
         * Removes the entry from the history, its saved progress and this row; true when the
         * list is now empty.
         */
        public boolean removeItem(int episodeId) {
            // Removes only the first entry with this id. For example, with ids [7, 9, 7],
            // removeItem(7) removes and notifies index 0, leaving [9, 7], and returns false.
            for (int i = 0; i < episodes.size(); i++) {
                LatestEpisode episode = episodes.get(i);
                // An entry with a null id never matches, so it cannot be removed this way.
                if (episode.getId() != null && episode.getId() == episodeId) {
                    WatchProgressManager progressManager = WatchProgressManager.getInstance(activity);
                    if (ContinueWatchingManager.isSerie(episode)) {
                        // Uses the same series, parsed season and episode key as progressOf, so
                        // the saved progress that was shown is the one removed.
                        progressManager.removeEpisodeProgress(episode.getSerieId(), number(episode.getSeasonNumber()), episodeId);
                    } else {
                        progressManager.removeMovieProgress(episodeId);
                    }
                    // History removal happens for series and movies alike.
                    ContinueWatchingManager.getInstance(activity).removeEpisodeFromHistory(episodeId);
                    episodes.remove(i);
                    // The entry is removed from the list before notifyItemRemoved, so the item
                    // count already matches the notice.
                    notifyItemRemoved(i);
                    break;
                }
            }
            // Also true when no entry matched but the list was already empty.
            return episodes.isEmpty();
        }

        private Map<String, Long> progressOf(LatestEpisode episode) {
            WatchProgressManager progressManager = WatchProgressManager.getInstance(activity);
            if (ContinueWatchingManager.isSerie(episode)) {
                return progressManager.getEpisodeProgress(episode.getSerieId(), number(episode.getSeasonNumber()), episode.getId());
            }
            return progressManager.getMovieProgress(episode.getId());
        }

        /**
         * A series entry reopens SerieActivity at the stored season and episode; any other entry
         * is treated as a movie and opens MovieActivity with its own id.
         */
        private void open(LatestEpisode episode) {
            Intent intent;
            if (ContinueWatchingManager.isSerie(episode)) {
                intent = new Intent(activity, SerieActivity.class);
                intent.putExtra("id", episode.getSerieId());
                intent.putExtra("season_number", number(episode.getSeasonNumber()));
                intent.putExtra("episode_number", number(episode.getEpisodeNumber()));
                intent.putExtra("episode_id", episode.getId());
            } else {
                intent = new Intent(activity, MovieActivity.class);
                intent.putExtra("id", episode.getId());
            }
            activity.startActivity(intent);
        }

        /**
         * Parses season and episode strings; null, empty or non-numeric text such as "S2" gives 1,
         * so such an entry is looked up and opened as season 1, while "2" gives 2.
         */
        private static int number(String value) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return 1;
            }
        }

        static class Holder extends RecyclerView.ViewHolder {
            final ImageView image;
            final ImageView remove;
            final ProgressBar progress;
            final TextView title;
            final TextView subtitle;

            Holder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.image_view_item_latest_episode);
                remove = itemView.findViewById(R.id.button_remove_item);
                progress = itemView.findViewById(R.id.progress_bar_continue_watching);
                title = itemView.findViewById(R.id.text_view_item_latest_episode_title);
                subtitle = itemView.findViewById(R.id.text_view_item_latest_episode_series);
            }
        }
    }
}
