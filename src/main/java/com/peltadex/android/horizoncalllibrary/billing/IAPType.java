/*
 * Names two kinds of in-app purchase request: fetching items and querying purchases.
 */
package com.peltadex.android.horizoncalllibrary.billing;

public enum IAPType
{
    GetPurchaseItems,
    QueryPurchases
}
