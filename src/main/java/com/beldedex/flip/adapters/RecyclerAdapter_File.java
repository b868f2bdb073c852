/*
 * Shows a list of files, one row each with title, description, tags and a button whose label
 * includes the file size. Tapping the row frame or the button adds the user id and token from FAPI
 * to the file URL as query parameters and sends it out in an ACTION_VIEW intent, so another app
 * opens it.
 */
package com.beldedex.flip.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldedex.flip.R;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.items.Item_File;

import java.util.ArrayList;

public class RecyclerAdapter_File extends RecyclerView.Adapter<RecyclerAdapter_File.ViewHolder> {

    /**
     * Held by reference, not copied; the caller must notify the adapter after changing it.
     */
    private final ArrayList<Item_File> fileArrayList;
    private final Context context;

    public RecyclerAdapter_File(Context context, ArrayList<Item_File> arrayList)
    {
        this.context = context;
        this.fileArrayList = arrayList;
    }

    /**
     * Every row uses the same layout, so viewType is ignored.
     */
    @Override
    public RecyclerAdapter_File.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = inflater.inflate(R.layout.row_files, viewGroup, false);

        return new RecyclerAdapter_File.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final RecyclerAdapter_File.ViewHolder item_holder = holder;

        // Stored on the holder so the click listener reads the file bound at click time.
        item_holder.item = fileArrayList.get(position);

        item_holder.fileTitle.setText(item_holder.item.getTitle());
        item_holder.fileDescription.setText(item_holder.item.getDescription());
        // The tags and, below, the size are inserted into format strings from resources.
        item_holder.fileTags.setText(String.format(context.getString(R.string.file_tags), item_holder.item.getTags()));

        // The bound position is stored as tag on both clickable views.
        item_holder.frameLayout.setTag(position);
        item_holder.fileButton.setTag(position);

        item_holder.fileButton.setText(String.format(context.getString(R.string.download_format), item_holder.item.getSize()));

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The query is appended with a leading question mark using FAPI's values at click
                // time, e.g. a file URL u becomes u?user_id=ID&token=TOKEN.
                String url = String.format("%s?user_id=%s&token=%s", item_holder.item.getUrl(), FAPI.getUID(), FAPI.getToken());
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            }
        };

        item_holder.frameLayout.setOnClickListener(listener);
        item_holder.fileButton.setOnClickListener(listener);

    }

    @Override
    public int getItemCount() {
        return fileArrayList.size();
    }

    /**
     * Finds its views once at creation so binding only sets text and listeners.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public Item_File item;
        public FrameLayout frameLayout;
        public TextView fileTitle;
        public TextView fileDescription;
        public TextView fileTags;
        public ImageView fileImageView;
        public Button fileButton;

        public ViewHolder(View v)
        {
            super(v);
            frameLayout = (FrameLayout) v.findViewById(R.id.file_frame_container);
            fileTitle = (TextView) v.findViewById(R.id.fileTitle);
            fileDescription = (TextView) v.findViewById(R.id.fileDescription);
            fileTags = (TextView) v.findViewById(R.id.fileTags);
            fileImageView = (ImageView) v.findViewById(R.id.fileImageView);
            fileButton = (Button) v.findViewById(R.id.fileButton);
        }
    }
}
