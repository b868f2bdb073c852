/*
 * Binds a list of notification items to rows from row_notification, each showing an icon glyph,
 * the message and the date. The glyph is picked by looking up the item's getNtid value in the
 * static icons map, falling back to icon_unknown, and its first character is drawn with the
 * FontAwesome typeface loaded once in the constructor. Tapping a row starts
 * Activity_Notification_Transition with the item's nid and then finishes the hosting context, so
 * that context has to be an Activity.
 */
package com.beldedex.flip.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldedex.flip.R;
import com.beldedex.flip.activities.Activity_Notification_Transition;
import com.beldedex.flip.items.Item_Notification;
import com.beldedex.flip.utils.CustomTypefaceSpan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RecyclerAdapter_Notification extends RecyclerView.Adapter<RecyclerAdapter_Notification.ViewHolder> {


    private final Context context;
    @SuppressWarnings("CanBeFinal")
    private final ArrayList<Item_Notification> notificationsArrayList;
    /**
     * Loaded once per adapter in the constructor and reused by every bind, rather than read from
     * assets for each row.
     */
    private Typeface fontawesome;

    public RecyclerAdapter_Notification(Context context, ArrayList<Item_Notification> arraylist) {
        this.context = context;
        // The list is held by reference, so getItemCount and onBindViewHolder see whatever the
        // caller later puts in it; the caller still has to notify the adapter of changes.
        this.notificationsArrayList = arraylist;
        fontawesome = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still lets the row's layout params resolve.
        View convertView = mInflater.inflate(R.layout.row_notification, viewGroup, false);
        return new ViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int pos) {
        holder.item = notificationsArrayList.get(pos);
        // The map holds boxed Integers, so an ntid not among its keys gives null here and falls
        // back to icon_unknown, the fa_comment glyph.
        Integer iid = icons.get(holder.item.getNtid());
        if (iid == null)
            iid = icon_unknown;
        SpannableStringBuilder icon = new SpannableStringBuilder(context.getString(iid));
        // Only the range 0 to 1 gets the icon font, so each glyph string must carry its icon as
        // its first char.
        icon.setSpan(new CustomTypefaceSpan("", fontawesome), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        holder.notificationIcon.setText(icon);
        holder.notificationMessage.setText(holder.item.getMessage());
        holder.notificationDate.setText(holder.item.getDate());
        // A new listener replaces the old one on every bind; it reads holder.item when tapped.
        holder.notificationFrameContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mIntent = new Intent(context, Activity_Notification_Transition.class);
                mIntent.putExtra("nid", holder.item.getNid());
                // The new activity is started before finish is called on the next line, and the
                // cast there requires the adapter to have been built with an Activity context.
                context.startActivity(mIntent);
                ((Activity)context).finish();
            }
        });
    }

    @Override
    public int getItemCount() {
        return notificationsArrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout notificationFrameContainer;
        public TextView notificationIcon;
        public TextView notificationMessage;
        public TextView notificationDate;
        public Item_Notification item;

        public ViewHolder(View itemView) {
            super(itemView);
            notificationFrameContainer = itemView.findViewById(R.id.notification_frame_container);
            notificationIcon = itemView.findViewById(R.id.notification_icon);
            notificationMessage = itemView.findViewById(R.id.notification_message);
            notificationDate = itemView.findViewById(R.id.notification_date);
        }


    }

    /**
     * Maps notification type constants to FontAwesome glyph string resources, filled once when the
     * class loads through an anonymous HashMap subclass; forum messages and replies share
     * fa_comment, which is also the fallback.
     */
    private static Map<Integer, Integer> icons = new HashMap<Integer, Integer>() {{
        put(Item_Notification.NOTIFICACION_ALUMNO_CURSO, R.string.fa_book);
        put(Item_Notification.NOTIFICACION_CUESTIONARIO, R.string.fa_th_list);
        put(Item_Notification.NOTIFICACION_VIDEO, R.string.fa_video_camera);
        put(Item_Notification.NOTIFICACION_PODCAST, R.string.fa_volume_up);
        put(Item_Notification.NOTIFICACION_CAMPAIGNS, R.string.fa_bullhorn);
        put(Item_Notification.NOTIFICACION_MENSAJE_FORO, R.string.fa_comment);
        put(Item_Notification.NOTIFICACION_RESPUESTA_FORO, R.string.fa_comment);
        put(Item_Notification.NOTIFICACION_LIKE_FORO, R.string.fa_thumbs_up);
    }};
    /**
     * Fallback glyph for any ntid missing from icons.
     */
    private static final int icon_unknown = R.string.fa_comment;
}
