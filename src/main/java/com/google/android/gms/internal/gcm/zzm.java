package com.google.android.gms.internal.gcm;

public final class zzm {
	public static final zzl a;
	private static final zzm b;
	private static volatile zzw c;
	private static volatile zzm d;

	protected zzm() {
	}

	public static zzm zzab() {
		return d;
	}

	static {
		a = new zzn();
		b = new zzm();
		c = null;
		// d starts as the shared default instance b, which zzab returns.
		d = b;
	}
}
