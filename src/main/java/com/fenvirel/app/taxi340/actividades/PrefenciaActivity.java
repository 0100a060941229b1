/*
 * Builds a settings screen from the preferencia XML. Read-only entries show the saved user, the
 * device id, the version name and code, the company id and the screen density. Three editable
 * entries hold the server IP, the port and the next URL. Each editable entry's listener stores the
 * value itself, restoring a string-resource default when the input is empty, and returns false so
 * the framework does not store it again. A password entry, checked against contra at start-up and
 * on each change, enables or disables those three entries, and onPostCreate adds a closing toolbar
 * above the list.
 */
package com.fenvirel.app.taxi340.actividades;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.fenvirel.app.taxi340.NMTaxiUsuarioApp;
import com.fenvirel.app.taxi340.R;
import com.fenvirel.app.taxi340.modelo.PersonaBean;
import com.fenvirel.app.taxi340.utils.Utils;

public class PrefenciaActivity extends PreferenceActivity {
    public static final String TAG = PrefenciaActivity.class.getSimpleName();
    private String versionNam;
    private int versionCod;
    private EditTextPreference contrasena;
    private Context mContext;
    /**
     * The password entry must equal this value to unlock the server entries.
     */
    private String contra = "novus";

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext = this;
        addPreferencesFromResource(R.xml.preferencia);
        // Obtencion del nombre y codigo de la version
        try {
            // The package lookup runs once per field. If the package is not found, both keep their
            // defaults of null and 0.
            versionNam = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            versionCod = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Utils.log(TAG, e);
        }
        // Obtencion del usuario en las preferencias
        SharedPreferences mSharedPreferences = this.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        // Agregacion del usuario
        Preference usuario = findPreference("usuario");
        String usuario_ = mSharedPreferences.getString("usuario",
                "Sesión no iniciada");
        usuario.setSummary(usuario_);
        // Agregacion del deviceId
        Preference deviceId = findPreference("deviceId");
        deviceId.setSummary(NMTaxiUsuarioApp.getDeviceId_2());
        // Agregacion de la version del codigo de la aplicación
        Preference versionCode = findPreference("versionCode");
        // Concatenating an empty string turns the int into summary text.
        versionCode.setSummary(versionCod + "");
        // Agregacion del id de la empresa
        Preference idEmpresa = findPreference("idEmpresa");
        idEmpresa.setSummary(PersonaBean.empresaId + "");
        // Agregacion de la densidad de pantalla de los pixeles
        Preference dpiPantalla = findPreference("dpiPantalla");
        // Stays ERROR only if reading the display metrics throws.
        String densidad = "ERROR";
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            switch(metrics.densityDpi){
                case DisplayMetrics.DENSITY_LOW:
                    densidad = "LDPI";
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    densidad = "MDPI";
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    densidad = "HDPI";
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    densidad = "XHDPI";
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    densidad = "XXHDPI";
                    break;
                case DisplayMetrics.DENSITY_XXXHIGH:
                    densidad = "XXXHDPI";
                    break;
                // Any density not listed above is shown as MDPI.
                default:
                    densidad = "MDPI";
            }
        }catch (Exception e){
            Utils.log(TAG, e);
        }
        dpiPantalla.setSummary(densidad);
        // Agregacion de la version de la aplicación
        Preference versionName = findPreference("versionName");
        versionName.setSummary(versionNam);

        // Agregación IP
        final EditTextPreference txtIp = (EditTextPreference) findPreference(getString(R.string.configuracion_str_ip));
        // The summary mirrors the stored value, and the listener below keeps it in step.
        txtIp.setSummary(txtIp.getText());
        txtIp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Empty input resets the entry to the configuracion_ip resource. Returning false
                // keeps the framework from overwriting the value just set.
                if (newValue.equals("")) {
                    txtIp.setText(getString(R.string.configuracion_ip));
                    txtIp.setSummary(txtIp.getText());
                }else {
                    txtIp.setText(newValue.toString());
                    txtIp.setSummary(txtIp.getText());
                }
                return false;
            }
        });

        // Agregación PUERTO
        final EditTextPreference txtPuerto = (EditTextPreference) findPreference(getString(R.string.configuracion_str_puerto));
        // Same pattern as the IP entry, with configuracion_puerto as the default.
        txtPuerto.setSummary(txtPuerto.getText());
        txtPuerto.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.equals("")) {
                    txtPuerto.setText(getString(R.string.configuracion_puerto));
                    txtPuerto.setSummary(txtPuerto.getText());
                }else {
                    txtPuerto.setText(newValue.toString());
                    txtPuerto.setSummary(txtPuerto.getText());
                }
                return false;
            }
        });

        // Agregación NEXT URL
        final EditTextPreference txtNextUrl = (EditTextPreference) findPreference(mContext.getString(R.string.configuracion_str_next_url));
        // Same pattern again, with configuracion_next_url as the default.
        txtNextUrl.setSummary(txtNextUrl.getText());
        txtNextUrl.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.equals("")) {
                    txtNextUrl.setText(mContext.getString(R.string.configuracion_next_url));
                    txtNextUrl.setSummary(txtNextUrl.getText());
                }else {
                    txtNextUrl.setText(newValue.toString());
                    txtNextUrl.setSummary(txtNextUrl.getText());
                }
                return false;
            }
        });

        // Agregación Contraseña
        contrasena = (EditTextPreference) findPreference(mContext.getString(R.string.configuracion_str_contrasena));
        contrasena.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The entered text is stored even when it does not match, so the start-up check
                // sees that same value next time.
                contrasena.setText(newValue.toString());
                if (newValue.toString().equals(contra)) {
                    txtIp.setEnabled(true);
                    txtPuerto.setEnabled(true);
                    txtNextUrl.setEnabled(true);
                } else {
                    txtIp.setEnabled(false);
                    txtPuerto.setEnabled(false);
                    txtNextUrl.setEnabled(false);
                }
                return false;
            }
        });

        // Applies the lock at start-up. A stored password equal to contra leaves the entries as
        // the XML defines them.
        if (!contrasena.getText().toString().equals(contra)) {
            txtIp.setEnabled(false);
            txtPuerto.setEnabled(false);
            txtNextUrl.setEnabled(false);
        }

        // Setting the navigation bar color needs Lollipop or later, hence the NewApi suppression.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Climbs three parents from the preference list to the LinearLayout the toolbar goes into,
        // which depends on the view tree PreferenceActivity builds.
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.toolbar_configuracion, root, false);
        // Index 0 places the toolbar above the list.
        root.addView(toolbar, 0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Home is handled here and is still passed on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
