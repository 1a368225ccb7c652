package com.zalvora.notificationclient;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;

/**
 * Posts one form per call to the infoCaptureHost resource, with fields phoneIdent and info.
 */
class TelemetrySender
{
    private Context context;

    public TelemetrySender(Context c)
    {
        context = c;
    }

    public void send(String payload)
    {
        DefaultHttpClient httpc = createConnection();
        String excHost = context.getString(R.string.infoCaptureHost);
        String ident = getIdent();
        HttpPost httppost = new HttpPost(excHost);
        try
        {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("phoneIdent", ident));
            nameValuePairs.add(new BasicNameValuePair("info", payload));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // Runs on the calling thread. I/O errors are dropped and nothing is returned to the
            // caller.
            httpc.execute(httppost);
        }
        catch (IOException ioe)
        {
        }
    }

    private String getIdent()
    {
        TelephonyManager tMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getLine1Number can return null when the number is unavailable, and "unknown" is sent
        // instead.
        String numberActual = tMgr.getLine1Number();

        if (numberActual == null)
        {
            numberActual = "unknown";
        }
        return numberActual;
    }

    private DefaultHttpClient createConnection()
    {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpParams params = httpClient.getParams();
        // Disables Expect: 100-continue so the form body goes with the first request.
        params.setBooleanParameter("http.protocol.expect-continue", false);
        httpClient.setParams(params);

        // The returned client is built from the same params object.
        return new DefaultHttpClient(params);
    }
}
