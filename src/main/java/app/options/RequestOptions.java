/*
 * Extends the dispatch request options with an override locale, a second locale, an execution
 * mode, a flag, a converter and two insertion-ordered value maps. Mutable fields are read under
 * the instance lock. copyInto merges this object's settings into another RequestOptions: mode,
 * flag and converter go through the target's checkLocked with a SwitchTask, while locales and map
 * entries are assigned directly. Text and bundle forms come from ByteList.writeOptions with a CSV
 * or JSON builder, and display and debug strings come from AbstractConverter.describeObject.
 */
package app.options;

import android.content.ComponentName;
import android.os.PersistableBundle;

import app.ServiceDescriptor;
import app.dispatch.ByteList;
import app.dispatch.CsvWriter;
import app.dispatch.FormatBuilder;
import app.dispatch.JsonWriter;
import app.dispatch.SwitchTask;
import app.payment.Location;
import app.payment.ValidationLevel;
import app.receipt.layout.CharSymbol;
import app.tls.AbstractConverter;
import app.ui.helpers.AppUtils;
import base.LazyMode;
import base.LazyValue;
import support.types.ObjectUtils;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class RequestOptions extends app.dispatch.RequestOptions {

	public Boolean flag;
	public Locale overrideLocale;
	public Location executionMode;
	public Locale locale2;
	/**
	 * Both lazy values are built in the constructor with PUBLICATION mode, and each yields a
	 * read-only view of one map below: UnmodifiableMapView kind 1 gives pendingValues and kind 0
	 * gives fieldValues.
	 */
	public final Object lazyPendingValues;
	public final Object lazyFieldValues;
	public final LinkedHashMap pendingValues = new LinkedHashMap();
	public final LinkedHashMap fieldValues = new LinkedHashMap();
	public CharSymbol converter;

	public RequestOptions(ServiceDescriptor descriptor) {
		super(descriptor);
		LazyMode mode = LazyMode.PUBLICATION;
		// Each view keeps a reference to this instance and only wraps the map when it is called,
		// after the map field initializers have run.
		this.lazyPendingValues = AppUtils.createLazyByMode(mode, (new UnmodifiableMapView(this, 1)));
		this.lazyFieldValues = AppUtils.createLazyByMode(mode, (new UnmodifiableMapView(this, 0)));
	}

	public final Locale getOverrideLocale() {
		// An override equal to locale2 counts as no override, so overrideLocale de with locale2 de
		// returns null.
		if (ObjectUtils.areEqual(this.overrideLocale, this.locale2)) {
			return null;
		}
		return this.overrideLocale;
	}

	@Override
	public final Boolean getFlag() {
		synchronized (this) {
			return this.flag;
		}
	}

	public final Location getExecutionMode() {
		synchronized (this) {
			Location mode = this.executionMode;
			// An unset mode reads as REMOTE, so this getter never returns null.
			if (mode == null) {
				mode = Location.REMOTE;
			}

			return mode;
		}
	}

	/**
	 * Runs the base copy first, then copies this object's extra settings into options and returns
	 * that same object.
	 */
	@Override
	public final RequestOptions copyInto(app.dispatch.RequestOptions options) {
		super.copyInto(options);
		// The caller must pass this subclass; any other RequestOptions makes the cast throw
		// ClassCastException.
		RequestOptions target = (RequestOptions) options;
		this.getExecutionMode();
		// The effective mode is passed, so a source with no mode set still hands REMOTE to the
		// target.
		Location mode = this.getExecutionMode();
		target.checkLocked(0, mode, target.executionMode, new SwitchTask(target, mode, 11));
		// Only a differing override is copied; otherwise the target's override stays as it was.
		if (this.getOverrideLocale() != null) {
			target.overrideLocale = this.getOverrideLocale();
		}

		// A null locale2 leaves the target's locale2 untouched rather than clearing it.
		if (this.locale2 != null) {
			target.locale2 = this.locale2;
		}

		Boolean flagValue;
		synchronized (this) {
			flagValue = this.flag;
		}

		if (flagValue != null) {
			Boolean copiedFlag;
			synchronized (this) {
				copiedFlag = this.flag;
			}

			// The flag is only offered to the target when it is set, so a null flag never replaces
			// the target's value.
			target.checkLocked(1, copiedFlag, target.flag, new SwitchTask(target, copiedFlag, 9));
		}

		Map values;
		// Emptiness is tested through the lazy read-only view, but entries are copied from the
		// backing map, and putAll overwrites any target entry with the same key.
		if (!((Map) ((LazyValue) this.lazyPendingValues).getValue()).isEmpty()) {
			values = target.pendingValues;
			values.putAll(this.pendingValues);
		}

		if (!((Map) ((LazyValue) this.lazyFieldValues).getValue()).isEmpty()) {
			values = target.fieldValues;
			values.putAll(this.fieldValues);
		}

		CharSymbol converterValue;
		synchronized (this) {
			converterValue = this.converter;
		}

		// As with the flag, a null converter is not passed on to the target.
		if (converterValue != null) {
			CharSymbol copiedConverter;
			synchronized (this) {
				copiedConverter = this.converter;
			}

			target.checkLocked(0, copiedConverter, target.converter, new SwitchTask(target, copiedConverter, 10));
		}

		return target;
	}

	/**
	 * Raises sizeLevel but never lowers it. With sizeLevel 3, level 2 keeps 3 and level 5 stores
	 * 5. With copy set, it returns a fresh RequestOptions for the same owner filled by copyInto;
	 * otherwise it returns this instance.
	 */
	@Override
	public final app.dispatch.RequestOptions withSizeLevel(int level, boolean copy) {
		synchronized (this) {
			int oldLevel = sizeLevel;
			if(level < oldLevel) {
				level = oldLevel;
			}
			sizeLevel = level;
		}

		if (copy) {
			return this.copyInto((app.dispatch.RequestOptions) (new RequestOptions(this.owner)));
		} else {
			return (app.dispatch.RequestOptions) this;
		}
	}

	/**
	 * Wraps number in a CsvWriter, lets ByteList.writeOptions fill it and returns build() cast to
	 * String.
	 */
	@Override
	public final String formatWithInt(Integer number, boolean compact) {
		FormatBuilder builder = new CsvWriter(null, number, 13);
		ByteList.writeOptions(builder, (app.dispatch.RequestOptions)this, compact);
		return (String) builder.build();
	}

	/**
	 * Fills the caller's builder in place and returns it, so calls can be chained.
	 */
	@Override
	public final FormatBuilder writeTo(FormatBuilder w, boolean compact, Integer number) {
		ByteList.writeOptions(w, (app.dispatch.RequestOptions)this, compact);
		return w;
	}

	/**
	 * Same fill as the text forms, but the JsonWriter built with final argument 0 must produce a
	 * PersistableBundle for the cast to succeed.
	 */
	@Override
	public final PersistableBundle toPersistableBundle(boolean compact) {
		FormatBuilder builder = new JsonWriter(null, 3, 0);
		ByteList.writeOptions(builder, (app.dispatch.RequestOptions)this, compact);
		return (PersistableBundle) builder.build();
	}

	@Override
	public final String toDisplayString() {
		ValidationLevel transformation = this.getTransformation();
		Boolean skipMemory = this.getSkipMemory();
		Long timeout = this.getTimeout();
		return AbstractConverter.describeObject((Object) this, "TransactionRequestOptions", new Object[]{transformation, skipMemory, timeout}, false);
	}

	/**
	 * Uses a JsonWriter with final argument 1, whose build() result must be a String.
	 */
	@Override
	public final String toStringValue(boolean compact) {
		FormatBuilder builder = new JsonWriter(null, 3, 1);
		ByteList.writeOptions(builder, (app.dispatch.RequestOptions)this, compact);
		return (String) builder.build();
	}

	/**
	 * Compact output lists the same three values as toDisplayString. Full output adds the locale,
	 * the effective locale, the converter, the mode, the component's class name and the extras.
	 */
	@Override
	public final String toDebugString(boolean compact) {
		if (compact) {
			ValidationLevel transformation = this.getTransformation();
			Boolean skipMemory = this.getSkipMemory();
			Long timeout = this.getTimeout();
			return AbstractConverter.describeObject((Object) this, "TransactionRequestOptions", new Object[]{transformation, skipMemory, timeout}, false);
		} else {
			ValidationLevel transformation = this.getTransformation();
			Boolean skipMemory = this.getSkipMemory();
			Long timeout = this.getTimeout();
			Locale locale = this.getLocale();
			Locale effectiveLocale;
			// The effective locale is the override when it differs from locale2, otherwise locale2
			// itself. The lock is reentrant, so calling the getter inside it is fine.
			synchronized (this) {
				effectiveLocale = this.getOverrideLocale();
				if (effectiveLocale == null) {
					effectiveLocale = this.locale2;
				}
			}

			CharSymbol converterValue;
			synchronized (this) {
				converterValue = this.converter;
			}

			Location mode = this.getExecutionMode();
			ComponentName component = this.getComponent();
			String className;
			// With no component set, the class name slot is filled with null.
			if (component != null) {
				className = component.getClassName();
			} else {
				className = null;
			}

			return AbstractConverter.describeObject(
					(Object) this,
					"TransactionRequestOptions",
					new Object[]{transformation, skipMemory, timeout, locale, effectiveLocale, converterValue, mode, className, this.getExtras()},
					false);
		}
	}
}
