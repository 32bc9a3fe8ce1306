/*
 * Backs a project list from the public items list, which callers fill directly. getCount and
 * getItem read that list. getView inflates a row once, caches its child views in a holder stored
 * as the row's tag, and on every call binds the title, date, formatted duration and either the
 * project thumbnail or a placeholder image. Row 0 gets a view type of its own and a layout with
 * the info block hidden and a 45dp square thumbnail.
 */
package com.cyrolor.andromedia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrolor.andromedia.R;
import com.cyrolor.andromedia.common.MediaUtils;

import java.util.ArrayList;

public class ProjectListAdapter extends BaseAdapter
{

	/**
	 * Positions index this list directly; if it is set to null, getCount reports 0 and getView
	 * returns null.
	 */
	public ArrayList<ProjectItem> items = null;

	private LayoutInflater inflater;
	private Context context;

	public ProjectListAdapter(Context context)
	{
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		items = new ArrayList<ProjectItem>();
	}

	/**
	 * Returns null only when items itself is null; a position outside the list throws
	 * IndexOutOfBoundsException from ArrayList.get.
	 */
	public ProjectItem getItemAt(int position)
	{
		return items == null ? null : items.get(position);
	}

	/**
	 * Caches a row's child views so a reused row skips the findViewById lookups.
	 */
	static class ProjectViewHolder
	{
		int position;
		TextView infoText;
		TextView dateText;
		TextView durationText;
		ImageView thumbView;
		ProjectItem project;
		LinearLayout infoContainer;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if(items == null)
		{
			return null;
		}
		ProjectViewHolder h = null;
		if(convertView == null)
		{
			h = new ProjectViewHolder();
			// Inflated with a null parent, so the layout root's own layout_ attributes are not
			// applied here.
			convertView = inflater.inflate(R.layout.lyt_mainwindow_projectlistitem, null);
			h.infoContainer = (LinearLayout)convertView.findViewById(R.id.lytInfoContainer);
			h.infoText = (TextView)convertView.findViewById(R.id.txtProjectInfo);
			h.dateText = (TextView)convertView.findViewById(R.id.txtProjectDate);
			h.durationText = (TextView)convertView.findViewById(R.id.txtProjectDuration);
			h.thumbView = (ImageView)convertView.findViewById(R.id.imgPhotoThumb);
			convertView.setTag(h);
		}
		else
		{
			h = (ProjectViewHolder)convertView.getTag();
		}
		// Bound on every call, since the grid hands a view on to other rows.
		h.position = position;
		h.project = items.get(position);

		// These row 0 changes are never undone. They stay on that row's own view, since row 0 has
		// a view type of its own.
		if(position == 0)
		{
			h.infoContainer.setVisibility(View.GONE);
			// The cast requires the thumbnail's parent in the row layout to be a RelativeLayout;
			// both sides are set to 45dp converted by dpToPx.
			RelativeLayout.LayoutParams rpThumb = (RelativeLayout.LayoutParams)h.thumbView.getLayoutParams();
			rpThumb.height = (int)MediaUtils.dpToPx(45, context);
			rpThumb.width = (int)MediaUtils.dpToPx(45, context);
			h.thumbView.setScaleType(ImageView.ScaleType.FIT_XY);
			h.thumbView.setLayoutParams(rpThumb);
		}

		if(h != null)
		{
			// Every field is rewritten on each call, so a reused view never shows text or images
			// left over from another project.
			h.infoText.setText(h.project.title);
			h.dateText.setText(h.project.date);
			h.durationText.setText(MediaUtils.formatTime(h.project.duration));
			// The scale type is set in both branches because a reused view may still carry the
			// other branch's setting: FIT_XY stretches a real thumbnail, CENTER_INSIDE only
			// shrinks the placeholder and never enlarges it.
			if(h.project.thumbnail != null)
			{
				h.thumbView.setImageBitmap(h.project.thumbnail);
				h.thumbView.setScaleType(ImageView.ScaleType.FIT_XY);
			}
			else
			{
				h.thumbView.setImageResource(R.drawable.img_emptyproject);
				h.thumbView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
		}
		return convertView;
	}

	/**
	 * Row 0 has a view type of its own, so its changes are never carried to other rows.
	 */
	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Example: position 0 gets type 0, and positions 1, 2, 3 and onward all share type 1, so
		// they recycle only among themselves.
		return position == 0 ? 0 : 1;
	}

	@Override
	public int getCount()
	{
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is just the position, so it changes whenever items are inserted or removed ahead
		// of it.
		return position;
	}
}
