/*
 * Application subclass that keeps a static handle to itself and prepares shared services during
 * SDK initialization. initSdk loads the storage config, sets up the image library on the work
 * directory, then opens an encrypted SQLCipher database and creates its two tables. getDatabase
 * returns null until initSdk has run, and getAppInstance returns null until onCreate has run.
 */
package com.garrolix.imagetools;

import android.content.Context;

import storage.dao.RecordDao;
import storage.dao.TemplateScaleDao;

import imaging.ImageUtils;

import java.io.File;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import app.plugin.PluginApplication;

import startup.LibInitializer;

import app.storage3.StorageUtils;

import app.util2.Logger;

public class PCApp extends PluginApplication {

    private static final Logger log = Logger.forClass(PCApp.class);

    private static PCApp instance = null;
    private SQLiteDatabase database = null;

    public static PCApp getAppInstance() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Libraries are installed as soon as the base context is attached, which is before
        // onCreate.
        LibInitializer.install(this);
    }

    @Override
    public boolean initSdk() {
        boolean b = super.initSdk();

        // Loaded before the db_pwd lookup below, which reads its key from this config.
        StorageUtils.loadConfig(this);

        ImageUtils.init(this, getWorkDir().getAbsolutePath(), 4);

        // encrypted SQLCipher database, keyed by the configured password
        System.loadLibrary("sqlcipher");
        String dbPath = getFilesDir().getAbsolutePath() + "/db_enc_v4";
        database = SQLiteDatabase.openOrCreateDatabase(new File(dbPath), StorageUtils.lookupConfig("db_pwd"), null, null, null);
        TemplateScaleDao.createTable(database);
        RecordDao.createTable(database);

        return b;
    }

    public String getAppName() {
        return getString(R.string.str_app_name);
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    @Override
    public void onCreate() {
        // Set before super.onCreate so getAppInstance already returns this while the superclass
        // starts up.
        instance = this;
        super.onCreate();
    }
}
