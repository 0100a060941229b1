/*
 * Groups the SQLite column names, and some other field keys, into nested interfaces, one per table
 * or record kind. NMTaxiUsuarioBaseDato builds its CREATE TABLE statements from these constants,
 * so renaming a value here changes the schema of new databases. Interfaces that extend BaseColumn
 * also inherit the shared _id, fechaSistema and eliminado names.
 */
package com.fenvirel.app.taxi340.basedato;

public class NMTaxiUsuarioContract {

    /**
     * HistorialServicioColunm, DireccionColunm and UserBeanColumn extend this, so ID,
     * FECHA_SISTEMA and ELIMINADO mean the same names in each.
     */
    public interface BaseColumn {
        String ID = "_id";
        String FECHA_SISTEMA = "fechaSistema";
        String ELIMINADO = "eliminado";
    }

    /**
     * ESTADO_ID_LOCAL is the table's autoincrement key, while ESTADO_ID ("id") holds the state
     * number inserted by onUpgrade.
     */
    public interface EstadoServicioColumn {
        String ESTADO_ID_LOCAL = "estadoServicioId";
        String ESTADO_ID = "id";
        String NOMBRE ="nombre";
        String TIPO = "tipo";
    }

    public interface UbicacionTaxiColunm{
        String UBICACION_TAXI_ID = "ubicacionTaxiId";
        String MOVIL_ID = "movilId";
        String FECHA = "fecha";
        String LATITUD = "latitud";
        String LONGITUD = "longitud";
        String SUCCESS = "success";
        String ANGULO = "angulo";
        String SERVICIO_ID = "servicioId";
    }

    /**
     * Does not extend BaseColumn; TYPE and MSG map to "tipo" and "mensaje".
     */
    public interface NotificacionColumn{
        String TAXISTA_ID = "taxistaId";
        String TAXISTA_NOMBRE = "taxistaNombre";
        String TAXISTA_TELEFONO = "taxistaTelefono";
        String TAXISTA_MOVIL = "taxistaMovil";
        String TAXISTA_PLACA = "taxistaPlaca";
        String TAXISTA_FOTO = "taxistaFoto";
        String SERVICIO_ID = "servicioId";
        String LATITUD = "latitud";
        String LONGITUD = "longitud";
        String FECHA = "fecha";
        String MENSAJE_INTERNO = "mensajeInterno";
        String MSG = "mensaje";
        String TITULO = "titulo";
        String TYPE = "tipo";
        String CALIFICACION = "calificacion";
    }

    public interface HistorialServicioColunm extends BaseColumn{
        String HISTORIA_SERVICIO_ID = "id";
        String SERVICIO_ID ="servicioId";
        String VEHICULO_ID = "vehiculoId";
        String MOVIL = "movil";
        String PLACA = "placa";
        String EMPRESA_ID = "empresaId";
        String DIRECCION_INICIO ="direccionInicio";
        String LATITUD = "latitud";
        String LONGITUD = "longitud";
        String VALOR = "valor";
        String CALIFICACION = "calificacion";
    }

    public interface DireccionColunm extends BaseColumn {
        /**
         * Column names in SQLite ignore case, so "DireccionId" and "Estado" still clash with any
         * other column spelled the same way in other cases.
         */
        String DIRECCION_ID = "DireccionId";
        String DIRECCION = "direccion";
        String DESCRIPCION ="descripcion";
        String LATITUD = "latitud";
        String LONGITUD = "longitud";
        String ESTADO = "Estado";
    }

    /**
     * USER_ID maps to "id" while the inherited ID maps to "_id", and the User table uses both.
     * IMAGEN, ESTADO_SERVIDOR, TERMINOS_CONDICIONES, SUCCESS, MENSAJE and TURNO are not columns of
     * that table.
     */
    public interface UserBeanColumn extends BaseColumn{
        String USER_ID = "id";
        String NAME = "name";
        String LASTNAME = "lastname";
        String FULLNAME = "fullName";
        String NUMBERPHONE1 = "numberPhone1";
        String NUMBERPHONE2 = "numberPhone2";
        String USER = "user";
        String PASSWORD = "password";
        String EMAIL = "email";
        String REGISTRED = "registred";
        String ESTADO = "estado";
        String IP = "ip";
        String SOFTWARE = "software";
        String IMAGEN_PERFIL = "imagenPerfil";
        String IMAGEN = "imagen";
        /**
         * The constant's value is "actividadId", not a name built from its own identifier.
         */
        String ESTADO_SERVIDOR ="actividadId";
        String TERMINOS_CONDICIONES = "terminosCondiciones";
        String SUCCESS = "success";
        String MENSAJE = "mensaje";
        String EMPRESA_ID = "empresaId";
        String MOVIL = "movil";
        String TURNO = "enTurno";
        String DISPOSITIVO_ID = "idDispositivo";
    }
}
