package com.lanvador.ticket.entity;

/**
 * One ad of the home screen carousel.
 */
public class ADInfo {

	// image URL
	private String url;
	// link opened when the image is tapped
	private String content;

	/**
	 * There is no constructor; both fields stay null until they are set.
	 */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
