package com.lowagie.text;

/** Stand-in for the modified iText-style library's Font, which no registry serves: only a size; text is drawn in Helvetica. */
public class Font {
	private final float size;

	public Font(float size) {
		this.size = size;
	}

	public float getSize() {
		return size;
	}
}
