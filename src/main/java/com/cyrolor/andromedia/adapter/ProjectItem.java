/*
 * Plain data for one project: what a project list row shows, plus its name and path.
 */
package com.cyrolor.andromedia.adapter;

import android.graphics.Bitmap;

public class ProjectItem
{
	public Bitmap thumbnail;
	public String title;
	public String date;
	public float duration;
	public String projectName;
	public String projectPath;
}
