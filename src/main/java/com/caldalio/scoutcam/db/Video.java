/*
 * A plain holder with a getter and setter for each value; nothing is checked or defaulted beyond
 * Java's, so unset ints read 0 and unset strings null.
 */
package com.caldalio.scoutcam.db;

/**
 * A video_info row, as DBTools loads it.
 */
public class Video {

	private int rating;
	private String comment;
	/**
	 * AnalyzerFragment copies this as the title of the analysed video it creates.
	 */
	private String title;
	private String filePath;
	private int fps;
	private int length;
	private int type;
	/**
	 * AnalyzerFragment falls back to this as the preview of an analysed copy when the surface
	 * yields no thumbnail.
	 */
	private String thumbnailPath;
	private String editedVideo;

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getFps() {
		return fps;
	}

	public void setFps(int fps) {
		this.fps = fps;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}

	public String getEditedVideo() {
		return editedVideo;
	}

	public void setEditedVideo(String editedVideo) {
		this.editedVideo = editedVideo;
	}
}
