package com.google.android.gms.internal.gcm;

public final class zzm {
	public static final zzl a;
	private static final zzm defaultInstance;
	private static volatile zzw c;
	private static volatile zzm instance;

	protected zzm() {
	}

	public static zzm zzab() {
		return instance;
	}

	static {
		a = new zzn();
		defaultInstance = new zzm();
		c = null;
		// zzab returns the shared default instance until another is set.
		instance = defaultInstance;
	}
}
