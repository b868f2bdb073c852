/*
 * Binds quiz result entries to rows from row_result: a question number, an evaluation badge
 * coloured by the item, the answers rendered as HTML in a WebView, optional feedback text and an
 * optional button that opens a URL. Each optional section's visibility is set on every bind in
 * both branches, so recycled rows never keep a previous item's choice. The item decides what
 * appears: mostrarFeedback gates both the number and the feedback, esEncuesta hides the
 * evaluation, and a null getResultButton hides the button.
 */
package com.beldedex.flip.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldedex.flip.R;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.items.Item_Result;
import com.beldedex.flip.utils.ActivityResult;

import java.util.ArrayList;

public class RecyclerAdapter_Result extends RecyclerView.Adapter<RecyclerAdapter_Result.ViewHolder> {

    private final Context context;
    @SuppressWarnings("CanBeFinal")
    private final ArrayList<Item_Result> resultArrayList;

    public RecyclerAdapter_Result(Context context, ArrayList<Item_Result> arraylist) {
        this.context = context;
        this.resultArrayList = arraylist;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = mInflater.inflate(R.layout.row_result, viewGroup, false);
        return new ViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int pos) {
        holder.item = resultArrayList.get(pos);

        if (!holder.item.mostrarFeedback())
            holder.number_container.setVisibility(View.GONE);
        else
            holder.number_container.setVisibility(View.VISIBLE);
        // The number is set even while hidden; formatting through %s always passes a String, so
        // setText never treats the value as a string resource id whatever type getNumero returns.
        holder.number.setText(String.format("%s", holder.item.getNumero()));

        if (holder.item.esEncuesta())
            holder.evaluation_container.setVisibility(View.GONE);
        else
            holder.evaluation_container.setVisibility(View.VISIBLE);
        // Colour and text are set even when esEncuesta hides the badge.
        holder.evaluation_container.setBackgroundColor(holder.item.getColor());
        holder.evaluation.setText(holder.item.getEvaluacion(context));

        // Loaded with no base URL on every bind, replacing the recycled WebView's previous
        // answers.
        holder.answersWebView.loadDataWithBaseURL(null, holder.item.getRespuestasHtml(), "text/html; charset=UTF-8", "UTF-8", null);

        // Feedback needs both conditions: the item has feedback and mostrarFeedback allows it;
        // otherwise the old text stays in the view but the container is hidden.
        if (!holder.item.hasFeedback() || !holder.item.mostrarFeedback()) {
            holder.feedback_container.setVisibility(View.GONE);
        } else {
            holder.feedback.setText(holder.item.getFeedback());
            holder.feedback_container.setVisibility(View.VISIBLE);
        }

        // Final so the click listener can capture it; the listener passes the button's URL and the
        // result_document_error resource to FAPI.OpenURL.
        final ActivityResult.ResultButton resultButton = holder.item.getResultButton();
        if (resultButton != null) {
            holder.result_button.setText(resultButton.getTexto());
            holder.result_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FAPI.OpenURL(context, resultButton.getURL(), R.string.result_document_error);
                }
            });
            holder.result_button.setVisibility(View.VISIBLE);
        } else {
            // Without a result button the view is hidden, so a listener left from a recycled row
            // cannot be tapped.
            holder.result_button.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return resultArrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout number_container;
        public TextView number;
        public LinearLayout evaluation_container;
        public TextView evaluation;
        public WebView answersWebView;
        public LinearLayout feedback_container;
        public TextView feedback;
        public Button result_button;
        public Item_Result item;

        public ViewHolder(View itemView) {
            super(itemView);
            number_container = itemView.findViewById(R.id.result_number_container);
            number = itemView.findViewById(R.id.result_number);
            evaluation_container = itemView.findViewById(R.id.result_evaluation_container);
            evaluation = itemView.findViewById(R.id.result_evaluation);
            answersWebView = itemView.findViewById(R.id.results_answers);
            feedback_container = itemView.findViewById(R.id.result_feedback_container);
            feedback = itemView.findViewById(R.id.result_feedback);
            result_button = itemView.findViewById(R.id.result_button);
        }
    }
}
