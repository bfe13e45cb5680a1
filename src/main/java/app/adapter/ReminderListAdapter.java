/*
 * Shows reminder rows built from three parallel arrays (titles, details and icon resource ids),
 * all indexed by row position. Tapping a row's icon button switches it between the
 * notifications-on and notifications-off drawables held by the adapter. The toggled state lives
 * only in that button's view, never in the arrays.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanrino.roadbouncesocial.R;
import com.lanrino.roadbouncesocial.ui.TempActivity;

public class ReminderListAdapter extends ArrayAdapter<String> {
  private final Context context;
  private final String[] details;
  private final String[] titles;
  /**
   * Field initializers run after the super constructor call, so getContext() already returns the
   * context passed in.
   */
  Drawable offIcon = getContext().getResources()
      .getDrawable(R.drawable.ic_baseline_notifications_off_24px);
  Drawable onIcon = getContext().getResources()
      .getDrawable(R.drawable.ic_baseline_notifications_24px);
  private final Integer[] iconIds;

  public ReminderListAdapter(TempActivity context, String[] titles, String[] details, Integer[] iconIds) {
    // The superclass sizes the list from titles, so details and iconIds must be at least as long
    // as titles.
    super(context, R.layout.dummy_list, titles);
    this.context = context;
    this.details = details;
    this.titles = titles;
    this.iconIds = iconIds;
  }

  @Override
  public View getView(final int position, View view, ViewGroup parent) {
    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // A new row is inflated on every call and the recycled view argument is ignored, so any
    // toggled icon resets to iconIds[position] when the row is rebuilt.
    View rowView = inflater.inflate(R.layout.dummy_list, null, true);
    TextView txtTitle = (TextView)rowView.findViewById(R.id.txt1);
    ImageButton imageView = (ImageButton)rowView.findViewById(R.id.iv1);
    TextView descriptionTxt = (TextView)rowView.findViewById(R.id.txt2);

    txtTitle.setText(titles[position]);
    imageView.setImageResource(iconIds[position]);
    descriptionTxt.setText(details[position]);

    imageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ImageButton cb = (ImageButton)v;
        Drawable current = cb.getDrawable();
        // This compares object identity. An icon set through setImageResource is a different
        // object from offIcon, so the first tap always switches to offIcon and later taps
        // alternate.
        if (current  == offIcon) {
          cb.setImageDrawable(onIcon);
        } else {
          cb.setImageDrawable(offIcon);
        }
      }
    });
    return rowView;
  }
}
