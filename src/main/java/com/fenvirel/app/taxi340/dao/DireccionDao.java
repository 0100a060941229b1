/*
 * Keeps the Direcciones table of saved addresses in step with the app. A whole list can replace
 * the table, and a Servicio's origin or destination can be inserted or updated by DireccionId.
 * Rows are read back as DireccionBean objects. Writes turn beans or Servicio fields into
 * ContentValues, run them through ourDatabase and hand any exception to log, returning -1 on
 * failure; reads go through toListOfEntities, which walks and closes the cursor.
 */
package com.fenvirel.app.taxi340.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.fenvirel.app.taxi340.modelo.DireccionBean;
import com.fenvirel.app.taxi340.modelo.Servicio;
import com.fenvirel.app.taxi340.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

public class DireccionDao extends GenericDao {

	/**
	 * The shared instance is created on the first getInstance call; later calls return it and
	 * ignore their ctx.
	 */
	private static DireccionDao mInstance = null;

	protected DireccionDao(Context ctx) {
		super(ctx);
	}

	public static DireccionDao getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new DireccionDao(ctx.getApplicationContext());
		}

		return mInstance;
	}

	/**
	 * Unlike toContentValues(Servicio, ...), this copies the bean's own Estado and writes no
	 * fechaSistema.
	 */
	private ContentValues toContentValues(DireccionBean direccionBean) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("DireccionId", direccionBean.getId());
		contentValues.put("direccion", direccionBean.getDireccion());
		contentValues.put("descripcion", direccionBean.getDescripcion());
		contentValues.put("Estado", direccionBean.getEstado());

		contentValues.put("latitud", direccionBean.getLatitud());
		contentValues.put("longitud", direccionBean.getLongitud());

		return contentValues;
	}
	
	public void insert(ArrayList<DireccionBean> listDireccionBean) {
		// Every row is cleared first, so the table ends up holding only the given list. A bean
		// whose insert fails is logged and skipped, and an empty list leaves the table empty.
		ourDatabase.delete("Direcciones", null, null);
		
		for(DireccionBean bean: listDireccionBean) {
			insert(bean);
		}
	}

	private int insert(DireccionBean direccionBean) {
		long id = -1;

		try {
			ContentValues contentValues = toContentValues(direccionBean);

			id = ourDatabase.insert("Direcciones", null, contentValues);
		} catch (Exception ex) {
			log(3, ex);
		}

		// The long row id is narrowed to int; it stays -1 when the insert throws.
		return (int) id;

	}
	
	/**
	 * Returns the result of updateDireccion when a row with direccionId exists; otherwise returns
	 * the new row's id from insert, or -1 if that insert fails.
	 */
	public long insertOrUpdate(Servicio servicio, long direccionId, boolean direccionOrigen) {
		long id;
		
		if (existeById(direccionId)) {
			DireccionBean direccionBean = new DireccionBean();
			direccionBean.setId(direccionId);
			
			if (direccionOrigen) {			
				direccionBean.setDireccion(servicio.getDireccionInicio());
				direccionBean.setDescripcion(servicio.getUbicacion());
				// Estado and DireccionInicio are set on the bean, but updateDireccion reads
				// neither: it always stores Estado "A" and writes no DireccionInicio.
				direccionBean.setEstado("A");
				direccionBean.setLatitud(servicio.getLatitud());
				direccionBean.setLongitud(servicio.getLongitud());
				direccionBean.setDireccionInicio(servicio.getDireccionInicio());
			} else {
				// The destination branch leaves Estado unset; the update still stores "A".
				direccionBean.setLatitud(servicio.getDestinoLatitud());
				direccionBean.setLongitud(servicio.getDestinoLongitud());
				direccionBean.setDireccion(servicio.getDestinoDireccion());
				direccionBean.setDescripcion(servicio.getDestinoUbicacion());
			}
			
			id = updateDireccion(direccionBean);					
		} else {
			id = insert(servicio, direccionId, direccionOrigen);
		}
		
		return id;
	}

	/**
	 * Behaves the same as insert(servicio, direccionId, true), so it always stores the origin
	 * fields.
	 */
	public int insert(Servicio servicio, long direccionId) {
		long id = -1;
		int direccionID = (int) direccionId;

		try {
			ContentValues contentValues = toContentValues(servicio, direccionID, true);

			id = ourDatabase.insert("Direcciones", null, contentValues);
		} catch (Exception ex) {
			log(3, ex);
		}

		return (int) id;
	}
	
	public int insert(Servicio servicio, long direccionId, boolean direccionOrigen) {
		long id = -1;
		int direccionID = (int) direccionId;

		try {
			ContentValues contentValues = toContentValues(servicio, direccionID, direccionOrigen);

			id = ourDatabase.insert("Direcciones", null, contentValues);
		} catch (Exception ex) {
			log(3, ex);
		}

		return (int) id;
	}
	
	/**
	 * Returns true only when the first matching row's DireccionId is above zero. No row, a zero or
	 * negative id, or a failed query all give false.
	 */
	public boolean existeById(long direccionId) {
		boolean existe = false;
	
		try {
			String query = "SELECT * FROM Direcciones WHERE DireccionId = ?";
			
			Cursor cursor = ourDatabase.rawQuery(query, new String[] { String.valueOf(direccionId) });
			if (cursor != null) {
				if (cursor.moveToFirst()){
					if (cursor.getInt(cursor.getColumnIndex("DireccionId")) > 0 ){
						existe = true;
					} else {
						existe = false;
					}					
				}
				
				if (!cursor.isClosed())
					cursor.close();
			}
		} catch (Exception e) {
			log(3, e);
		}
		
		return existe;
	}
	
	/**
	 * Overwrites direccion, descripcion, latitud and longitud on the row matching the bean's id
	 * and forces Estado to "A". DireccionId and fechaSistema keep their values. Returns what
	 * ourDatabase.update reports, not a row id, or -1 if it throws.
	 */
	public long updateDireccion(DireccionBean direccionBean) {
		long id = -1;
		
		try {
			ContentValues contentValues = new ContentValues();
			contentValues.put("direccion", direccionBean.getDireccion());
			contentValues.put("descripcion", direccionBean.getDescripcion());
			contentValues.put("Estado", "A");
			contentValues.put("latitud", direccionBean.getLatitud());
			contentValues.put("longitud", direccionBean.getLongitud());
			
			String where = "DireccionId = ?";
			String[] whereArgs = new String[] { String.valueOf(direccionBean.getId()) };
			
			id = ourDatabase.update("Direcciones", contentValues, where , whereArgs);
			
		} catch (Exception ex) {
			log(3, ex);
		}
		
		return id;
	}

	/**
	 * The origin "direccion" is taken from getDireccionInicio here, as on the update path in
	 * insertOrUpdate. fechaSistema is stamped with the time the values are built.
	 */
	private ContentValues toContentValues(Servicio servicio, int direccionID, boolean direccionOrigen) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("DireccionId", direccionID);
		
		if (direccionOrigen) {
			contentValues.put("direccion", servicio.getDireccionInicio());
			contentValues.put("descripcion", servicio.getUbicacion());
			contentValues.put("latitud", servicio.getLatitud());
			contentValues.put("longitud", servicio.getLongitud());
		} else {
			contentValues.put("direccion", servicio.getDestinoDireccion());
			contentValues.put("descripcion", servicio.getDestinoUbicacion());
			contentValues.put("latitud", servicio.getDestinoLatitud());
			contentValues.put("longitud", servicio.getDestinoLongitud());
		}
				
		contentValues.put("Estado", "A");
		
		contentValues.put("fechaSistema", Utils.dateToString(new Date()));

		return contentValues;
	}
				
	/**
	 * Returns null if the query throws, but an empty list when the table has no rows.
	 */
	public ArrayList<DireccionBean> getAllDireccionBean() {
		ArrayList<DireccionBean> lista = null;
		
		try {
			String query = "SELECT DireccionId,direccion,descripcion,latitud,longitud,Estado FROM Direcciones";
					
			Cursor cursor = ourDatabase.rawQuery(query, null);
			lista = toListOfEntities(cursor);
			
		} catch (Exception e) {
			log(3, e);
		}

		return lista;	
	}
	
	

	/**
	 * Returns a bean only when the cursor holds exactly one row; zero rows or two or more give
	 * null. toListOfEntities closes the cursor either way.
	 */
	private DireccionBean toEntity(Cursor cursor) {
		DireccionBean direccionBean = null;

		if (cursor != null) {
			ArrayList<DireccionBean> listOfEntities = toListOfEntities(cursor);

			if (listOfEntities != null && listOfEntities.size() == 1)
				direccionBean = listOfEntities.get(0);
		}

		return direccionBean;
	}
	
	/**
	 * Walks the cursor from its first row. An empty cursor is already after its last row, so it
	 * gives an empty list, as does a null cursor. A row whose column read throws is printed and
	 * skipped, and the loop goes on.
	 */
	private ArrayList<DireccionBean> toListOfEntities(Cursor cursor) {
		ArrayList<DireccionBean> listaDireccion = new ArrayList<DireccionBean>();

		if (cursor != null) {
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				try {
					DireccionBean direccionBean = new DireccionBean();
					// Columns are looked up by name, so the query must select all six;
					// getAllDireccionBean lists exactly these.
					direccionBean.setId(cursor.getInt(cursor.getColumnIndex("DireccionId")));
					direccionBean.setDireccion(cursor.getString(cursor.getColumnIndex("direccion")));
					direccionBean.setDescripcion(cursor.getString(cursor.getColumnIndex("descripcion")));
					direccionBean.setLongitud(cursor.getDouble(cursor.getColumnIndex("longitud")));
					direccionBean.setLatitud(cursor.getDouble(cursor.getColumnIndex("latitud")));
					direccionBean.setEstado(cursor.getString(cursor.getColumnIndex("Estado")));
										
					listaDireccion.add(direccionBean);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				cursor.moveToNext();
			}

			if (!cursor.isClosed())
				cursor.close();
		}

		return listaDireccion;
	}
}
