/*
 * Binds a list of Trip records to RecyclerView rows. Each row shows the trip's name, its recording
 * timestamp split into a date and a time, and its distance in km or miles. The unit comes from a
 * TripDatabase lookup by the trip's country and falls back to km. Clicks on a row, its edit icon
 * or its delete icon all go to one OnItemClickListener with the adapter position, and the caller
 * tells them apart by the view passed in.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Trip;
import app.util.AppUtils;
import app.valrobex.db.TripDatabase;

import com.lanrino.roadbouncesocial.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class GraphListAdapter extends RecyclerView.Adapter<GraphListAdapter.GraphViewHolder> {
	private List<Trip> items;
	/**
	 * Static, so every instance shares it: the listener given to the most recently constructed
	 * adapter receives clicks from the rows of every adapter.
	 */
	private static OnItemClickListener listener;
	private TripDatabase tripDatabase;


    public GraphListAdapter(List<Trip> data, OnItemClickListener listener, Context context) {
        this.items = data;
        this.listener = listener;
		// Used only by onBindViewHolder, to look up the distance unit for each trip's country.
		tripDatabase = new TripDatabase(context);
    }

    @Override
    public GraphViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.
                from(parent.getContext())
                .inflate(R.layout.list_of_graph, parent, false);

		GraphViewHolder viewHolder = new GraphViewHolder(itemView);

		return viewHolder;
    }

    @Override
    public void onBindViewHolder(GraphViewHolder holder, int position) {
        holder.name.setText(items.get(position).getName());
		holder.date.setText(formatDate(items.get(position).getRecordingDate()));
		holder.time.setText(formatTime(items.get(position).getRecordingDate()));

		// A null or empty country keeps "km"; otherwise the unit is whatever getCountryUnit
		// returns for that country.
		String countryUnit = "km";
		if(items.get(position).getCountry() != null && !items.get(position).getCountry().isEmpty()) {
			countryUnit = tripDatabase.getCountryUnit(items.get(position).getCountry());
		}
		// A missing or empty distance shows "0 Km" whatever the country's unit is.
		if(items.get(position).getDistance() != null && !items.get(position).getDistance().equals("")) {
			// Only "km" in any letter case, such as "KM", keeps kilometres; any other unit string
			// converts the value to miles.
			if(countryUnit.equalsIgnoreCase("km")) {
				holder.distance.setText(items.get(position).getDistance() + " Km");
			} else {
				String miles = AppUtils.kmToMiles(items.get(position).getDistance());
				holder.distance.setText(miles + " Miles");
			}
		} else {
			holder.distance.setText("0 Km");
		}
		holder.editButton.setVisibility(View.VISIBLE);
	}

    @Override
    public int getItemCount() {
        return items.size();
    }

	public interface OnItemClickListener {
		public void onItemClick(View view, int position);
	}

	public class GraphViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public TextView name, date, time, distance;
		public ImageView deleteButton, editButton;

		public GraphViewHolder(View itemView) {
			super(itemView);
			name = (TextView) itemView.findViewById(R.id.graph_name);
			date = (TextView) itemView.findViewById(R.id.graph_date);
			time = (TextView) itemView.findViewById(R.id.graph_time);
			distance = (TextView) itemView.findViewById(R.id.graph_distance);
			deleteButton = (ImageView) itemView.findViewById(R.id.imageViewRubbish);
			editButton = (ImageView) itemView.findViewById(R.id.imageViewEdit);

			editButton.setOnClickListener(this);
			deleteButton.setOnClickListener(this);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// This can be RecyclerView.NO_POSITION (-1) if the row was removed before layout
			// caught up, and it is passed to the listener unchanged.
			int position = getAdapterPosition();
			listener.onItemClick(view, position);
		}
	}

	/**
	 * Parses a "yyyy-MM-dd HH:mm:ss" string and reformats it as 12-hour clock time, so a time part
	 * of 14:05:00 becomes "02:05" plus the locale's PM marker. A ParseException yields an empty
	 * string.
	 */
	private String formatTime(String date){

		DateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String dateString = "" ;

		try {
			Date date1     = dateFormat.parse(date);
			dateFormat = new SimpleDateFormat(
					"hh:mm aaa");
			dateString = dateFormat.format(date1);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dateString;
	}

	/**
	 * Parses the same "yyyy-MM-dd HH:mm:ss" format and reformats it as day, abbreviated month and
	 * two-digit year. It returns an empty string if parsing fails.
	 */
	private String formatDate(String date){

		DateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String dateString = "" ;

		try {
			Date date1     = dateFormat.parse(date);
			dateFormat = new SimpleDateFormat(
					"dd MMM yy");
			dateString = dateFormat.format(date1);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dateString;
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
	}
}
