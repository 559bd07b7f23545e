/*
 * Robolectric tests for the home screen's card row and filter row adapters, checking what each
 * bound card shows and what a tap reports. showRow lays out a real horizontal RecyclerView so that
 * clicks pass through the row, while bind creates and binds a single holder directly, which is
 * enough for checking views. The layouts, visibilities, texts, placeholders and colours asserted
 * here fix the adapters' rules, so a change to either adapter must be matched here.
 */
package com.caldevik.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caldevik.appbul.R;
import com.caldevik.item.Filter;
import com.caldevik.item.ItemHomeContent;
import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeRowsTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set after setup so that cards inflated with this activity as context resolve the app's
        // own theme attributes.
        activity.setTheme(R.style.AppTheme);
    }

    /** Puts the row on a RecyclerView, as a home screen does, and returns the card at position. */
    private View showRow(RecyclerView.Adapter<?> adapter, int position) {
        RecyclerView row = new RecyclerView(activity);
        row.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        row.setAdapter(adapter);
        activity.setContentView(row);
        // Layout runs as main-looper work; without idling no view holder exists,
        // findViewHolderForAdapterPosition returns null, and the next step fails.
        shadowOf(Looper.getMainLooper()).idle();
        return row.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Binds the card at position the way RecyclerView does, without laying out a whole row. */
    private <H extends RecyclerView.ViewHolder> View bind(RecyclerView.Adapter<H> adapter, int position) {
        // getItemViewType picks the same layout the adapter would choose for this item; the
        // FrameLayout only serves as the parent during inflation.
        H holder = adapter.createViewHolder(new FrameLayout(activity), adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static int visibility(View card, int id) {
        return card.findViewById(id).getVisibility();
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    private static int placeholderOf(View card) {
        // Robolectric records the resource id a drawable was loaded from, which tells which
        // placeholder the card is showing.
        return shadowOf(((ImageView) card.findViewById(R.id.image)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void cardRowShowsCardsAndHandsTapOnWithPosition() {
        HomeCardAdapter adapter = new HomeCardAdapter(activity, new ArrayList<>(Arrays.asList(
                new ItemHomeContent("Movie", "", true, "Dune"),
                new ItemHomeContent("Show", "", false, "Loki"))), false, true, false);
        List<Integer> taps = new ArrayList<>();
        // Each tap appends the reported position, so the list shows both how many taps arrived and
        // for which card.
        adapter.setOnItemClickListener(taps::add);

        View card = showRow(adapter, 1);
        assertEquals("Loki", text(card, R.id.tvTitle));
        // The Loki item is not premium, so its premium icon is hidden.
        assertEquals(View.GONE, visibility(card, R.id.ivPremium));
        card.performClick();
        // Exactly one tap arrived, reporting position 1, the second card.
        assertEquals(List.of(1), taps);
    }

    @Test
    public void cardLayoutFollowsHomeTypeAndTop10WithOneBasedRank() {
        ArrayList<ItemHomeContent> items = new ArrayList<>(Arrays.asList(
                new ItemHomeContent("Movie", null, false, "A"),
                new ItemHomeContent("movie", null, false, "B"),
                new ItemHomeContent(null, null, false, "C")));
        // Each check proves only that the view exists in the layout chosen for that type: "Movie"
        // is checked for the badge, while "movie" and a null type are checked for the play icon.
        HomeCardAdapter row = new HomeCardAdapter(activity, items, false, false, false);
        assertNotNull(bind(row, 0).findViewById(R.id.tvBadge));
        assertNotNull(bind(row, 1).findViewById(R.id.ivPlay));
        assertNotNull(bind(row, 2).findViewById(R.id.ivPlay));

        HomeCardAdapter top10 = new HomeCardAdapter(activity, items, true, false, false);
        // The rank is the position plus one, so index 2 shows "3".
        View third = bind(top10, 2);
        assertEquals("3", text(third, R.id.tvRank));
        // A card with a null type in the top-10 row still gets the movie placeholder.
        assertEquals(R.drawable.place_holder_movie, placeholderOf(third));
    }

    @Test
    public void cardShowsTitleBadgePlayAndPremiumByItemAndRow() {
        ArrayList<ItemHomeContent> items = new ArrayList<>(Arrays.asList(
                new ItemHomeContent("Movie", null, true, "null"),
                new ItemHomeContent("Show", null, false, ""),
                new ItemHomeContent("Show", null, false, "Loki")));
        // Rows differ only in the last three constructor flags; here the last one is set, the row
        // this test calls soon.
        HomeCardAdapter soon = new HomeCardAdapter(activity, items, false, false, true);
        View poster = bind(soon, 0);
        // The literal title "null" counts as no title: the view is hidden and its text cleared to
        // empty.
        assertEquals(View.GONE, visibility(poster, R.id.tvTitle));
        assertEquals("", text(poster, R.id.tvTitle));
        assertEquals(View.VISIBLE, visibility(poster, R.id.tvBadge));
        assertEquals(View.VISIBLE, visibility(poster, R.id.ivPremium));
        View wide = bind(soon, 1);
        // An empty title is hidden too, and in this row the play icon is also hidden.
        assertEquals(View.GONE, visibility(wide, R.id.tvTitle));
        assertEquals(View.GONE, visibility(wide, R.id.ivPlay));

        HomeCardAdapter playable = new HomeCardAdapter(activity, items, false, true, false);
        // With the middle flag set instead, the badge is hidden even on the Movie card.
        assertEquals(View.GONE, visibility(bind(playable, 0), R.id.tvBadge));
        View titled = bind(playable, 2);
        // A real title in this row shows both the title and the play icon.
        assertEquals(View.VISIBLE, visibility(titled, R.id.ivPlay));
        assertEquals(View.VISIBLE, visibility(titled, R.id.tvTitle));
        assertEquals("Loki", text(titled, R.id.tvTitle));
    }

    @Test
    public void cardImageComesFromUrlOrPlaceholderByCardType() {
        List<String> requested = new ArrayList<>();
        // The request transformer sees every request Picasso makes, so the list records exactly
        // which URLs were loaded through the global instance.
        Picasso.setSingletonInstance(new Picasso.Builder(activity).requestTransformer(request -> {
            requested.add(request.uri.toString());
            return request;
        }).build());
        HomeCardAdapter adapter = new HomeCardAdapter(activity, new ArrayList<>(Arrays.asList(
                new ItemHomeContent("Show", "http://127.0.0.1:1/poster.jpg", false, "A"),
                new ItemHomeContent("Show", "", false, "B"),
                new ItemHomeContent("Movie", null, false, "C"))), false, false, false);

        // The URL is requested, but the card still shows the type's placeholder, because Picasso
        // loads in the background and the image has not arrived when binding returns.
        assertEquals(R.drawable.place_holder_show, placeholderOf(bind(adapter, 0)));
        assertEquals(List.of("http://127.0.0.1:1/poster.jpg"), requested);
        // An empty URL and a null URL make no request and show the placeholder for their card
        // type.
        assertEquals(R.drawable.place_holder_show, placeholderOf(bind(adapter, 1)));
        assertEquals(R.drawable.place_holder_movie, placeholderOf(bind(adapter, 2)));
        // Still only one request after all three binds.
        assertEquals(1, requested.size());
    }

    @Test
    public void filterRowShowsMoodCardsAndReportsTappedFilter() {
        ArrayList<Filter> moods = new ArrayList<>(Arrays.asList(new Filter("Romance"), new Filter("Comedy")));
        List<Filter> tapped = new ArrayList<>();
        // The listener is the fourth constructor argument and receives the tapped Filter rather
        // than a position.
        View item = showRow(new HomeFilterAdapter(activity, moods, HomeFilterAdapter.MODE_MOOD, tapped::add), 1);

        assertEquals("Comedy", text(item, R.id.tvName));
        // The subtitle is "Explore " followed by the lowercased name, so "Comedy" gives "Explore
        // comedy".
        assertEquals("Explore comedy", text(item, R.id.tvSub));
        // The tap goes through the inner card view.
        item.findViewById(R.id.card).performClick();
        assertEquals(1, tapped.size());
        // The listener gets the very Filter held in the list, not a copy.
        assertSame(moods.get(1), tapped.get(0));
    }

    @Test
    public void filterCardsTakePaletteByPositionAndScriptLabels() {
        ArrayList<Filter> names = new ArrayList<>();
        for (String name : new String[]{" Hindi ", "odia", "x", "  ", "English", "Tamil", "Kids", "Action"}) {
            names.add(new Filter(name));
        }
        // A null listener is accepted when cards are only bound, never tapped.
        HomeFilterAdapter moods = new HomeFilterAdapter(activity, names, HomeFilterAdapter.MODE_MOOD, null);
        View seventh = bind(moods, 7);
        // Colour is checked by position: index 7 in the mood row and index 0 in the language row
        // each expect a fixed palette value.
        assertEquals(Color.parseColor("#1E2A4A"), cardColor(seventh));
        assertEquals("Explore action", text(seventh, R.id.tvSub));

        HomeFilterAdapter languages = new HomeFilterAdapter(activity, names, HomeFilterAdapter.MODE_LANG, null);
        assertEquals(Color.parseColor("#2B1813"), cardColor(bind(languages, 0)));
        // The padded " Hindi " maps to its own fixed label, the escaped pair of characters here,
        // rather than to letters of the name.
        assertEquals("\u0939\u093f", text(bind(languages, 0), R.id.tvScript));
        // Other names give their first two letters with the first capitalised: "odia" gives "Od",
        // "Kids" gives "Ki", a one-letter name gives that letter alone, and a blank name gives an
        // empty label.
        assertEquals("Od", text(bind(languages, 1), R.id.tvScript));
        assertEquals("X", text(bind(languages, 2), R.id.tvScript));
        assertEquals("", text(bind(languages, 3), R.id.tvScript));
        assertEquals("Ki", text(bind(languages, 6), R.id.tvScript));
    }

    private static int cardColor(View card) {
        // getDefaultColor reads the colour the card's background was set to, so it can be compared
        // with the palette value.
        return ((MaterialCardView) card.findViewById(R.id.card)).getCardBackgroundColor().getDefaultColor();
    }
}
