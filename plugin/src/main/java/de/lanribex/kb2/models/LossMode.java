/*
 * Pairs each loss mode with a fixed integer ID that getValue and fromValue convert in both
 * directions.
 */
package de.lanribex.kb2.models;

public enum LossMode {

	NORMAL(0), SAFE_UNTIL_LOGIN(1), SAFE_PERMANENTLY(2);

	private final int value;

	private LossMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * Unknown values throw rather than returning null.
	 */
	public static LossMode fromValue(int value) throws IllegalArgumentException {
		// Scans the three constants in order, so fromValue(1) returns SAFE_UNTIL_LOGIN.
		for (LossMode type : values()) {
			if (type.getValue() == value) {
				return type;
			}
		}

		throw new IllegalArgumentException("LossMode with illegal ID value ("
				+ Integer.toString(value) + ")");
	}

}
