/*
 * Binds a mixed list of course elements to a RecyclerView, where each element reports its own view
 * type and so picks one of three row layouts: a course card, a route header or a route end marker.
 * Course rows get the most work: a title with an optional certification icon, deadline, unread
 * post count, teachers, progress bar, a cover image drawn through a WebView, and a navigation
 * button. The download button's look and click action depend on the course state and download
 * flags. Its clicks open Activity_Alert dialogs with request codes from Activity_Courses_Recycle,
 * or call into that activity's instance. Because holders are recycled, most branches reset
 * visibility, enablement and colors that an earlier binding may have changed.
 */
package com.beldedex.flip.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.widget.ANImageView;
import com.beldedex.flip.R;
import com.beldedex.flip.activities.Activity_Alert;
import com.beldedex.flip.activities.Activity_Course_Recycle;
import com.beldedex.flip.activities.Activity_Courses_Recycle;
import com.beldedex.flip.activities.Activity_Sence;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.items.Item_Course;
import com.beldedex.flip.items.Item_Course_Element;
import com.beldedex.flip.items.Item_Route;
import com.beldedex.flip.items.Item_Route_End;
import com.beldedex.flip.utils.CustomTypefaceSpan;

import java.util.ArrayList;

/**
 * Keeps the list it is given by reference, not a copy, so the caller must notify the adapter after
 * editing that list.
 */
public class RecyclerAdapter_Course extends RecyclerView.Adapter<RecyclerAdapter_Course.ViewHolder> {

    private final ArrayList<Item_Course_Element> courseArrayList;
    private final Context context;
    /**
     * Icon font loaded once from assets in the constructor and shared by every span that draws an
     * icon glyph as the first character of a text.
     */
    private final Typeface fontawesome;

    public RecyclerAdapter_Course(Context context, ArrayList<Item_Course_Element> arrayList)
    {
        this.context = context;
        this.courseArrayList = arrayList;
        this.fontawesome = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
    }

    /**
     * Base holder that the three row holders extend, so onCreateViewHolder can return any of them
     * and onBindViewHolder casts by view type.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder for a course card; item is set on each bind and read again by the click listeners, so
     * they act on whatever course the holder shows when tapped.
     */
    public class CourseViewHolder extends ViewHolder {

        public Item_Course item;
        public LinearLayout courseContainer;
        public Button courseFrameContainer;
        public FrameLayout frameLayout;
        public ANImageView courseImageView;
        public WebView courseImageWebView;
        public TextView courseName;
        public TextView courseDate;
        public Button courseUnreadPostsButton;
        public TextView courseTeachers;
        public Button courseButton;
        public ProgressBar courseProgressBar;
        public TextView courseProgressBarText;
        public Button courseDownloadButton;

        public CourseViewHolder(View v)
        {
            super(v);
            courseContainer = (LinearLayout) v.findViewById(R.id.course_container);
            courseFrameContainer = (Button) v.findViewById(R.id.courseContainer);
            frameLayout = (FrameLayout) v.findViewById(R.id.course_frame_container);
            courseImageView = (ANImageView) v.findViewById(R.id.courseImageView);
            courseImageWebView = (WebView) v.findViewById(R.id.courseImageWebView);
            courseName = (TextView) v.findViewById(R.id.courseTitle);
            courseDate = (TextView) v.findViewById(R.id.courseDate);
            courseUnreadPostsButton = (Button) v.findViewById(R.id.courseUnreadPosts);
            courseTeachers = (TextView) v.findViewById(R.id.courseTeachers);
            courseButton = (Button) v.findViewById(R.id.courseButton);
            courseProgressBar = (ProgressBar) v.findViewById(R.id.courseProgressBar);
            courseProgressBarText = (TextView) v.findViewById(R.id.courseProgressBarText);
            courseDownloadButton = (Button) v.findViewById(R.id.courseDownloadButton);
        }

    }

    /**
     * Holder for a route header row; only the route name is bound.
     */
    public class RouteViewHolder extends ViewHolder {

        public TextView routeName;
        public Item_Route item;

        public RouteViewHolder(View v)
        {
            super(v);
            routeName = (TextView) v.findViewById(R.id.routeName);
        }

    }

    /**
     * Holder for the end-of-route row, which has no bound views; only the item reference is kept.
     */
    public class RouteEndViewHolder extends ViewHolder {

        public Item_Route_End item;

        public RouteEndViewHolder(View v)
        {
            super(v);
        }

    }

