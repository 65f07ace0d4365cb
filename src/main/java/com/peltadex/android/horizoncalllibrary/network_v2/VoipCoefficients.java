/*
 * Holds three immutable float coefficients with value equality; the string constructor parses each
 * value, and equals and hashCode both go by the floats' bit patterns so they agree.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

/**
 * The three call charging coefficients of a reservation reply. Without values all three are 0.
 */
public class VoipCoefficients {

	private final float low;
	private final float medium;
	private final float high;

	public VoipCoefficients() {
		this(0, 0, 0);
	}

	/**
	 * Throws NumberFormatException when a value is not a number.
	 */
	public VoipCoefficients(String low, String medium, String high) {
		this(Float.parseFloat(low), Float.parseFloat(medium), Float.parseFloat(high));
	}

	private VoipCoefficients(float low, float medium, float high) {
		this.low = low;
		this.medium = medium;
		this.high = high;
	}

	public float getLow() {
		return low;
	}

	public float getMedium() {
		return medium;
	}

	public float getHigh() {
		return high;
	}

	@Override
	public int hashCode() {
		// Combines the three bit patterns with factor 31; (0, 0, 0) gives 0.
		return 31 * (31 * Float.floatToIntBits(low) + Float.floatToIntBits(medium)) + Float.floatToIntBits(high);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof VoipCoefficients))
			return false;
		VoipCoefficients other = (VoipCoefficients) obj;
		// Float.compare counts NaN equal to itself and 0.0 unlike -0.0, matching the bit patterns
		// used in hashCode.
		return Float.compare(low, other.low) == 0 && Float.compare(medium, other.medium) == 0 && Float.compare(high, other.high) == 0;
	}

	@Override
	public String toString() {
		// Comma-joined with float formatting, so (1.5, 2, 3) prints as 1.5,2.0,3.0.
		return low + "," + medium + "," + high;
	}
}
