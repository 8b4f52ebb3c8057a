/*
 * Stand-in for a Play services internal type: the type of zzm.c.
 */
package com.google.android.gms.internal.gcm;

public interface zzw {
}
