/*
 * Runs a two-step video import: first a grid of the device's videos where the user toggles clips,
 * then a trim panel listing the chosen clips with a VideoView preview. The next button drives both
 * steps. While the grid is visible it checks the selection, hides the grid and builds a
 * VideoTrimAdapter from selectedVideos. Once the trim panel is shown it returns one encoded string
 * per clip. The same MediaItem objects are handed to the trim adapter, so trim values stored on
 * them are what the result reads. Handler messages refresh the grid, move the trim adapter's peek
 * marker and pause the preview.
 */
package com.cyrolor.andromedia.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.cyrolor.andromedia.R;
import com.cyrolor.andromedia.adapter.VideoGridAdapter;
import com.cyrolor.andromedia.adapter.VideoTrimAdapter;
import com.cyrolor.andromedia.common.MediaImporter;
import com.cyrolor.andromedia.common.MediaItem;
import com.cyrolor.andromedia.common.MediaUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class ImportVideoWindow extends AppCompatActivity implements Serializable {
	/**
	 * Set in onCreate; getInstance returns the most recently created window, or null before one
	 * exists.
	 */
	private static ImportVideoWindow instance;
	
	private TextView headerText;
	private GridView videoGrid;
	private ListView trimList;
	private LinearLayout trimPanel;
	public RelativeLayout previewFrame;
	public ImageView playButton;
	public ImageView pauseButton;
	private Button nextButton;
	public VideoView videoPreview;
	
	private ArrayList<MediaItem> selectedVideos;
	private VideoGridAdapter videoAdapter;
	private VideoTrimAdapter trimAdapter;
	
	/**
	 * Static, so it is shared by all instances; it is rewritten with the screen width on every
	 * layout pass of the grid.
	 */
	public static int videoLimit;
	public boolean isPreviewing;
	
	/**
	 * Codes: 10 refreshes the grid, 0 moves the peek marker to the position in arg1, and 1 pauses
	 * the preview; any other code is ignored.
	 */
	public Handler handler = new Handler() {		
		public void handleMessage(Message msg) {
			switch (msg.what){
				case 10: videoAdapter.notifyDataSetChanged(); break;
				case 0: updateTrimPosition(msg.arg1); break;
				case 1: pausePreview(); break;
			}
		}
	};
	
	private void updateTrimPosition(int playposition){
		if(videoPreview != null){
			// Scales the position by the trim width per unit of preview duration; the int cast
			// below drops the fraction to give the margin.
			float pos = playposition * (trimAdapter.trimWidth / videoPreview.getDuration());
			if(trimAdapter.peekView != null){
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)trimAdapter.peekView.getLayoutParams();
				params.leftMargin = ((int)pos);
				trimAdapter.peekView.setLayoutParams(params);
			}
		}
	}

	public static synchronized ImportVideoWindow getInstance(){
		return instance;
	}
	
	private void updateNextButton(){
		if(selectedVideos.size() > 0)
			nextButton.setEnabled(true);
		else
			nextButton.setEnabled(false);
	}
	
	private void initGrid(){
		videoAdapter = new VideoGridAdapter(this);
		MediaImporter.queryMedia(this, MediaUtils.MediaType.VIDEO, videoAdapter.clips);
		videoGrid.setAdapter(videoAdapter);
		
		videoGrid.setVisibility(View.VISIBLE);
	}
	
	public void postMessage(int messageType){
		Message msg = Message.obtain();
		msg.what = messageType;
		this.handler.sendMessage(msg);
	}
	
	/**
	 * Pauses only if the preview is playing, but always restores the play button, hides the pause
	 * button and hides the adapter's peek marker.
	 */
	public void pausePreview(){
		if(videoPreview != null){
			if(videoPreview.isPlaying())
				videoPreview.pause();
		}
		playButton.setVisibility(View.VISIBLE);
		pauseButton.setVisibility(View.GONE);
		trimAdapter.hidePeek();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lyt_importvideowindow);
		instance = this;
		
		selectedVideos = new ArrayList<MediaItem>();
		videoGrid = (GridView)findViewById(R.id.grdSelectVideos);
		trimList = (ListView)findViewById(R.id.lstTrimVideos);
		
		// Any change of scroll state, such as a drag or fling starting, pauses a playing preview.
		trimList.setOnScrollListener(new AbsListView.OnScrollListener() {	
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(videoPreview != null){
					if(videoPreview.isPlaying())
						pausePreview();
				}
			}			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		
		videoGrid.setClickable(true);
		videoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(videoAdapter != null){
					MediaItem item = (MediaItem)videoGrid.getItemAtPosition(position);
					// A tap toggles the item in and out of selectedVideos, so tapping A, B, A
					// leaves only B; the next button stays enabled while the list is non-empty.
					if(item.selected==false){
						item.selected = true;
						selectedVideos.add(item);
					}else{
						if(item.selected==true){
							item.selected = false;
							selectedVideos.remove(item);
						}
					}
					updateNextButton();
					videoAdapter.notifyDataSetChanged();
				}
			}
		});
		
		// Fires on every layout pass of the grid, not just once.
		videoGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {			
			@Override
			public void onGlobalLayout() {
				videoLimit = MediaUtils.screenWidth;
			}
		});
		
		trimPanel = (LinearLayout)findViewById(R.id.lytTrimVideos);
		trimPanel.setVisibility(View.GONE);
		headerText = (TextView)findViewById(R.id.txtImportWindowHeader);
		previewFrame = (RelativeLayout)findViewById(R.id.frmVideoPrew);
		playButton = (ImageView)findViewById(R.id.imgPlayTrimPrew);
		pauseButton = (ImageView)findViewById(R.id.imgPauseTrimPrew);
		// The pause button starts hidden; play and pause swap visibility so only one of them shows
		// at a time.
		pauseButton.setVisibility(View.GONE);
		videoPreview = (VideoView)findViewById(R.id.videoPreview);
		
		playButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//play the selected clip
				if(trimAdapter != null){
					if(trimAdapter.currentClip != null){
						// Plays only when the preview is idle, then swaps the play button for the
						// pause button.
						if(!videoPreview.isPlaying()){
							trimAdapter.playClip(trimAdapter.currentClip);
							playButton.setVisibility(View.GONE);
							pauseButton.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		});
		
		pauseButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//pause the playing clip
				if(trimAdapter != null){
					if(trimAdapter.currentClip != null){
						if(videoPreview.isPlaying()){
							ImportVideoWindow.this.pausePreview();
						}
					}
				}
			}
		});
		
		nextButton = (Button)findViewById(R.id.btnImportVideoNext);
		nextButton.setEnabled(false);
		
		nextButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Grid visibility tells which step the button is in: visible means the selection
				// step, otherwise the trim step.
				if(videoGrid.getVisibility()==View.VISIBLE){
					if(selectedVideos.size() <= 0){
						new AlertDialog.Builder(ImportVideoWindow.this).
								setMessage("Please select at least one video file").setPositiveButton("OK",null).show();
					}else{
						videoGrid.setVisibility(View.GONE);
						trimPanel.setVisibility(View.VISIBLE);
						// The button label and header change to mark the trim step, so the next
						// tap takes the result branch.
						nextButton.setText("ADD");
						headerText.setText("Trim Video Files");
						
						// A fresh trim adapter is built each time this branch runs, fed the
						// selected items in tap order.
						trimAdapter = new VideoTrimAdapter(ImportVideoWindow.this);					
						for(int i = 0; i < selectedVideos.size(); i++){
							MediaItem item = selectedVideos.get(i);
							trimAdapter.clips.add(item);
						}
						trimList.setAdapter(trimAdapter);
					}
				}else{				
					if(trimPanel.getVisibility()==View.VISIBLE){
						// Each entry is "path:leftTrim:rightTrim:duration:audioFrameRate:audioFrameCount",
						// for example "clip.mp4:0:1:2000:44100:90".
						ArrayList<String> result = new ArrayList<String>();
						for(int i = 0; i < selectedVideos.size(); i++)
							result.add(selectedVideos.get(i).dataPath + ":" + Integer.toString(selectedVideos.get(i).leftTrim)
									+ ":" + Integer.toString(selectedVideos.get(i).rightTrim)
									+ ":" + Integer.toString(selectedVideos.get(i).fileInfo.duration)
									+ ":" + Integer.toString(selectedVideos.get(i).fileInfo.audioFrameRate)
									+ ":" + Integer.toString(selectedVideos.get(i).fileInfo.audioFrameCount));
						Intent intent = new Intent();
						intent.putExtra("requestCode", 0);
						intent.putExtra("items", result);
						setResult(RESULT_OK, intent);					
						finish();
					}
				}
			}
		});
		
		initGrid();
	}
}
