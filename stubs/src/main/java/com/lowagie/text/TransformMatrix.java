package com.lowagie.text;

/** Stand-in for the modified iText-style library's TransformMatrix, which no registry serves: the six numbers a b c d e f of a PDF matrix. */
public class TransformMatrix {
	private final float[] values;

	public TransformMatrix(float a, float b, float c, float d, float e, float f) {
		values = new float[] { a, b, c, d, e, f };
	}

	public float[] getValues() {
		return values.clone();
	}
}
