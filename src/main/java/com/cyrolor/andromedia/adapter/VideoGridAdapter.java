/*
 * Binds video MediaItems to grid cells, showing a thumbnail, a selection layout and the clip's
 * duration. Cells are recycled across positions, so getView binds the holder's clip, position and
 * views again on every call. The holder is built once per inflated cell and kept as the cell's
 * tag, which saves the view lookups on reuse.
 */
package com.cyrolor.andromedia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrolor.andromedia.R;
import com.cyrolor.andromedia.common.MediaItem;
import com.cyrolor.andromedia.common.MediaUtils;

import java.util.ArrayList;

public class VideoGridAdapter extends BaseAdapter {

	/**
	 * Starts empty from the constructor; null is still read as no items.
	 */
	public ArrayList<MediaItem> clips;
    private Context context;
    private LayoutInflater inflater;

    public VideoGridAdapter(Context context) {
    	clips = null;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        
        clips = new ArrayList();
    }
    
    /**
     * Returns null only when the list is null; a position out of range throws from ArrayList.get.
     */
    public MediaItem getClip(int position) {
    	return (clips == null) ? null : clips.get(position);
    }
    
    @Override
    public int getCount() {
    	return (clips == null) ? 0: clips.size();
    }

    @Override
    public Object getItem(int position) {
    	return getClip(position);
    }

    @Override
    public long getItemId(int position) {
    	return position;
    }
    
    /**
     * One view type for every position: getView binds each view to its position's clip.
     */
    @Override
    public int getItemViewType(int position) {
    	return 0;
    }
    
    @Override
    public int getViewTypeCount() {
    	return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View item = null;
        VideoViewHolder holder = null;

        // With no list, no view is made and null is returned.
        if (clips == null)
        	return item;
        
        // A new cell is inflated only when the grid has none to recycle.
        if (convertView == null) {
			holder = new VideoViewHolder();

			item = inflater.inflate(R.layout.lyt_importvideowindow_griditem, null);
			
			holder.selectedLayout = (RelativeLayout)item.findViewById(R.id.lytSelected);
			holder.thumbnail = (ImageView)item.findViewById(R.id.imgPhotoThumb);
			holder.infoText = (TextView)item.findViewById(R.id.txtVideoInfo);
			
			item.setTag(holder);
		} else {
			item = convertView;
			holder = (VideoViewHolder)convertView.getTag();
		}
        
		if (holder != null) {
			// Bound on every call, since the grid hands a view on to other positions.
			holder.position = position;
			holder.clip = clips.get(position);
			// The selection layout is set in both directions, so a recycled cell drops the
			// previous clip's state.
			if (holder.clip.selected) {
				holder.selectedLayout.setVisibility(View.VISIBLE);
			} else {
				holder.selectedLayout.setVisibility(View.GONE);
			}

			// A clip whose thumbnail is not loaded yet shows none.
			if (holder.clip.thumbnail != null) {
				holder.thumbnail.setImageBitmap(holder.clip.thumbnail);
			} else {
				holder.thumbnail.setImageDrawable(null);
			}

			// The duration text is set only when fileInfo exists, and MediaUtils.formatTime
			// formats it from the duration as a float.
			if (holder.clip.fileInfo != null) {
                holder.infoText.setText(MediaUtils.formatTime((float)holder.clip.fileInfo.duration));
            }
		}

		return item;
    }
    
    static class VideoViewHolder {
    	int position;
    	MediaItem clip;
    	RelativeLayout selectedLayout;
    	ImageView thumbnail;
    	TextView infoText;
    }
}
