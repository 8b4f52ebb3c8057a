/*
 * Stand-in for a Play services internal type: the zzl that zzm.a holds.
 */
package com.google.android.gms.internal.gcm;

public class zzn implements zzl {
}
