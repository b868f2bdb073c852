/*
 * Lists who reacted, each row showing a reaction icon chosen by the item's like type and the
 * reacting user's name.
 */
package com.beldedex.flip.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.beldedex.flip.R;
import com.beldedex.flip.items.Item_Reaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RecyclerAdapter_Reaction extends RecyclerView.Adapter<RecyclerAdapter_Reaction.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {
        public Item_Reaction item;
        public TextView reactionIcon, reactionName;

        public ViewHolder(View itemView)  {
            super(itemView);
            this.reactionIcon = itemView.findViewById(R.id.reaction_icon);
            this.reactionName = itemView.findViewById(R.id.reaction_name);
        }
    }

    private final ArrayList<Item_Reaction> arrayList;
    private final Context context;
    /**
     * Maps like types 0 to 4 to icon string resources; shared by all instances as a static map.
     */
    private static Map<Integer, Integer> icons = new HashMap<Integer, Integer>(){{
        put(0, R.string.reaction_thump_up);
        put(1, R.string.reaction_clap);
        put(2, R.string.reaction_arm);
        put(3, R.string.reaction_heart);
        put(4, R.string.reaction_light);
    }};

    /**
     * Stores the list reference itself; changes to the list need the adapter's notify calls to
     * appear.
     */
    public RecyclerAdapter_Reaction(Context context, ArrayList<Item_Reaction> arrayList) {
        this.context = context;
        this.arrayList = arrayList;
    }

    @NonNull
    @Override
    public RecyclerAdapter_Reaction.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.row_reaction, parent, false);
        return new RecyclerAdapter_Reaction.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerAdapter_Reaction.ViewHolder holder, int position) {
        holder.item = this.arrayList.get(position);
        // The like type must be 0 to 4: any other key makes get return null and the unboxing into
        // int throws. For example, like type 3 resolves to the heart string, which is set as text
        // on the icon view.
        int type = icons.get(holder.item.getLiketype());
        holder.reactionIcon.setText(context.getString(type));
        holder.reactionName.setText(holder.item.getName());
    }

    @Override
    public int getItemCount() {
        return this.arrayList.size();
    }

}
