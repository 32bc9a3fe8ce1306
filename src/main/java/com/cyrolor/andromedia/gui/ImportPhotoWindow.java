/*
 * Shows the device's images in a grid, lets the user toggle any number of them, and returns their
 * file paths to the calling activity. onCreate wires the views and listeners, then initAdapter
 * fills the adapter's clip list through MediaImporter. Each tap flips the item's selected flag and
 * adds it to or removes it from selectedPhotos. That list drives both the import button's enabled
 * state and the result. A Handler takes message 11, which postMessage can send, to refresh the
 * grid.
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
import android.widget.GridView;

import com.cyrolor.andromedia.R;
import com.cyrolor.andromedia.adapter.PhotoGridAdapter;
import com.cyrolor.andromedia.common.MediaImporter;
import com.cyrolor.andromedia.common.MediaItem;
import com.cyrolor.andromedia.common.MediaUtils;

import java.util.ArrayList;

public class ImportPhotoWindow extends AppCompatActivity{
	private static ImportPhotoWindow instance;
	
	private GridView photoGrid;
	private Button importButton;
	
	/**
	 * Selected items in tap order; the returned path list keeps this order.
	 */
	private ArrayList<MediaItem> selectedPhotos;
	private PhotoGridAdapter photoAdapter;
	
	public Handler handler = new Handler() {		
		public void handleMessage(Message msg) {
			switch (msg.what){
				case 11: photoAdapter.notifyDataSetChanged(); break;
			}
		}
	};

	public static synchronized ImportPhotoWindow getInstance(){
		return instance;
	}
	
	private void updateButtonState(){
		if(selectedPhotos.size() > 0)
			importButton.setEnabled(true);
		else
			importButton.setEnabled(false);
	}
	
	private void initAdapter(){
		photoAdapter = new PhotoGridAdapter(this);
		MediaImporter.queryMedia(this, MediaUtils.MediaType.IMAGE, photoAdapter.clips);
		photoGrid.setAdapter(photoAdapter);
	}
	
	/**
	 * Sends only the what code, so the handler's switch decides the action; in this window only
	 * code 11 has an effect.
	 */
	public void postMessage(int messageType){
		Message msg = Message.obtain();
		msg.what = messageType;
		this.handler.sendMessage(msg);
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lyt_importphotowindow);
		instance = this;
		
		selectedPhotos = new ArrayList<MediaItem>();
		photoGrid = (GridView)findViewById(R.id.grdSelectPhotos);
		importButton = (Button)findViewById(R.id.btnImportPhoto);
		
		photoGrid.setClickable(true);
		photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if(photoAdapter != null){
					// A tap toggles: an unselected item is marked and appended, and a selected one
					// is unmarked and removed, so tapping A, B, A leaves only B selected.
					MediaItem item = (MediaItem)photoGrid.getItemAtPosition(position);
					if(item.selected==false){
						item.selected = true;
						selectedPhotos.add(item);
					}else{
						if(item.selected==true){
							item.selected = false;
							selectedPhotos.remove(item);
						}
					}
					updateButtonState();
					photoAdapter.notifyDataSetChanged();
				}
			}
		});
		
		importButton = (Button)findViewById(R.id.btnImportPhoto);
		importButton.setEnabled(false);
		
		importButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(selectedPhotos.size() <= 0){
					new AlertDialog.Builder(ImportPhotoWindow.this).
							setMessage("Please select at least one photo file").setPositiveButton("OK",null).show();
				}else{
					// Collects the selected items' data paths in tap order, passed back under the
					// items extra.
					ArrayList<String> result = new ArrayList<String>();
					for(int i = 0; i < selectedPhotos.size(); i++)
						result.add(selectedPhotos.get(i).dataPath);
					
					Intent intent = new Intent();
					intent.putExtra("requestCode", 0);
					intent.putExtra("items", result);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
		
		initAdapter();
	}
}
