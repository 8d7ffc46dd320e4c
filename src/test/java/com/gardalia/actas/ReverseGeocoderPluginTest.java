/*
 * Replaces the system Geocoder with a shadow that returns a fixed address list, then calls
 * "reverse" and compares the place JSON it resolves. The tests show which Address fields feed each
 * key and the fallbacks when fields are missing. They also cover the empty answer when nothing
 * matches and the rejection when a coordinate is absent.
 */
package com.gardalia.actas;

import static org.junit.Assert.assertEquals;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Config(shadows = ReverseGeocoderPluginTest.SystemGeocoder.class)
public class ReverseGeocoderPluginTest extends BridgeTestCase {

    /** Stands in for the system's geocoder, which the plugin builds itself. */
    @Implements(Geocoder.class)
    public static class SystemGeocoder {
        /**
         * Static, so it outlives a test; each test clears and fills it before calling the plugin.
         */
        static final List<Address> addresses = new ArrayList<>();
        /**
         * Holds the coordinates of the last lookup, so a test can check they reached the geocoder
         * unchanged.
         */
        static double[] asked;

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            asked = new double[] { latitude, longitude };
            // Hands out a copy, so nothing the plugin does to the list changes the shared one.
            return new ArrayList<>(addresses);
        }
    }

    @Test
    public void namesThePlaceOfTheCoordinates() throws Exception {
        Address address = new Address(new Locale("es", "CO"));
        address.setAddressLine(0, "Cra. 7 #45-10, Bogotá");
        // The padded " Chapinero " is expected back trimmed, filling both barrio and localidad,
        // while locality fills municipio and ciudad.
        address.setSubLocality(" Chapinero ");
        address.setLocality("Bogotá");
        address.setAdminArea("Cundinamarca");
        address.setCountryName("Colombia");
        SystemGeocoder.addresses.clear();
        SystemGeocoder.addresses.add(address);

        JSONObject place = resolve("ReverseGeocoder", "reverse", options("latitude", 4.63, "longitude", -74.06));
        assertEquals(4.63, SystemGeocoder.asked[0], 0);
        assertEquals(-74.06, SystemGeocoder.asked[1], 0);
        assertEquals(new JSONObject()
            .put("address", "Cra. 7 #45-10, Bogotá").put("barrio", "Chapinero").put("localidad", "Chapinero")
            .put("municipio", "Bogotá").put("ciudad", "Bogotá").put("departamento", "Cundinamarca")
            .put("pais", "Colombia").toString(), place.toString());
    }

    @Test
    public void fallsBackToOtherFieldsWithoutAddressLinesOrSubLocality() throws Exception {
        Address address = new Address(new Locale("es", "CO"));
        // Without an address line, the address becomes thoroughfare and subthoroughfare joined as
        // "Calle 45, 7-10"; the feature name stands in for barrio, the subadmin area for municipio
        // and ciudad, and localidad and pais are left out.
        address.setThoroughfare("Calle 45");
        address.setSubThoroughfare("7-10");
        address.setFeatureName("Parque");
        address.setSubAdminArea("Sabana Centro");
        address.setAdminArea("Cundinamarca");
        SystemGeocoder.addresses.clear();
        SystemGeocoder.addresses.add(address);

        assertEquals(new JSONObject()
            .put("address", "Calle 45, 7-10").put("barrio", "Parque").put("municipio", "Sabana Centro")
            .put("ciudad", "Sabana Centro").put("departamento", "Cundinamarca").toString(),
            resolve("ReverseGeocoder", "reverse", options("latitude", 4.8, "longitude", -74.0)).toString());
    }

    @Test
    public void answersNothingWithoutAMatchAndRejectsMissingCoordinates() throws Exception {
        SystemGeocoder.addresses.clear();
        // An empty match resolves with {} instead of rejecting, and 0,0 passes as valid
        // coordinates.
        assertEquals("{}", resolve("ReverseGeocoder", "reverse", options("latitude", 0, "longitude", 0)).toString());
        // Only latitude is sent, so the missing longitude causes the rejection.
        assertEquals("Coordenadas inválidas", reject("ReverseGeocoder", "reverse", options("latitude", 4.6)));
    }
}
