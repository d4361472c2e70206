/*
 * Groups one waymarking category under a department number. The department and the title are fixed
 * by the constructor, and only the icon can be replaced afterwards.
 */
package net.garsatec.waymarking.lucky7.domain;

public class WmCategory {
	private final int department;
	private String catIcon;
	private final String title;

	public WmCategory(final int department, final String catIcon, final String title) {
		this.department = department;
		this.catIcon = catIcon;
		this.title = title;
	}

	public int getDepartment() {
		return department;
	}

	public String getCatIcon() {
		return catIcon;
	}

	public void setCatIcon(final String catIcon) {
		this.catIcon = catIcon;
	}

	public String getTitle() {
		return title;
	}

}
