/*
 * Binds audio clips to list rows and runs one shared MediaPlayer that previews the selected row,
 * with touch handling for seeking and for two trim handles. getView inflates a row once per
 * position and wires its play button, trimmer taps and handle drags to that row's clip. It also
 * restyles the row by clip.selected on every call. loadAudio puts a player prepared on a clip's
 * file into the player field, and startPlayback then seeks it to leftTrim and starts a thread that
 * posts positions to the import window's handler. Handle drags write leftTrim and rightTrim
 * straight into the MediaItem, and the seeking and draggingTrim flags are shared by every row.
 */
package com.cyrolor.andromedia.adapter;

import android.content.Context;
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
import com.cyrolor.andromedia.gui.ImportAudioWindow;

import java.util.ArrayList;

/**
 * List adapter for the import window's audio clips. Each row has a play button and a trimmer whose
 * two handles set clip.leftTrim (offset kept at the start) and clip.rightTrim (length cut from the end),
 * in the units of fileInfo.duration.
 */
public class AudioClipAdapter extends BaseAdapter {
	
	/**
	 * The constructor sets this to an empty list; getCount, getItem and getView still treat null
	 * as no items.
	 */
	public ArrayList<MediaItem> clips;
    public MediaItem selectedClip;
    /**
     * The selected row's play button and peek image; getView stores them each time it binds a
     * selected row.
     */
    public ImageView playButton;
    /**
     * Measured width of a trimmer in pixels. It reads 0 if taken before that row has been laid
     * out.
     */
    public float trimWidth;
    public ImageView peekImage;
    /**
     * One player for all rows. loadAudio swaps in a new instance, and the polling thread and
     * listeners read this field each time rather than a copy of it.
     */
    public MediaPlayer player;
    private Thread playbackThread;
    private Context context;

    /**
     * Set by a tap on a playing trimmer and cleared by ACTION_UP; while it is set, further taps do
     * not seek.
     */
    private boolean seeking;
    /**
     * Set by ACTION_DOWN on either handle of any row and cleared by ACTION_UP or when a handle
     * reaches a limit. While it is set, trimmer taps do not seek and MOVE events resize the
     * overlay.
     */
    private boolean draggingTrim;
    /**
     * Last trim value written by either handle.
     */
    private int trimPosition;
    private LayoutInflater inflater;

    /**
     * The player made here has no data source; loadAudio replaces it.
     */
    public AudioClipAdapter(Context context) {
    	clips = null;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        clips = new ArrayList();
        player = new MediaPlayer();
    }
    
    /**
     * Views and clip of one row, stored as the row's tag. The clip and position are bound once,
     * when the row is inflated.
     */
    static class AudioViewHolder {
    	int position;
    	MediaItem clip;
    	LinearLayout groupLayout;
        LinearLayout trimmer;
        RelativeLayout trimContainer;
        LinearLayout trimGroup;
        FrameLayout trimmerHolder;
        FrameLayout clipTrimmer;
        FrameLayout clipTrimmerOverlay;
        LinearLayout blackLeft;
        LinearLayout blackRight;
        ImageView peekView;
        ImageView playButtonView;
        ImageView leftTrimHandle;
        ImageView rightTrimHandle;
        TextView titleText;
        TextView durationText;
    }

