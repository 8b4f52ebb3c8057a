/*
 * Stand-in for a Play services internal type: the type of zzm.a.
 */
package com.google.android.gms.internal.gcm;

public interface zzl {
}
