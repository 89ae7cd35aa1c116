/*
 * Lets the user choose a callback country and callback phone number, then sends the number list
 * out through EventBus events. On activity creation it reads the SIM number and country when phone
 * permission is granted, falls back to the profile's country, normalizes the SIM number to E.164,
 * builds the location client and the adapter, and requests the mobile phones if already connected.
 * The GotMobilePhones event refills the shared phoneNumbers list shown by the adapter, and the
 * add, edit and country-picker activities return results that update that list, selectedNumber and
 * currentCountryCode. Country detection uses the last known location and a geocoding task; saving
 * validates, writes the number and country to the profile, posts SetPhoneNumbers, and closes the
 * activity when the response reports success.
 */
package com.zenvavan.glocomgo.ui.settings.countryphonecallback;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.utils.LocationUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Permissions;
import com.zenvavan.glocomgo.utils.PhoneNumberUtils;
import com.zenvavan.glocomgo.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CountryAndPhoneFragment extends Fragment implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public static final String TAG = CountryAndPhoneFragment.class.getSimpleName();

    /**
     * Request codes that tell results apart in onActivityResult;
     * CONNECTION_FAILURE_RESOLUTION_REQUEST goes only to the location client's resolution flow,
     * and onActivityResult has no branch for it.
     */
    private static final int PICK_COUNTRY = 3733;
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    private static final int PHONE_NUMBER = 2;
    private static final int EDIT_PHONE_NUMBERS = 3;
    private TextView callbackWarning;
    private TextView countryTextView;
    protected GoogleApiClient googleApiClient;
    private RecyclerView recyclerView;
    private CallbackPhoneNumbersAdapter adapter;
    /**
     * The adapter receives this exact instance in initRecyclerView, so every refresh clears and
     * refills it in place instead of assigning a new list.
     */
    private ArrayList<CallbackPhoneNumber> phoneNumbers = new ArrayList<>();
    /**
     * Required to be non-null by preValidate whenever the list is non-empty; recomputed from the
     * items' selected flags after each add or edit result.
     */
    private CallbackPhoneNumber selectedNumber;
    private ProgressDialog progressDialog;
    /**
     * simCountryCode and simPhoneNumber are set only when the phone-number permission is granted
     * in onActivityCreated, and stay null otherwise.
     */
    private String simCountryCode;
    /**
     * Replaced in turn by the SIM country, the profile country, a picked country or a detected
     * country; saveSettings writes whatever it holds last to the profile.
     */
    private String currentCountryCode = "";
    private String simPhoneNumber;

    /**
     * onStart and the permission result call connect on this client, so it must be built first;
     * onActivityCreated does that, and it runs before onStart.
     */
    protected synchronized void buildGoogleApiClient() {
        googleApiClient = new GoogleApiClient.Builder(getContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	Logger.d(TAG, "onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_country_and_phone, container, false);
        countryTextView = view.findViewById(R.id.fragment_country_and_phone_country);
        recyclerView = view.findViewById(R.id.fragment_country_and_phone_recycler);
        callbackWarning = view.findViewById(R.id.fragment_country_and_phone_warning);
        callbackWarning.setVisibility(View.GONE);
        // All five clickable views route to onClick, which tells them apart by id.
        view.findViewById(R.id.fragment_country_and_phone_country_wrapper).setOnClickListener(this);
        view.findViewById(R.id.fragment_country_and_phone_add_number).setOnClickListener(this);
        view.findViewById(R.id.fragment_country_and_phone_save).setOnClickListener(this);
        view.findViewById(R.id.fragment_country_and_phone_edit_numbers).setOnClickListener(this);
        view.findViewById(R.id.fragment_country_and_phone_detectCountryBtn).setOnClickListener(this);

        return view;
    }

    private void initRecyclerView() {
    	Logger.d(TAG, "initRecyclerView");
        // The adapter shares the phoneNumbers field, so changes to that list show after
        // notifyDataSetChanged.
        adapter = new CallbackPhoneNumbersAdapter(getContext(), phoneNumbers);
        adapter.setItemClickListener(new CallbackPhoneNumbersAdapter.ItemClickListener() {
            @Override
            public void onNumberClicked(CallbackPhoneNumber number) {
                // Makes the clicked row the only selected one and stores its number in the profile
                // at once, before Save; saveSettings later overwrites it with the out-of-country
                // formatted form.
                selectedNumber = number;
                for (CallbackPhoneNumber p : phoneNumbers) {
                    p.setSelected(false);
                }
                number.setSelected(true);
                adapter.notifyDataSetChanged();
                App.app.profile.setPhoneNumber(number.getPhoneNumber()).save();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    public void showProgressDialog(String message) {
    	Logger.d(TAG, "showProgressDialog message: "+message);
        // Each call builds a new dialog and overwrites the field, so cancelProgressDialog reaches
        // only the most recent one.
        progressDialog = new ProgressDialog(getContext(), R.style.MyDialogTheme);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    private void cancelProgressDialog() {
    	Logger.d(TAG, "cancelProgressDialog");
        if (progressDialog != null) {
            progressDialog.cancel();
            Logger.i(TAG, "mProgressDialog canceled");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    	Logger.d(TAG, "onActivityCreated");
        // Paired with the unregister in onDestroy; the GotMobilePhones, LoginSuccessful and
        // SetPhoneNumbersResponse handlers run only while registered.
        EventBus.getDefault().register(this);
        // Above API 26 (O), so from 27 on, READ_PHONE_NUMBERS is checked; on 26 and below
        // READ_PHONE_STATE is checked.
        String permission = Build.VERSION.SDK_INT > Build.VERSION_CODES.O ?
                Manifest.permission.READ_PHONE_NUMBERS : Manifest.permission.READ_PHONE_STATE;
        if (Permissions.isGranted(getContext(), permission)) {
            simPhoneNumber = App.app.getSimPhoneNumber();
            simCountryCode = App.app.getSimCountryCode();
            currentCountryCode = simCountryCode;
        }
        // The profile's country is used only when the SIM gave no country.
        if ((currentCountryCode == null || currentCountryCode.isEmpty()) && App.app.profile.getCountryCode() != null && !App.app.profile.getCountryCode().isEmpty()) {
            currentCountryCode = App.app.profile.getCountryCode();
        }
        Logger.w(TAG, "onActivityCreated: sim:"+simPhoneNumber+" simcc:"+simCountryCode+" curCC:"+currentCountryCode);
        // Normalizes the SIM number so it can be compared with the E.164 numbers built in the
        // GotMobilePhones handler; for example "5551234567" with region "US" becomes
        // "+15551234567". On a parse failure the raw SIM string is kept.
        if (simPhoneNumber != null && !simPhoneNumber.equals("") && simCountryCode != null && !simCountryCode.equals("")) {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            try {
                Phonenumber.PhoneNumber phoneNumberParsed = phoneUtil.parse(simPhoneNumber, simCountryCode);
                simPhoneNumber = phoneUtil.format(phoneNumberParsed, PhoneNumberUtil.PhoneNumberFormat.E164);
            } catch (NumberParseException e) {
                e.printStackTrace();
            }
        }
        // Also fires when the permission was not granted, since simPhoneNumber then stays null.
        if(simPhoneNumber == null || TextUtils.isEmpty(simPhoneNumber)) {
            showSimNotDetectedToast();
        }
        // Label format is display name plus code, for example "US" gives "United States (US)" in
        // an English locale; the SIM country wins over the profile fallback.
        if (simCountryCode != null && !simCountryCode.isEmpty()) {
            countryTextView.setText(new Locale("", simCountryCode).getDisplayCountry()+" (" + simCountryCode+")");
        } else if (currentCountryCode != null && !currentCountryCode.isEmpty()) {
            countryTextView.setText(new Locale("", currentCountryCode).getDisplayCountry()+" (" + currentCountryCode+")");
        }
        buildGoogleApiClient();
        // The adapter is created before GetMobilePhones is posted, because the reply handler calls
        // adapter.notifyDataSetChanged.
        initRecyclerView();

        // When not yet connected, the LoginSuccessful handler posts the same request later.
        if (App.app.connectionStatus.isPwConnected()) {
            EventBus.getDefault().post(new PwEvents.GetMobilePhones());
        }
        App.app.hasPhoneRadio();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connects only with coarse location granted; otherwise asks for it, and
        // onRequestPermissionsResult connects on a grant.
        if (Permissions.isGranted(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)) {
            googleApiClient.connect();
        } else {
            requestPermission();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    	Logger.d(TAG, "onResume");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Disconnects only a connected client.
        if (googleApiClient.isConnected())
            googleApiClient.disconnect();
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d(TAG, "[onActivityResult requestCode="+requestCode+" resultCode="+resultCode+"]");
        // A cancelled pick of any kind changes nothing.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        // Each branch below reads extras from data.
        if (data == null) {
            return;
        }

        // Appends the new number, then recomputes selectedNumber from the items' flags, so it
        // points to the first flagged item or becomes null when none is flagged.
        if (requestCode == PHONE_NUMBER) {
            String phoneNum = data.getStringExtra("EXTRA_PHONE_NUMBER");
            String countryCode = data.getStringExtra("EXTRA_COUNTRY_CODE");
            String label = data.getStringExtra("EXTRA_LABEL");
            Logger.d(TAG, "phoneNum="+phoneNum+"countryCode="+countryCode+" label="+label);
            int resId = Utils.getCountryIconResId(getContext(), phoneNum, countryCode);
            phoneNumbers.add(new CallbackPhoneNumber(phoneNum, label, resId));

            selectedNumber = null;
            for (CallbackPhoneNumber n : phoneNumbers) {
                if (n.isSelected()) {
                    selectedNumber = n;
                    break;
                }
            }

            adapter.notifyDataSetChanged();
        } else if (requestCode == EDIT_PHONE_NUMBERS) {
            // This local list shadows the field; after the selection scan its contents replace the
            // field's contents.
            final ArrayList<CallbackPhoneNumber> phoneNumbers = data.getParcelableArrayListExtra("EXTRA_PHONE_NUMBERS");

            selectedNumber = null;
            for (CallbackPhoneNumber n : phoneNumbers) {
                if (n.isSelected()) {
                    selectedNumber = n;
                    break;
                }
            }
            // Clear and addAll keep the field's instance, which the adapter holds.
            this.phoneNumbers.clear();
            this.phoneNumbers.addAll(phoneNumbers);
            adapter.notifyDataSetChanged();
        } else if (requestCode == PICK_COUNTRY) {
            // Only RESULT_OK is acted on; a missing code or name leaves the country unchanged, and
            // otherwise the label ends as "Name (CODE)" built from the code.
            if (resultCode == Activity.RESULT_OK) {
                String countryCode = data.getStringExtra("COUNTRY_CODE");
                String countryName = data.getStringExtra("COUNTRY_NAME");
                Logger.d(TAG, "countryCode: "+countryCode);
                if (countryCode == null || countryName == null) {
                    return;
                }

                countryTextView.setText(countryName);
                currentCountryCode = countryCode;
                countryTextView.setText(new Locale("", currentCountryCode).getDisplayCountry() + " (" + currentCountryCode + ")");
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_country_and_phone_country_wrapper:
                Intent intent = new Intent(getContext(), CountriesActivity.class);
                // The picker and the add screen both receive the SIM country, not
                // currentCountryCode.
                intent.putExtra("COUNTRY_CODE", simCountryCode);
                startActivityForResult(intent, PICK_COUNTRY);
                break;
            case R.id.fragment_country_and_phone_add_number:
                startActivityForResult(AddPhoneNumberActivity.getIntent(getContext(), simCountryCode), PHONE_NUMBER);
                break;
            case R.id.fragment_country_and_phone_edit_numbers:
                // The editor gets the current list and returns a full replacement, handled in the
                // EDIT_PHONE_NUMBERS branch.
                startActivityForResult(EditPhoneNumbersActivity.getLaunchIntent(getContext(), this.phoneNumbers), EDIT_PHONE_NUMBERS);
                break;
            case R.id.fragment_country_and_phone_save:
                saveSettings();
                break;
            case R.id.fragment_country_and_phone_detectCountryBtn:
            	getAddress();
            	break;
            default:
                break;
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
    	Logger.d(TAG, "onConnected ");
    	Logger.i(TAG, "simCountryCode="+simCountryCode);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Logger.i(TAG, "Connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
        // The resolution is started on the host activity with request code 9000; without a
        // resolution the failure is only logged.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(getActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onConnectionSuspended(int i) {
        Logger.i(TAG, "Connection suspended");
        // Reconnects right away after a suspension.
        googleApiClient.connect();
    }

    private void getAddress() {
        // Address lookup needs a Geocoder, so detection stops with a toast when none is present.
        if (!Geocoder.isPresent()) {
            Toast.makeText(getContext(), R.string.no_geocoder_available, Toast.LENGTH_LONG).show();
            return;
        }
        // Any Play services result other than SUCCESS makes detection do nothing, with no message.
        if (googlePlayServicesAvailable()) {
        	showProgressDialog(getResources().getString(R.string.getting_your_country));
        	
            // Either fine or coarse location is enough; with neither, the just-shown dialog is
            // cancelled and detection stops.
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
	            cancelProgressDialog();
                return;
            }
            Task<Location> locationTask =
                    LocationServices.getFusedLocationProviderClient(getActivity())
                                    .getLastLocation();
            if (locationTask == null) {
                Toast.makeText(getContext(), R.string.toast_location_autodetect_failed, Toast.LENGTH_SHORT).show();
                cancelProgressDialog();

            }

            // The success listener is registered with the activity, so the Task drops it when that
            // activity stops; the failure listener has no such scope.
            locationTask.addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location lastLocation) {
                    // getLastLocation can deliver null when no location is cached, which is
                    // reported as a detection failure.
                    if(lastLocation != null) {
                        LocationUtils.GetAddressTask task = new LocationUtils.GetAddressTask(getContext(), new LocationUtils.GetAddressTask.GetAddressListener() {
                            @Override
                            public void onGotAddress(String countryCode, String countryName) {
                                // Only a result with both a code and a name updates the country,
                                // the label and the warning.
                                if (countryCode != null && countryName != null) {
                                    currentCountryCode = countryCode;
                                    countryTextView.setText(countryName+ " (" + currentCountryCode + ")");
                                    cancelProgressDialog();
                                    // The warning names the SIM country and the detected one, and
                                    // shows only when a SIM country is known and differs.
                                    callbackWarning.setText(getString(R.string.callback_warning_, String.valueOf(simCountryCode).toUpperCase(), countryCode.toUpperCase()));
                                    // Example: SIM "us" and detected "CA" differ ignoring case, so
                                    // the warning shows "US" and "CA"; with an empty or null SIM
                                    // country it stays hidden.
                                    callbackWarning.setVisibility(TextUtils.isEmpty(simCountryCode) || simCountryCode.equalsIgnoreCase(currentCountryCode) ? View.GONE : View.VISIBLE);
                                }
                            }

                            @Override
                            public void onErrorGettingAddress() {
                                Toast.makeText(getContext(), R.string.toast_location_autodetect_failed, Toast.LENGTH_SHORT).show();
                                cancelProgressDialog();
                            }
                        });

                        task.execute(lastLocation);
                    } else {
                        Toast.makeText(getContext(), R.string.toast_location_autodetect_failed, Toast.LENGTH_SHORT).show();
                        cancelProgressDialog();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Toast.makeText(getContext(), R.string.toast_location_autodetect_failed, Toast.LENGTH_SHORT).show();
                    cancelProgressDialog();
                }
            });


        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS; missing, disabled or outdated services all
     * give false.
     */
    private boolean googlePlayServicesAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(getContext());
        if (result == ConnectionResult.SUCCESS) {
            return true;
        }
        return false;
    }

    /**
     * An empty list passes, since there is nothing to choose; the country check matches only when
     * the label still holds that literal text, which this class never sets.
     */
    public boolean preValidate() {
        if (phoneNumbers.isEmpty()) return true; // skip validation
        if (countryTextView.getText().toString().equalsIgnoreCase("Select Country...")) {
            Toast.makeText(getContext(), R.string.toast_select_country, Toast.LENGTH_SHORT).show();
            return false;
        }

        if (selectedNumber == null) {
            Toast.makeText(getContext(), R.string.toast_select_number, Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!App.app.hasPhoneRadio()) {
        }
        return true;
    }
    /**
     * Order: validate, write profile, show the dialog, then post; the SetPhoneNumbersResponse
     * handler cancels the dialog and finishes or shows an error.
     */
    private void saveSettings() {
    	Logger.d(TAG, "saveSettings");
        if (!preValidate()) {
            return;
        }

        if (!phoneNumbers.isEmpty()) {
            // The selected number is formatted relative to the PBX country prefix, and the same
            // string is stored as both the phone number and the formatted phone number.
            String number = PhoneNumberUtils.formatNumberOutOfCountry(selectedNumber.getPhoneNumber(), App.app.profile.getPbxCountryPrefix());
            App.app.profile.setPhoneNumber(number).setFormattedPhoneNumber(number).save();
        }
        // The country is saved even when the list is empty and no number was written.
        App.app.profile.setCountryCode(currentCountryCode).save();

        showProgressDialog(getString(R.string.updating_phone_numbers));

        // set phone numbers
        EventBus.getDefault().post(new PwEvents.SetPhoneNumbers(phoneNumbers));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.GotMobilePhones event) {
    	Logger.d(TAG, "onEvent "+event);
        cancelProgressDialog();
        if (event.phoneNumbers == null) return;
        phoneNumbers.clear();
        boolean simPhone = false;
        for (com.zenvavan.glocomgo.ui.settings.PhoneNumber pn : event.phoneNumbers) {
            // Server numbers are turned into E.164 with the PBX prefix, so they can match the
            // E.164 SIM number; flags are set by comparing the profile number with the raw server
            // value.
            String number = PhoneNumberUtils.formatNumberE164(pn.phoneNumber, App.app.profile.getPbxCountryPrefix());
    		int resId = Utils.getCountryIconResId(getContext(), number, App.app.profile.getCountryCode());
    		// Records whether the SIM number is already among the server numbers.
    		if (!simPhone && number.equals(simPhoneNumber)) {
				simPhone = true;
			}
            CallbackPhoneNumber callbackPhoneNumber = new CallbackPhoneNumber(number, pn.label, resId);
            callbackPhoneNumber.setSelected(App.app.profile.getPhoneNumber().equals(pn.phoneNumber));
            if (Objects.equals(App.app.profile.getPhoneNumber(), pn.phoneNumber)) {
                selectedNumber = callbackPhoneNumber;
            }
            phoneNumbers.add(callbackPhoneNumber);
        }

        // When the SIM number is absent, every flag is cleared and the SIM entry is put first,
        // unselected; for example server numbers A and B with SIM S give [S, A, B] with nothing
        // flagged, while selectedNumber keeps what the loop assigned.
        if (!simPhone && !TextUtils.isEmpty(simPhoneNumber)) {
        	for (CallbackPhoneNumber cpn : phoneNumbers) {
        		cpn.setSelected(false);
			}
        	CallbackPhoneNumber localPhone = new CallbackPhoneNumber(simPhoneNumber,
					getString(R.string.current_sim_phone_number),
					Utils.getCountryIconResId(getContext(), simPhoneNumber, simCountryCode));
			localPhone.setSelected(false);
			phoneNumbers.add(0, localPhone);

		}

        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.LoginSuccessful event) {
    	Logger.d(TAG, "onEvent "+event.getClass().getSimpleName());
        EventBus.getDefault().post(new PwEvents.GetMobilePhones());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SetPhoneNumbersResponse event) {
    	Logger.d(TAG, "onEvent "+event.getClass().getSimpleName());
        cancelProgressDialog();
        if (event.success) {
            getActivity().finish();
        } else {
            Utils.showErrorDialog(getActivity(), getResources().getString(R.string.error), event.message);
        }
    }

    /**
     * Request code 103 is the one onRequestPermissionsResult handles.
     */
    private void requestPermission() {

        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            showPermissionRationale(getString(R.string.rationale_coarse_location_, getString(R.string.app_name)));
        } else {
            requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                    103);
        }
    }

    private void showPermissionRationale(String message) {
        new AlertDialog.Builder(getContext(), R.style.AlertDialog)
                .setTitle(R.string.permission_needed)
                .setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK repeats the request; Cancel only closes the dialog, leaving the
                        // client unconnected.
                        requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                                103);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        Logger.d(TAG, "onRequestPermissionsResult");
        switch (requestCode) {
            case 103 :
                // If request is cancelled, user interaction is interrupted, and
                // grantResults arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Location permission was granted
	                googleApiClient.connect();
	            
                }
                break;
        }
    }

    /**
     * Shown from onActivityCreated whenever no SIM number was obtained.
     */
    private void showSimNotDetectedToast() {
        Toast.makeText(getContext(), getString(R.string.sim_number_not_detected), Toast.LENGTH_LONG).show();
    }
}
