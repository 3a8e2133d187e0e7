package com.evvedor.pcwake;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
