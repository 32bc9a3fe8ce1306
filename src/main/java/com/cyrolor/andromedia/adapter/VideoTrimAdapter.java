/*
 * Drives the clip trimming list for the import window, whose preview player, buttons and handler
 * it reaches through ImportVideoWindow.getInstance(). getView builds each row once: it draws the
 * clip's thumbnails side by side into one strip bitmap and attaches three touch listeners. The
 * strip listener selects the row or scrubs the preview. The two handle listeners move the trimmer
 * frame's margins and dark overlays, turn the pixel margin into a trim time and seek the preview.
 * Selection state (currentClip, peekView, trimWidth) and the drag state (dragging,
 * lastSeekPosition) are shared by every row. selectClip has to run before scrubbing, because it
 * records trimWidth. loadClipVideo sets isPreviewing only once the player is prepared, and
 * playClip then starts playback with a polling thread that reports positions to the window's
 * handler.
 */
package com.cyrolor.andromedia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrolor.andromedia.R;
import com.cyrolor.andromedia.common.MediaItem;
import com.cyrolor.andromedia.common.MediaUtils;
import com.cyrolor.andromedia.gui.ImportVideoWindow;

import java.util.ArrayList;

/**
 * Lists clips, each row with a thumbnail strip and two trim handles. The left handle writes
 * clip.leftTrim and the right one writes clip.rightTrim. Both use the units of fileInfo.duration and are
 * passed to seekTo; rightTrim counts back from the end.
 */
public class VideoTrimAdapter extends BaseAdapter
{
	/**
	 * Public and filled by callers; getView reads clips.get(position) only when a row is first
	 * inflated.
	 */
	public ArrayList<MediaItem> clips = null;

	private LayoutInflater inflater;
	private Context context;
	/**
	 * Static, so one selection is shared by every instance of the adapter; set in selectClip and
	 * read later by loadClipVideo's prepared callback.
	 */
	public static MediaItem currentClip;
	/**
	 * The peek image of the selected row: selectClip hides the previous one before replacing it,
	 * playClip shows it, and completion or hidePeek hide it.
	 */
	public ImageView peekView;
	/**
	 * 10dp in pixels, truncated to a whole number before it is stored; it enters the scrub formula
	 * and the right overlay's offset.
	 */
	private float edgePadding;
	/**
	 * Measured width of the selected row's trimmer, taken in selectClip; before any selection it
	 * is 0.
	 */
	public float trimWidth;
	private Thread playbackThread;
	/**
	 * One flag for all rows and both handles: set on a handle's ACTION_DOWN, cleared on ACTION_UP
	 * or when a drag hits an edge; while it is set, the strip does not select or scrub.
	 */
	private boolean dragging;
	/**
	 * Last trim value sent to the player, shared by both handles, so move events that round to the
	 * same trim time do not seek again.
	 */
	private int lastSeekPosition;

	public VideoTrimAdapter(Context context)
	{
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		clips = new ArrayList<MediaItem>();
		edgePadding = (int)MediaUtils.dpToPx(10, this.context);
	}

	/**
	 * Holds a row's child views and its clip; the listeners created in getView capture the holder,
	 * not the position.
	 */
	static class TrimViewHolder
	{
		int position;
		TextView titleView;
		TextView durationView;
		MediaItem clip;
		ImageView peekImage;
		LinearLayout trimGroup;
		FrameLayout clipTrimmer;
		LinearLayout trimmer;
		ImageView leftTrim;
		ImageView rightTrim;
		LinearLayout blackLeft;
		LinearLayout blackRight;
		ImageView thumbStrip;
		FrameLayout clipTrimmerCopy;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		if(clips == null)
		{
			return null;
		}

		final TrimViewHolder holder;

