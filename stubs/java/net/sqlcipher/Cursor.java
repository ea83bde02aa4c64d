// Stand-in for SQLCipher's net.sqlcipher.Cursor: the served SQLCipher library needs its native
// code, which can't load here, so the stand-in database runs on Android's own SQLite and its
// cursors carry this type.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
