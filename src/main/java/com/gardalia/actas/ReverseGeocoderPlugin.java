/*
 * Turns a latitude and longitude into Colombian-style address fields for the web layer, using the
 * platform Geocoder on a background thread. The first result is mapped onto several keys through
 * fallback chains. Blank values are left out, so callers must handle missing keys.
 */
package com.gardalia.actas;

import android.location.Address;
import android.location.Geocoder;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@CapacitorPlugin(name = "ReverseGeocoder")
public class ReverseGeocoderPlugin extends Plugin {

    @PluginMethod
    public void reverse(PluginCall call) {
        Double latitude = call.getDouble("latitude");
        Double longitude = call.getDouble("longitude");
        if (latitude == null || longitude == null) {
            call.reject("Coordenadas inválidas");
            return;
        }

        // The lookup runs through execute on a background thread, because getFromLocation blocks
        // while it queries.
        execute(() -> {
            JSObject response = new JSObject();
            try {
                // With no geocoder available, or no result, the call resolves with an empty object
                // instead of rejecting.
                if (!Geocoder.isPresent()) {
                    call.resolve(response);
                    return;
                }
                // The Spanish and Colombia locale controls the language of the returned place
                // names.
                Geocoder geocoder = new Geocoder(getContext(), new Locale("es", "CO"));
                List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
                if (addresses == null || addresses.isEmpty()) {
                    call.resolve(response);
                    return;
                }

                Address address = addresses.get(0);
                putIfNotEmpty(response, "address", fullAddress(address));
                // Each key takes the first non-blank candidate. For example, when getSubLocality
                // is null and getFeatureName is "Chapinero", barrio becomes "Chapinero".
                putIfNotEmpty(response, "barrio", first(address.getSubLocality(), address.getFeatureName()));
                putIfNotEmpty(response, "localidad", first(address.getSubLocality(), address.getLocality()));
                putIfNotEmpty(response, "municipio", first(address.getLocality(), address.getSubAdminArea()));
                putIfNotEmpty(response, "ciudad", first(address.getLocality(), address.getSubAdminArea(), address.getAdminArea()));
                putIfNotEmpty(response, "departamento", address.getAdminArea());
                putIfNotEmpty(response, "pais", address.getCountryName());
                call.resolve(response);
            } catch (Exception error) {
                call.reject("No se pudo resolver barrio, municipio y ciudad", error);
            }
        });
    }

    private String fullAddress(Address address) {
        // getMaxAddressLineIndex is -1 when there are no lines. Otherwise only the first line is
        // used and the component join below is skipped.
        if (address.getMaxAddressLineIndex() >= 0) return address.getAddressLine(0);
        List<String> parts = new ArrayList<>();
        addIfNotEmpty(parts, address.getThoroughfare());
        addIfNotEmpty(parts, address.getSubThoroughfare());
        addIfNotEmpty(parts, address.getSubLocality());
        addIfNotEmpty(parts, address.getLocality());
        return String.join(", ", parts);
    }

    /**
     * Returns the first non-blank value, trimmed, or "" when all are blank. putIfNotEmpty then
     * drops that "".
     */
    private String first(String... values) {
        for (String value : values) {
            if (!isEmpty(value)) return value.trim();
        }
        return "";
    }

    private void putIfNotEmpty(JSObject object, String key, String value) {
        if (!isEmpty(value)) object.put(key, value.trim());
    }

    private void addIfNotEmpty(List<String> parts, String value) {
        if (!isEmpty(value)) parts.add(value.trim());
    }

    private boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
