package com.fenvirel.app.taxi340.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.fenvirel.app.taxi340.basedato.NMTaxiUsuarioBaseDato.Tables;
import com.fenvirel.app.taxi340.basedato.NMTaxiUsuarioContract.UserBeanColumn;
import com.fenvirel.app.taxi340.modelo.PersonaBean;
import com.fenvirel.app.taxi340.utils.Utils;

import java.util.Date;

/**
 * Data access for the User table, which holds the signed-in user as a single row.
 */
public class UserBeanDao extends GenericDao {

	private static UserBeanDao mInstance = null;

	protected UserBeanDao(Context ctx) {
		super(ctx);
	}

	public static UserBeanDao getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new UserBeanDao(ctx.getApplicationContext());
		}

		return mInstance;
	}

	/**
	 * Stores the user that signed in in place of any stored before: every row is deleted first.
	 * Returns the new row id, or -1 on failure.
	 */
	public long insert(PersonaBean personaBean) {
		long id = -1;

		try {
			ourDatabase.delete(Tables.USER_BEAN, null, null);

			ContentValues contentValues = new ContentValues();
			contentValues.put(UserBeanColumn.USER_ID, personaBean.getId());
			contentValues.put(UserBeanColumn.NAME, personaBean.getName());
			contentValues.put(UserBeanColumn.FULLNAME, personaBean.getFullName());
			contentValues.put(UserBeanColumn.NUMBERPHONE1, personaBean.getNumberPhone1());
			contentValues.put(UserBeanColumn.NUMBERPHONE2, personaBean.getNumberPhone2());
			contentValues.put(UserBeanColumn.USER, personaBean.getUser());
			contentValues.put(UserBeanColumn.EMAIL, personaBean.getEmail());
			contentValues.put(UserBeanColumn.IMAGEN_PERFIL, personaBean.getImagenPerfil());
			contentValues.put(UserBeanColumn.EMPRESA_ID, personaBean.getEmpresaId());
			contentValues.put(UserBeanColumn.FECHA_SISTEMA, Utils.dateToString(new Date()));

			id = ourDatabase.insert(Tables.USER_BEAN, null, contentValues);
		} catch (Exception ex) {
			log(3, ex);
		}

		return id;
	}

	/**
	 * The stored user, or null when nobody has signed in or the query throws.
	 */
	public PersonaBean getUserBean() {
		PersonaBean personaBean = null;

		try {
			Cursor cursor = ourDatabase.rawQuery("SELECT * FROM " + Tables.USER_BEAN + " WHERE " + UserBeanColumn.ELIMINADO + " = ?", new String[]{"0"});
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					personaBean = new PersonaBean();
					personaBean.setId(cursor.getLong(cursor.getColumnIndex(UserBeanColumn.USER_ID)));
					personaBean.setName(cursor.getString(cursor.getColumnIndex(UserBeanColumn.NAME)));
					personaBean.setFullName(cursor.getString(cursor.getColumnIndex(UserBeanColumn.FULLNAME)));
					personaBean.setNumberPhone1(cursor.getString(cursor.getColumnIndex(UserBeanColumn.NUMBERPHONE1)));
					personaBean.setNumberPhone2(cursor.getString(cursor.getColumnIndex(UserBeanColumn.NUMBERPHONE2)));
					personaBean.setUser(cursor.getString(cursor.getColumnIndex(UserBeanColumn.USER)));
					personaBean.setEmail(cursor.getString(cursor.getColumnIndex(UserBeanColumn.EMAIL)));
					personaBean.setImagenPerfil(cursor.getString(cursor.getColumnIndex(UserBeanColumn.IMAGEN_PERFIL)));
				}

				if (!cursor.isClosed())
					cursor.close();
			}
		} catch (Exception e) {
			log(3, e);
		}

		return personaBean;
	}

	/**
	 * Writes the fields the profile screen edits. Returns the number of rows changed, or -1 if
	 * the update throws.
	 */
	public long update(PersonaBean personaBean) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(UserBeanColumn.NAME, personaBean.getName());
		contentValues.put(UserBeanColumn.NUMBERPHONE1, personaBean.getNumberPhone1());
		contentValues.put(UserBeanColumn.NUMBERPHONE2, personaBean.getNumberPhone2());
		contentValues.put(UserBeanColumn.EMAIL, personaBean.getEmail());

		return update(personaBean, contentValues);
	}

	/**
	 * Stores the bean's imagenPerfil, the photo's file name. True when the row was changed.
	 */
	public boolean cambiarImagenPerfil(PersonaBean personaBean) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(UserBeanColumn.IMAGEN_PERFIL, personaBean.getImagenPerfil());

		return update(personaBean, contentValues) > 0;
	}

	private long update(PersonaBean personaBean, ContentValues contentValues) {
		long id = -1;

		try {
			String where = UserBeanColumn.USER_ID + " = ?";
			String[] whereArgs = new String[] { String.valueOf(personaBean.getId()) };

			id = ourDatabase.update(Tables.USER_BEAN, contentValues, where, whereArgs);
		} catch (Exception ex) {
			log(3, ex);
		}

		return id;
	}
}
