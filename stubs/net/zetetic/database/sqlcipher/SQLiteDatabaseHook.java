/*
 * Stand-in for SQLCipher's net.zetetic.database.sqlcipher.SQLiteDatabaseHook (sqlcipher-android),
 * the type of openOrCreateDatabase's last parameter. The app passes null, and the SQLiteDatabase
 * stand-in has no keying step to hook into, so the interface has no members here.
 */
package net.zetetic.database.sqlcipher;

public interface SQLiteDatabaseHook
{
}
