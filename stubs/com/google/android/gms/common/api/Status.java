/*
 * Stand-in for Google Play services sign-in (not served by any package registry; sign-in services
 * are not rebuilt). A plain stand-in that lets the app's code run: the sign-in intent it hands out
 * is answered by whoever handles it, and the result carries the account's "email" and "name"
 * extras of the intent that comes back.
 */
package com.google.android.gms.common.api;

public class Status {
}
