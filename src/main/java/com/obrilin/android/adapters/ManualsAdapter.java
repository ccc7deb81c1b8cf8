/*
 * Drives an expandable list of manuals grouped under header titles. setManualsMap copies the map
 * in its given order and snapshots its keys into groups, so group positions index the titles.
 * Group rows and child rows share one item layout, and each view method shows only the parts that
 * fit its row type. Ids come from hashes of titles and unique keys, which is why hasStableIds
 * reports true.
 */
package com.obrilin.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.obrilin.android.domain.Manual;
import com.obrilin.docunet.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Adapter to hold all of the Manuals
 */
public class ManualsAdapter extends BaseExpandableListAdapter {
	 
	private Context context;
	private Map<String, List<Manual>> manualsMap = new LinkedHashMap<String, List<Manual>>(); // header title is key
    /**
     * Mirrors the key order of manualsMap; a group position is an index into this array.
     */
    private String[] groups;
	
    public ManualsAdapter(Map<String, List<Manual>> manuals, Context context) {
        this.context = context;
        setManualsMap(manuals);
    }
    
    /**
     * A null argument only clears the map, so getGroupCount returns zero.
     */
    public void setManualsMap(Map<String, List<Manual>> manuals) {
    	this.manualsMap.clear();
    	
    	if(manuals != null) {
    		this.manualsMap.putAll(manuals);
        	Set<String> keys = this.manualsMap.keySet();
        	this.groups = keys.toArray(new String[keys.size()]);
    	}
    	this.notifyDataSetChanged();
    }
 
    @Override
    public int getGroupCount() {
        return manualsMap.size();
    }
	 
    @Override
    public int getChildrenCount(int groupPosition) {
        // A group position outside the range yields zero children instead of failing.
        return getGroup(groupPosition) != null ? getGroup(groupPosition).size() : 0;
    }
 
	@Override
	public List<Manual> getGroup(int groupPosition) {
		// Positions outside 0 to groups.length - 1 return null.
		if(groupPosition < groups.length && groupPosition >= 0) {
			return manualsMap.get(groups[groupPosition]);
		}
		return null;
	}
 
	@Override
	public Manual getChild(int groupPosition, int childPosition) {
		return this.getGroup(groupPosition).get(childPosition);
	}
 
	@Override
	public long getGroupId(int position) {
		// Group ids are hashes of the header titles, so they stay the same across reloads with the
		// same titles.
		return groups[position].hashCode();
	}
 
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are hashes of each manual's unique key, which keeps them stable when the order
		// of the manuals changes.
		return this.getChild(groupPosition, childPosition).getUniqueKey().hashCode();
	}
 
	@Override
	public boolean hasStableIds() {
		return true;
	}
 
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
        String headerTitle = groups[groupPosition];
        View v = convertView;
        ViewHolder holder;
        
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.manual_listitem, parent, false);
            holder = new ViewHolder(v);
            v.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }
 
        // Header rows reuse the item layout: only the header is shown, and the other fields are
        // cleared because views are recycled from child rows.
        holder.header.setVisibility(View.VISIBLE);
        holder.title.setVisibility(View.GONE);
        holder.revision.setVisibility(View.GONE);
        
        holder.header.setText(headerTitle);
        holder.title.setText(null);
        holder.revision.setText(null);
 
        return v;
	}
 
	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		Manual manual = getChild(groupPosition, childPosition);
		View v = convertView;
        ViewHolder holder;
        
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.manual_listitem, parent, false);
            holder = new ViewHolder(v);
            v.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }
        
        // A null manual leaves the recycled view as it was.
        if(manual != null) {
        	holder.header.setVisibility(View.GONE);
			holder.title.setVisibility(View.VISIBLE);
			holder.revision.setVisibility(View.VISIBLE);
        	
            holder.header.setText(null);
            holder.title.setText(manual.getTitle());
            holder.revision.setText(manual.getRevisionText());
        }
 
        return v;
	}
 
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Both callbacks are overridden empty, so expanding or collapsing a group does nothing in the
	 * adapter.
	 */
	@Override
	public void onGroupExpanded(int groupPosition) {
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
	}

}
