/*
 * Records taxi position reports in the UbicacionTaxi table and reads them back as UbicacionTaxi
 * objects, either all of them or only those for one servicioId. Writes convert a report to
 * ContentValues and turn the success flag into an int; reads turn it back with Utils.toBoolean.
 * Exceptions on insert and query are handed to log, and one shared instance comes from
 * getInstance.
 */
package com.fenvirel.app.taxi340.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.fenvirel.app.taxi340.modelo.UbicacionTaxi;
import com.fenvirel.app.taxi340.utils.Utils;

import java.util.ArrayList;

public class UbicacionTaxiDao extends GenericDao {

	private static UbicacionTaxiDao mInstance = null;

	protected UbicacionTaxiDao(Context ctx) {
		super(ctx);
	}

	public static UbicacionTaxiDao getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new UbicacionTaxiDao(ctx.getApplicationContext());
		}

		return mInstance;
	}

	private ContentValues toContentValues(UbicacionTaxi ubicacionTaxi) {
		ContentValues contentValues = new ContentValues();
		// ubicacionTaxiId is not written here, so the value read back comes from the table itself.
		contentValues.put("movilId", ubicacionTaxi.getMovilId());
		// fecha is stored whole and read back with getLong, so epoch milliseconds come back unchanged.
		contentValues.put("fecha", ubicacionTaxi.getFecha());
		contentValues.put("latitud", ubicacionTaxi.getLatitud());
		contentValues.put("longitud", ubicacionTaxi.getLongitud());
		contentValues.put("success", Utils.toInt(ubicacionTaxi.getSuccess()));
		contentValues.put("angulo", ubicacionTaxi.getAngulo());
		contentValues.put("servicioId", ubicacionTaxi.getServicioId());

		return contentValues;
	}

	/**
	 * Returns the new row id narrowed to int, or -1 if the insert throws.
	 */
	public int insert(UbicacionTaxi ubicacionTaxi) {
		long id = -1;

		try {
			ContentValues contentValues = toContentValues(ubicacionTaxi);

			id = ourDatabase.insert("UbicacionTaxi", null, contentValues);
		} catch (Exception ex) {
			log(3, ex);
		}

		return (int) id;
	}

	/**
	 * Appends each report without clearing earlier ones; a report whose insert fails is logged and
	 * skipped.
	 */
	public void insert(ArrayList<UbicacionTaxi> lista) {

		for (UbicacionTaxi bean : lista) {
			insert(bean);
		}
	}

	public ArrayList<UbicacionTaxi> getAllUbicacion() {
		ArrayList<UbicacionTaxi> lista = null;

		try {
			String query = "SELECT * FROM UbicacionTaxi";

			Cursor cursor = ourDatabase.rawQuery(query, null);
			lista = toListOfEntities(cursor);

		} catch (Exception e) {
			log(3, e);
		}

		return lista;
	}
	
	/**
	 * servicioId is bound as a ? argument. With no matching rows the list is empty; it is null
	 * only when the query throws.
	 */
	public ArrayList<UbicacionTaxi> getAllUbicacionByServicioId(long servicioId) {
		ArrayList<UbicacionTaxi> lista = null;
		
		try {
			String query = "SELECT * FROM UbicacionTaxi WHERE servicioId = ?";
					
			Cursor cursor = ourDatabase.rawQuery(query, new String[] { String.valueOf(servicioId) });
			lista = toListOfEntities(cursor);
			
		} catch (Exception e) {
			log(3, e);
		}

		return lista;	
	}

	/**
	 * Reads all eight columns by name, so a missing column makes every row throw, and such rows
	 * are printed and skipped. The cursor is closed before returning.
	 */
	private ArrayList<UbicacionTaxi> toListOfEntities(Cursor cursor) {
		ArrayList<UbicacionTaxi> listaUbicacion = new ArrayList<UbicacionTaxi>();

		if (cursor != null) {
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				try {
					UbicacionTaxi ubicacionTaxi = new UbicacionTaxi();
					ubicacionTaxi.setUbicacionTaxiId(cursor.getLong(cursor.getColumnIndex("ubicacionTaxiId")));
					ubicacionTaxi.setMovilId(cursor.getInt(cursor.getColumnIndex("movilId")));
					ubicacionTaxi.setFecha(cursor.getLong(cursor.getColumnIndex("fecha")));
					ubicacionTaxi.setLatitud(cursor.getDouble(cursor.getColumnIndex("latitud")));
					ubicacionTaxi.setLongitud(cursor.getDouble(cursor.getColumnIndex("longitud")));
					ubicacionTaxi.setSuccess(Utils.toBoolean(cursor.getInt(cursor.getColumnIndex("success"))));
					ubicacionTaxi.setAngulo(cursor.getInt(cursor.getColumnIndex("angulo")));
					ubicacionTaxi.setServicioId(cursor.getLong(cursor.getColumnIndex("servicioId")));

					listaUbicacion.add(ubicacionTaxi);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				cursor.moveToNext();
			}

			if (!cursor.isClosed())
				cursor.close();
		}

		return listaUbicacion;
	}

}
