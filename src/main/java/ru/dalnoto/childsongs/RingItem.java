package ru.dalnoto.childsongs;

/**
 * One row of the "rings" table: size in KB, duration in seconds, rating 0 to 5 and the date as
 * text such as 2012-05-01, so that date order is text order.
 */
public class RingItem {
	private int id;
	private String title;
	private String file;
	private int size;
	private int duration;
	private int rating;
	/**
	 * Comparing by date relies on this text form: "2011-12-31" sorts before "2012-01-02" as plain
	 * text.
	 */
	private String dt;

	public RingItem(int id, String title, String file, int size, int duration,
			int rating, String dt) {
		this.id = id;
		this.title = title;
		this.file = file;
		this.size = size;
		this.duration = duration;
		this.rating = rating;
		this.dt = dt;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getFile() {
		return file;
	}

	public int getSize() {
		return size;
	}

	public int getDuration() {
		return duration;
	}

	public int getRating() {
		return rating;
	}

	public String getDate() {
		return dt;
	}
}
