/*
 * Stand-in for libsqliteX, the native part of the SQLite Android bindings that MyApplication
 * loads. The Java stand-in in stubs/org/sqlite/database hands every call on to Android's own
 * SQLite, so this library only has to be found and loaded.
 */
int sqlitex_stub_loaded(void) {
    return 1;
}
