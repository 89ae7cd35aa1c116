/*
 * Looks up the country of a device location with the platform Geocoder. A GetAddressTask is built
 * with a listener and executed with one Location. It does the blocking lookup in doInBackground
 * and calls exactly one listener method from onPostExecute on the main thread.
 */
package com.zenvavan.glocomgo.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import java.util.List;
import java.util.Locale;

public class LocationUtils {

    /**
     * Reverse-geocodes a location to its country off the main thread and reports the ISO code and
     * name on the main thread.
     */
    public static class GetAddressTask extends AsyncTask<Location, Void, Address> {

        private static final String TAG = GetAddressTask.class.getSimpleName();

        public interface GetAddressListener {
            void onGotAddress(String countryCode, String countryName);

            void onErrorGettingAddress();
        }

        private final Context context;
        private final GetAddressListener listener;

        public GetAddressTask(Context context, GetAddressListener listener) {
            // The application context, so a running task does not keep an Activity alive.
            this.context = context.getApplicationContext();
            this.listener = listener;
        }

        @Override
        protected Address doInBackground(Location... locations) {
            try {
                // Only the first Location passed to execute is used; one result is enough to get
                // the country.
                List<Address> addresses = new Geocoder(context, Locale.getDefault())
                        .getFromLocation(locations[0].getLatitude(), locations[0].getLongitude(), 1);
                // No network, a Geocoder failure and no match all end as null, which onPostExecute
                // reports as an error.
                return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
            } catch (Exception e) {
                Logger.w(TAG, "getFromLocation failed: " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Address address) {
            if (address == null) {
                listener.onErrorGettingAddress();
            } else {
                // Either value may be null when the address lacks it; both are passed on
                // unchanged.
                listener.onGotAddress(address.getCountryCode(), address.getCountryName());
            }
        }
    }
}
