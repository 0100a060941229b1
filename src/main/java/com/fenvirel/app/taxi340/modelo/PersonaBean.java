/*
 * Holds the signed-in passenger's profile. jsonToUserBan builds it from the login answer, and
 * toJson writes a JSON copy of it. Gson sends the @Expose fields. The two outputs carry different
 * fields: toJson adds fullName, user and the static empresaId, and it leaves out password2,
 * imagen, the photo flags and the GCM fields.
 */
package com.fenvirel.app.taxi340.modelo;

import com.fenvirel.app.taxi340.basedato.NMTaxiUsuarioContract.UserBeanColumn;
import com.fenvirel.app.taxi340.utils.Utils;
import com.google.gson.annotations.Expose;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's user (passenger). Fields marked @Expose are the ones NetworkUtilities.setUserBean
 * sends.
 */
public class PersonaBean {

	/**
	 * Only used to tag the server's message when jsonToUserBan rejects a login answer.
	 */
	private static final String TAG = PersonaBean.class.getSimpleName();

	/**
	 * The taxi company this app belongs to. Static, so Gson never serialises it.
	 */
	public static long empresaId = 1;

	/**
	 * Filled with getLong in jsonToUserBan. It is the only field there whose missing key throws
	 * JSONException instead of defaulting.
	 */
	@Expose private long id;
	@Expose private String name;
	private String fullName;
	@Expose private String numberPhone1;
	@Expose private String numberPhone2;
	@Expose private String email;
	private String user;
	/**
	 * When actualizarPassword is true, password is the current password and password2 the new one.
	 */
	@Expose private String password;
	@Expose private String password2;
	/**
	 * The flag that tells the two password fields apart. It has a setter and no getter, so it only
	 * travels outward through Gson.
	 */
	@Expose private boolean actualizarPassword;
	/**
	 * The profile photo as Base64, sent to the server.
	 */
	@Expose private String imagen;
	/**
	 * File name of the profile photo in the "fotoPerfil" folder.
	 */
	private String imagenPerfil;
	/**
	 * Paired with actualizarCodigoGcm. Like the password fields, these are write-only here and
	 * reach the server only through Gson.
	 */
	@Expose private String codigoGcm;
	@Expose private boolean actualizarCodigoGcm;

	/**
	 * Reads the login answer. Returns null when its "success" is not true.
	 */
	public static PersonaBean jsonToUserBan(JSONObject json) throws JSONException {
		// optBoolean treats a missing or non-boolean "success" as false. Such an answer also
		// yields null, and it logs MENSAJE, which is an empty string when absent.
		if (!json.optBoolean(UserBeanColumn.SUCCESS)) {
			Utils.log(TAG, json.optString(UserBeanColumn.MENSAJE));
			return null;
		}

		PersonaBean personaBean = new PersonaBean();
		personaBean.id = json.getLong(UserBeanColumn.USER_ID);
		// optString gives "" rather than null for a missing key, so these fields are never null
		// after a successful parse. user and password are not read here and stay null.
		personaBean.name = json.optString(UserBeanColumn.NAME);
		personaBean.fullName = json.optString(UserBeanColumn.FULLNAME);
		personaBean.numberPhone1 = json.optString(UserBeanColumn.NUMBERPHONE1);
		personaBean.numberPhone2 = json.optString(UserBeanColumn.NUMBERPHONE2);
		personaBean.email = json.optString(UserBeanColumn.EMAIL);
		personaBean.imagenPerfil = json.optString(UserBeanColumn.IMAGEN_PERFIL);
		return personaBean;
	}

	/**
	 * org.json's put with a null value removes the key. A bean from jsonToUserBan therefore
	 * produces JSON without "user" and "password" until their setters are called.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		// empresaId is static, so every instance writes the same company id.
		json.put("empresaId", empresaId);
		json.put("name", name);
		json.put("fullName", fullName);
		json.put("numberPhone1", numberPhone1);
		json.put("numberPhone2", numberPhone2);
		json.put("email", email);
		json.put("user", user);
		json.put("password", password);
		return json;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Returns the static value, not a per-instance one.
	 */
	public long getEmpresaId() {
		return empresaId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getNumberPhone1() {
		return numberPhone1;
	}

	public void setNumberPhone1(String numberPhone1) {
		this.numberPhone1 = numberPhone1;
	}

	public String getNumberPhone2() {
		return numberPhone2;
	}

	public void setNumberPhone2(String numberPhone2) {
		this.numberPhone2 = numberPhone2;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPassword2(String password2) {
		this.password2 = password2;
	}

	public void setActualizarPassword(boolean actualizarPassword) {
		this.actualizarPassword = actualizarPassword;
	}

	public void setImagen(String imagen) {
		this.imagen = imagen;
	}

	public String getImagenPerfil() {
		return imagenPerfil;
	}

	public void setImagenPerfil(String imagenPerfil) {
		this.imagenPerfil = imagenPerfil;
	}

	public void setCodigoGcm(String codigoGcm) {
		this.codigoGcm = codigoGcm;
	}

	public void setActualizarCodigoGcm(boolean actualizarCodigoGcm) {
		this.actualizarCodigoGcm = actualizarCodigoGcm;
	}
}
