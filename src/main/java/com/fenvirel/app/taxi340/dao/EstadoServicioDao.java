/*
 * Stores the reasons for cancelling a service in the EstadoServicio table and reads them back as
 * ItemCancelarServicio objects. dummyData seeds five fixed reasons. insert, update and deleteAll
 * change rows one at a time or all at once, each handing exceptions to log. Reads go through
 * toListOfEntities, which walks and closes the cursor, and one shared instance comes from
 * getInstance.
 */
package com.fenvirel.app.taxi340.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.fenvirel.app.taxi340.framework.ItemCancelarServicio;

import java.util.ArrayList;
import java.util.List;

public class EstadoServicioDao extends GenericDao {

	private static EstadoServicioDao mInstance = null;

	protected EstadoServicioDao(Context ctx) {
		super(ctx);
	}

	public static EstadoServicioDao getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new EstadoServicioDao(ctx.getApplicationContext());
		}

		return mInstance;
	}

	@Override
	public void dummyData() {
		// Each entry has the form id;nombre;tipo and is split on ";" into its three columns.
		String[] datos = {
			"1;CONDUCTOR DEMORA;1",
			"2;CAMBIE DE OPINION;1",
			"3;YA NO LO NECESITO;1",
			"4;ME ABURRI DE ESPERAR;1",
			"5;OTROS;1"};

		ContentValues values = new ContentValues();

		for (int i = 0; i < datos.length; i++) {
			String[] columnas = datos[i].split(";");

			// A single ContentValues is reused, so it is cleared for each row before the three
			// columns are put.
			values.clear();
			values.put("id", columnas[0]);
			values.put("nombre", columnas[1]);
			values.put("tipo", columnas[2]);

			ourDatabase.insert("EstadoServicio", null, values);
		}
	}
	
	/**
	 * Only id and nombre are written, not tipo. An insert therefore leaves tipo to the table, and
	 * an update keeps the row's existing tipo.
	 */
	private ContentValues toContentValues(ItemCancelarServicio itemCancelarServicio) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("id", itemCancelarServicio.getEstadoId());
		contentValues.put("nombre", itemCancelarServicio.getNombre());		
		
		return contentValues;
	}

	public long insert(ItemCancelarServicio itemCancelarServicio) {
		long id = -1;

		try {
			ContentValues contentValues = toContentValues(itemCancelarServicio);

			id = ourDatabase.insert("EstadoServicio", null, contentValues);

		} catch (Exception ex) {
			log(3, ex);
		}

		return id;
	}

	/**
	 * Appends without clearing the table, so call deleteAll first to replace the rows. Failed
	 * inserts are logged and skipped.
	 */
	public void insert(ArrayList<ItemCancelarServicio> listaItemCancelarServicio) {

		for (ItemCancelarServicio itemCancelarServicio : listaItemCancelarServicio) {
			insert(itemCancelarServicio);
		}
	}

	public void deleteAll() {
		try {
			ourDatabase.delete("EstadoServicio", null, null);
		} catch (Exception e) {
			log(3, e);
		}
	}

	public long insert(ContentValues contentValues) {
		long id = -1;

		try {
			id = ourDatabase.insert("EstadoServicio", null, contentValues);
		} catch (Exception ex) {
			log(3, ex);
		}

		return id;
	}

	/**
	 * Matches the row by getEstadoId and returns what ourDatabase.update reports, or -1 if it
	 * throws.
	 */
	public long update(ItemCancelarServicio itemCancelarServicio) {
		long id = -1;
		
		try {		
			ContentValues contentValues = toContentValues(itemCancelarServicio);
			
			String where = "id=?";
			String[] whereArgs = new String[] { String.valueOf(itemCancelarServicio.getEstadoId()) };

			id = ourDatabase.update("EstadoServicio", contentValues, where , whereArgs);
			
		} catch (Exception ex) {
			log(3, ex);
		}
		
		return id;
	}

	/**
	 * Returns null if the query throws; returns an empty list when the table has no rows.
	 */
	public ArrayList<ItemCancelarServicio> getAllEstadoServicio() {
		ArrayList<ItemCancelarServicio> lista = null;
		
		try {
			String query = "SELECT * FROM EstadoServicio";
					
			Cursor cursor = ourDatabase.rawQuery(query, null);
			lista = toListOfEntities(cursor);
			
		} catch (Exception e) {
			log(3, e);
		}

		return lista;	
	}
	
	/**
	 * Returns the item only when the cursor yields exactly one row; otherwise returns null.
	 */
	private ItemCancelarServicio toEntity(Cursor cursor) {
		ItemCancelarServicio itemCancelarServicio = null;

		if (cursor != null) {
			List<ItemCancelarServicio> listaItemCancelarServicio = toListOfEntities(cursor);

			if (listaItemCancelarServicio != null && listaItemCancelarServicio.size() == 1)
				itemCancelarServicio = listaItemCancelarServicio.get(0);
		}

		return itemCancelarServicio;
	}
	
	/**
	 * A row whose read throws is printed and skipped, and an empty or null cursor gives an empty
	 * list. The cursor is closed before returning.
	 */
	private ArrayList<ItemCancelarServicio> toListOfEntities(Cursor cursor) {
		ArrayList<ItemCancelarServicio> listaEstado = new ArrayList<ItemCancelarServicio>();

		if (cursor != null) {
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				try {
					ItemCancelarServicio itemCancelarServicio = new ItemCancelarServicio();
					itemCancelarServicio.setEstadoId(cursor.getLong(cursor.getColumnIndex("id")));
					itemCancelarServicio.setNombre(cursor.getString(cursor.getColumnIndex("nombre")));
					itemCancelarServicio.setTipo(cursor.getLong(cursor.getColumnIndex("tipo")));
					
					listaEstado.add(itemCancelarServicio);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				cursor.moveToNext();
			}

			if (!cursor.isClosed())
				cursor.close();
		}

		return listaEstado;
	}

}
