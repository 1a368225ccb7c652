/*
 * Shows the license text from a raw HTML resource with working links. The agree button stores
 * agreementAccepted = true in default preferences and closes the activity. Leaving any other way,
 * such as Back, leaves the flag unset.
 */
package com.zalvora.notificationclient;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LicenseAgreement extends Activity implements View.OnClickListener{
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.license);
		
		TextView licenseText = (TextView)findViewById(R.id.license_text);
		Button agreeButton = (Button)findViewById(R.id.agreeLicenseButton);
		
		licenseText.setText(Html.fromHtml(getRawContents(R.raw.license)));
		// Without LinkMovementMethod, the links produced by Html.fromHtml would show but would not
		// respond to taps.
		licenseText.setMovementMethod(LinkMovementMethod.getInstance());
		
		agreeButton.setOnClickListener( this );
	}

	public void onClick(View v) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    
	    SharedPreferences.Editor edit = prefs.edit();
	    edit.putBoolean("agreementAccepted", true );
	    edit.apply();
	    finish();
	}

	/**
	 * Reads the resource line by line and appends "\n" after each line. An IOException is printed,
	 * and the text read up to that point is still returned.
	 */
	private String getRawContents(int resource) {
		InputStream is = getResources().openRawResource(resource);
		BufferedReader br = new BufferedReader( new InputStreamReader(is) );
		
		String contents = "";
		
		try {
			String readLine = "";
			
			while( (readLine = br.readLine()) != null ){
				// Strings are joined one line at a time, so a license with n lines builds n
				// intermediate strings.
				contents = contents + readLine + "\n";
			}
	
			is.close();
			br.close();
		}catch(IOException e){
			e.printStackTrace();
		}
		return contents;
	}

}