		if(convertView == null)
		{
			holder = new TrimViewHolder();
			convertView = inflater.inflate(R.layout.lyt_importvideowindow_trimlistitem, null);

			holder.position = position;
			// The clip is bound only here, and the listeners below close over this holder, so they
			// always act on the clip of the position that inflated the row.
			holder.clip = clips.get(position);
			holder.titleView = (TextView)convertView.findViewById(R.id.txtVideoTitle);
			holder.durationView = (TextView)convertView.findViewById(R.id.txtDuration);
			holder.peekImage = (ImageView)convertView.findViewById(R.id.imgPeek);
			holder.peekImage.setVisibility(View.GONE);
			holder.trimGroup = (LinearLayout)convertView.findViewById(R.id.lytTrimGroup);
			holder.clipTrimmer = (FrameLayout)convertView.findViewById(R.id.lytClipTrimmer);
			holder.trimmer = (LinearLayout)convertView.findViewById(R.id.frmTrimmer);
			holder.leftTrim = (ImageView)convertView.findViewById(R.id.imgLeftTrim);
			holder.rightTrim = (ImageView)convertView.findViewById(R.id.imgRightTrim);
			holder.blackLeft = (LinearLayout)convertView.findViewById(R.id.lytBlackLeft);
			holder.blackRight = (LinearLayout)convertView.findViewById(R.id.lytBlackRight);
			holder.thumbStrip = (ImageView)convertView.findViewById(R.id.imgVideoThumbStrip);
			// This looks up the same id as clipTrimmer, so both fields refer to the same
			// FrameLayout; the handles move that frame by changing its margins.
			holder.clipTrimmerCopy = (FrameLayout)convertView.findViewById(R.id.lytClipTrimmer);

			if(holder.clip.fileInfo.thumbnails != null)
			{
				ImageView thumbStripView = (ImageView)convertView.findViewById(R.id.imgVideoThumbStrip);
				if(thumbStripView != null)
				{
					// Each thumbnail gets an equal slice of a strip videoLimit pixels wide, and
					// integer division drops the remainder: videoLimit 700 with 6 thumbnails gives
					// 116px slices covering 696px, which leaves 4px unpainted on the right.
					int thumbWidth = ImportVideoWindow.videoLimit / holder.clip.fileInfo.thumbnails.length;
					int thumbHeight = (int)MediaUtils.dpToPx(60, context);
					// RGB_565 stores 2 bytes per pixel and has no alpha channel.
					Bitmap combined = Bitmap.createBitmap(ImportVideoWindow.videoLimit, thumbHeight, Bitmap.Config.RGB_565);
					Canvas canvas = new Canvas(combined);
					Paint paint = new Paint();
					paint.setColor(Color.WHITE);
					paint.setTextSize(17);

					int x = 0;

					for(int i = 0; i < holder.clip.fileInfo.thumbnails.length; i++)
					{
						// A null frame leaves its slice blank, but x still advances, so later
						// frames keep their slots.
						if(holder.clip.fileInfo.thumbnails[i] != null)
						{
							// src covers the whole frame and dst covers its slice, so each frame
							// is scaled, not cropped, to thumbWidth by thumbHeight.
							Rect src = new Rect(0, 0, holder.clip.fileInfo.thumbnails[i].getWidth(), holder.clip.fileInfo.thumbnails[i].getHeight());
							Rect dst = new Rect(x, 0, x + thumbWidth, thumbHeight);
							canvas.drawBitmap(holder.clip.fileInfo.thumbnails[i], src, dst, paint);
						}
						x = x + thumbWidth;
					}
					thumbStripView.setImageBitmap(combined);
				}
			}
			holder.clipTrimmer.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					final int action = event.getAction();
					boolean consumed = true;

					switch(action & MotionEvent.ACTION_MASK)
					{
						case MotionEvent.ACTION_DOWN:
							if(!dragging)
							{
								// Touching the strip of an unselected row selects it with side 0
								// and consumes the event at once, skipping the parent-intercept
								// step below.
								if(currentClip != holder.clip)
								{
									selectClip(holder, 0);
									return consumed;
								}
							}
							break;
						case MotionEvent.ACTION_UP:
							break;
						case MotionEvent.ACTION_POINTER_DOWN:
							break;
						case MotionEvent.ACTION_POINTER_UP:
							break;
						case MotionEvent.ACTION_MOVE:
							// With nothing selected or the preview stopped, the move returns true
							// before the parent-intercept step below runs.
							if(currentClip != null && ImportVideoWindow.getInstance().videoPreview.isPlaying())
							{

								if(!dragging)
								{
									// Maps the raw screen x across the trimmer width plus both
									// paddings onto the player's duration. With duration 60000,
									// trimWidth 980 and edgePadding 30, one pixel is 60000/1040,
									// about 57.7, so rawX 520 seeks to 30000.
									float seekPosition = (float)ImportVideoWindow.getInstance().videoPreview.getDuration() / (trimWidth + (edgePadding * 2)) * event.getRawX();
									ImportVideoWindow.getInstance().videoPreview.seekTo((int)seekPosition);
									// A trim of 0 means that end is untrimmed. Scrubbing into a
									// trimmed part pauses the preview after the seek has already
									// happened.
									if(holder.clip.leftTrim > 0)
									{
										if(seekPosition <= holder.clip.leftTrim)
										{
											ImportVideoWindow.getInstance().pausePreview();
										}
									}
									if(holder.clip.rightTrim > 0)
									{
										if(seekPosition >= holder.clip.fileInfo.duration - holder.clip.rightTrim)
										{
											ImportVideoWindow.getInstance().pausePreview();
										}
									}
								}
							}
							else
							{
								return consumed;
							}
					}
					// Every action that reaches this point ends here: while the preview plays, the
					// parent list may not intercept, so list scrolling does not steal a horizontal
					// scrub. Both branches return false.
					if(ImportVideoWindow.getInstance().videoPreview.isPlaying())
					{
						v.getParent().requestDisallowInterceptTouchEvent(true);
						consumed = false;
					}
					else
					{
						v.getParent().requestDisallowInterceptTouchEvent(false);
						consumed = false;
					}
					return consumed;
				}
			});
			if(holder.leftTrim != null)
			{
				holder.leftTrim.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						final int action = event.getAction();

						switch(action & MotionEvent.ACTION_MASK)
						{
							case MotionEvent.ACTION_DOWN:
								// Pressing a handle selects its row if needed, pauses, and hides
								// both play and pause buttons for the drag; ACTION_UP shows only
								// the play button again.
								if(currentClip != holder.clip)
								{
									selectClip(holder, 0);
								}
								ImportVideoWindow.getInstance().pausePreview();
								dragging = true;
								ImportVideoWindow.getInstance().playButton.setVisibility(View.GONE);
								ImportVideoWindow.getInstance().pauseButton.setVisibility(View.GONE);
								break;
							case MotionEvent.ACTION_UP:
								dragging = false;
								ImportVideoWindow.getInstance().playButton.setVisibility(View.VISIBLE);
								break;
							case MotionEvent.ACTION_POINTER_DOWN:
								break;
							case MotionEvent.ACTION_POINTER_UP:
								break;
							case MotionEvent.ACTION_MOVE:
								if(dragging)
								{
									float handleWidth = holder.leftTrim.getWidth();
									LinearLayout.LayoutParams trimmerParams = (LinearLayout.LayoutParams)holder.trimmer.getLayoutParams();
									RelativeLayout.LayoutParams rpClipTrimmer = (RelativeLayout.LayoutParams)holder.clipTrimmerCopy.getLayoutParams();
									RelativeLayout.LayoutParams rpBlackLeft = (RelativeLayout.LayoutParams)holder.blackLeft.getLayoutParams();

									// A negative margin left by the previous move snaps the handle
									// to the start, zeroes the trim and ends the drag, so later
									// moves do nothing until a new ACTION_DOWN.
									if(rpClipTrimmer.leftMargin < 0)
									{
										rpClipTrimmer.leftMargin = 0;
										holder.clipTrimmerCopy.setLayoutParams(rpClipTrimmer);
										rpBlackLeft.width = 0;
										holder.blackLeft.setLayoutParams(rpBlackLeft);
										holder.clip.leftTrim = 0;
										dragging = false;
										return false;
									}

									// The left edge may go no farther than the trimmer width less
									// the right margin, three handle widths and 3dp. Example:
									// width 900, right margin 100, handle 40 and 3dp of 9px give
									// maxLeft 900 - 100 - 120 - 9 = 671.
									float maxLeft = holder.trimmer.getMeasuredWidth() - rpClipTrimmer.rightMargin - (handleWidth * 3) - (int)MediaUtils.dpToPx(3, context);
									// The clamp fires only on the first move past maxLeft. leftTrimPinned
									// stays set until the handle comes back under maxLeft, and
									// meanwhile moves past it are not clamped.
									if(!holder.clip.leftTrimPinned)
									{
										if(rpClipTrimmer.leftMargin > maxLeft)
										{
											rpClipTrimmer.leftMargin = (int)maxLeft;
											holder.clipTrimmerCopy.setLayoutParams(rpClipTrimmer);
											rpBlackLeft.width = (int)maxLeft + (int)MediaUtils.dpToPx(5, context);
											holder.blackLeft.setLayoutParams(rpBlackLeft);
											holder.clip.leftTrimPinned = true;
											dragging = false;
											return false;
										}

									}
									else
									{
										if(rpClipTrimmer.leftMargin < maxLeft)
										{
											holder.clip.leftTrimPinned = false;
										}
									}

									// The new margin is the finger's screen x less the trimmer's
									// own left margin and one handle width.
									float margin = event.getRawX() - trimmerParams.leftMargin - handleWidth;
									rpClipTrimmer.leftMargin = (int)margin;
									holder.clipTrimmerCopy.setLayoutParams(rpClipTrimmer);
									// The dark overlay over the trimmed start spans the margin
									// plus 5dp.
									rpBlackLeft.width = (int)margin + (int)MediaUtils.dpToPx(5, context);
									holder.blackLeft.setLayoutParams(rpBlackLeft);

									// Margin pixels scale linearly to time across the trimmer's
									// measured width: duration 60000, width 900 and margin 300
									// give 60000 / 900 * 300 = 20000, and the clamps below keep
									// the result within 0 to duration.
									float trimTime = ((float)holder.clip.fileInfo.duration / (float)holder.trimmer.getMeasuredWidth() * (float)rpClipTrimmer.leftMargin);

									if(trimTime < 0)
									{
										trimTime = 0;
									}

									if(trimTime > holder.clip.fileInfo.duration)
									{
										trimTime = holder.clip.fileInfo.duration;
									}

									holder.clip.leftTrim = (int)trimTime;

									// Seeks only when the whole-number trim has changed, so
									// repeated move events at one spot do not flood the player.
									if(holder.clip.leftTrim != lastSeekPosition)
									{
										ImportVideoWindow.getInstance().videoPreview.seekTo(holder.clip.leftTrim);
									}
									lastSeekPosition = holder.clip.leftTrim;

									if(holder.durationView != null)
									{
										// The length shown is what is left after both trims, for
										// example 60000 - 20000 - 10000 = 30000 before formatting.
										holder.durationView.setText(MediaUtils.formatTime(((float)holder.clip.fileInfo.duration - (float)holder.clip.leftTrim - (float)holder.clip.rightTrim)));
									}
								}
								break;
						}
						// During any handle gesture the parent list may not intercept, so list
						// scrolling cannot take over a drag.
						v.getParent().requestDisallowInterceptTouchEvent(true);
						return false;
					}
				});
			}
			if(holder.rightTrim != null)
			{
				holder.rightTrim.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						final int action = event.getAction();
						switch(action & MotionEvent.ACTION_MASK)
						{
							case MotionEvent.ACTION_DOWN:
								if(currentClip != holder.clip)
								{
									selectClip(holder, 1);
								}
								ImportVideoWindow.getInstance().pausePreview();
								// Unlike the left handle, pressing here seeks at once to the
								// current end point, duration - rightTrim; on a newly selected
								// row, selectClip with side 1 also seeks there once the player is
								// prepared.
								ImportVideoWindow.getInstance().videoPreview.seekTo(holder.clip.fileInfo.duration - holder.clip.rightTrim);
								dragging = true;
								ImportVideoWindow.getInstance().playButton.setVisibility(View.GONE);
								ImportVideoWindow.getInstance().pauseButton.setVisibility(View.GONE);
								break;
							case MotionEvent.ACTION_UP:
								dragging = false;
								ImportVideoWindow.getInstance().playButton.setVisibility(View.VISIBLE);
								break;
							case MotionEvent.ACTION_POINTER_DOWN:
								break;
							case MotionEvent.ACTION_POINTER_UP:
								break;
							case MotionEvent.ACTION_MOVE:
								if(dragging)
								{
									float handleWidth = holder.rightTrim.getWidth();
									LinearLayout.LayoutParams trimmerParams = (LinearLayout.LayoutParams)holder.trimmer.getLayoutParams();
									RelativeLayout.LayoutParams rpClipTrimmer = (RelativeLayout.LayoutParams)holder.clipTrimmerCopy.getLayoutParams();
									RelativeLayout.LayoutParams rpBlackRight = (RelativeLayout.LayoutParams)holder.blackRight.getLayoutParams();

									// A negative margin snaps this handle to the end, zeroes
									// rightTrim and ends the drag, just as the left handle does at
									// the start.
									if(rpClipTrimmer.rightMargin < 0)
									{
										rpClipTrimmer.rightMargin = 0;
										holder.clipTrimmerCopy.setLayoutParams(rpClipTrimmer);
										rpBlackRight.width = 0;
										holder.blackRight.setLayoutParams(rpBlackRight);
										holder.clip.rightTrim = 0;
										dragging = false;
										return false;
									}

									// Same limit as maxLeft, measured against the left margin.
									// rightTrimPinned plays the part that leftTrimPinned plays for the left handle.
									float maxRight = holder.trimmer.getMeasuredWidth() - rpClipTrimmer.leftMargin - (handleWidth * 3) - (int)MediaUtils.dpToPx(3, context);
									if(!holder.clip.rightTrimPinned)
									{
										if(rpClipTrimmer.rightMargin > maxRight)
										{
											rpClipTrimmer.rightMargin = (int)maxRight;
											holder.clipTrimmerCopy.setLayoutParams(rpClipTrimmer);
											// The pinned right overlay is maxRight plus 15dp wide,
											// while the pinned left overlay adds 5dp.
											rpBlackRight.width = (int)maxRight + (int)MediaUtils.dpToPx(15, context);
											holder.blackRight.setLayoutParams(rpBlackRight);
											holder.clip.rightTrimPinned = true;
											dragging = false;
											return false;
										}
									}
									else
									{
										if(rpClipTrimmer.rightMargin < maxRight)
										{
											holder.clip.rightTrimPinned = false;
										}
									}

									// The right margin is the trimmer's measured width minus the
									// finger position, after the finger's x has been reduced by
									// the trimmer's right margin and one handle width. Example:
									// width 900, rawX 700, right margin 0 and handle 40 give 900 -
									// 660 = 240.
									float margin = holder.trimmer.getMeasuredWidth() - (event.getRawX() - trimmerParams.rightMargin - handleWidth);

									rpClipTrimmer.rightMargin = (int)margin;
									holder.clipTrimmerCopy.setLayoutParams(rpClipTrimmer);
									// The right overlay starts at that same finger-based x, moved
									// left by edgePadding and 5dp, and stretches to the trimmer's
									// width. Example: rawX 700, handle 40, edgePadding 30 and 5dp
									// of 15px give leftMargin 615 and width 285 on a 900px
									// trimmer.
									rpBlackRight.leftMargin = (int)(event.getRawX() - trimmerParams.rightMargin - handleWidth - edgePadding - (int)MediaUtils.dpToPx(5, context));
									rpBlackRight.width = holder.trimmer.getMeasuredWidth() - rpBlackRight.leftMargin;
									holder.blackRight.setLayoutParams(rpBlackRight);

									// Uses the same pixel-to-time scale as the left handle: margin
									// 240 on 900px with duration 60000 gives rightTrim 16000.
									float trimTime = ((float)holder.clip.fileInfo.duration / (float)holder.trimmer.getMeasuredWidth() * margin);
									if(trimTime < 0)
									{
										trimTime = 0;
									}

									if(trimTime > holder.clip.fileInfo.duration)
									{
										trimTime = holder.clip.fileInfo.duration;
									}

									holder.clip.rightTrim = (int)trimTime;

									if(holder.clip.rightTrim != lastSeekPosition)
									{
										// rightTrim counts back from the end, so the preview seeks to
										// duration - rightTrim.
										ImportVideoWindow.getInstance().videoPreview.seekTo(holder.clip.fileInfo.duration - holder.clip.rightTrim);
									}
									lastSeekPosition = holder.clip.rightTrim;

									if(holder.durationView != null)
									{
										holder.durationView.setText(MediaUtils.formatTime(((float)holder.clip.fileInfo.duration - (float)holder.clip.leftTrim - (float)holder.clip.rightTrim)));
									}
								}
								break;
						}
						v.getParent().requestDisallowInterceptTouchEvent(true);
						return false;
					}
				});
			}
			convertView.setTag(holder);
		}
		else
		{
			holder = (TrimViewHolder)convertView.getTag();
		}
		// Runs for both new and reused views: the title is the text after the last slash of
		// dataPath, or the whole path if it has no slash, and the duration is the length left
		// after trimming.
		if(holder != null)
		{
			String basename = holder.clip.dataPath.substring(holder.clip.dataPath.lastIndexOf("/") + 1);
			holder.titleView.setText(basename);
			holder.durationView.setText(MediaUtils.formatTime(((float)holder.clip.fileInfo.duration - (float)holder.clip.leftTrim - (float)holder.clip.rightTrim)));
		}
		return convertView;
	}

	/**
	 * Reloads the preview with currentClip. isPreviewing stays false until the player is prepared.
	 * It then seeks to leftTrim for side 0 or to duration - rightTrim for side 1. A load error leaves
	 * isPreviewing false and is only logged.
	 */
	private void loadClipVideo(final int side)
	{
		//Stop any running preview
		if(ImportVideoWindow.getInstance().videoPreview != null)
		{
			if(ImportVideoWindow.getInstance().videoPreview.isPlaying())
			{
				ImportVideoWindow.getInstance().videoPreview.stopPlayback();
			}
		}

		// Cleared before the new path is set, so playClip will not start until the new clip has
		// been prepared.
		ImportVideoWindow.getInstance().isPreviewing = false;
		try
		{
			ImportVideoWindow.getInstance().videoPreview.setVideoPath(currentClip.dataPath);
			// currentClip is read inside the callback, when preparing finishes, not at the moment
			// the load starts.
			ImportVideoWindow.getInstance().videoPreview.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer mp)
				{
					ImportVideoWindow.getInstance().isPreviewing = true;
					if(side == 0)
					{
						ImportVideoWindow.getInstance().videoPreview.seekTo(currentClip.leftTrim);
					}
					else if(side == 1)
					{
						ImportVideoWindow.getInstance().videoPreview.seekTo(currentClip.fileInfo.duration - currentClip.rightTrim);
					}
				}
			});
		}
		catch(Exception e)
		{
			ImportVideoWindow.getInstance().isPreviewing = false;
			Log.d("AndroMediaLog", "IMPORT WINDOW CANT LOAD VIDEO FILE " + currentClip.dataPath);
		}
	}

	/**
	 * Makes the holder's clip the selection: pauses the preview, hides the old row's peek image,
	 * records the new peek view and the trimmer width that the strip's scrub formula uses, then
	 * reloads the preview at the given side, 0 for the left trim and 1 for the trimmed end.
	 */
	private void selectClip(TrimViewHolder holder, int side)
	{
		ImportVideoWindow.getInstance().pausePreview();
		if(peekView != null)
		{
			peekView.setVisibility(View.GONE);
		}
		currentClip = holder.clip;
		peekView = holder.peekImage;
		trimWidth = (float)holder.trimmer.getMeasuredWidth();
		loadClipVideo(side);
	}

	/**
	 * One view type per row, so a row's view is never recycled into another position. Holders bind
	 * their clip only when inflated. An empty list still counts one type, the least a list takes.
	 */
	@Override
	public int getViewTypeCount()
	{
		return Math.max(1, getCount());
	}

	@Override
	public int getItemViewType(int position)
	{
		// With 3 clips the types are 0, 1 and 2, each below the count of 3 that getViewTypeCount
		// reports.
		return position;
	}

	@Override
	public int getCount()
	{
		return clips == null ? 0 : clips.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns null only when clips is null; a position out of range throws from ArrayList.get.
		return clips == null ? null : clips.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Resets the peek image to 5dp top and bottom margins and no side margins, then hides it; the
	 * cast requires its parent to be a RelativeLayout.
	 */
	public void hidePeek()
	{
		if(peekView != null)
		{
			RelativeLayout.LayoutParams rpPeekImage = (RelativeLayout.LayoutParams)peekView.getLayoutParams();
			rpPeekImage.setMargins(0, (int)MediaUtils.dpToPx(5, context), 0, (int)MediaUtils.dpToPx(5, context));
			peekView.setLayoutParams(rpPeekImage);
			peekView.setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing unless the preview has been prepared. Otherwise it shows the peek image, seeks
	 * to the clip's left trim, starts playback, and starts a thread that every 10ms sends a what-0
	 * message with the current position to the window's handler. The thread ends when the player
	 * stops playing or any call throws.
	 */
	public void playClip(final MediaItem clip)
	{
		if(ImportVideoWindow.getInstance().isPreviewing)
		{
			if(peekView != null)
			{
				peekView.setVisibility(View.VISIBLE);
			}
			ImportVideoWindow.getInstance().videoPreview.seekTo(clip.leftTrim);
			playbackThread = new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						int currentPosition;
						// The body runs once before isPlaying is first checked, so at least one
						// position message is always sent.
						do
						{
							currentPosition = ImportVideoWindow.getInstance().videoPreview.getCurrentPosition();
							try
							{
								Thread.sleep(10);
							}
							catch(InterruptedException e)
							{
							}
							// Once the position is within 10 of the player's getDuration minus
							// rightTrim, a what-1 message goes out on each poll until playback
							// stops. Example: duration 60000 and rightTrim 5000 start it at 54990.
							if(clip.rightTrim > 0)
							{
								if(currentPosition >= ImportVideoWindow.getInstance().videoPreview.getDuration() - clip.rightTrim - 10)
								{
									Message msg = Message.obtain();
									msg.what = 1;
									msg.arg1 = currentPosition;
									ImportVideoWindow.getInstance().handler.sendMessage(msg);
								}
							}
							Message msg = Message.obtain();
							msg.what = 0;
							msg.arg1 = currentPosition;
							ImportVideoWindow.getInstance().handler.sendMessage(msg);
						}
						while(ImportVideoWindow.getInstance().videoPreview.isPlaying());

					}
					catch(Exception e)
					{
					}
				}
			});
			// Playback starts before the polling thread, so the loop's isPlaying condition can see
			// a playing player.
			ImportVideoWindow.getInstance().videoPreview.start();
			playbackThread.start();
			// On natural completion the peek image is hidden and the window pauses the preview.
			ImportVideoWindow.getInstance().videoPreview.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					if(peekView != null)
					{
						peekView.setVisibility(View.GONE);
					}
					ImportVideoWindow.getInstance().pausePreview();
				}
			});
		}
	}
}
