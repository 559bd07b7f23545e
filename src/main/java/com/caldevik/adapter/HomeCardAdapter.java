/*
 * Feeds a RecyclerView row of content cards from a list of ItemHomeContent, using one of three row
 * layouts per item. getItemViewType picks the layout, onCreateViewHolder inflates it, and
 * onBindViewHolder fills in whichever optional views that layout contains. In top-10 mode every
 * item gets the top-10 layout; otherwise items whose home type is "Movie" get the poster layout
 * and all others the wide one. The constructor flags stay fixed for the adapter's life and control
 * the layout, badge and play icon on every row, while the click listener can be set later.
 */
package com.caldevik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.caldevik.appbul.R;
import com.caldevik.item.ItemHomeContent;
import com.caldevik.util.PopUpAds;
import com.caldevik.util.RvOnClickListener;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Poster / wide-thumbnail / top-10 row card adapter.
 */
public class HomeCardAdapter extends RecyclerView.Adapter<HomeCardAdapter.CardHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder; any code
     * other than wide or top-10 falls back to the poster layout.
     */
    private static final int TYPE_POSTER = 0;
    private static final int TYPE_WIDE = 1;
    private static final int TYPE_TOP10 = 2;

    private final Context mContext;
    private final ArrayList<ItemHomeContent> dataList;
    private final boolean isTop10;
    private final boolean showPlay;
    /**
     * These flags apply to every row whose layout has the view: isSoon shows the badge and
     * showPlay shows the play icon, whatever the item is.
     */
    private final boolean isSoon;

    /**
     * The click lambda reads this field when tapped, not when bound, so a listener set after rows
     * are bound still takes effect.
     */
    private RvOnClickListener clickListener;

    public HomeCardAdapter(Context context, ArrayList<ItemHomeContent> dataList,
                           boolean isTop10, boolean showPlay, boolean isSoon) {
        this.mContext = context;
        this.dataList = dataList;
        this.isTop10 = isTop10;
        this.showPlay = showPlay;
        this.isSoon = isSoon;
    }

    public void setOnItemClickListener(RvOnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Top-10 mode overrides the per-item type, so the list is not read in that case.
        if (isTop10) return TYPE_TOP10;
        ItemHomeContent item = dataList.get(position);
        // Calling equals on the constant means a null home type picks the wide layout instead of
        // throwing.
        return "Movie".equals(item.getHomeType()) ? TYPE_POSTER : TYPE_WIDE;
    }

    @NonNull
    @Override
    public CardHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout;
        switch (viewType) {
            case TYPE_WIDE:
                layout = R.layout.row_home_wide;
                break;
            case TYPE_TOP10:
                layout = R.layout.row_home_top10;
                break;
            default:
                layout = R.layout.row_home_poster;
                break;
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new CardHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull CardHolder holder, int position) {
        ItemHomeContent item = dataList.get(position);

        // The view type decides the placeholder: wide rows get the show placeholder, while poster
        // and top-10 rows get the movie placeholder.
        int placeholder = getItemViewType(position) == TYPE_WIDE
                ? R.drawable.place_holder_show : R.drawable.place_holder_movie;

        // A null or empty image URL skips Picasso and sets the placeholder directly, which
        // replaces whatever image a recycled holder last showed.
        if (item.getVideoImage() != null && !item.getVideoImage().isEmpty()) {
            Picasso.get().load(item.getVideoImage()).placeholder(placeholder).into(holder.image);
        } else {
            holder.image.setImageResource(placeholder);
        }

        // Each optional view is null-checked because only some row layouts contain it, and
        // findViewById returns null for ids that are not in the inflated layout.
        if (holder.ivPremium != null) {
            holder.ivPremium.setVisibility(item.isPremium() ? View.VISIBLE : View.GONE);
        }
        if (holder.tvBadge != null) {
            holder.tvBadge.setVisibility(isSoon ? View.VISIBLE : View.GONE);
        }
        if (holder.ivPlay != null) {
            holder.ivPlay.setVisibility(showPlay ? View.VISIBLE : View.GONE);
        }
        if (holder.tvTitle != null) {
            String title = item.getVideoTitle();
            // A null title, an empty title and the literal text "null" all count as missing; the
            // text is cleared as well so a recycled row does not keep an old title.
            boolean hasTitle = title != null && !title.isEmpty() && !"null".equals(title);
            holder.tvTitle.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
            holder.tvTitle.setText(hasTitle ? title : "");
        }
        if (holder.tvRank != null) {
            // The rank is one-based from the adapter position, so position 0 shows "1" and
            // position 9 shows "10".
            holder.tvRank.setText(String.valueOf(position + 1));
        }

        // This runs on every bind, but setOnTouchListener replaces any earlier listener, so
        // listeners do not pile up on recycled views.
        addPressEffect(holder.itemView);

        // The position is read at click time with getBindingAdapterPosition rather than taken from
        // the bind argument, so it follows any moves made after binding.
        holder.itemView.setOnClickListener(v ->
                PopUpAds.showInterstitialAds(mContext, holder.getBindingAdapterPosition(), clickListener));
    }

    /** Press feedback: scales the view down while pressed and back up on release or cancel. */
    static void addPressEffect(View view) {
        view.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.animate().scaleX(0.95f).scaleY(0.95f).setDuration(100).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
                    break;
            }
            // Returning false leaves the touch unconsumed, so the view's own click listener still
            // gets the tap after the animation starts.
            return false;
        });
    }


    @Override
    public int getItemCount() {
        // A null list reports zero items, so the RecyclerView never asks this adapter to bind a
        // row from it.
        return dataList == null ? 0 : dataList.size();
    }

    static class CardHolder extends RecyclerView.ViewHolder {
        ImageView image, ivPremium, ivPlay;
        TextView tvBadge, tvTitle, tvRank;

        CardHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            ivPremium = itemView.findViewById(R.id.ivPremium);
            ivPlay = itemView.findViewById(R.id.ivPlay);
            tvBadge = itemView.findViewById(R.id.tvBadge);
            tvTitle = itemView.findViewById(R.id.tvTitle);
            tvRank = itemView.findViewById(R.id.tvRank);
        }
    }
}
