/*
 * Holds the details of one waymark as a mutable bean, with a WmCategory for its category and a
 * GpsCoordinate for its position alongside plain strings. Every setter stores its argument without
 * any check, so each field stays null until it is set and may be set to null or an empty string.
 * The description has a setter but no getter in this class.
 */
package net.garsatec.waymarking.lucky7.domain;

public class Waymark {
	private String code;
	private String name;
	private WmCategory category;
	private String defaultPictureUID;
	private String creator;
	private GpsCoordinate coordinate;
	private String notification;
	private String description;

	public String getCode() {
		return code;
	}

	public void setCode(final String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public WmCategory getCategory() {
		return category;
	}

	public void setCategory(final WmCategory category) {
		this.category = category;
	}

	public String getDefaultPictureUID() {
		return defaultPictureUID;
	}

	public void setDefaultPictureUID(final String defaultPictureUID) {
		this.defaultPictureUID = defaultPictureUID;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(final String creator) {
		this.creator = creator;
	}

	public GpsCoordinate getCoordinate() {
		return coordinate;
	}

	public void setCoordinate(final GpsCoordinate coordinate) {
		this.coordinate = coordinate;
	}

	public String getNotification() {
		return notification;
	}

	public void setNotification(final String notification) {
		this.notification = notification;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

}
