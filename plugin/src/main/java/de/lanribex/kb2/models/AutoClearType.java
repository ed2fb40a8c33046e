/*
 * Lists the lot clearing modes with the ints they are stored as, 0 to 3, which Area.clear acts on.
 */
package de.lanribex.kb2.models;

public enum AutoClearType {

	NONE			(0),
	FLOOR_ONLY		(1),
	ALL				(2),
	ALL_FILL_CELLAR (3);

	private final int value;
	private AutoClearType(int value) { this.value = value; }

	public int getValue() {
		return this.value;
	}

	/**
	 * Both lookups throw IllegalStateException when nothing matches; fromString ignores case, so
	 * "all" gives ALL.
	 */
	public static AutoClearType fromValue(int value) throws IllegalArgumentException {

		for (AutoClearType type : values()) {
			if (type.getValue() == value) {
				return type;
			}
		}

		throw new IllegalStateException("AutoClearType with illegal ID value (" + Integer.toString(value) + ")");
	}

	public static AutoClearType fromString(String value) throws IllegalArgumentException {

		for (AutoClearType type : values()) {
			if (type.toString().equalsIgnoreCase(value)) {
				return type;
			}
		}

		throw new IllegalStateException("AutoClearType with illegal name (" + value + ")");
	}
}
