/*
 * Outcomes of a build-permission check, where ALLOWED is the only success, each paired with a
 * message language tag.
 */
package de.lanribex.kb2.models;

public enum PermissionResolutionResult {
	ALLOWED, OUT_OF_RANGE, INSIDE_OTHER_AREA, ROOF_VIOLATION, DISABLE_LOTS, MAY_NOT_BUILD_OUTSIDE, BLOCK_NOT_ALLOWED, UNKNOWN;

	public boolean isAllowed() {
		if (this == ALLOWED) {
			return true;
		}

		return false;
	}

	public String getLanguageTag() {
		// Builds the tag from the constant's name, since toString is not overridden here;
		// ROOF_VIOLATION gives "prr_ROOF_VIOLATION".
		return "prr_" + this.toString();
	}
}
