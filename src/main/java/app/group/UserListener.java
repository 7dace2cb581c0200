package app.group;

/**
 * Marks an object that User.pluginListeners keeps to be told about logins and logoffs; the user
 * code casts it to the holder it knows and calls back through that.
 */
public interface UserListener {
}
