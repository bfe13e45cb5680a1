/*
 * Feeds an ExpandableListView from a list of group titles and a map from each title to its child
 * strings. Counts, items and ids are resolved first through groupTitles by position and then
 * through childMap by title, so every title needs an entry in the map. Child rows get 16dp of
 * padding. The second child of the first group has no top padding, and its web URLs are turned
 * into clickable links.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.lanrino.roadbouncesocial.R;

import java.util.List;
import java.util.Map;

public class GroupedListAdapter extends BaseExpandableListAdapter {

   private Activity activity;
   private Map<String, List<String>> childMap;
   private List<String> groupTitles;

   public GroupedListAdapter(Activity activity, List<String> groupTitles, Map<String, List<String>> childMap) {
      this.activity = activity;
      this.childMap = childMap;
      this.groupTitles = groupTitles;
   }

   @Override
   public Object getChild(int groupPosition, int childPosition) {
      // Throws NullPointerException if childMap has no entry for the title; getChildrenCount has
      // the same requirement.
      return childMap.get(groupTitles.get(groupPosition)).get(childPosition);
   }

   @Override
   public long getChildId(int groupPosition, int childPosition) {
      // Ids are just positions, so they are unique only within a single group.
      return childPosition;
   }

   @Override
   public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                            ViewGroup parent) {
      //get the child text
      String childText = (String) getChild(groupPosition, childPosition);
      LayoutInflater layoutInflater = activity.getLayoutInflater();

      //inflates the child view within expandable list view
      if (convertView == null) {
         // With a null root, the layout parameters declared on the XML root element are not
         // applied to the inflated view.
         convertView = layoutInflater.inflate(R.layout.child_list_item, null);
      }

      TextView textView = convertView.findViewById(R.id.textView1);

      // Only group 0, child 1 is linkified; every other child gets plain text.
      if(groupPosition == 0 && childPosition == 1) {
         final float scale = activity.getResources().getDisplayMetrics().density;
         // Converts 16dp to pixels with rounding: density 1.5 gives 24.5, which truncates to 24
         // px, and density 2.0 gives 32 px.
         int pixels = (int) (16 * scale + 0.5f);
         convertView.setPadding(pixels, 0, pixels, pixels);
         textView.setText(childText);
         Linkify.addLinks(textView, Linkify.WEB_URLS);
         textView.setLinksClickable(true);
      } else {
         final float scale = activity.getResources().getDisplayMetrics().density;
         int pixels = (int) (16 * scale + 0.5f);
         // Both branches set the padding and the text because convertView may be a recycled row.
         // Without this, a reused link row would keep a zero top padding.
         convertView.setPadding(pixels, pixels, pixels, pixels);
         textView.setText(childText);
      }
      return convertView;
   }

   @Override
   public int getChildrenCount(int groupPosition) {
      return childMap.get(groupTitles.get(groupPosition)).size();
   }

   @Override
   public Object getGroup(int groupPosition) {
      return groupTitles.get(groupPosition);
   }

   @Override
   public int getGroupCount() {
      return groupTitles.size();
   }

   @Override
   public long getGroupId(int groupPosition) {
      return groupPosition;
   }

   @Override
   public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
      String groupTitle = (String) getGroup(groupPosition);
      if (convertView == null) {
         // Uses the system inflater service rather than activity.getLayoutInflater() as
         // getChildView does; either way it inflates the same kind of row.
         LayoutInflater inflater = (LayoutInflater) activity.getSystemService
                 (Context.LAYOUT_INFLATER_SERVICE);
         convertView = inflater.inflate(R.layout.parent_list_item, null);
      }
      TextView item = (TextView) convertView.findViewById(R.id.textView1);
      item.setText(groupTitle);
      return convertView;
   }

   @Override
   public boolean hasStableIds() {
      return true;
   }

   @Override
   public boolean isChildSelectable(int groupPosition, int childPosition) {
      return true;
   }
}