    /**
     * Chooses the layout from the view type that getItemViewType reads from the element, pairing
     * each type with its holder class.
     */
    @Override
    public RecyclerAdapter_Course.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerAdapter_Course.ViewHolder vh;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v;

        // Tipos: 0 = curso, 1 = inicio de ruta, 2 = fin de ruta.
        if (viewType == Item_Course_Element.ITEM_COURSE) {
            v = inflater.inflate(R.layout.row_course, viewGroup, false);
            vh = new RecyclerAdapter_Course.CourseViewHolder(v);
        } else if (viewType == Item_Course_Element.ITEM_ROUTE)  {
            v = inflater.inflate(R.layout.row_route, viewGroup, false);
            vh = new RecyclerAdapter_Course.RouteViewHolder(v);
        } else if (viewType == Item_Course_Element.ITEM_ROUTE_END) {
            v = inflater.inflate(R.layout.row_route_end, viewGroup, false);
            vh = new RecyclerAdapter_Course.RouteEndViewHolder(v);
        } else {
            vh = new RecyclerAdapter_Course.ViewHolder(null);
        }

        return vh;
    }

    /**
     * Delegates to the element's getTipo, so the element class, not the adapter, decides which
     * layout and bind branch a position gets.
     */
    @Override
    public int getItemViewType(int position) {
        return courseArrayList.get(position).getTipo();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Read again from the list rather than from the holder, so the casts below rely on the
        // element at this position still having the type the holder was created for.
        final int tipo = getItemViewType(position);

        if (tipo == Item_Course_Element.ITEM_COURSE) {

            final RecyclerAdapter_Course.CourseViewHolder courseHolder = (RecyclerAdapter_Course.CourseViewHolder) holder;
            // The item is stored on the holder so the listeners created below can fetch it at
            // click time.
            courseHolder.item = (Item_Course) courseArrayList.get(courseHolder.getAdapterPosition());

            // Courses inside a route (route value above zero) get the route background; others are
            // set back to transparent because the holder may have shown a route course before.
            if(courseHolder.item.getRutaFormativa() > 0) {
                courseHolder.courseContainer.setBackgroundColor(context.getColor(R.color.routeBackground));
            } else {
                courseHolder.courseContainer.setBackgroundColor(Color.TRANSPARENT);
            }

            // Título:
            SpannableStringBuilder title = new SpannableStringBuilder((courseHolder.item.hasCert() ? context.getResources().getString(R.string.certification_icon) + " " : "") + courseArrayList.get(courseHolder.getAdapterPosition()).getName());

            // With a certificate the title starts with the icon glyph and a space, so spans from 0
            // to 1 cover just that first character with a fixed color and the icon typeface;
            // without one the plain name gets no span.
            if(courseHolder.item.hasCert()) {
                title.setSpan(new ForegroundColorSpan(Color.rgb(0xe0, 0x6d, 0x25)), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                title.setSpan(new CustomTypefaceSpan("", fontawesome), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }

            courseHolder.courseName.setText(title);

            // Plazo:
            String date = courseHolder.item.getPlazo();

            // A null deadline hides the date view; any non-null value is shown as given.
            if (date == null) {
                courseHolder.courseDate.setVisibility(View.GONE);
            } else {
                courseHolder.courseDate.setVisibility(View.VISIBLE);
                courseHolder.courseDate.setText(date);
            }

            // Publicaciones sin leer:
            if(courseHolder.item.hasUnreadPosts()) {
                courseHolder.courseUnreadPostsButton.setVisibility(View.VISIBLE);

                String posts;
                // The label comes from a singular or plural string chosen by the item; the text is
                // the comment icon, the count and that label joined by spaces, e.g. the icon, 3
                // and the plural label.
                if(courseHolder.item.unreadPostsIsSingular()) {
                    posts = context.getString(R.string.unreadPostsSingular);
                } else {
                    posts = context.getString(R.string.unreadPostsPlural);
                }
                SpannableStringBuilder unread_posts = new SpannableStringBuilder(String.format("%s %s %s", context.getString(R.string.fa_commenting), courseHolder.item.getUnreadPosts(), posts));
                // Only the first character, the icon glyph, gets the icon typeface.
                unread_posts.setSpan(new CustomTypefaceSpan("", fontawesome), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE );
                courseHolder.courseUnreadPostsButton.setText(unread_posts);

            } else {
                courseHolder.courseUnreadPostsButton.setVisibility(View.GONE);
            }

            // Profesores:
            if(courseHolder.item.hasTeachers()) {
                String label;
                // The label is singular or plural per item and is followed by the teachers text as
                // the item returns it.
                if (courseHolder.item.teachersIsSingular()) {
                    label = context.getString(R.string.teacherCourseItem);
                } else {
                    label = context.getString(R.string.teacherCourseItemPlural);
                }
                courseHolder.courseTeachers.setText(String.format("%s %s", label, courseHolder.item.getTeachers()));
                courseHolder.courseTeachers.setVisibility(View.VISIBLE);
            } else {
                courseHolder.courseTeachers.setVisibility(View.GONE);
            }

            // Progreso:
            courseHolder.courseProgressBar.setProgress(Integer.parseInt(courseHolder.item.getProgress()));
            // A failed certification overrides the percentage display: the bar takes the failed
            // color and the text shows the failed message, while the bar length still follows
            // getProgress.
            if(courseHolder.item.hasCertReprobada()) {
                courseHolder.courseProgressBar.getProgressDrawable().setColorFilter(context.getColor(R.color.certificacionReprobada), PorterDuff.Mode.SRC_IN);
                courseHolder.courseProgressBarText.setText(R.string.course_failed);
            } else {
                // Otherwise FAPI picks the bar color for the parsed value and the text shows it
                // with a percent sign, e.g. "75" gives a bar at 75 and text 75% followed by the
                // completed string; getProgress must hold a plain integer string since it is
                // parsed twice here.
                courseHolder.courseProgressBar.getProgressDrawable().setColorFilter(FAPI.getProgressBarColor(context, Integer.parseInt(courseHolder.item.getProgress())), PorterDuff.Mode.SRC_IN);
                courseHolder.courseProgressBarText.setText(String.format("%s%% %s", courseHolder.item.getProgress(), context.getString(R.string.completed)));
            }

            // Carga de la imagen:
            courseHolder.courseImageView.setDefaultImageResId(R.drawable.curso_placeholder);
            // The native image view is shown with the placeholder first and is hidden only when
            // the WebView page finishes loading.
            courseHolder.courseImageView.setErrorImageResId(R.drawable.curso_placeholder);
            courseHolder.courseImageView.setVisibility(View.VISIBLE);

            // A non-null image URL is drawn as a centered, cover-scaled CSS background in a
            // one-div page, so the image fills the frame and is cropped rather than stretched.
            if(courseHolder.item.getImagen() != null) {

                String html_content = "<html><body style=\"margin:0px;\"><div style=\"width: 100%;height: 100%;background-position: center center;background-repeat: no-repeat;background-size: cover;background-image: url('" + courseHolder.item.getImagen() + "');\"></div></body></html>";
                courseHolder.courseImageWebView.loadData(html_content, "text/html; charset=UTF-8", null);

                // The client is bound to this holder: when the page finishes, the placeholder view
                // is hidden and the WebView shown; load errors are only logged.
                courseHolder.courseImageWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                    courseHolder.courseImageView.setVisibility(View.GONE);
                    courseHolder.courseImageWebView.setVisibility(View.VISIBLE);
                    }
                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        Log.e("FLIPDEBUG", "Error al cargar la imagen: " + error.getDescription());
                    }
                });

            } else {
                // Without an image only the WebView is hidden, leaving the placeholder view
                // visible as set above.
                courseHolder.courseImageWebView.setVisibility(View.GONE);
            }

            // Button text is a chevron glyph, two spaces and either the go-to-course or the
            // expired label; an unavailable course also disables the button.
            SpannableStringBuilder button_text = new SpannableStringBuilder(String.format("%s  %s", context.getString(R.string.fa_chevron_right), context.getString(courseHolder.item.disponible() ? R.string.go_to_course : R.string.course_expired)));
            button_text.setSpan(new CustomTypefaceSpan("", fontawesome), 0, 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            courseHolder.courseButton.setText(button_text);
            courseHolder.courseButton.setEnabled(courseHolder.item.disponible());

            // Navegación:
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unavailable courses do nothing on click, which matters for the frame
                    // container because it is never disabled.
                    Item_Course item = courseHolder.item;
                    if (item.disponible()) {

                        // Courses with a Sence instance open Activity_Sence, others the course
                        // screen; both get the same extras.
                        Intent intent = new Intent(context, (item.hasInstanciaSence() ? Activity_Sence.class : Activity_Course_Recycle.class));

                        intent.putExtra("cid", item.getCid());
                        intent.putExtra("title", item.getName());
                        intent.putExtra("progress", item.getProgress());
                        intent.putExtra("total_activities", item.getTotalactivities());
                        intent.putExtra("progress_activities", item.getProgressActivities());
                        intent.putExtra("has_cert", item.getHasCert());
                        intent.putExtra("instancia_sence", item.getInstanciaSence());
                        intent.putExtra("ruta_formativa", item.getRutaFormativa());
                        intent.putExtra("plazo_limite", item.getPlazoLimite());
                        intent.putExtra("plazo", item.getPlazo());
                        intent.putExtra("imagen", item.getImagen());
                        intent.putExtra("cert_reprobada", item.hasCertReprobada());

                        // Only the course screen is started for a result with
                        // COURSE_FINISH_REQUEST, which needs context to be an Activity; the Sence
                        // screen is started without expecting a result.
                        if(!item.hasInstanciaSence()){
                            ((Activity) context).startActivityForResult(intent, Activity_Courses_Recycle.COURSE_FINISH_REQUEST);
                        } else {
                            context.startActivity(intent);
                        }
                    }
                }
            };

            // The card frame and the button share one listener.
            courseHolder.courseFrameContainer.setOnClickListener(listener);
            courseHolder.courseButton.setOnClickListener(listener);

            // Descargas:

            courseHolder.courseDownloadButton.setVisibility(View.VISIBLE);
            courseHolder.courseDownloadButton.setEnabled(true);

            // Only an Updated course offers download or delete; Outdated offers an update, and
            // every other state shows a faded, disabled button.
            if (courseHolder.item.getState() == Item_Course.CourseState.Updated) {
                if (!courseHolder.item.hasDownloablesActivities()) { // Si el curso no posee actividades descargables, ocultar el botón.
                    courseHolder.courseDownloadButton.setVisibility(View.GONE);
                    courseHolder.courseDownloadButton.setEnabled(false);
                } else if (courseHolder.item.getDownloading()) { // Si el curso se está descargando, deshabilitar botón y mostrar progreso.
                    courseHolder.courseDownloadButton.setBackgroundResource(R.drawable.download_gray);
                    courseHolder.courseDownloadButton.setAlpha(0.5f);
                    courseHolder.courseDownloadButton.setEnabled(false);
                    int progress = courseHolder.item.getDownloadProgress();
                    // This overwrites the course progress set earlier, so during a download the
                    // bar and text show the download share, e.g. 40 and "40%" with no completed
                    // label.
                    courseHolder.courseProgressBar.setProgress(progress);
                    courseHolder.courseProgressBar.getProgressDrawable().setColorFilter(FAPI.getProgressBarColor(context,progress), PorterDuff.Mode.SRC_IN);
                    courseHolder.courseProgressBarText.setText(String.format("%s%%", progress));
                } else if (courseHolder.item.isLocal()) { // Si ya está descargado, habilitar botón y poner de color azul (el on_click debe borrar los archivos)
                    if (courseHolder.item.containsActiveDownloads()) { // Verificar si hay actividades en descarga.
                        courseHolder.courseDownloadButton.setBackgroundResource(R.drawable.download_gray); // Si hay actividades de descarga, no se puede eliminar el curso.
                        courseHolder.courseDownloadButton.setAlpha(0.5f);
                        courseHolder.courseDownloadButton.setEnabled(false);
                        int progress = courseHolder.item.getDownloadProgress();
                        courseHolder.courseProgressBar.setProgress(progress);
                        courseHolder.courseProgressBar.getProgressDrawable().setColorFilter(FAPI.getProgressBarColor(context,progress), PorterDuff.Mode.SRC_IN);
                        courseHolder.courseProgressBarText.setText(String.format("%s%%", progress));
                    } else {
                        courseHolder.courseDownloadButton.setBackgroundResource(R.drawable.download_blue);
                        courseHolder.courseDownloadButton.setAlpha(1.0f);
                    }
                } else { // Si no está descargado, habilitar botón y color gris.
                    courseHolder.courseDownloadButton.setBackgroundResource(R.drawable.download_gray);
                    courseHolder.courseDownloadButton.setAlpha(1.0f);
                }

                // The handler checks the item again at click time, in the same order as the
                // styling above, since its flags may have changed after binding.
                courseHolder.courseDownloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!courseHolder.item.hasDownloablesActivities()) { // Si el curso no posee actividades descargables.
                            // Alerts are started from AppCompatActivity_Ext.currentActivity rather
                            // than from the adapter's context.
                            Intent alert = new Intent(AppCompatActivity_Ext.currentActivity, Activity_Alert.class);
                            alert.putExtra("text", context.getString(R.string.courses_download_error_empty));
                            AppCompatActivity_Ext.currentActivity.startActivity(alert);
                        } else if (courseHolder.item.getDownloading()) { // Si el curso se está descargando.
                            Intent alert = new Intent(AppCompatActivity_Ext.currentActivity, Activity_Alert.class);
                            alert.putExtra("text", context.getString(R.string.courses_download_error_downloading));
                            AppCompatActivity_Ext.currentActivity.startActivity(alert);
                        } else if (courseHolder.item.isLocal()) { // Si ya está descargado.
                            // A local course that still has downloads in progress does nothing on
                            // click.
                            if (!courseHolder.item.containsActiveDownloads()) { // No hay actividades en descarga.
                                Intent alert = new Intent(AppCompatActivity_Ext.currentActivity, Activity_Alert.class);
                                alert.putExtra("text", AppCompatActivity_Ext.currentActivity.getString(R.string.confirm_delete_course_activities));
                                alert.putExtra("ok", AppCompatActivity_Ext.currentActivity.getString(R.string.yes));
                                alert.putExtra("cancel", AppCompatActivity_Ext.currentActivity.getString(R.string.cancel));
                                // The course id goes with the dialog as extra under request code
                                // BORRAR_CURSO, and the slide transition is applied right after
                                // starting it.
                                alert.putExtra("extra", courseHolder.item.getCid());
                                AppCompatActivity_Ext.currentActivity.startActivityForResult(alert, Activity_Courses_Recycle.BORRAR_CURSO);
                                AppCompatActivity_Ext.currentActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
                            }
                        } else {
                            Intent alert = new Intent(AppCompatActivity_Ext.currentActivity, Activity_Alert.class);
                            alert.putExtra("text", AppCompatActivity_Ext.currentActivity.getString(R.string.confirm_download_course));
                            alert.putExtra("ok", AppCompatActivity_Ext.currentActivity.getString(R.string.yes));
                            alert.putExtra("cancel", AppCompatActivity_Ext.currentActivity.getString(R.string.cancel));
                            alert.putExtra("extra", courseHolder.item.getCid());
                            // Same dialog shape with the download text and DESCARGAR_CURSO, so the
                            // two results are told apart by request code.
                            AppCompatActivity_Ext.currentActivity.startActivityForResult(alert, Activity_Courses_Recycle.DESCARGAR_CURSO);
                            AppCompatActivity_Ext.currentActivity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
                        }
                    }
                });
            } else if (courseHolder.item.getState() == Item_Course.CourseState.Outdated) {
                // An outdated course gets the red button at half opacity but stays enabled so it
                // can be tapped to update.
                courseHolder.courseDownloadButton.setBackgroundResource(R.drawable.download_button_red);
                courseHolder.courseDownloadButton.setAlpha(0.5f);
                courseHolder.courseDownloadButton.setEnabled(true);
                courseHolder.courseDownloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // State is checked again at click time; the activity instance first
                        // updates the course activities and then refreshes the course, in that
                        // order.
                        if (courseHolder.item.getState() == Item_Course.CourseState.Outdated){
                            Activity_Courses_Recycle.getInstanceActivity().ActualizarActividadesCurso(courseHolder.item);
                            Activity_Courses_Recycle.getInstanceActivity().RefreshCurso(courseHolder.item);
                        }
                    }
                });
            } else {
                // Any other state: faded and disabled.
                courseHolder.courseDownloadButton.setBackgroundResource(R.drawable.download_gray);
                courseHolder.courseDownloadButton.setAlpha(0.25f);
                courseHolder.courseDownloadButton.setEnabled(false);
            }

        } else if (tipo == Item_Course_Element.ITEM_ROUTE) {
            // Route rows only show the route name.
            RecyclerAdapter_Course.RouteViewHolder routeHolder = (RecyclerAdapter_Course.RouteViewHolder) holder;
            routeHolder.item = (Item_Route) courseArrayList.get(routeHolder.getAdapterPosition());
            routeHolder.routeName.setText(routeHolder.item.getName());
        } else if (tipo == Item_Course_Element.ITEM_ROUTE_END) {
            RecyclerAdapter_Course.RouteEndViewHolder routeEndHolder = (RecyclerAdapter_Course.RouteEndViewHolder) holder;
            // The end row binds nothing besides its item reference.
            routeEndHolder.item = (Item_Route_End) courseArrayList.get(routeEndHolder.getAdapterPosition());
        }

    }

    /**
     * Counts every element, route headers and end markers included, not just courses.
     */
    @Override
    public int getItemCount() {
        return courseArrayList.size();
    }
}
