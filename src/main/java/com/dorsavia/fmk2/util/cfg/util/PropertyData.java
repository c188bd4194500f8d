package com.dorsavia.fmk2.util.cfg.util;

/**
 * One <property> tag: name, value, whether the value came from the text, and a comment.
 */
class PropertyData {
	private String name;
	private String value;
	private boolean text;
	private String comment;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value, boolean isText) {
		this.value = value;
		this.text = isText;
	}

	public boolean isText() {
		return text;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
