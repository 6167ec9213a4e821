package com.lowagie.text;

/** Stand-in for the modified iText-style library's Rectangle, which no registry serves: lower left and upper right corners. */
public class Rectangle {
	private final float llx, lly, urx, ury;

	public Rectangle(float llx, float lly, float urx, float ury) {
		this.llx = llx;
		this.lly = lly;
		this.urx = urx;
		this.ury = ury;
	}

	public float getLeft() {
		return llx;
	}

	public float getBottom() {
		return lly;
	}

	public float getRight() {
		return urx;
	}

	public float getTop() {
		return ury;
	}
}
