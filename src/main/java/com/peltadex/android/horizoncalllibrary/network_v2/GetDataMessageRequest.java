/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.peltadex.android.horizoncalllibrary.network_v2;

public class GetDataMessageRequest
{
}