    /**
     * Starts the shared player, seeks it to the clip's start trim and shows the pause icon. The
     * polling thread sends what=0 with the position on every pass and what=1 near the end trim. It
     * stops once the player is no longer playing (after at least one pass) or on any exception. On
     * completion the peek view is hidden and pausePlayback restores the play icon.
     */
    public void startPlayback(final AudioViewHolder holder) {
        if (holder.peekView != null)
            holder.peekView.setVisibility(View.VISIBLE);
        // The row is laid out by now; at selection its trimmer was not measured yet.
        trimWidth = holder.trimmer.getMeasuredWidth();

        // reports the playback position to the import window while playing
        playbackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    do {
                        // Read before the sleep, so each message carries a position up to about 10
                        // ms old.
                        int position = player.getCurrentPosition();

                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                        }

                        // what=1 fires within 10 ms of the end trim. For example, duration 60000
                        // and rightTrim 5000 send it once position >= 44990. It repeats on every poll
                        // after that.
                        if (holder.clip.rightTrim > 0 && position >= player.getDuration() - holder.clip.rightTrim - 10) {
                            Message msg = Message.obtain();
                            msg.what = 1;
                            msg.arg1 = position;
                            ImportAudioWindow.getInstance().handler.sendMessage(msg);
                        }
                        {
                            Message msg = Message.obtain();
                            msg.what = 0;
                            msg.arg1 = position;
                            ImportAudioWindow.getInstance().handler.sendMessage(msg);
                        }
                    } while (player.isPlaying());
                } catch (Exception e) {
                }
            }
        });

        // The thread starts only after start(), so its isPlaying check runs against a started
        // player.
        player.start();
        player.seekTo(holder.clip.leftTrim);
        playbackThread.start();
        holder.playButtonView.setImageResource(R.drawable.img_pauseoverlay);

        // Registered on each start, replacing any listener set by an earlier call.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (holder.peekView != null)
                    holder.peekView.setVisibility(View.GONE);

                pausePlayback(holder);
            }
        });
    }

    /**
     * Stops and releases the current player, then builds a new one on clip.dataPath and prepares
     * it synchronously. On any failure the message is logged, and player keeps the new instance in
     * whatever state it reached.
     */
    public void loadAudio(final MediaItem clip) {
        if (player != null && player.isPlaying())
            player.stop();
        // The player being replaced is released, so it holds no decoder.
        if (player != null)
            player.release();

        try {
            player = new MediaPlayer();
            player.setDataSource(clip.dataPath);
            player.prepare();

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    player.seekTo(clip.leftTrim);
                }
            });
        } catch (Exception e) {
            Log.d("AndroMediaLog", "IMPORT WINDOW CANT LOAD AUDIO FILE " + clip.dataPath + " " + e.getMessage());
        }
    }

    /**
     * Pauses only a player that is playing, but always hides the peek view and shows the play
     * icon; the completion listener also calls it.
     */
    public void pausePlayback(AudioViewHolder holder) {
        if (player != null) {
            if (player.isPlaying())
                player.pause();
        }

        holder.peekView.setVisibility(View.GONE);
        holder.playButtonView.setImageResource(R.drawable.img_playoverlay);
    }

    @Override
    public int getCount() {
    	// A null list counts as empty.
    	return (clips == null) ? 0 : clips.size();
    }

    @Override
    public Object getItem(int position) {
    	return (clips == null) ? null : clips.get(position);
    }

    @Override
    public long getItemId(int position) {
    	return position;
    }
    
    /**
     * Every position is its own view type, so convertView only comes back for the same position.
     * The holder's clip, bound once at inflate, therefore stays correct. The cost is that no row
     * is reused across positions. An empty list still counts one type, the least a list takes.
     */
    @Override
    public int getItemViewType(int position) {
    	return position;
    }
    
    @Override
    public int getViewTypeCount() {
    	return Math.max(1, getCount());
    }

    /**
     * Inflates and wires a row only when convertView is null, which getItemViewType limits to once
     * per position. Later calls reuse the holder from the tag and refresh only the title, the
     * remaining length and the selection styling.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	View item = null;
        AudioViewHolder holder = null;
        
        // With no list, no view is made and null is returned.
        if (clips == null)
        	return item;
        
        if (convertView == null) {
			holder = new AudioViewHolder();

			item = inflater.inflate(R.layout.lyt_importaudiowindow_listitem, null);
			
			holder.position = position;
			holder.clip = clips.get(position);
			holder.groupLayout = (LinearLayout)item.findViewById(R.id.lytAudioItemGroup);

			holder.playButtonView = (ImageView)item.findViewById(R.id.btnPlayAudio);
            holder.titleText = (TextView)item.findViewById(R.id.txtAudioTitle);
            holder.durationText = (TextView)item.findViewById(R.id.txtDuration);
			holder.peekView = (ImageView)item.findViewById(R.id.imgPeek);
			holder.peekView.setVisibility(View.GONE);
			
			holder.trimmerHolder = (FrameLayout)item.findViewById(R.id.lytClipTrimmer);
			
			holder.trimGroup = (LinearLayout)item.findViewById(R.id.lytTrimGroup);
			holder.clipTrimmer = (FrameLayout)item.findViewById(R.id.lytClipTrimmer);
			holder.trimmer = (LinearLayout)item.findViewById(R.id.frmTrimmer);
			holder.trimContainer = (RelativeLayout)item.findViewById(R.id.lytTrimContainer);
            // Hidden until the row is bound as selected.
            holder.trimContainer.setVisibility(View.GONE);

			holder.leftTrimHandle = (ImageView)item.findViewById(R.id.imgLeftTrim);
			holder.rightTrimHandle = (ImageView)item.findViewById(R.id.imgRightTrim);

            holder.blackLeft = (LinearLayout)item.findViewById(R.id.lytBlackLeft);
            holder.blackRight = (LinearLayout)item.findViewById(R.id.lytBlackRight);
	        // Same id as trimmerHolder and clipTrimmer, so the overlay moved by the handles is the
	        // view that takes trimmer taps.
	        holder.clipTrimmerOverlay = (FrameLayout)item.findViewById(R.id.lytClipTrimmer);

            // Made clickable again only while the row is selected; the selection branch below sets
            // this on every bind.
            holder.playButtonView.setClickable(false);
            
            final AudioViewHolder capturedHolder = holder;

            // Toggles by the shared player's state, so a tap on this row pauses whatever is
            // playing.
            holder.playButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (capturedHolder != null) {
                        if (player != null) {
                            if (player.isPlaying()) {
                                pausePlayback(capturedHolder);
                            } else {
                                startPlayback(capturedHolder);
                            }
                        }
                    }
                }
            });

            // Tapping a playing trimmer seeks to the tapped spot. ACTION_DOWN while paused or
            // mid-seek is consumed and ignored.
            holder.clipTrimmer.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
	    			// get masked (not specific to a pointer) action
	    			int maskedAction = event.getAction() & MotionEvent.ACTION_MASK;
	 
	    			switch (maskedAction) {
	    				case MotionEvent.ACTION_DOWN: {
                            if (seeking || !player.isPlaying())
                                return true;

	    					if (!draggingTrim) {
                                // map the touched x position to a playback time
                                float trimVal = (player.getDuration() / (capturedHolder.trimmer.getWidth() + MediaUtils.dpToPx(50, context) * 2)) * event.getRawX();
                                // Example: duration 90000, trimmer width 600 and 50 dp at 150 px
                                // give 90000 / 900 = 100 ms per px, so rawX 450 seeks to 45000.
                                player.seekTo((int) trimVal);

                                // A tap at or before a set start trim pauses playback after the
                                // seek.
                                if (capturedHolder.clip.leftTrim > 0 && trimVal <= capturedHolder.clip.leftTrim) {
                                    pausePlayback(capturedHolder);
                                }

                                // So does one at or past the end trim, which counts back from the end.
                                if (capturedHolder.clip.rightTrim > 0 && trimVal >= player.getDuration() - capturedHolder.clip.rightTrim) {
                                    pausePlayback(capturedHolder);
                                }

	    						// Blocks further seeks until ACTION_UP.
	    						seeking = true;
	    					}
	    				} break;

	    				case MotionEvent.ACTION_UP: {
	    					seeking = false;
	    				}
	    			}

	    			// While playing, the parent list is kept from taking the gesture; false is
	    			// returned either way.
	    			if (player.isPlaying()) {
	    				v.getParent().requestDisallowInterceptTouchEvent(true);
	    				return false;
	    			} else {
		    			v.getParent().requestDisallowInterceptTouchEvent(false);
		    			return false;
	    			}
				}
            });
            
            // Dragging the left handle moves the overlay's left margin and the blackLeft shade,
            // then converts that margin to clip.leftTrim. ACTION_DOWN pauses playback first.
            if (holder.leftTrimHandle != null) {
                holder.leftTrimHandle.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int maskedAction = event.getAction() & MotionEvent.ACTION_MASK;

                        switch (maskedAction) {
                            case MotionEvent.ACTION_DOWN: {
                                pausePlayback(capturedHolder);
                                draggingTrim = true;
                            } break;

                            case MotionEvent.ACTION_UP: {
                                draggingTrim = false;
                            } break;

                            case MotionEvent.ACTION_MOVE: {
                                if (draggingTrim) {
                                    float wid = capturedHolder.leftTrimHandle.getWidth();

                                    LinearLayout.LayoutParams trimLayoutParams = (LinearLayout.LayoutParams)capturedHolder.trimmer.getLayoutParams();
                                    RelativeLayout.LayoutParams overlayParams = (RelativeLayout.LayoutParams)capturedHolder.clipTrimmerOverlay.getLayoutParams();
                                    RelativeLayout.LayoutParams blackParams = (RelativeLayout.LayoutParams)capturedHolder.blackLeft.getLayoutParams();

                                    // These limit checks read the margin written by the previous
                                    // MOVE. A negative margin snaps back to 0, clears leftTrim and
                                    // ends the drag until the next ACTION_DOWN.
                                    if (overlayParams.leftMargin < 0) {
                                        overlayParams.leftMargin = 0;
                                        capturedHolder.clipTrimmerOverlay.setLayoutParams(overlayParams);

                                        blackParams.width = 0;
                                        capturedHolder.blackLeft.setLayoutParams(blackParams);

                                        capturedHolder.clip.leftTrim = 0;
                                        draggingTrim = false;

                                        return false;
                                    }

                                    // Largest left margin that leaves room for the right margin,
                                    // three handle widths and 3 dp. Example: width 600,
                                    // rightMargin 100, handle 30 and 3 dp at 9 px give 600 - 100 -
                                    // 90 - 9 = 401.
                                    float maxTrimmerWidth = capturedHolder.trimmer.getMeasuredWidth() - overlayParams.rightMargin - (wid * 3) - (int) MediaUtils.dpToPx(3, context);

                                    // leftTrimPinned marks the handle as pinned at the limit. The pin is
                                    // not applied again until the margin drops back below the
                                    // limit.
                                    if (!capturedHolder.clip.leftTrimPinned) {    
                                        if (overlayParams.leftMargin > maxTrimmerWidth) {
                                            overlayParams.leftMargin = (int) maxTrimmerWidth;
                                            capturedHolder.clipTrimmerOverlay.setLayoutParams(overlayParams);

                                            blackParams.width = (int) maxTrimmerWidth + (int) MediaUtils.dpToPx(5, context);
                                            capturedHolder.blackLeft.setLayoutParams(blackParams);

                                            capturedHolder.clip.leftTrimPinned = true;
                                            draggingTrim = false;

                                            return false;
                                        }
                                    } else {
                                        if (overlayParams.leftMargin < maxTrimmerWidth) {
                                            capturedHolder.clip.leftTrimPinned = false;
                                        }
                                    }

                                    // Handle position from the raw screen x, less the trimmer's
                                    // left margin, one handle width and 50 dp. Example: rawX 400,
                                    // leftMargin 0, handle 30 and 50 dp at 150 px give 220.
                                    float newPos = event.getRawX() - trimLayoutParams.leftMargin - wid - (int) MediaUtils.dpToPx(50, context);

                                    overlayParams.leftMargin = (int) newPos;
                                    capturedHolder.clipTrimmerOverlay.setLayoutParams(overlayParams);
                                    // The shade reaches 5 dp past the margin.
                                    blackParams.width = (int) newPos + (int) MediaUtils.dpToPx(5, context);
                                    capturedHolder.blackLeft.setLayoutParams(blackParams);

                                    // convert the handle offset into a time within the clip
                                    float trimTime = ((float) capturedHolder.clip.fileInfo.duration / capturedHolder.trimmer.getMeasuredWidth()) * overlayParams.leftMargin;

                                    // Example: duration 60000 over width 600 is 100 per px, so
                                    // margin 220 gives leftTrim 22000. The clamps keep the value
                                    // within 0 to duration.
                                    if (trimTime < 0) {
                                        trimTime = 0;
                                    }
                                    if (trimTime > capturedHolder.clip.fileInfo.duration) {
                                        trimTime = capturedHolder.clip.fileInfo.duration;
                                    }

                                    capturedHolder.clip.leftTrim = (int) trimTime;
                                    trimPosition = capturedHolder.clip.leftTrim;

                                    // Shows the kept length, duration minus both trims: 60000 with
                                    // trims 22000 and 13000 shows 25000.
                                    if (capturedHolder.durationText != null) {
                                        capturedHolder.durationText.setText(MediaUtils.formatTime((float) capturedHolder.clip.fileInfo.duration - capturedHolder.clip.leftTrim - capturedHolder.clip.rightTrim));
                                    }
                                }

                                break;
                            }
                        }

                        // On every event the list is kept from intercepting, so a drag is not
                        // taken as a scroll; false is still returned.
                        v.getParent().requestDisallowInterceptTouchEvent(true);

                        return false;
                    }
                });
            }

            // Dragging the right handle sets the overlay's right margin, the blackRight shade and
            // clip.rightTrim, which counts back from the end.
            if (holder.rightTrimHandle != null) {
                holder.rightTrimHandle.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int maskedAction = event.getAction() & MotionEvent.ACTION_MASK;

                        switch(maskedAction) {
                            case MotionEvent.ACTION_DOWN: {
                                pausePlayback(capturedHolder);
                                draggingTrim = true;
                            } break;

                            case MotionEvent.ACTION_UP: {
                                draggingTrim = false;
                            } break;

                            case MotionEvent.ACTION_MOVE: {
                                if (draggingTrim) {
                                    float wid = capturedHolder.rightTrimHandle.getWidth();

                                    LinearLayout.LayoutParams trimLayoutParams = (LinearLayout.LayoutParams)capturedHolder.trimmer.getLayoutParams();
                                    RelativeLayout.LayoutParams overlayParams = (RelativeLayout.LayoutParams)capturedHolder.clipTrimmerOverlay.getLayoutParams();
                                    RelativeLayout.LayoutParams blackParams = (RelativeLayout.LayoutParams)capturedHolder.blackRight.getLayoutParams();

                                    // This mirrors the left handle, using rightMargin and
                                    // clip.rightTrim.
                                    if(overlayParams.rightMargin < 0) {
                                        overlayParams.rightMargin = 0;
                                        capturedHolder.clipTrimmerOverlay.setLayoutParams(overlayParams);

                                        blackParams.width = 0;
                                        capturedHolder.blackRight.setLayoutParams(blackParams);

                                        capturedHolder.clip.rightTrim = 0;
                                        draggingTrim = false;

                                        return false;
                                    }

                                    // Same limit as the left handle, with leftMargin taking the
                                    // place of rightMargin.
                                    float maxTrimmerWidth = capturedHolder.trimmer.getMeasuredWidth() - overlayParams.leftMargin - (wid * 3) - (int) MediaUtils.dpToPx(3, context);

                                    // rightTrimPinned plays the same pin role for this handle that leftTrimPinned
                                    // plays for the left one.
                                    if (!capturedHolder.clip.rightTrimPinned) {
                                        if (overlayParams.rightMargin > maxTrimmerWidth) {
                                            overlayParams.rightMargin = (int) maxTrimmerWidth;
                                            capturedHolder.clipTrimmerOverlay.setLayoutParams(overlayParams);

                                            // The pinned shade adds 15 dp to the limit, where the
                                            // left shade adds 5 dp.
                                            blackParams.width = (int) maxTrimmerWidth + (int) MediaUtils.dpToPx(15, context);
                                            capturedHolder.blackRight.setLayoutParams(blackParams);

                                            capturedHolder.clip.rightTrimPinned = true;
                                            draggingTrim = false;

                                            return false;
                                        }
                                    } else {
                                        if (overlayParams.rightMargin < maxTrimmerWidth) {
                                            capturedHolder.clip.rightTrimPinned = false;
                                        }
                                    }

                                    // newPos is first the handle's x within the trimmer, then it
                                    // becomes its distance from the right edge. Example: width
                                    // 600, rawX 650, rightMargin 0, handle 30 and 50 dp at 150 px
                                    // give 470, then 600 - 470 = 130.
                                    float newPos = event.getRawX() - trimLayoutParams.rightMargin - wid - (int) MediaUtils.dpToPx(50, context);
                                    newPos = capturedHolder.trimmer.getMeasuredWidth() - newPos;

                                    overlayParams.rightMargin = (int) newPos;
                                    capturedHolder.clipTrimmerOverlay.setLayoutParams(overlayParams);

                                    // The shade starts 60 dp left of the raw x (after subtracting
                                    // margin and handle) and fills to the trimmer's right edge.
                                    // With the numbers above its left is 650 - 30 - 180 = 440 and
                                    // its width is 160.
                                    blackParams.leftMargin = (int) (event.getRawX() - trimLayoutParams.rightMargin - wid - (int) MediaUtils.dpToPx(60, context));
                                    blackParams.width = capturedHolder.trimmer.getMeasuredWidth() - blackParams.leftMargin;
                                    capturedHolder.blackRight.setLayoutParams(blackParams);

                                    // convert the handle offset into a time trimmed from the end of the clip
                                    float trimTime = ((float) capturedHolder.clip.fileInfo.duration / capturedHolder.trimmer.getMeasuredWidth()) * (newPos);

                                    // Example: 60000 / 600 * 130 gives 13000 ms trimmed from the
                                    // end, clamped to 0 to duration.
                                    if (trimTime < 0) {
                                        trimTime = 0;
                                    }
                                    if (trimTime > capturedHolder.clip.fileInfo.duration) {
                                        trimTime = capturedHolder.clip.fileInfo.duration;
                                    }

                                    capturedHolder.clip.rightTrim = (int) trimTime;
                                    trimPosition = capturedHolder.clip.rightTrim;

                                    if (capturedHolder.durationText != null) {
                                        capturedHolder.durationText.setText(MediaUtils.formatTime((float) capturedHolder.clip.fileInfo.duration - capturedHolder.clip.leftTrim - capturedHolder.clip.rightTrim));
                                    }
                                }

                                break;
                            }
                        }

                        v.getParent().requestDisallowInterceptTouchEvent(true);

                        return false;
                    }
                });
            }

			// The holder is kept as the tag, so later calls for this position skip the lookups.
			item.setTag(holder);
		} else {
			item = convertView;
			holder = (AudioViewHolder)convertView.getTag();
		}
        
		if (holder != null) {
			// The title is the text after the last '/'. A path with no '/' shows whole, since
			// lastIndexOf returns -1.
			String filename = holder.clip.dataPath.substring(holder.clip.dataPath.lastIndexOf("/") + 1);
			holder.titleText.setText(filename);

            // Refreshed on every bind, so trims set by dragging show after the list redraws.
            holder.durationText.setText(MediaUtils.formatTime((float)holder.clip.fileInfo.duration - holder.clip.leftTrim - holder.clip.rightTrim));

            if (holder.clip.selected) {
                holder.playButtonView.setClickable(true);
                holder.trimContainer.setVisibility(View.VISIBLE);
                holder.groupLayout.setBackgroundResource(R.drawable.drw_grayrecrounded);
                holder.trimmerHolder.setBackgroundResource(R.drawable.drw_audiofileselectedbackground);
                // The selected row's views become the adapter's peekImage and playButton.
                peekImage = holder.peekView;
                playButton = holder.playButtonView;
                trimWidth = holder.trimmer.getMeasuredWidth();
            } else if (!holder.clip.selected) {
                holder.playButtonView.setClickable(false);
                holder.trimContainer.setVisibility(View.GONE);
                holder.groupLayout.setBackgroundResource(0);
                holder.playButtonView.setImageResource(R.drawable.img_playoverlay);
                holder.trimmerHolder.setBackgroundResource(R.drawable.drw_audiofilebackground);
                holder.peekView.setVisibility(View.GONE);
            }
		}

		return item;
    }
}
