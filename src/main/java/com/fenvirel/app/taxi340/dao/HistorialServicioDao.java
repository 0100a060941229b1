/*
 * Keeps a local history of services in the HistorialServicios table. A row starts either from a
 * full HistorialServicio or from a Servicio, which fills only ids, coordinates, start address and
 * the current time. movil, placa, valor and calificacion are filled in later by updates keyed on
 * servicioId. A list insert replaces the whole table, every write hands exceptions to log, and
 * getAllHistorialServicio reads rows back sorted by fechaSistema.
 */
package com.fenvirel.app.taxi340.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.fenvirel.app.taxi340.modelo.HistorialServicio;
import com.fenvirel.app.taxi340.modelo.Servicio;
import com.fenvirel.app.taxi340.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

public class HistorialServicioDao extends GenericDao {

	private static HistorialServicioDao mInstance = null;

	protected HistorialServicioDao(Context ctx) {
		super(ctx);
	}

	public static HistorialServicioDao getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new HistorialServicioDao(ctx.getApplicationContext());
		}

		return mInstance;
	}

	public int insert(HistorialServicio historialServicio) {
		long id = -1;

		try {
			ContentValues contentValues = toContentValues(historialServicio);

			id = ourDatabase.insert("HistorialServicios", null, contentValues);
		} catch (Exception ex) {
			log(3, ex);
		}

		// The row id is narrowed to int; it is -1 when the insert throws.
		return (int) id;
	}

	/**
	 * Leaves movil, placa, valor and calificacion unset for the update methods to fill in.
	 */
	public int insert(Servicio servicio) {
		long id = -1;

		try {
			ContentValues contentValues = toContentValues(servicio);

			id = ourDatabase.insert("HistorialServicios", null, contentValues);
		} catch (Exception ex) {
			log(3, ex);
		}

		return (int) id;
	}
	
	public void insert(ArrayList<HistorialServicio> listHistorialServicio) {
		 // Every row is deleted before inserting, so the table holds only the given list. Rows
		 // whose insert fails are logged and skipped.
		 ourDatabase.delete("HistorialServicios", null, null);
		
		for(HistorialServicio bean: listHistorialServicio) {
			insert(bean);
		}
	}

	/**
	 * Updates every row with this servicioId, not just one; nothing changes when no row matches.
	 */
	public void actualizarValorbyServicioId(long servicioId, String valor) {
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("valor", valor);
			
			String where = "servicioId=?";
			String[] whereArgs = new String[] { String.valueOf(servicioId) };

			ourDatabase.update("HistorialServicios", contentValues, where , whereArgs);
			
		} catch (Exception ex) {
			log(3, ex);
		}
	}
	
	public void actualizarCalificacionbyServicioId(long servicioId, int calificacion) {
		try {
			ContentValues contentValues = new ContentValues();			
			contentValues.put("calificacion", calificacion);			
			
			String where = "servicioId=?";
			String[] whereArgs = new String[] { String.valueOf(servicioId) };

			ourDatabase.update("HistorialServicios", contentValues, where , whereArgs);
			
		} catch (Exception ex) {
			log(3, ex);
		}
	}
	
	public ArrayList<HistorialServicio> getAllHistorialServicio() {
		ArrayList<HistorialServicio> lista = null;
		
		try {
			// Sorting compares the stored fechaSistema values, highest first. Returns null only if
			// the query throws.
			String query = "SELECT * FROM HistorialServicios order by fechaSistema desc";
					
			Cursor cursor = ourDatabase.rawQuery(query, null);
			lista = toListOfEntities(cursor);
			
		} catch (Exception e) {
			log(3, e);
		}

		return lista;	
	}
	
	private ArrayList<HistorialServicio> toListOfEntities(Cursor cursor) {
		ArrayList<HistorialServicio> listaHistorialServicio = new ArrayList<HistorialServicio>();

		if (cursor != null) {
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				try {
					HistorialServicio historialServicio = new HistorialServicio();
					// Only direccion, movil, placa, fechaSistema, valor and calificacion are read.
					// servicioId, the other ids and the coordinates keep the bean's defaults.
					historialServicio.setDireccion(cursor.getString(cursor.getColumnIndex("direccionInicio")));
					historialServicio.setMovil(cursor.getString(cursor.getColumnIndex("movil")));
					historialServicio.setPlaca(cursor.getString(cursor.getColumnIndex("placa")));					
					historialServicio.setFechaSistema(cursor.getString(cursor.getColumnIndex("fechaSistema")));

					// valor and calificacion are read only when their column exists. A missing
					// column among the four above throws instead, and that row is logged and
					// skipped.
					if (cursor.getColumnIndex("valor") != -1)
						historialServicio.setValor(cursor.getString(cursor.getColumnIndex("valor")));
					
					if (cursor.getColumnIndex("calificacion") != -1)
						historialServicio.setCalificacion(cursor.getInt(cursor.getColumnIndex("calificacion")));
						
					listaHistorialServicio.add(historialServicio);
				} catch (Exception ex) {
					log(3, ex);
				}

				cursor.moveToNext();
			}

			// The cursor is closed after the walk, and an empty cursor gives an empty list.
			if (!cursor.isClosed())
				cursor.close();
		}

		return listaHistorialServicio;
	}
	
	/**
	 * Sets movil and placa on each row with this servicioId.
	 */
	public void actualizarMovilPlaca(int servicioId, String movil, String placa) {		
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("movil", movil);
			contentValues.put("placa", placa);			
			
			String where = "servicioId = ?";
			String[] whereArgs = new String[] {String.valueOf(servicioId) };

			ourDatabase.update("HistorialServicios", contentValues, where, whereArgs);
			
		} catch (Exception ex) {
			log(3, ex);
		}
	}
	
	/**
	 * getDireccion goes to direccionInicio and getFecha goes to fechaSistema, the columns
	 * toListOfEntities reads them from.
	 */
	private ContentValues toContentValues(HistorialServicio itemHistorialServicio) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("servicioId", itemHistorialServicio.getServicioId());
		contentValues.put("vehiculoId", itemHistorialServicio.getVehiculoId());
		contentValues.put("movil", itemHistorialServicio.getMovil());
		contentValues.put("placa", itemHistorialServicio.getPlaca());
		contentValues.put("empresaId", itemHistorialServicio.getEmpresaId());
		contentValues.put("latitud", itemHistorialServicio.getLatitud());
		contentValues.put("longitud", itemHistorialServicio.getLongitud());
		contentValues.put("direccionInicio", itemHistorialServicio.getDireccion());
		
		contentValues.put("valor", itemHistorialServicio.getValor());
		contentValues.put("calificacion", itemHistorialServicio.getCalificacion());
		
		contentValues.put("fechaSistema", itemHistorialServicio.getFecha());

		return contentValues;
	}
		
	private ContentValues toContentValues(Servicio servicio) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("servicioId", servicio.getId());
		contentValues.put("vehiculoId", servicio.getVehiculoId());
		contentValues.put("empresaId", servicio.getEmpresaId());
		contentValues.put("latitud", servicio.getLatitud());
		contentValues.put("longitud", servicio.getLongitud());
		contentValues.put("direccionInicio", servicio.getDireccionInicio());		
		
		// fechaSistema is stamped with the time the values are built, in whatever form
		// Utils.dateToString gives.
		contentValues.put("fechaSistema", Utils.dateToString(new Date()));

		return contentValues;
	}
	
}
