/*
 * Collects a typed street address for the first campaign returned by `getLastTenCampaigns`, stores
 * location data in that campaign's first result, and uploads the campaign. As the zip field is
 * edited, a geocoder lookup may fill in city, country and state. Submit requires city and state,
 * geocodes the joined address, and adds a "manual_loc" object to the result JSON. The other button
 * stores 0,0 with no "manual_loc". Both paths set the campaign's `manual_location` to 1, save
 * through `SSTCampaignManager` and hand the campaign to a background task that uploads it through
 * `OMCManager` and then runs `VNAPSUploader`.
 */
package com.zalvora.notificationclient.VNAPS.VNAPSDisplay;

import android.app.Dialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.zalvora.notificationclient.Database.VNAPS.SSTCampaign;
import com.zalvora.notificationclient.Database.VNAPS.SSTCampaignManager;
import com.zalvora.notificationclient.Database.VNAPS.SSTResult;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.R;
import com.zalvora.notificationclient.VNAPS.OMCException;
import com.zalvora.notificationclient.VNAPS.OMCManager;
import com.zalvora.notificationclient.VNAPS.VNAPSTestRunn.VNAPSUploader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class ManualLocationDialog extends Dialog {
    private EditText country;
    private EditText city;
    private EditText state_abbreviation;
    private EditText street;
    private EditText houseNumber;
    private EditText zip;

    /**
     * Kept for the geocoders, the campaign manager, the input method service and the upload task,
     * which all need a Context.
     */
    private Context context;

    ManualLocationDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Resize mode lets the form shrink rather than be covered when the soft keyboard opens.
        if(getWindow() != null)
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.manual_location);
        setTitle(R.string.address);

        Button submitButton = (Button) findViewById(R.id.submit);
        Button cancelButton = (Button) findViewById(R.id.upload_without_loc);
        houseNumber = (EditText) findViewById(R.id.house_number);

        street = (EditText) findViewById(R.id.street);

        zip = (EditText) findViewById(R.id.zip_code);

        city = (EditText) findViewById(R.id.city);

        country = (EditText) findViewById(R.id.country);

        state_abbreviation = (EditText) findViewById(R.id.state_abbreviation);

        // Touching either button or the root layout hides the keyboard; the listener returns
        // false, so clicks still go through.
        setTouchListener(cancelButton);
        setTouchListener(submitButton);
        setTouchListener(findViewById(R.id.manual_location));

        // A touch outside the dialog does not dismiss it.
        setCanceledOnTouchOutside(false);

        zip.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including a partly typed code, starts a lookup. Fields are filled
                // only when the returned postal code contains the typed text.
                getCityAndCountry(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only city and state are required; the other fields may be left blank.
                if (!editTextIsEmpty(city) && !editTextIsEmpty(state_abbreviation)) {
                    submitManualLocation();
                    // `submitManualLocation` has already started the asynchronous upload before
                    // the dialog closes.
                    ManualLocationDialog.this.cancel();
                } else {
                    Toast.makeText(ManualLocationDialog.this.getContext(), "Please enter at least city and state.", Toast.LENGTH_LONG).show();
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stores 0,0 with enteredLocation false: the result JSON gets "loc" and "position"
                // but no "manual_loc", and has_location is still set to true.
                uploadCampaignWithManualLocation(0, 0, false);
                ManualLocationDialog.this.cancel();
            }
        });
    }

    private void submitManualLocation() {
        // Blank fields keep their separators. With only city and state filled, the geocoder gets
        // ",  IL, Springfield, , , ", with two spaces after the first comma.
        String address = country.getText().toString() + ",  " + state_abbreviation.getText().toString() + ", " + city.getText().toString() + ", " + street.getText().toString() + ", " + houseNumber.getText().toString() + ", " + zip.getText().toString();
        LatLng position = getLocationFromAddress(address);
        if (position != null) {
            uploadCampaignWithManualLocation(position.latitude, position.longitude, true);
        } else {
            // A failed or empty geocode still uploads, with 0,0 coordinates but with the typed
            // address kept in "manual_loc".
            uploadCampaignWithManualLocation(0, 0, true);
        }
    }

    private void uploadCampaignWithManualLocation(double latitude, double longitude, boolean enteredLocation) {
        // The status text changes only while no self test is running.
        if (!MainActivity.isSSTRunning) {
            SelfTestFragment.changeStatusString("Sending results", null);
        }
        SSTCampaignManager manager = new SSTCampaignManager(context);
        List<SSTCampaign> campaigns = manager.getLastTenCampaigns();
        // With no campaign, nothing is saved or uploaded, though the status may already read
        // "Sending results".
        if (campaigns == null || campaigns.isEmpty())
            return;
        SSTCampaign lastCampaign = campaigns.get(0);
        // The campaign is flagged even when it has no results to hold coordinates.
        lastCampaign.manual_location = 1;
        List<SSTResult> results = new ArrayList<>(lastCampaign.results);
        if (results.size() > 0) {
            // Only the first result receives the location; any others are left unchanged.
            SSTResult lastResult = results.get(0);
            lastResult.latitude = latitude;
            lastResult.longitude = longitude;
            // Set whatever the coordinates, even 0,0. `campaignReadyToUpload` checks this flag.
            lastResult.has_location = true;
            String resultWithLocation = addLocationToJson(lastResult.fullJSON, latitude, longitude, enteredLocation);
            // Null is only guarded against; on a JSON error `addLocationToJson` returns the
            // original string unchanged.
            if (resultWithLocation != null)
                lastResult.fullJSON = resultWithLocation;
            manager.updateSSTResult(lastResult);
        }
        manager.updateCampaign(lastCampaign);
        // The upload runs on an AsyncTask worker thread after both database updates.
        new UploadManualLocationTask().execute(lastCampaign);
    }

    /**
     * Adds only the fields that are not blank, so keys may be missing; a JSON error leaves
     * whatever was added so far.
     */
    private JSONObject createJSONForManualLocation() {
        JSONObject manual_location = new JSONObject();
        try {
            if (!editTextIsEmpty(country)) {
                manual_location.put("country", country.getText());
            }
            if (!editTextIsEmpty(state_abbreviation)) {
                manual_location.put("state", state_abbreviation.getText());
            }

            if (!editTextIsEmpty(city)) {
                manual_location.put("city", city.getText());
            }

            if (!editTextIsEmpty(street)) {
                manual_location.put("street", street.getText());
            }
            if (!editTextIsEmpty(houseNumber)) {
                manual_location.put("house_number", houseNumber.getText());
            }

            if (!editTextIsEmpty(zip)) {
                manual_location.put("zip", zip.getText());
            }
        } catch (JSONException e) {
        }
        return manual_location;
    }

    /**
     * Adds "loc" and "position" through `ResultsUtils`, then "manual_loc" only for a typed
     * address. If the string cannot be parsed again, the exception is swallowed and the input
     * string comes back.
     */
    private String addLocationToJson(String resultString, double latitude, double longitude, boolean enteredLocation) {
        try {
            JSONObject resultJson = new JSONObject(ResultsUtils.addLocationToJson(resultString, latitude, longitude));
            if (enteredLocation) {
                resultJson.put("manual_loc", createJSONForManualLocation());
            }
            resultString = resultJson.toString();
        } catch (JSONException e) {
        }
        return resultString;
    }

    /**
     * Whitespace-only text counts as empty.
     */
    private static boolean editTextIsEmpty(EditText edittext) {
        return edittext.getText().toString().trim().length() < 1;
    }

    /**
     * Uses only the first geocoder match. Returns null when there is no match or the lookup throws
     * IOException.
     */
    private LatLng getLocationFromAddress(String strAddress) {

        Geocoder coder = new Geocoder(context);
        List<Address> address;
        LatLng p1 = null;

        try {
            address = coder.getFromLocationName(strAddress, 1);
            if (address != null && address.size() > 0) {
                Address location = address.get(0);
                location.getLatitude();
                location.getLongitude();

                p1 = new LatLng(location.getLatitude(), location.getLongitude());
            }

        } catch (IOException ex) {
            Log.e("Location", "parsing lat lon from address " + ex.toString());
        }

        return p1;
    }

    /**
     * The city prefers the sub-admin area over the locality. Matching uses containment: typing
     * "902" fills the fields if the first match's postal code is "90210".
     */
    private void getCityAndCountry(String zipCode) {
        Geocoder coder = new Geocoder(context);
        List<Address> address;

        try {
            address = coder.getFromLocationName(zipCode, 1);
            if (address != null && address.size() > 0) {
                Address location = address.get(0);
                if (location.getPostalCode() != null) {
                    if (location.getPostalCode().contains(zipCode)) {
                        String cityStr;
                        if (location.getSubAdminArea() == null) {
                            cityStr = location.getLocality();
                        } else {
                            cityStr = location.getSubAdminArea();
                        }
                        city.setText(cityStr);
                        country.setText(location.getCountryName());
                        // Gets "" for an address without "USA", or null when "USA" appears but no
                        // two-letter token precedes it.
                        state_abbreviation.setText(ResultsUtils.getUSStateCode(location));
                    }
                }
            }

        } catch (IOException ex) {
            Log.e("Location", "parsing lat lon from address " + ex.toString());
        }
    }

    private void setTouchListener(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        });
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Its Boolean result is not used by any shown code; there is no `onPostExecute`.
     */
    private class UploadManualLocationTask extends AsyncTask<SSTCampaign, Void, Boolean> {

        @Override
        protected Boolean doInBackground(SSTCampaign... params) {
            // A campaign that is not ready is skipped without uploading, and the task still
            // returns true.
            if (campaignReadyToUpload(params[0])) {
                try {
                    OMCManager.getInstance(context).uploadSSTCampaign(params[0]);
                    SSTCampaignManager manager = new SSTCampaignManager(context);
                    // The campaign is saved again once the upload call returns without an
                    // exception.
                    manager.updateCampaign(params[0]);
                } catch (OMCException e) {
                    Log.e("OMCManager", "Error while synchronizing with OMC.", e);
                    // Because of the finally block, `VNAPSUploader` also runs after a failed
                    // upload. The completion message below appears only after success.
                    return false;
                } finally {
                    // now attempt to send VNAPS data
                    new VNAPSUploader(context).uploadFailedPoints();
                }
                if (!MainActivity.isSSTRunning) {
                    SelfTestFragment.changeStatusString("Test completed without valid location.", null);
                }
            }
            return true;
        }

        private boolean campaignReadyToUpload(SSTCampaign campaign) {
            List<SSTResult> campaignResults = new ArrayList<>(campaign.results);
            // Ready when there are no results, or the first has a location. Campaigns sent from
            // this dialog with results always pass, since has_location was just set.
            return campaignResults.size() <= 0 || campaignResults.size() > 0 && campaignResults.get(0).has_location;
        }
    }
}
