/*
 * Stores an editing project's timeline as two ordered lists, video/image clips and audio clips,
 * and turns it to and from JSON. Each clip's start and end on the timeline is never stored: it is
 * found by adding up the widths of the clips before it in its list, so list order is the timeline
 * order. The add methods give each clip a new random ID, attach it to the context passed to the
 * constructor, and then place it in its list. fromJson rebuilds the lists through those same add
 * methods, so a loaded clip gets a fresh ID and not the one it had when it was saved.
 */
package com.cyrolor.andromedia.clip;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.cyrolor.andromedia.common.MediaFileInfo;
import com.cyrolor.andromedia.common.MediaUtils;
import com.cyrolor.andromedia.common.jniAccess;
import com.cyrolor.andromedia.controls.LayerData;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Project
{

    /**
     * Builds one JSON object with project fields, a "video_clips" array and an "audio_clips"
     * array, in the shape fromJson reads back. If any put throws JSONException, the error is
     * logged and null is returned, so callers must handle null.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {


            jsonObject.put("projectID", projectId);
            jsonObject.put("projectName", projectName);
            jsonObject.put("projectDate", projectDate);
            // The duration is saved as text for reference only: fromJson never reads it, and
            // getDuration always works it out again from the clips.
            jsonObject.put("duration", Float.toString(getDuration()));
            jsonObject.put("timelineZoom", Float.toString(timelineZoom));
            jsonObject.put("timelineLastPosition", Float.toString(timelineLastPosition));

            JSONArray vidClips = new JSONArray();

            for (int i = 0; i < videoClips.size(); i++) {
                JSONObject clipObject = new JSONObject();
                clipObject.put("filePath", videoClips.get(i).path);
                clipObject.put("clipType", videoClips.get(i).clipType);
                clipObject.put("leftTrim", videoClips.get(i).marginLeft);
                clipObject.put("rightTrim", videoClips.get(i).marginRight);
                // Saved under "duration" but taken from the clip's width field; on load only image
                // clips read it back, because video clips get their width from probing the file
                // again.
                clipObject.put("duration", videoClips.get(i).width);
                clipObject.put("volume", videoClips.get(i).volume);
                clipObject.put("volumeFadeIn", videoClips.get(i).volumeFadeIn);
                clipObject.put("volumeFadeOut", videoClips.get(i).volumeFadeOut);
                clipObject.put("speed", videoClips.get(i).speed);
                clipObject.put("colorFilterFx", videoClips.get(i).colorFilterFx);
                clipObject.put("vignetteMask", videoClips.get(i).vignetteMask);


                clipObject.put("cropScale", videoClips.get(i).cropScale);
                clipObject.put("cropXPos", videoClips.get(i).cropXPos);
                clipObject.put("cropYPos", videoClips.get(i).cropYPos);
                clipObject.put("rotation", videoClips.get(i).rotation);

                clipObject.put("kenburns", videoClips.get(i).kenburns);
                clipObject.put("kenburnsStartScale", videoClips.get(i).kenburnsStartScale);
                clipObject.put("kenburnsStartX", videoClips.get(i).kenburnsStartX);
                clipObject.put("kenburnsStartY", videoClips.get(i).kenburnsStartY);
                clipObject.put("kenburnsEndScale", videoClips.get(i).kenburnsEndScale);
                clipObject.put("kenburnsEndX", videoClips.get(i).kenburnsEndX);
                clipObject.put("kenburnsEndY", videoClips.get(i).kenburnsEndY);



                // Each sticker layer is written with its type, source, text, flip flag and
                // 3x3-style matrix, so it can be rebuilt over the clip's stickerLayer on load.
                JSONArray layerConfigs = new JSONArray();
                for(int lx=0;lx<videoClips.get(i).stickers.size();lx++) {
                    Log.d("AndroMediaLog","LAYER SAVING:"+videoClips.get(i).stickers.get(lx).id);
                    JSONObject layerConfig = new JSONObject();
                    layerConfig.put("ID", videoClips.get(i).stickers.get(lx).id);
                    layerConfig.put("layerType", videoClips.get(i).stickers.get(lx).layerType);
                    layerConfig.put("sourcePath", videoClips.get(i).stickers.get(lx).sourcePath);
                    layerConfig.put("layerText", videoClips.get(i).stickers.get(lx).layerText);
                    layerConfig.put("positioned", videoClips.get(i).stickers.get(lx).positioned);
                    // The matrix is joined into one string with a ':' after every value, including
                    // the last one, e.g. "1.0:0.0:5.0:...:1.0:". parseLayer depends on
                    // String.split dropping the trailing empty piece.
                    String matrixValues="";
                    for(int mx=0;mx<videoClips.get(i).stickers.get(lx).matrixValues.length;mx++)
                    {
                        matrixValues+=Float.toString(videoClips.get(i).stickers.get(lx).matrixValues[mx])+":";
                    }
                    layerConfig.put("matrixValues",matrixValues);
                    layerConfig.put("isFlipped", videoClips.get(i).stickers.get(lx).isFlipped);

                    layerConfigs.put(layerConfig);
                }
                clipObject.put("layers",layerConfigs);

                vidClips.put(clipObject);
            }
            jsonObject.put("video_clips",vidClips);


            // Audio clips also store frameRate and frameCount, because addAudioClip takes them as
            // arguments and does not probe the file.
            JSONArray audClips = new JSONArray();

            for (int i = 0; i < audioClips.size(); i++) {
                JSONObject clipObject = new JSONObject();
                clipObject.put("filePath", audioClips.get(i).path);
                clipObject.put("frameRate", audioClips.get(i).frameRate);
                clipObject.put("frameCount", audioClips.get(i).frameCount);
                clipObject.put("leftTrim", audioClips.get(i).marginLeft);
                clipObject.put("rightTrim", audioClips.get(i).marginRight);
                clipObject.put("duration", audioClips.get(i).width);
                clipObject.put("volume", audioClips.get(i).volume);
                clipObject.put("volumeFadeIn", audioClips.get(i).volumeFadeIn);
                clipObject.put("volumeFadeOut", audioClips.get(i).volumeFadeOut);


                audClips.put(clipObject);
            }
            jsonObject.put("audio_clips",audClips);

        }
        catch (JSONException e)
        {
            // Only JSONException ends up here; on that path the caller gets null rather than a
            // half-built object.
            Log.e("AndroMediaLog","PROJECT JSON CONVERT ERROR :"+e.getMessage());
            jsonObject=null;
        }

        return jsonObject;
    }

    /**
     * Replaces this project's fields and both clip lists with the content of a saved object from
     * toJson; a null object leaves the project as it is. The context is used only to rebuild each
     * clip's sticker layers. When a JSONException is thrown partway, the fields and clips restored
     * before it stay and the rest are left unread.
     */
    public void fromJson(Context context,JSONObject jsonObject) {


        if(jsonObject!=null) {
            try {



                // getString turns stored numbers and booleans into text, so every value is read as
                // a string and parsed here, matching toJson's use of Float.toString for these
                // fields.
                projectId = jsonObject.getString("projectID").toString();
                projectName = jsonObject.getString("projectName").toString();
                projectDate = jsonObject.getString("projectDate").toString();
                timelineZoom = Float.parseFloat(jsonObject.getString("timelineZoom").toString());
                timelineLastPosition = Float.parseFloat(jsonObject.getString("timelineLastPosition").toString());


                // The video list is cleared here, so clips appended by addVideoClip and
                // addImageClip below make up the whole restored timeline, in saved order.
                videoClips.clear();

                JSONArray vidClips = jsonObject.getJSONArray("video_clips");
                if (vidClips != null) {
                    for (int i=0;i < vidClips.length(); i++) {
                        JSONObject clipObject=vidClips.getJSONObject(i);
                        if(clipObject!=null) {


                            ClipItem newClip;
                            // clipType was stored from the clip's type and is compared as "VIDEO"
                            // or "IMAGE"; an entry with any other type is skipped and adds no
                            // clip.
                            if(clipObject.getString("clipType").toString().equals("VIDEO")) {
                                newClip = this.addVideoClip(
                                        clipObject.getString("filePath").toString(),
                                        Integer.parseInt(clipObject.getString("leftTrim").toString()),
                                        Integer.parseInt(clipObject.getString("rightTrim").toString()));
                                // A file that is gone or cannot be probed gives no clip, and it is
                                // skipped like an unknown clipType.
                                if(newClip==null) continue;

                                // addVideoClip with three arguments sets only path, trims and
                                // probed file info, so every editing value below must be copied
                                // from the saved object after it returns.
                                newClip.volume = Float.parseFloat(clipObject.getString("volume").toString());
                                newClip.volumeFadeIn = Boolean.parseBoolean(clipObject.getString("volumeFadeIn").toString());
                                newClip.volumeFadeOut = Boolean.parseBoolean(clipObject.getString("volumeFadeOut").toString());
                                newClip.speed = Float.parseFloat(clipObject.getString("speed").toString());
                                newClip.colorFilterFx = Integer.parseInt(clipObject.getString("colorFilterFx").toString());
                                newClip.vignetteMask = Boolean.parseBoolean(clipObject.getString("vignetteMask").toString());

                                newClip.cropScale= Float.parseFloat(clipObject.getString("cropScale").toString());
                                newClip.cropXPos= Float.parseFloat(clipObject.getString("cropXPos").toString());
                                newClip.cropYPos= Float.parseFloat(clipObject.getString("cropYPos").toString());
                                newClip.rotation= Float.parseFloat(clipObject.getString("rotation").toString());

                                newClip.kenburns= Boolean.parseBoolean(clipObject.getString("kenburns").toString());
                                newClip.kenburnsStartX= Float.parseFloat(clipObject.getString("kenburnsStartX").toString());
                                newClip.kenburnsStartY= Float.parseFloat(clipObject.getString("kenburnsStartY").toString());
                                newClip.kenburnsStartScale= Float.parseFloat(clipObject.getString("kenburnsStartScale").toString());
                                newClip.kenburnsEndX= Float.parseFloat(clipObject.getString("kenburnsEndX").toString());
                                newClip.kenburnsEndY= Float.parseFloat(clipObject.getString("kenburnsEndY").toString());
                                newClip.kenburnsEndScale= Float.parseFloat(clipObject.getString("kenburnsEndScale").toString());


                                // Layers are rebuilt in saved order. Each LayerData is both drawn
                                // onto the clip's stickerLayer and kept in the new stickers list,
                                // which replaces the clip's own list at the end.
                                JSONArray layerConfigs = clipObject.getJSONArray("layers");
                                ArrayList<LayerData> layerDatas = new ArrayList<>();
                                if(layerConfigs!=null) {
                                    for(int lx=0;lx<layerConfigs.length();lx++) {
                                        JSONObject layerObject=layerConfigs.getJSONObject(lx);
                                        LayerData layerData= parseLayer(layerObject);
                                        // The saved "positioned" flag is overwritten, so every
                                        // restored layer starts as not positioned before it is
                                        // added to the sticker layer.
                                        layerData.positioned=false;
                                        // Only Text layers use the text path; Emoji, Sticker, Gif
                                        // and a layer whose type was not recognised all go through
                                        // addImageLayer.
                                        if(layerData.layerType == TimelineEditor.LayerType.Text) {
                                            MediaUtils.addTextLayer(context, newClip.stickerLayer, layerData);
                                        }
                                        else {
                                            MediaUtils.addImageLayer(context, newClip.stickerLayer, layerData);
                                        }
                                        layerDatas.add(layerData);

                                    }
                                }
                                newClip.stickers = layerDatas;

                            }
                            else if(clipObject.getString("clipType").toString().equals("IMAGE")) {



                            // The image is decoded at up to 1280x720 before the clip is created.
                            // Volume, fades and speed are not restored for image clips, which have no sound.
                            Bitmap bitmap = MediaUtils.decodeSampledBitmap(clipObject.getString("filePath").toString(),1280,720,true);

                            // Position -1 appends the image clip. Unlike video, its width comes
                            // from the saved "duration", because an image file has no length of
                            // its own to probe.
                            newClip = this.addImageClip(
                                    clipObject.getString("filePath").toString(),
                                    Integer.parseInt(clipObject.getString("leftTrim").toString()),
                                    Integer.parseInt(clipObject.getString("rightTrim").toString()),
                                    Integer.parseInt(clipObject.getString("duration").toString()),
                                    bitmap,-1);

                                // These values override the defaults set by addImageClip; Ken
                                // Burns is on by default for new images, so the saved "kenburns"
                                // flag decides whether it stays on.
                                newClip.colorFilterFx = Integer.parseInt(clipObject.getString("colorFilterFx").toString());
                                newClip.vignetteMask = Boolean.parseBoolean(clipObject.getString("vignetteMask").toString());

                                newClip.cropScale= Float.parseFloat(clipObject.getString("cropScale").toString());
                                newClip.cropXPos= Float.parseFloat(clipObject.getString("cropXPos").toString());
                                newClip.cropYPos= Float.parseFloat(clipObject.getString("cropYPos").toString());
                                newClip.rotation= Float.parseFloat(clipObject.getString("rotation").toString());

                                newClip.kenburns= Boolean.parseBoolean(clipObject.getString("kenburns").toString());
                                newClip.kenburnsStartX= Float.parseFloat(clipObject.getString("kenburnsStartX").toString());
                                newClip.kenburnsStartY= Float.parseFloat(clipObject.getString("kenburnsStartY").toString());
                                newClip.kenburnsStartScale= Float.parseFloat(clipObject.getString("kenburnsStartScale").toString());
                                newClip.kenburnsEndX= Float.parseFloat(clipObject.getString("kenburnsEndX").toString());
                                newClip.kenburnsEndY= Float.parseFloat(clipObject.getString("kenburnsEndY").toString());
                                newClip.kenburnsEndScale= Float.parseFloat(clipObject.getString("kenburnsEndScale").toString());




                                JSONArray layerConfigs = clipObject.getJSONArray("layers");
                                ArrayList<LayerData> layerDatas = new ArrayList<>();
                                if(layerConfigs!=null) {
                                    for(int lx=0;lx<layerConfigs.length();lx++) {
                                        JSONObject layerObject=layerConfigs.getJSONObject(lx);
                                        LayerData layerData= parseLayer(layerObject);
                                        layerData.positioned=false;
                                        if(layerData.layerType == TimelineEditor.LayerType.Text) {
                                            MediaUtils.addTextLayer(context, newClip.stickerLayer, layerData);
                                        }
                                        else{
                                            MediaUtils.addImageLayer(context, newClip.stickerLayer, layerData);
                                        }
                                        layerDatas.add(layerData);

                                    }
                                }
                                newClip.stickers = layerDatas;

                            }



                        }
                    }
                }
                // Audio clips are restored after the video list, through addAudioClip with
                // position -1, so they keep their saved order.
                audioClips.clear();
                JSONArray audClips = jsonObject.getJSONArray("audio_clips");
                if (audClips != null) {
                    for (int i=0;i < audClips.length(); i++) {
                        JSONObject clipObject=audClips.getJSONObject(i);
                        if(clipObject!=null) {

                            AudioClip newClip;
                            newClip = this.addAudioClip(
                                    clipObject.getString("filePath").toString(),
                                    Integer.parseInt(clipObject.getString("leftTrim").toString()),
                                    Integer.parseInt(clipObject.getString("rightTrim").toString()),
                                    Integer.parseInt(clipObject.getString("frameCount").toString()),
                                    Integer.parseInt(clipObject.getString("frameRate").toString()),
                                    Integer.parseInt(clipObject.getString("duration").toString()),-1);

                            // The volume is parsed as an int, so it has to be stored as
                            // whole-number text such as "80"; addAudioClip's default of 80 is
                            // replaced here.
                            newClip.volume = Integer.parseInt(clipObject.getString("volume").toString());
                            newClip.volumeFadeIn = Boolean.parseBoolean(clipObject.getString("volumeFadeIn").toString());
                            newClip.volumeFadeOut = Boolean.parseBoolean(clipObject.getString("volumeFadeOut").toString());

                        }
                    }
                }



            } catch (JSONException e) {
                Log.e("AndroMediaLog","PROJECT JSON READ ERROR :"+e.getMessage());
            }
        }

    }

    /**
     * Turns one saved layer object into a LayerData. On JSONException the trace is printed and the
     * object is returned with whatever fields were set before the failing key, so fromJson still
     * adds it.
     */
    private LayerData parseLayer( JSONObject layerObject)
    {
        LayerData layerData=new LayerData();
        try {
            layerData.id = layerObject.getString("ID").toString();


            // A type string other than these four leaves layerType at LayerData's own default.
            switch (layerObject.getString("layerType").toString()) {
                case "Text":
                    layerData.layerType = TimelineEditor.LayerType.Text;
                    break;
                case "Emoji":
                    layerData.layerType = TimelineEditor.LayerType.Emoji;
                    break;
                case "Sticker":
                    layerData.layerType = TimelineEditor.LayerType.Sticker;
                    break;
                case "Gif":
                    layerData.layerType = TimelineEditor.LayerType.Gif;
                    break;
            }

            layerData.sourcePath = layerObject.getString("sourcePath").toString();
            layerData.layerText = layerObject.getString("layerText").toString();
            layerData.positioned = Boolean.parseBoolean(layerObject.getString("positioned").toString());

            // Values are copied into a fixed array of 9; a saved list with fewer values leaves the
            // remaining entries at 0.
            float[] matrixValues = new float[9];

            // Matrix values are stored as a ':'-separated list
            String[] values=layerObject.getString("matrixValues").toString().split(":");

            // Because split drops trailing empty strings, "a:b:c:" gives three values, not four;
            // with a 9-value matrix from toJson the loop fills all 9 slots.
            if(values.length>0)
            {
                for(int mx=0;mx<values.length;mx++)
                {
                    matrixValues[mx]=Float.parseFloat(values[mx]);
                }
            }

            layerData.matrixValues=matrixValues;
            layerData.isFlipped = Boolean.parseBoolean(layerObject.getString("isFlipped").toString());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return layerData;
    }

    /**
     * The context is kept for the attach call that every add method makes on its new clip; both
     * lists start empty.
     */
    public Project(Context context) {
        this.context = context;
        videoClips = new ArrayList<>();
        audioClips = new ArrayList<>();
    }

    // Returns 0 when no clip has the given ID
    public int getVideoClipPosition(String clipID)
    {
        // Returns the start of the clip with the given tag, as the sum of getClipWidth over every
        // clip before it. Example: widths 3000, 2000, 4000 give 0, 3000 and 5000. The first clip
        // and an unknown ID both give 0, so callers cannot tell them apart by the result.
        int RetVal=0;
        ClipItem clip;

        for(int i=0;i<videoClips.size();i++)
        {
            clip=videoClips.get(i);
            if(clip.tag.equals(clipID))
            {
                return RetVal;
            }

            RetVal+=clip.getClipWidth();
        }

        return 0;
    }

    /**
     * Returns where the tagged clip ends: the sum includes the clip's own width before the tag is
     * checked. With widths 3000, 2000, 4000, the second clip ends at 5000; an unknown ID returns
     * 0.
     */
    public int getVideoClipEnd(String clipID)
    {
        int RetVal=0;
        ClipItem clip;

        for(int i=0;i<videoClips.size();i++)
        {
            clip=videoClips.get(i);
            RetVal+=clip.getClipWidth();
            if(clip.tag.equals(clipID))
            {
                return RetVal;
            }
        }

        return 0;
    }

    /**
     * Same walk as getVideoClipPosition but over audioClips, so audio positions are counted on
     * their own track from 0 and do not depend on the video clips.
     */
    public int getAudioClipPosition(String clipID)
    {
        int RetVal=0;
        AudioClip clip;

        for(int i=0;i<audioClips.size();i++)
        {
            clip=audioClips.get(i);
            if(clip.tag.equals(clipID))
            {
                return RetVal;
            }

            RetVal+=clip.getClipWidth();
        }

        return 0;
    }

    /**
     * Audio counterpart of getVideoClipEnd: the running total includes the matching clip, and 0
     * means no clip with that tag.
     */
    public int getAudioClipEnd(String clipID)
    {
        int RetVal=0;
        AudioClip clip;

        for(int i=0;i<audioClips.size();i++)
        {
            clip=audioClips.get(i);

            RetVal+=clip.getClipWidth();
            if(clip.tag.equals(clipID))
            {
                return RetVal;
            }


        }

        return 0;
    }


    /**
     * Creates an audio clip from values the caller already knows, with no probing of the file. The
     * width is set from duration, volume starts at 80 and both fades are off.
     */
    public AudioClip addAudioClip(String filePath,int leftTrim,int rightTrim,int frameCount,int frameRate,int duration,int position)
    {
        // The "MDA-" prefix plus a random UUID gives a tag that the position and end lookups
        // compare against.
        String newClipID="MDA-"+ UUID.randomUUID().toString();
        AudioClip audioClip = new AudioClip();
        audioClip.tag = newClipID;
        audioClip.path = filePath;
        audioClip.marginLeft = leftTrim;
        audioClip.marginRight = rightTrim;
        audioClip.frameCount = frameCount;
        audioClip.frameRate = frameRate;
        audioClip.width=duration;
        audioClip.volume = 80;
        audioClip.volumeFadeIn=false;
        audioClip.volumeFadeOut=false;



        // The clip is attached before it is placed in the list, so it is set up by the time any
        // lookup can find it.
        audioClip.attach(context);


        // A position of 0 or more inserts at that index and pushes later clips right, which moves
        // their timeline starts; ArrayList throws if the index is beyond the list size. A position
        // of -1 or less appends.
        if(position>-1){
            audioClips.add(position,audioClip);
        }
        else{
            audioClips.add(audioClip);
        }


        Log.d("AndroMediaLog","PROJECT : AUDIO ADDED ID:" + newClipID + " FILENAME:" + filePath + " FRAMECOUNT:" + Long.toString(audioClip.frameCount) + " DURATION:" + Long.toString(audioClip.width) + " FRAMERATE:" + Integer.toString(audioClip.frameRate) );




        return audioClip;
    }


    /**
     * Probes the file through the native media-info call and creates a clip from its frame count,
     * frame rate and duration. The clip is always appended. Only path, type, trims and file info
     * are set here, so fromJson fills in the other values itself.
     */
    public ClipItem addVideoClip(String videoFile, int leftTrim,int rightTrim) {
        MediaFileInfo mediaFileInfo=null;
        try {
            // Both an exception from the native call and a null result return null without adding
            // anything, and fromJson then skips that saved clip.
            mediaFileInfo = jniAccess.nativeGetMediaFileInfo(videoFile,0);

        }
        catch (Exception e) {
            Log.d("AndroMediaLog", "PROJECT : CANT LOAD MEDIA FILE : " + videoFile);
            return null;

        }
        if(mediaFileInfo!=null) {
            String newClipID = "MDV-" + UUID.randomUUID().toString();
            ClipItem newClip = new ClipItem();
            newClip.tag = newClipID;
            newClip.clipType= MediaUtils.MediaType.VIDEO;
            newClip.path = videoFile;
            newClip.marginLeft = leftTrim;
            newClip.marginRight = rightTrim;
            newClip.frameCount = mediaFileInfo.videoFrameCount;
            newClip.frameRate = mediaFileInfo.videoFrameRate;
            // The width is the file's full duration; the trims are stored separately in marginLeft
            // and marginRight.
            newClip.width=mediaFileInfo.duration;

            newClip.attach(context,this);


            videoClips.add(newClip);
            Log.d("AndroMediaLog","PROJECT : VIDEO ADDED ID:" + newClipID + " FILENAME:" + videoFile + " FRAMECOUNT:" + Long.toString(newClip.frameCount) + " DURATION:" + Long.toString(newClip.width) + " FRAMERATE:" + Integer.toString(newClip.frameRate) );

            return  newClip;
        }
        else{
            Log.d("AndroMediaLog","PROJECT : CANT LOAD MEDIA FILE : " + videoFile);
            return null;
        }

    }

    /**
     * Builds a video clip from values the caller supplies, with no file probing, and fills in
     * every editing field with a neutral default (volume 80, speed 1, no filter, crop scale 1, no
     * rotation, Ken Burns off). Position works as in addAudioClip.
     */
    public ClipItem addVideoClip(String videoFile, int leftTrim,int rightTrim,int frameCount,int frameRate,int duration,int position) {

            String newClipID = "MDV-" + UUID.randomUUID().toString();
            ClipItem newClip = new ClipItem();
            newClip.tag = newClipID;
            newClip.clipType= MediaUtils.MediaType.VIDEO;
            newClip.path = videoFile;
            newClip.marginLeft = leftTrim;
            newClip.marginRight = rightTrim;
            newClip.frameCount = frameCount;
            newClip.frameRate = frameRate;
            newClip.width=duration;

            newClip.volume = 80;
            newClip.speed = 1;
            newClip.colorFilterFx=0;
            newClip.vignetteMask=false;
            newClip.stickers = new ArrayList<>();

            newClip.cropScale=1F;
            newClip.cropXPos=0F;
            newClip.cropYPos=0F;
            newClip.rotation=0F;

            newClip.kenburns=false;
            newClip.kenburnsStartScale=1F;
            newClip.kenburnsStartX=0F;
            newClip.kenburnsStartY=0F;
            newClip.kenburnsEndScale=1F;
            newClip.kenburnsEndX=0F;
            newClip.kenburnsEndY=0F;


            newClip.attach(context,this);

            // Insert at an index of 0 or more, or append at -1 or less; inserting shifts the start
            // of every later video clip.
            if(position>-1){
                videoClips.add(position,newClip);
            }
            else{
                videoClips.add(newClip);
            }



            Log.d("AndroMediaLog","PROJECT : VIDEO ADDED ID:" + newClipID + " FILENAME:" + videoFile + " FRAMECOUNT:" + Long.toString(newClip.frameCount) + " DURATION:" + Long.toString(newClip.width) + " FRAMERATE:" + Integer.toString(newClip.frameRate) );

            return  newClip;


    }



    /**
     * Adds a still image as a clip on the video track, with its display length given by duration.
     * The decoded bitmap is handed to the clip's imageLoader, so nothing is decoded here.
     */
    public ClipItem addImageClip(String imageFile, int leftTrim,int rightTrim,int duration, Bitmap bitmap,int position) {

        String newClipID = "MDI-" + UUID.randomUUID().toString();
        ClipItem newClip = new ClipItem();
        newClip.tag = newClipID;
        newClip.clipType= MediaUtils.MediaType.IMAGE;
        newClip.path = imageFile;
        newClip.marginLeft = leftTrim;
        newClip.marginRight = rightTrim;
        newClip.width=duration;

        newClip.colorFilterFx=0;
        newClip.vignetteMask=false;
        newClip.stickers = new ArrayList<>();

        newClip.cropScale=1F;
        newClip.cropXPos=0F;
        newClip.cropYPos=0F;
        newClip.rotation=0F;

        // New images get a Ken Burns move by default, from scale 1.3 down to 1.0 with no offset,
        // i.e. a slow zoom out over the clip.
        newClip.kenburns=true;
        newClip.kenburnsStartScale=1.3F;
        newClip.kenburnsStartX=0F;
        newClip.kenburnsStartY=0F;
        newClip.kenburnsEndScale=1F;
        newClip.kenburnsEndX=0F;
        newClip.kenburnsEndY=0F;




        // The bitmap is set on the imageLoader only after attach has run.
        newClip.attach(context,this);
        newClip.imageLoader.sourceBitmap=bitmap;

        if(position>-1){
            videoClips.add(position,newClip);
        }
        else{
            videoClips.add(newClip);
        }




        Log.d("AndroMediaLog","PROJECT : IMAGE ADDED ID:" + newClipID + " FILENAME:" + imageFile );

        return  newClip;


    }


    // Only the video clips count toward the project duration
    public float getDuration() {
        // Gives the same number as getVideoClipEnd for the last clip, e.g. widths 3000, 2000, 4000
        // give 9000; an empty list gives 0.
        float RetVal=0F;
        for (int i=0;i<videoClips.size();i++)
        {
            RetVal+=videoClips.get(i).getClipWidth();
        }

        return RetVal;
    }



    /**
     * Context passed to the constructor and handed to every clip's attach.
     */
    private Context context;

    /**
     * projectId, projectName and projectDate are written and read as plain strings, with no format
     * check.
     */
    public String projectId;
    public String projectName;
    public String projectDate;
    public float timelineZoom;
    public float timelineLastPosition;

    /**
     * List order is timeline order: each clip's start is derived from the widths of the clips
     * before it, so reordering or inserting moves every later clip.
     */
    public ArrayList<ClipItem> videoClips;
    public ArrayList<AudioClip> audioClips;
}
