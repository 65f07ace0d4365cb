package com.peltadex.android.horizoncalllibrary.support;

/**
 * Type of IpPhone_v2's chargeType field. Nothing sets or reads a value of it, so it has no
 * constants.
 */
public enum ChargeType {
}
