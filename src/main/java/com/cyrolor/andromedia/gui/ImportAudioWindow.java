/*
 * Lets the user pick one audio clip from the device's audio media, preview it, and hand back its
 * path, trim bounds and length to the calling activity. onCreate wires the views, then initAdapter
 * fills the adapter's clip list through MediaImporter and attaches it. A tap selects a clip and
 * loads it into the adapter's player. The import button is enabled only after a selection and
 * returns the result with RESULT_OK. Playback progress and pausing arrive as Handler messages that
 * move or hide the adapter's peek marker. The adapter's player is stopped on back and in onStop,
 * and released in onDestroy.
 */
package com.cyrolor.andromedia.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.cyrolor.andromedia.R;
import com.cyrolor.andromedia.adapter.AudioClipAdapter;
import com.cyrolor.andromedia.common.MediaImporter;
import com.cyrolor.andromedia.common.MediaItem;
import com.cyrolor.andromedia.common.MediaUtils;

public class ImportAudioWindow extends AppCompatActivity {
	/**
	 * Static reference set in onCreate, so getInstance returns the most recently created window,
	 * or null before the first one exists.
	 */
	private static ImportAudioWindow instance;
	
    private ListView audioList;
	private Button importButton;
	
	private AudioClipAdapter audioAdapter;
	
	/**
	 * Message codes: 0 moves the peek marker to the position in arg1, 1 pauses the player and
	 * resets the peek and play overlay, and 10 refreshes the list; any other code is ignored.
	 */
	public Handler handler = new Handler() {		
		public void handleMessage(Message msg) {
			switch (msg.what){
				case 0: updatePlaybackPosition(msg.arg1); break;
				
				case 1: audioAdapter.player.pause();
						audioAdapter.peekImage.setVisibility(View.GONE);
						audioAdapter.playButton.setImageResource(R.drawable.img_playoverlay);  
						break;
				
				case 10: audioAdapter.notifyDataSetChanged(); break;
			}
		}
	};
	
	private void updatePlaybackPosition(int playposition){
		if(audioAdapter.player != null){
			// Scales the playback position by the trim width per unit of player duration; the int
			// cast below drops any fraction to give a pixel margin.
			float pos = playposition * (audioAdapter.trimWidth / audioAdapter.player.getDuration());
			if(audioAdapter.peekImage != null){
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)audioAdapter.peekImage.getLayoutParams();
				params.leftMargin = ((int)pos);
				audioAdapter.peekImage.setLayoutParams(params);
			}
		}
	}

	public static synchronized ImportAudioWindow getInstance(){
		return instance;
	}
	
	private void initAdapter(){
		audioAdapter = new AudioClipAdapter(this);
		MediaImporter.queryMedia(this, MediaUtils.MediaType.AUDIO, audioAdapter.clips);
		audioList.setAdapter(audioAdapter);
	}
	
	private void stopPlayback(){
		if(audioAdapter != null){
			if(audioAdapter.player != null)
				audioAdapter.player.stop();
		}
	}
	
	@Override
	public void onBackPressed() {
		stopPlayback();
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lyt_importaudiowindow);
		instance = this;
		
		audioList = (ListView)findViewById(R.id.lstSelectAudios);
		importButton = (Button)findViewById(R.id.btnImportAudio);
		importButton.setEnabled(false);
		
		audioList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(audioAdapter != null){
					MediaItem item = (MediaItem)audioList.getItemAtPosition(position);
					// Tapping the clip that is already selected does nothing, so the player is not
					// reloaded for it.
					if(audioAdapter.selectedClip == null || audioAdapter.selectedClip != item){
						//update the selected item
						for(int i = 0; i < audioAdapter.clips.size(); i++)
							audioAdapter.clips.get(i).selected = false;
						item.selected = true;
						audioAdapter.selectedClip = item;
						audioAdapter.notifyDataSetChanged();
						audioAdapter.loadAudio(item);
						importButton.setEnabled(true);
					}
				}
			}
		});
		
		importButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(audioAdapter.selectedClip == null){
					new AlertDialog.Builder(ImportAudioWindow.this).
							setMessage("Please select at least one photo file").setPositiveButton("OK",null).show();
				}else{				
					Intent intent = new Intent();
					intent.putExtra("requestCode", 0);
					intent.putExtra("filepath", audioAdapter.selectedClip.dataPath);
					intent.putExtra("leftTrim", audioAdapter.selectedClip.leftTrim);
					intent.putExtra("rightTrim", audioAdapter.selectedClip.rightTrim);
					// Duration is read from the adapter's player at the moment of import, not from
					// the clip item.
					intent.putExtra("duration", audioAdapter.player.getDuration());
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		
		initAdapter();
	}

	@Override
	public void onStop(){
		stopPlayback();
		super.onStop();
	}

	// onStop only stops the player, since the window may come back; it is released here.
	@Override
	protected void onDestroy(){
		if(audioAdapter != null && audioAdapter.player != null)
			audioAdapter.player.release();
		super.onDestroy();
	}
}
