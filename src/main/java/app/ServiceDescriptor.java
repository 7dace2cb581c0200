package app;

import app.ui.helpers.AppUtils;
import base.LazyMode;
import base.LazyValue;
import java.util.UUID;
import app.data.Named;
import support.types.ObjectUtils;

@SuppressWarnings({"ValueClass", "MagicNumber"})
public final class ServiceDescriptor implements Named, Comparable<Object> {

	public final String key;

	public final ProtocolVersion version;

	public final UUID uuid;

    public final String address;

	public final Long timestamp;

	public final Integer priority;

	public final Interval delivery;

	public final Long expiry;

	public final Object cachedDescription;

	public final Object cachedName;
	public final Object cachedToString;

	// The version and the timestamp, as reports read them.
	public final ProtocolVersion metadata;
	public final Long created;

	public ServiceDescriptor(final String key, final ProtocolVersion version, final UUID uuid, final String address, final Long timestamp, final Integer priority, final Interval delivery, final Long expiry) {
		super();
		this.key = key;
		this.version = version;
		this.uuid = uuid;
		this.address = address;
		this.timestamp = timestamp;
		this.priority = priority;
		this.delivery = delivery;
		this.expiry = expiry;
		this.metadata = version;
		this.created = timestamp;
        cachedDescription = AppUtils.create(LazyMode.NONE, new LazyStringValue(this, 0));
        cachedName = AppUtils.create(LazyMode.NONE, new LazyStringValue(this, 2));
        cachedToString = AppUtils.create(LazyMode.NONE, new LazyStringValue(this, 1));
	}

	public final String getDescription() {
		return (String) ((LazyValue) cachedDescription).getValue();
	}

	@Override
    public final int compareTo(final Object other) {
        return getName().compareTo(((ServiceDescriptor) other).getName());
    }

    public final ServiceDescriptor withDelivery(final Interval delivery) {
		if (ObjectUtils.objectsEqual(delivery, this.delivery)) {
			return this;
		}
		return new ServiceDescriptor(key, version, uuid, address, timestamp, null, delivery, expiry);
	}

	@Override
    public final boolean equals(final Object o) {
        if (!(o instanceof ServiceDescriptor)) return false;
		if (this == o) return true;
		final ServiceDescriptor other = (ServiceDescriptor) o;
        return ObjectUtils.objectsEqual(key, other.key)
                && ObjectUtils.objectsEqual(version, other.version)
                && ObjectUtils.objectsEqual(getName(), other.getName());
	}


    @SuppressWarnings("UnnecessaryBoxing")
    @Override
	public final String getName() {
		return (String) ((LazyValue) cachedName).getValue();
	}

	@Override
	public final int hashCode() {
        return (uuid.hashCode());
	}

    @Override
    public final String toString() {
        return (String) ((LazyValue) cachedToString).getValue();
    }
}
