package com.pelvera.replicator;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import xone.utils.IniFileHandler;
import xone.utils.JsonUtils;

/**
 * Si la restricción para usar datos con red móvil para replicar operaciones
 * no existe, por defecto, se va a permitir replicar operaciones con red móvil.
 * */
public class ReplicaRestrictions implements Parcelable {

    /**
     * Always the license.ini file inside the directory passed in.
     */
    private final File fLicense;

    private boolean bAllowReplicatingDataWithMobileNetwork;

    /**
     * Indica si se permite replicar ficheros con red móvil.
     * */
    private boolean bAllowReplicatingFilesWithMobileNetwork;

    private String[] sAllowedHours;

    private String[] sAllowedWeekdays;

    private static final String RESTRICTION= "Restriction";

    /**
     * Inicializa las restricciones con los valores por defecto.
     * Para leer el fichero de licencia hay que llamar a refreshRestrictions().
     * */
    public ReplicaRestrictions(@NonNull final String replica_license_path) {

        fLicense= new File(replica_license_path, "license.ini");

        bAllowReplicatingDataWithMobileNetwork= true;

        bAllowReplicatingFilesWithMobileNetwork= true;

        sAllowedHours= new String[0];

        sAllowedWeekdays= new String[0];
    }

    /**
     * Este método es bloqueante y no tiene retorno.
     * La lectura/parseo del fichero se hace de forma síncrona.
     * */
    public synchronized void refreshRestrictions() {
        try {
            final IniFileHandler ini_handler= new IniFileHandler(fLicense);

            // Buscar el valor para la llave que nos interese dentro del fichero ini
            final String json_network_restrictions= getJsonRestriction(ini_handler, "WithMobileNetwork");
            if (!TextUtils.isEmpty(json_network_restrictions)) {
                final JSONObject json= new JSONObject(json_network_restrictions);

                bAllowReplicatingFilesWithMobileNetwork= JsonUtils.SafeGetBoolean(json, "files", true);
                bAllowReplicatingDataWithMobileNetwork= JsonUtils.SafeGetBoolean(json, "data", true);
            }

            final String allowed_hours= getJsonRestriction(ini_handler, "AllowedHours");
            if (!TextUtils.isEmpty(allowed_hours)) {
                final JSONObject json= new JSONObject(allowed_hours);
                sAllowedHours= JsonUtils.SafeGetStringArray(json, "allowedHours", null);
            }

            final String allowed_weekdays= getJsonRestriction(ini_handler, "AllowedWeekdays");
            if (! TextUtils.isEmpty(allowed_weekdays)) {
                final JSONObject json= new JSONObject(allowed_weekdays);
                sAllowedWeekdays= JsonUtils.SafeGetStringArray(json, "allowedWeekdays", null);
            }
        } catch (JSONException | IOException e) {
            // Se envuelve el error en una excepción no comprobada
            throw new RuntimeException(e);
        }
    }

    /**
     * Buscar el valor para la llave que nos interese dentro del fichero ini
     * */
    private String getJsonRestriction(@NonNull final IniFileHandler iniFileHandler, @NonNull final String key) {
        return iniFileHandler.getValue(RESTRICTION + key);
    }

    public boolean isReplicaFilesWithMobileDataAllowed() {
        return bAllowReplicatingFilesWithMobileNetwork;
    }

    public boolean isReplicaDataWithMobileDataAllowed() {
        return bAllowReplicatingDataWithMobileNetwork;
    }

    /**
     * Read order must match writeToParcel: path, data flag, files flag, hours, weekdays.
     */
    protected ReplicaRestrictions(Parcel in) {
        fLicense= new File(in.readString());
        bAllowReplicatingDataWithMobileNetwork= in.readByte() != 0;
        bAllowReplicatingFilesWithMobileNetwork= in.readByte() != 0;
        sAllowedHours= in.createStringArray();
        sAllowedWeekdays= in.createStringArray();
    }

    public static final Creator<ReplicaRestrictions> CREATOR = new Creator<ReplicaRestrictions>() {
        @Override
        public ReplicaRestrictions createFromParcel(Parcel in) {
            return new ReplicaRestrictions(in);
        }

        @Override
        public ReplicaRestrictions[] newArray(int size) {
            return new ReplicaRestrictions[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull final Parcel dest, int flags) {
        // The full path to license.ini is written, so the read side builds the File directly from
        // it.
        dest.writeString(fLicense.getAbsolutePath());
        dest.writeByte((byte) (bAllowReplicatingDataWithMobileNetwork ? 1 : 0));
        dest.writeByte((byte) (bAllowReplicatingFilesWithMobileNetwork ? 1 : 0));
        // A null array is written as such and read back as null.
        dest.writeStringArray(sAllowedHours);
        dest.writeStringArray(sAllowedWeekdays);
    }
}
