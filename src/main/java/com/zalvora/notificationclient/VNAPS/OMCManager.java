package com.zalvora.notificationclient.VNAPS;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.zalvora.notificationclient.Database.VNAPS.Campaign;
import com.zalvora.notificationclient.Database.VNAPS.CampaignBase;
import com.zalvora.notificationclient.Database.VNAPS.CampaignManager;
import com.zalvora.notificationclient.Database.VNAPS.SSTCampaign;
import com.zalvora.notificationclient.Database.VNAPS.SSTCampaignManager;
import com.zalvora.notificationclient.Database.VNAPS.SSTResult;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.Permissions.PermissionsUtility;
import com.zalvora.notificationclient.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OMCManager
{
    private static final long TIMEOUT = 5000;

    private static OMCManager instance;
    private HttpClient httpclient;
    private Context context;
    private Lock executeLock = new ReentrantLock(true);
    private AtomicInteger waiting = new AtomicInteger(0);

    private OMCManager(Context ctx) throws OMCException {
        this.context = ctx;

        try {
            httpclient = sslClient(new DefaultHttpClient());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new OMCException("Couldn't instantiate https client.", e);
        }
    }

    public static OMCManager getInstance(Context ctx) throws OMCException {
        if (instance == null) {
            instance = new OMCManager(ctx);
        }

        return instance;
    }

    private Location getLocation() {
        Location result = null;

        if (!PermissionsUtility.locationPermissionsRejected(context))
        {
            try
            {
                Long now = System.currentTimeMillis();
                LocationManager locationManager = MainActivity.singleton.locationManager;
                if(locationManager != null)
                {
                    if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    {
                        result = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (result != null)
                        {
                            long age = now - result.getTime();
                            if (TimeUnit.MILLISECONDS.toMinutes(age) <= 5)
                            {
                                return result;
                            }
                        }
                    }

                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    {
                        result = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (result != null)
                        {
                            long age = now - result.getTime();
                            Log.i("OMCManager","age: " + age);
                            if (TimeUnit.MILLISECONDS.toMinutes(age) <= 5)
                            {
                                return result;
                            }
                        }

                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, MainActivity.singleton, Looper.getMainLooper());

                        // poll for a fresh GPS fix for up to 30 seconds
                        try
                        {
                            while (System.currentTimeMillis() < now + TimeUnit.SECONDS.toMillis(30))
                            {
                                result = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                if (result != null)
                                {
                                    long age = now - result.getTime();
                                    if (TimeUnit.MILLISECONDS.toMinutes(age) <= 5)
                                    {
                                        return result;
                                    }
                                }
                            }
                        }finally
                        {
                            locationManager.removeUpdates(MainActivity.singleton);
                        }
                    }
                }
            }
            catch(SecurityException ex)
            {
                Log.e("OMCManager","Security Exception while getting location "+ex.toString());
            }

        }

        return result;
    }

    public int uploadFTCampaign(Campaign campaign) throws OMCException
    {
        if (!hasSavedCredentials())
        {
            throw new OMCException("Credentials not provided.");
        }

        fieldTestAuthorized();
        Map<String, String> extraFields = new HashMap<>();
        extraFields.put("org_id", context.getResources().getString(R.string.organizationId));

        return uploadCampaignIfCan(campaign, extraFields);
    }

    /**
     * @param campaign
     * @return omc_id of uploaded campaign
     * @throws OMCException
     */
    public int uploadSSTCampaign(SSTCampaign campaign) throws OMCException
    {
        SSTAuthorized();
        Map<String, String> extraFields = new HashMap<>();
        extraFields.put("org_id", context.getResources().getString(R.string.organizationId));

        return uploadCampaignIfCan(campaign, extraFields);
    }

    /**
     * @param campaign to upload
     * @param extraFields additional data, e.g. org_id
     * @return omc_id of uploaded campaign
     */
    private int uploadCampaignIfCan(CampaignBase campaign, Map<String, String> extraFields) throws OMCException {

        if(!waiting.compareAndSet(0,1)){
            Log.w("VNAPS", "Cannot upload campaign, another campaign is currently uploaded");
            throw new OMCException("Cannot upload campaign, another campaign is currently uploaded");
        }

        executeLock.lock();
        try {
            return uploadCampaign(campaign, extraFields);
        } finally {
            executeLock.unlock();
            waiting.set(0);
        }
    }

    /**
     * @param campaign to upload
     * @param extraFields additional data, e.g. org_id
     * @return omc_id of uploaded campaign
     */
    private int uploadCampaign(CampaignBase campaign, Map<String, String> extraFields) throws OMCException {

        List<NameValuePair> postParameters;
        JSONObject data;

        if(campaign instanceof SSTCampaign) {
            SSTCampaignManager sstCampaignManager = new SSTCampaignManager(context);
            if (sstCampaignManager.getCampaignById(campaign.id).omc_id != null) {
                throw new OMCException("Cannot upload campaign, it has uploaded already");
            }
        } else {
            CampaignManager campaignManager = new CampaignManager(context);
            if (campaignManager.getCampaignById(campaign.id).omc_id != null) {
                throw new OMCException("Cannot upload campaign, it has uploaded already");
            }
        }

        try {
            data = new JSONObject(new Gson().toJson(campaign));
            if(campaign instanceof SSTCampaign &&
               ((SSTCampaign) campaign).results!= null &&
               ((SSTCampaign) campaign).results.size()>0)
            {
                SSTCampaign sstCampaign = (SSTCampaign) campaign;
                SSTResult sstResult = new ArrayList<>(sstCampaign.results).get(0);
                if(sstResult.has_location) {
                    data.put("latitude", sstResult.latitude);
                    data.put("longitude", sstResult.longitude);
                } else {
                    throw new OMCException("Point without location.");
                }
            } else{
                Location location = getLocation();
                Log.i("OMCManager", "OMCManager detected location: " + location);
                if (location != null) {
                    data.put("latitude", location.getLatitude());
                    data.put("longitude", location.getLongitude());
                }else {
                    data.put("latitude", 0.0);
                    data.put("longitude", 0.0);
                }
            }

            String subscriber_id = Utils.getSubscriberId(context);
            data.put("subscriber_id", subscriber_id);

            if (extraFields != null) {
                for (Map.Entry<String, String> entry : extraFields.entrySet()) {
                    data.put(entry.getKey(), entry.getValue());
                }
            }

        } catch (JSONException ex)
        {
            Log.e("OMCManager", "Error while uploading campaign", ex);
            throw new OMCException("Error while preparing request for OMC.", ex);
        }

        Log.i("OMCManager", data.toString());

        HttpResponse response;
        StatusLine statusLine;

        httpclient.getParams().setParameter("http.socket.timeout", (int) TIMEOUT);

        HttpPost httpPost = new HttpPost(context.getString(R.string.field_test_create_campaign_url));

        postParameters = new ArrayList<>();
        postParameters.add(new BasicNameValuePair("data", data.toString()));

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(postParameters));
        } catch (UnsupportedEncodingException ex)
        {
            Log.e("OMCManager", "Error while uploading campaign", ex);
            throw new OMCException("Error while preparing request for OMC.", ex);
        }

        String responseString;
        try {
            response = httpclient.execute(httpPost);
            statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == 200) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                responseString = out.toString("UTF-8");
                out.close();
            } else {
                Log.e("OMCManager", "Error while uploading campaign. Response status: " + statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
                response.getEntity().getContent().close();
                throw new OMCException("Request to OMC unsuccessful. Http response code: " + statusLine.getStatusCode() + " " + statusLine.getReasonPhrase());
            }
        } catch (IOException ex)
        {
            Log.e("OMCManager", "Error while uploading campaign", ex);
            throw new OMCException("Error while making request to OMC.", ex);
        } catch (Exception ex)
        {
            throw new OMCException("OMC Server is unavailable.", ex);
        }

        try {
            JSONObject responseJson = new JSONObject(responseString);
            int omcId =  responseJson.getJSONObject("campaign").getInt("id");
            campaign.omc_id = omcId;
            Log.i("OMCManager", "Campaign successfully uploaded to OMC. Assigned ID is: "+ omcId);
            return omcId;
        } catch (JSONException ex)
        {
            Log.e("OMCManager", "Error while uploading campaign", ex);
            throw new OMCException("Error while uploading campaign: malformed response OMC.", ex);
        }catch (Exception ex)
        {
            throw new OMCException("OMC Server is unavailable.", ex);
        }
    }

    public AuthResponse fieldTestAuthorized(String username, String password) {
        AuthResponse result = null;

        AuthResponse.Status status = AuthResponse.Status.CONNECTION_ERROR;
        int attempts = 0;

        try {
            String resultString = doAuthRequest(username, password);
            if (resultString != null) {
                JSONObject responseJson = new JSONObject(resultString);
                if (responseJson.has("status")) {
                    status = AuthResponse.Status.valueOf(responseJson.getString("status"));
                }
                if (responseJson.has("login_attempts")) {
                    attempts = responseJson.getInt("login_attempts");
                }
            }
            result = new AuthResponse(status, attempts);
        } catch (JSONException | IOException  ex2) {
            Log.e("OMCManager", "Error while field test authorization,", ex2);
            result = new AuthResponse(AuthResponse.Status.CONNECTION_ERROR, new OMCException(ex2));
        }

        return result;
    }

    public AuthResponse fieldTestAuthorized() {
        AuthResponse result = null;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (hasSavedCredentials()) {
            result = fieldTestAuthorized(preferences.getString("fieldTestUsername", "username"), preferences.getString("fieldTestPassword", "password"));
        } else {
            result = new AuthResponse(AuthResponse.Status.INVALID_LOGIN, 0);
        }
        return result;
    }

    private AuthResponse SSTAuthorized() {
        return fieldTestAuthorized(context.getResources().getString(R.string.SSTUsername),context.getResources().getString(R.string.SSTPassword));
    }

    private boolean hasSavedCredentials() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.contains("fieldTestUsername") && preferences.contains("fieldTestPassword");
    }

    private String doAuthRequest(String username, String password) throws IOException {
        String responseString = null;

        HttpResponse response;
        StatusLine statusLine;

        httpclient.getParams().setParameter("http.socket.timeout", (int) TIMEOUT);
        HttpPost httpPost = new HttpPost(context.getString(R.string.field_test_auth_url));
        List<NameValuePair> postParameters = new ArrayList<>();
        postParameters.add(new BasicNameValuePair("username", username));
        postParameters.add(new BasicNameValuePair("password", password));
        postParameters.add(new BasicNameValuePair("organization_id", context.getResources().getString(R.string.organizationId)));
        httpPost.setEntity(new UrlEncodedFormEntity(postParameters));

        try {
            response = httpclient.execute(httpPost);
            statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() == 200) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                responseString = out.toString("UTF-8");
                out.close();
            } else {
                response.getEntity().getContent().close();
            }
        } catch (Exception ex) {
            responseString = null;
        }

        return responseString;
    }

    public static HttpClient sslClient(HttpClient client) throws NoSuchAlgorithmException, KeyManagementException {
        SSLContext ctx = SSLContext.getInstance("TLS");
        // default (platform) trust managers
        ctx.init(null, null, null);
        SSLSocketFactory ssf = SSLSocketFactory.getSocketFactory();
        ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        ClientConnectionManager ccm = client.getConnectionManager();
        SchemeRegistry sr = ccm.getSchemeRegistry();
        sr.register(new Scheme("https", ssf, 443));
        return new DefaultHttpClient(ccm, client.getParams());
    }
}
