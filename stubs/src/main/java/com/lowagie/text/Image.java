package com.lowagie.text;

/** Stand-in for the modified iText-style library's Image, which no registry serves: the bytes of a PNG or JPEG. */
public class Image {
	private final byte[] rawData;

	private Image(byte[] rawData) {
		this.rawData = rawData;
	}

	public static Image getInstance(byte[] imgb) {
		return new Image(imgb.clone());
	}

	/** A copy of image, null for null. */
	public static Image getInstance(Image image) {
		return image == null ? null : new Image(image.rawData);
	}

	public byte[] getRawData() {
		return rawData;
	}
}
