/*
 * Shows a row of filter cards in one of two modes, each with its own row layout and color palette.
 * onBindViewHolder sets the name and tints the card with a palette color chosen by position. It
 * then fills the mode's extra text: an "Explore" line for moods, or a short label from scriptFor
 * for languages. A tap on the card passes the bound Filter to the OnFilterClick listener, and the
 * press animation is shared with HomeCardAdapter.
 */
package com.caldevik.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.caldevik.appbul.R;
import com.caldevik.item.Filter;
import com.google.android.material.card.MaterialCardView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Mood + Language quick-filter row. Paints a colored card per item, adds a press
 * effect and reports clicks through {@link OnFilterClick}.
 */
public class HomeFilterAdapter extends RecyclerView.Adapter<HomeFilterAdapter.Holder> {

    /**
     * Any mode value other than MODE_MOOD gets the language layout and palette, not only
     * MODE_LANG.
     */
    public static final int MODE_MOOD = 0;
    public static final int MODE_LANG = 1;

    /**
     * Both palettes are cycled by position modulo their length of six, so position 6 reuses the
     * first color and position 8 the third.
     */
    private static final String[] MOOD_COLORS = {
            "#8A1E3C", "#1E2A4A", "#5B2A86", "#1F6B4F", "#8A4B12", "#1E5A6B"
    };
    private static final String[] LANG_COLORS = {
            "#2B1813", "#231A2E", "#1C2A26", "#1F2330", "#2A1C24", "#1E2A2E"
    };

    public interface OnFilterClick {
        void onClick(Filter filter);
    }

    private final Context mContext;
    private final ArrayList<Filter> list;
    private final int mode;
    private final OnFilterClick listener;

    public HomeFilterAdapter(Context context, ArrayList<Filter> list, int mode, OnFilterClick listener) {
        this.mContext = context;
        this.list = list;
        this.mode = mode;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = (mode == MODE_MOOD) ? R.layout.row_home_mood : R.layout.row_home_lang;
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Filter filter = list.get(position);
        // A null name becomes an empty string, so the later toLowerCase and scriptFor calls cannot
        // throw.
        String name = filter.getFilterName() == null ? "" : filter.getFilterName();
        holder.tvName.setText(name);

        if (mode == MODE_MOOD) {
            holder.card.setCardBackgroundColor(Color.parseColor(MOOD_COLORS[position % MOOD_COLORS.length]));
            if (holder.tvSub != null) {
                // Locale.ROOT makes the lowercasing the same whatever the device locale is.
                holder.tvSub.setText("Explore " + name.toLowerCase(Locale.ROOT));
            }
        } else {
            holder.card.setCardBackgroundColor(Color.parseColor(LANG_COLORS[position % LANG_COLORS.length]));
            if (holder.tvScript != null) {
                holder.tvScript.setText(scriptFor(name));
            }
        }

        HomeCardAdapter.addPressEffect(holder.itemView);

        holder.card.setOnClickListener(v -> {
            // With no listener, taps do nothing. The filter comes from the bind, so the click
            // reports the item that was bound at that time.
            if (listener != null) listener.onClick(filter);
        });
    }

    /**
     * Matches the trimmed, lowercased name against a fixed set of language names and returns that
     * name's fixed label; "bengali" and "bangla" share one label, and unknown names fall through
     * to a short abbreviation.
     */
    private String scriptFor(String name) {
        String n = name.trim().toLowerCase(Locale.ROOT);
        switch (n) {
            case "hindi": return "\u0939\u093f";
            case "bhojpuri": return "\u092d\u094b";
            case "marathi": return "\u092e";
            case "punjabi": return "\u0a2a\u0a70";
            case "gujarati": return "\u0a97\u0ac1";
            case "bengali": case "bangla": return "\u09ac\u09be";
            case "tamil": return "\u0ba4";
            case "telugu": return "\u0c24\u0c46";
            case "kannada": return "\u0c95";
            case "malayalam": return "\u0d2e";
            case "urdu": return "\u0627\u064f";
            case "english": return "En";
            default:
                // A name that is blank after trimming gives an empty label.
                if (name.trim().isEmpty()) return "";
                String t = name.trim();
                // Only the first character is uppercased and the second is kept as typed: "french"
                // gives "Fr", and a one-letter name such as "x" gives "X".
                return t.length() >= 2 ? (t.substring(0, 1).toUpperCase(Locale.ROOT) + t.substring(1, 2))
                        : t.toUpperCase(Locale.ROOT);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing.
        return list == null ? 0 : list.size();
    }

    /**
     * tvSub and tvScript are each null-checked before use, while card and tvName are used without
     * checks, so both row layouts must contain those two ids.
     */
    static class Holder extends RecyclerView.ViewHolder {
        MaterialCardView card;
        TextView tvName, tvSub, tvScript;

        Holder(@NonNull View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.card);
            tvName = itemView.findViewById(R.id.tvName);
            tvSub = itemView.findViewById(R.id.tvSub);
            tvScript = itemView.findViewById(R.id.tvScript);
        }
    }
}
