/*
 * Holds logcat settings: a minimum level and a value transform, both picked through constructor
 * flags, plus constants that other writers share.
 */
package app.log2;

import androidx.lifecycle.k0_2;

import app.dispatch.ByteList;
import app.ui.helpers.AppUtils;

import base.LazyMode;

import defaults.Defaults;

import functions.Callable;

import logging.LogSettings;

public final class LogcatOptions implements LogSettings {
	/**
	 * FileLogWriter.log signals its writer at once for records at this level.
	 */
	public static final int FLUSH_LEVEL;
	/**
	 * A single ByteList shared by every instance and printed by toString.
	 */
	public static final ByteList levelNames = new ByteList(23);
	public static final int MAX_DEPTH;
	public final int level;
	public final Callable transform;

	static {
		AppUtils.createLazyByMode(LazyMode.PUBLICATION, Defaults.INITIALIZER);
		FLUSH_LEVEL = 6;
	}

	/**
	 * Bit 0x2 of n forces level 5 whatever level is passed, and bit 0x4 discards transform; for
	 * example, n = 6 gives level 5 with the default transform.
	 */
	public LogcatOptions(final int level, final k0_2 transform, final int n) {
		super();
		final int level2;
		if ((n & 0x2) != 0x0) {
			level2 = 5;
		} else {
			level2 = level;
		}
		Callable effectiveTransform;
		if ((n & 0x4) != 0x0) {
			effectiveTransform = null;
		} else {
			effectiveTransform = transform;
		}
		this.level = level2;
		// A null or discarded transform falls back to Defaults.DEFAULT_TRANSFORM.
		this.transform = effectiveTransform == null ? Defaults.DEFAULT_TRANSFORM : effectiveTransform;
	}

	@Override
	public final int getLevel() {
		return this.level;
	}

	@Override
	public final String getPlaceholder() {
		return "-";
	}

	@Override
	public final Integer getTimeoutMillis() {
		return 3000;
	}

	@Override
	public final ByteList getLevelNames() {
		return LogcatOptions.levelNames;
	}

	@Override
	public final Callable getTransform() {
		return this.transform;
	}

	@Override
	public final boolean isEnabled() {
		return true;

	}

	@Override
	public final String toString() {
		final StringBuilder sb = new StringBuilder();
		final int level = this.level;
		sb.append("LogCatOptions[");
		sb.append(ByteList.levelName(level));
		sb.append("; ");
		sb.append(LogcatOptions.levelNames);
		sb.append("]");
		return sb.toString();
	}

	static {
		MAX_DEPTH = 2;
	}
}
