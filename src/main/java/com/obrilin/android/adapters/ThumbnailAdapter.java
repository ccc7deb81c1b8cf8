package com.obrilin.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.obrilin.android.domain.Manual;
import com.obrilin.android.managers.ThumbnailManager;
import com.obrilin.docunet.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This is used for creating a view displaying an image along with its page number.
 */
public class ThumbnailAdapter extends BaseAdapter {

    /** The thumbnail urls. */
    List<String> thumbnailUrls = new ArrayList<String>();
    
    /** The m context. */
    Context mContext;

    /**
     * Instantiates a new thumbnail adapter.
     *
     * @param m the m
     * @param c the c
     */
    public ThumbnailAdapter(Manual m,Context c) {
        // mContext must be set before setManual, which passes it to ThumbnailManager.
        mContext = c;
        setManual(m);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // Count = Number of image thumbnails the given manual has.
        return thumbnailUrls!=null ? thumbnailUrls.size(): 0;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public String getItem(int position) {
        // Items are file paths; getView loads each one as a local file.
        return thumbnailUrls.get(position);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // Ids come from the path's hash, so equal paths share an id.
        return thumbnailUrls.get(position).hashCode();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View gridView = convertView;
        ThumbnailViewHolder thvh = null;

        // if it's not recycled, initialize some attributes
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            gridView = inflater.inflate(R.layout.thumbnail, parent, false);

            thvh = new ThumbnailViewHolder();
            thvh.imageView = (ImageView) gridView.findViewById(R.id.thumbnail_image);
            thvh.pageNumber = (TextView) gridView.findViewById(R.id.thumbnail_number);

            // The holder is stored once per inflated view and reused whenever the view is
            // recycled.
            gridView.setTag(thvh);

        } else {

            thvh = (ThumbnailViewHolder) gridView.getTag();
        }

        // Use Picasso library for loading the image files...
        Picasso.with(mContext).load(new File(getItem(position))).into(thvh.imageView);
        // Page numbers are 1-based: position 0 shows "1".
        thvh.pageNumber.setText("" + (position+1));
        
        return gridView;
    }

    /**
     * Set or refresh the image list with the current Manual's images.
     *
     * @param m the new manual
     */
    public void setManual(Manual m) {

        // Check null value for the manual
        if (m != null) {
            // A null manual leaves the previous list in place. Observers are not notified here, so
            // a grid that is already showing keeps its old items until it is told to refresh.
            thumbnailUrls = ThumbnailManager.getThumbnailUrls(m, mContext);
        }
    }

    /**
     * The Class ThumbnailViewHolder.
     */
    class ThumbnailViewHolder {
        
        /** The image view. */
        public ImageView imageView;
        
        /** The page number. */
        public TextView pageNumber;
    }
}
