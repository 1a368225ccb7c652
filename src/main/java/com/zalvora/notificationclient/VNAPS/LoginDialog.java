package com.zalvora.notificationclient.VNAPS;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zalvora.notificationclient.Community.CommunityListFragment;
import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.R;
import com.zalvora.notificationclient.VNAPS.VNAPSDisplay.CampaignFragmentMain;

public class LoginDialog extends Dialog
{
    private AuthTask task;

    public LoginDialog(Context context)
    {
        super(context);
    }

    public LoginDialog(Context context, int theme)
    {
        super(context, theme);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setContentView(R.layout.field_test_login);
        setTitle(R.string.label_login);

        final Button btnLogin, btnCancel;
        final EditText txtUsername, txtPassword;

        btnLogin = (Button)findViewById(R.id.btnLogin);
        btnCancel = (Button)findViewById(R.id.btnCancel);
        txtUsername = (EditText)findViewById(R.id.txtUsername);
        txtPassword = (EditText)findViewById(R.id.txtPassword);

        setCanceledOnTouchOutside(false);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String username = txtUsername.getText().toString().trim();
                String password = txtPassword.getText().toString().trim();

                if (username.length() > 0 && password.length() > 0) {
                    task = new AuthTask(username, password);
                    task.execute();
                } else {
                    Toast.makeText(getContext(), "Please enter Username and Password", Toast.LENGTH_LONG).show();
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
                    dismiss();
                } else {
                    task.cancel(true);
                    task = null;
                    enableLogin(true);
                }
            }
        });
    }

    private class AuthTask extends AsyncTask<String, Void, AuthResponse>
    {
        private String username;
        private String password;

        AuthTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        protected AuthResponse doInBackground(String... params) {
            AuthResponse authResponse = null;
            try {
                authResponse = OMCManager.getInstance(getContext()).fieldTestAuthorized(username, password);
                if (authResponse != null && authResponse.getStatus() == AuthResponse.Status.OK) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("fieldTestUsername", username);
                    editor.putString("fieldTestPassword", password);
                    editor.apply();

                    MainActivity.singleton.mlAdapter.loggedInFieldTest = true;

                    MainActivity.singleton.sendBroadcast(new Intent("com.zalvora.notificationclient.RESTART_CHECK"));
                }
            } catch (OMCException ex) {
                Log.e("LoginDialog", "Couldn't instantiate OMCManager", ex);
            }
            return authResponse;
        }

        protected void onPreExecute() {
            enableLogin(false);
        }

        protected void onPostExecute(AuthResponse authResponse) {
            if (authResponse == null) {
                Toast.makeText(getContext(), "Authorization error.", Toast.LENGTH_LONG).show();
            } else {
                int loginAttempts = authResponse.getLoginAttempts();
                switch (authResponse.getStatus()) {
                    case OK:
                        Toast.makeText(getContext(), "Login Successful.", Toast.LENGTH_LONG).show();
                        dismiss();

                        MainActivity.singleton.mlAdapter.notifyDataSetChanged();
                        //preparing fragment to replace in content window
                        Fragment fragment = CampaignFragmentMain.newInstance(1);
                        FragmentTransaction thisFragmentTransaction = MainActivity.singleton.getSupportFragmentManager().beginTransaction();

                        //changing fragment
                        thisFragmentTransaction.replace(R.id.content_frame, fragment);

                        //finalizing
                        thisFragmentTransaction.commit();

                        final Intent logInFieldTest = new Intent(getContext().getResources().getString(R.string.LOG_IN_FIELD_TEST));
                        MainActivity.singleton.sendBroadcast(logInFieldTest);
                        return;
                    case INVALID_LOGIN:
                        Toast.makeText(getContext(), "Invalid login. Attempt #"+loginAttempts+".", Toast.LENGTH_LONG).show();
                        break;
                    case BLOCKED_LOGIN:
                        Fragment communityListFragment = new CommunityListFragment();
                        FragmentTransaction fragmentTransaction = MainActivity.singleton.getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.content_frame, communityListFragment);
                        fragmentTransaction.commit();
                        dismiss();

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

                        alertDialogBuilder.setTitle("Authentication Failure");
                        alertDialogBuilder
                                .setMessage("VNAPS is a secure system. As a precaution you are being blocked for 24 hours. A system administrator can release this block earlier if you contact them.")
                                .setCancelable(false)
                                .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();

                        break;
                    case CONNECTION_ERROR:
                        Toast.makeText(getContext(), "Couldn't connect to authorization server.", Toast.LENGTH_LONG).show();
                        break;
                }
                enableLogin(true);
            }
        }
    }

    private void enableLogin(boolean enable) {
        findViewById(R.id.btnLogin).setEnabled(enable);
        findViewById(R.id.txtUsername).setEnabled(enable);
        findViewById(R.id.txtPassword).setEnabled(enable);
    }

}
