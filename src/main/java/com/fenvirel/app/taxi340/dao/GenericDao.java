package com.fenvirel.app.taxi340.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fenvirel.app.taxi340.basedato.NMTaxiUsuarioBaseDato;
import com.fenvirel.app.taxi340.utils.Utils;

/**
 * Base of the DAOs: holds the shared writable database of NMTaxiUsuarioBaseDato.
 */
public class GenericDao {

	protected final String TAG = getClass().getSimpleName();

	protected SQLiteDatabase ourDatabase;

	protected GenericDao(Context ctx) {
		ourDatabase = NMTaxiUsuarioBaseDato.getInstance(ctx).getMyWritableDatabase();
	}

	/**
	 * Seeds the DAO's table; SplashScreenActivity calls it once per install. Empty here, a DAO
	 * with fixed rows overrides it.
	 */
	public void dummyData() {
	}

	/**
	 * Levels as in BaseActionBarActivity: 1 debug, 2 info, 3 error. Only errors go to Utils.log.
	 */
	protected void log(int nivel, Exception e) {
		switch (nivel) {
			case 1:
				Log.d(TAG, e.toString(), e);
				break;
			case 2:
				Log.i(TAG, e.toString(), e);
				break;
			case 3:
				Utils.log(TAG, e);
				break;
			default:
				break;
		}
	}
}
