/*
 * Shows one campaign from a view pager as an editable form with a last-result box and action
 * buttons. newInstance stores the pager position, and onAttach keeps the host activity.
 * onCreateView binds the views, loads the campaign wrapper for that position through a
 * CampaignController and installs the listeners. onResume and every successful state change call
 * populateDisplay, which redraws everything from the current wrapper. The two nested picker
 * dialogs fill the start and stop fields with text in the pattern "M/d/yyyy - HH:mm", the same
 * pattern the form uses to parse times.
 */
package com.zalvora.notificationclient.VNAPS.VNAPSDisplay;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zalvora.notificationclient.Log;
import com.zalvora.notificationclient.MainActivity;
import com.zalvora.notificationclient.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CampaignFragment extends Fragment {


    private TextView ID;
    private CheckBox signalBox, dataBox;
    private Button newButton, stopButton, startButton, pauseButton, resumeButton;
    private EditText intervalET, maxDataET, maxTimeET, campaignLabelET, startTimeET, stopTimeET, payloadSize;
    private LinearLayout mainLayout, resultsLayout, resultsInfoLayout, buttonLayout;
    private TextView pointDate, scheduledData, scheduledSignal, pointNumber, status, tapHereTxt;
    private TableLayout resultsTable, addressTable;
    private ImageView modeImage, statusUploaded;
    /**
     * Built in initVariables from the host activity and the pager's adapter; it supplies the
     * campaign, the button visibility and the start, pause, resume and cancel actions.
     */
    private CampaignController campaignController;
    /**
     * The wrapper on screen; displayNewCampaign and the stop button replace it, and the status
     * updates change its status field in place.
     */
    private CampaignLoader.CampaignWrapper campaign;
    /**
     * Set in onAttach, so it is available before onCreateView builds the controller.
     */
    private MainActivity activity;
    /**
     * The pager position read from the arguments; position 0 gets special handling when a new
     * campaign is stopped.
     */
    private int currentPosition;
    private TableRow sched_row, orm_interval;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than MainActivity.
        activity = (MainActivity) context;
        super.onAttach(context);
    }
    /**
     * The position goes into the arguments bundle rather than a field, so it survives when the
     * framework recreates the fragment; initVariables reads it back.
     */
    public static CampaignFragment newInstance(int position) {
        CampaignFragment fragment = new CampaignFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onResume() {
        super.onResume();
        // Redrawn on every resume, so changes made elsewhere to the wrapper appear when the page
        // returns.
        populateDisplay();
    }
    /**
     * The order matters: the text fields are filled first, then the result box or the empty-data
     * hint, then the controller's visibility settings, and the OMC tweaks come last so they
     * override what setButtonsVisibility applied.
     */
    private void populateDisplay() {
        setTextForCampaign();
        if (hasResult()) {
            setTextResultBox(campaign.lastResult);
            setAddressOnClick(campaign.lastResult);
        }
        else {
            // With no last result, only an OMC campaign gets the instruction text; other types
            // keep whatever the layout shows.
            notifyNoPointsOMC();
        }
        setButtonsVisibility(campaignController.getVisibilityWrapper(campaign));
        if (isOMCCampaign()) {
            displayOMCCampaign();
        }
    }
    private boolean isOMCCampaign() {
        return campaign.type == CampaignLoader.Type.OMC;
    }
    private boolean isNewCampaign() {
        return campaign.type == CampaignLoader.Type.NEW;
    }
    private boolean isFTCampaign() {
        return campaign.type == CampaignLoader.Type.FT;
    }
    /**
     * Hides the interval row and shows the scheduled counters and their row.
     */
    private void displayOMCCampaign() {
        orm_interval.setVisibility(View.GONE);
        scheduledSignal.setVisibility(View.VISIBLE);
        scheduledData.setVisibility(View.VISIBLE);
        sched_row.setVisibility(View.VISIBLE);
        buttonLayout.setPadding(0, 0, 250, 0);
        // setFocusable has just made resultsLayout clickable whenever the form is read-only; this
        // call turns that off again for OMC campaigns.
        resultsLayout.setClickable(false);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View exampleFragView = inflater.inflate(R.layout.campaign_screen_main, container, false);
        // mainLayout must be set before initViews, because every lookup there searches from it.
        mainLayout = (LinearLayout) exampleFragView.findViewById(R.id.main_cam_screen);
        initViews();
        // Runs after initViews and before the listeners; it needs the activity from onAttach and
        // the pager adapter that CampaignFragmentMain holds statically.
        initVariables();
        setOnClickListeners();
        return exampleFragView;
    }
    private void initVariables() {
        currentPosition = getArguments().getInt("position");
        CampaignPagerAdapter pagerAdapter = (CampaignPagerAdapter) CampaignFragmentMain.vp.getAdapter();
        campaignController = new CampaignController(activity, pagerAdapter);
        // The wrapper is fetched once here; later redraws reuse it unless a handler replaces it.
        campaign = campaignController.getCampaign(currentPosition);
    }
    private void initViews() {
        resultsLayout = (LinearLayout) mainLayout.findViewById(R.id.resultsLayout);
        resultsInfoLayout = (LinearLayout) mainLayout.findViewById(R.id.resultsInfoLayout);
        buttonLayout = (LinearLayout) mainLayout.findViewById(R.id.button_layout);
        resultsTable = (TableLayout) mainLayout.findViewById(R.id.resultsTable);
        addressTable = (TableLayout) mainLayout.findViewById(R.id.addressTable);

        tapHereTxt = (TextView)mainLayout.findViewById(R.id.tapHere);
        ID = (TextView) mainLayout.findViewById(R.id.cam_id);
        status = (TextView) mainLayout.findViewById(R.id.campaignStatus);
        signalBox = (CheckBox) mainLayout.findViewById(R.id.test_type_signal_checkBox);
        dataBox = (CheckBox) mainLayout.findViewById(R.id.test_type_data_checkBox);
        stopButton = (Button) mainLayout.findViewById(R.id.stop);
        startButton = (Button) mainLayout.findViewById(R.id.start);
        pauseButton = (Button) mainLayout.findViewById(R.id.pause);
        newButton = (Button) mainLayout.findViewById(R.id.newCam);
        resumeButton = (Button) mainLayout.findViewById(R.id.resume);

        intervalET = (EditText) mainLayout.findViewById(R.id.interval_editText);
        maxTimeET = (EditText) mainLayout.findViewById(R.id.max_time_editText);
        maxDataET = (EditText) mainLayout.findViewById(R.id.max_data_editText);
        campaignLabelET = (EditText) mainLayout.findViewById(R.id.cam_label_editText);
        startTimeET = (EditText) mainLayout.findViewById(R.id.start_time_editText);
        stopTimeET = (EditText) mainLayout.findViewById(R.id.stop_time_editText);
        payloadSize = (EditText)mainLayout.findViewById(R.id.payload_sizeText);

        pointDate = (TextView) mainLayout.findViewById(R.id.cam_date);
        modeImage = (ImageView) mainLayout.findViewById(R.id.mode);
        scheduledData = (TextView) mainLayout.findViewById(R.id.scheduled_tcp);
        scheduledSignal = (TextView) mainLayout.findViewById(R.id.scheduled_signal);
        pointNumber = (TextView) mainLayout.findViewById(R.id.number_total);
        statusUploaded = (ImageView) mainLayout.findViewById(R.id.upload);

        orm_interval = (TableRow)mainLayout.findViewById(R.id.orm_interval);
        sched_row = (TableRow)mainLayout.findViewById(R.id.sched_row);
    }
    private void setOnClickListeners() {
        // Both time fields open the pickers, which only appear for a NEW campaign. The date dialog
        // is shown second, so it sits on top and is answered first; its text is then completed by
        // the time dialog underneath.
        startTimeET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                showTimePickerDialog(v);
                showDatePickerDialog(v);
            }
        });
        stopTimeET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                showTimePickerDialog(v);
                showDatePickerDialog(v);
            }
        });
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayNewCampaign();
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stopping a NEW campaign abandons the form. At a non-zero position the stored
                // campaign is reloaded. At position 0 the fields are cleared and the method
                // returns early, skipping the redraw.
                if (isNewCampaign()) {
                    if (currentPosition != 0) {
                        campaign = campaignController.getCampaign(currentPosition);
                    }
                    else {
                        clearForm(mainLayout);
                        return;
                    }
                }
                else if (isFTCampaign()){
                    cancelCampaign();
                }
                populateDisplay();
            }
        });
        // The touch listener returns false, so it hides the soft keyboard without consuming the
        // event and the click listener still runs.
        stopButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        });
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation and creation both happen in saveFTCampaign; this handler does not
                // redraw the screen.
                saveFTCampaign();
            }
        });
        startButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        });
        // Only FT campaigns open the results screen; for other types a tap on the table does
        // nothing.
        resultsTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isFTCampaign()) {
                    displayResultsFragment();
                }
            }
        });
        // If the table receives focus, it clicks itself, so arriving by focus has the same effect
        // as tapping.
        resultsTable.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.performClick();
                }
            }
        });
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseCampaign();
            }
        });
        resumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resumeCampaign();
            }
        });
    }
    /**
     * Starts a blank campaign from CampaignLoader and carries the label, the sizes, the limits and
     * the test-type boxes over from the current wrapper. The start and stop times are not copied,
     * so they come from the new wrapper.
     */
    private void displayNewCampaign() {
        CampaignLoader.CampaignWrapper campaignWrapper = new CampaignLoader(activity).getNewCampaignWrapper();
        // Keep data that has already been entered
        campaignWrapper.label = campaign.label;
        campaignWrapper.payloadSize = campaign.payloadSize;
        campaignWrapper.interval = campaign.interval;
        campaignWrapper.maxTime = campaign.maxTime;
        campaignWrapper.maxSize = campaign.maxSize;
        // Keep the last selected test types
        campaignWrapper.signal = campaign.signal;
        campaignWrapper.data = campaign.data;
        // Populate
        campaign = campaignWrapper;
        populateDisplay();
    }
    private void resumeCampaign() {
        // The local status and the redraw only change when the controller reports success; on
        // failure nothing is shown.
        if (campaignController.resumeCampaign(campaign, currentPosition)) {
            campaign.status = getResources().getString(R.string.statusActive);
            Toast.makeText(activity, "Campaign was successfully resumed", Toast.LENGTH_SHORT).show();
            populateDisplay();
        }
    }
    /**
     * Replaces the main content frame with the results screen for this campaign's ftId. No
     * back-stack entry is added.
     */
    private void displayResultsFragment() {
        Fragment fragment = CampaignResultsFragmentMain.newInstance(campaign.ftId);
        FragmentTransaction ft = ((AppCompatActivity)activity.context).getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, fragment);
        ft.commit();
    }
    private void pauseCampaign() {
        // Same pattern as resume: the status becomes the paused string and the screen is redrawn
        // only if the controller returns true.
        if (campaignController.pauseCampaign(campaign, currentPosition)) {
            Toast.makeText(activity, "Campaign was successfully paused", Toast.LENGTH_SHORT).show();
            campaign.status = getResources().getString(R.string.statusPaused);
            populateDisplay();
        }
    }
    /**
     * Each field of the wrapper is a View visibility constant applied directly to its view.
     */
    private void setButtonsVisibility(CampaignController.VisibilityWrapper visibilityWrapper) {
        resultsLayout.setVisibility(visibilityWrapper.resultLayout);
        resultsInfoLayout.setVisibility(visibilityWrapper.resultInfoLayout);
        startButton.setVisibility(visibilityWrapper.startButton);
        pauseButton.setVisibility(visibilityWrapper.pauseButton);
        stopButton.setVisibility(visibilityWrapper.stopButton);
        newButton.setVisibility(visibilityWrapper.newButton);
        resumeButton.setVisibility(visibilityWrapper.resumeButton);
        status.setVisibility(visibilityWrapper.status);
        // A scheduled campaign keeps the pause button visible if the wrapper says so, but it is
        // disabled and drawn with the inactive background.
        if (isScheduled()) {
           pauseButton.setClickable(false);
           pauseButton.setEnabled(false);
           pauseButton.setBackgroundResource(R.drawable.cam_button_backgrount_inactive);
        }
        // Must run after the visibility settings, because it also decides whether the results area
        // or the form fields take input.
        setFocusable(visibilityWrapper.focusable);
    }
    /**
     * Builds a fresh wrapper from the current field contents. A time field that does not parse is
     * stored as 0, because convertDateToMillis returns 0 on failure.
     */
    private CampaignLoader.CampaignWrapper loadDataFromForm() {
        CampaignLoader.CampaignWrapper campaign = new CampaignLoader(activity).getNewCampaignWrapper();
        campaign.label = campaignLabelET.getText().toString();
        campaign.startTime = convertDateToMillis(startTimeET.getText().toString());
        campaign.stopTime = convertDateToMillis(stopTimeET.getText().toString());
        campaign.data = dataBox.isChecked();
        campaign.signal = signalBox.isChecked();
        campaign.interval = intervalET.getText().toString();
        campaign.maxSize = maxDataET.getText().toString();
        campaign.maxTime = maxTimeET.getText().toString();
        campaign.payloadSize = payloadSize.getText().toString();
        return campaign;
    }
    private boolean isScheduled() {
        // Compares against the localized resource string, so status must hold exactly one of the
        // R.string status values for this to match.
        return campaign.status.equals(getResources().getString(R.string.statusScheduled));
    }
    private boolean hasResult() {
        // A null lastResult means no points have been recorded; populateDisplay then skips the
        // result box.
        return campaign.lastResult != null;
    }
    private void notifyNoPointsOMC() {
        if (isOMCCampaign()) {
            tapHereTxt.setText(R.string.blank_omc_data_instructions);
        }
    }
    private boolean unknownLocation(CampaignLoader.ResultBoxWrapper result) {
        // Coordinates of exactly 0.0 for both latitude and longitude are treated as having no
        // position fix.
        return result.latitude == 0.0 && result.longitude == 0.0;
    }
    /**
     * The table is emptied first, so repeated redraws do not stack duplicate rows. Rows are added
     * in this order: Wi-Fi, signal, UDP. The address goes into a separate table.
     */
    private void setTextResultBox(CampaignLoader.ResultBoxWrapper result) {
        resultsTable.removeAllViews();
        pointDate.setText(result.date);
        modeImage.setBackgroundResource(result.modeImage);
        statusUploaded.setImageResource(result.uploadStatus);
        pointNumber.setText(result.pointNumber);
        displayWifiInfo(result);
        displaySignalInfo(result);
        displayUdpResult(result);
        displayAddress(result);
    }
    private void displaySignalInfo(CampaignLoader.ResultBoxWrapper result) {
        // The headers for the first two rows and the strength row come from the result, so they
        // can differ by network type; the others are fixed resource strings.
        ResultsUtils.createRowTwoColumns(result.cidOrBidHeader, result.cidOrBid, resultsTable);
        ResultsUtils.createRowTwoColumns(result.cellIdEnbHeader, result.cellIdEnb, resultsTable);
        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.sector2), result.sector, resultsTable);
        ResultsUtils.createRowTwoColumns(result.strengthHeader, result.strength, resultsTable);
        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.tcp_speed), result.download, resultsTable);
        ResultsUtils.createRowTwoColumns(getResources().getString(R.string.tcp_up_speed), result.upload, resultsTable);
    }
    private void displayWifiInfo(CampaignLoader.ResultBoxWrapper result) {
        // A non-null SSID marks a Wi-Fi result; only then are the SSID and Wi-Fi strength rows
        // added.
        if (result.ssid != null) {
            ResultsUtils.createRowTwoColumns(getResources().getString(R.string.label_ssid), result.ssid, resultsTable);
            ResultsUtils.createRowTwoColumns(getResources().getString(R.string.label_wifi_strength),
                    Integer.toString(result.wifiStrength), resultsTable);
        }
    }
    private void displayUdpResult(CampaignLoader.ResultBoxWrapper result) {
        // The UDP rows appear only when jitter is non-empty text, and that text must parse as a
        // float for the formatting below. With the default locale, a latency of 12.3456 is shown
        // as "12.35".
        if (hasUdpResult(result)) {
            ResultsUtils.createRowTwoColumns(
                    getResources().getString(R.string.latency),
                    String.format(Locale.getDefault(), "%.2f", result.latency),
                    resultsTable);
            ResultsUtils.createRowTwoColumns(
                    getResources().getString(R.string.jitter),
                    String.format(Locale.getDefault(), "%.2f", Float.parseFloat(result.jitter)),
                    resultsTable);
            ResultsUtils.createRowTwoColumns(getResources().getString(R.string.packet_loss), result.packet_loss, resultsTable, true);
            ResultsUtils.createRowTwoColumns(getResources().getString(R.string.out_of_order), result.out_of_order, resultsTable, true);
        }
    }
    private void displayAddress(CampaignLoader.ResultBoxWrapper result) {
        // Cleared before each redraw, like resultsTable, so only one address block is shown.
        addressTable.removeAllViews();
        if (unknownLocation(result)) {
            ResultsUtils.displayUnknownLocation(activity, addressTable);
        }
        else {
            ResultsUtils.displayAddress(activity,
                    result.latitude, result.longitude,
                    addressTable, true);
        }
    }
    private boolean hasUdpResult(CampaignLoader.ResultBoxWrapper result) {
        return result.jitter != null && !result.jitter.equals("");
    }
    /**
     * The listener captures this specific result, so a later redraw replaces it with one bound to
     * the newer result. Taps on an unknown location are ignored.
     */
    private void setAddressOnClick(final CampaignLoader.ResultBoxWrapper result) {

        addressTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!unknownLocation(result)) {
                    displayMap(result);
                }
            }
        });
    }
    /**
     * Pushes every wrapper field into the form; times are stored in milliseconds and formatted for
     * display.
     */
    private void setTextForCampaign() {
        ID.setText(campaign.idText);
        campaignLabelET.setText(campaign.label);
        startTimeET.setText(convertMillisToDate(campaign.startTime));
        stopTimeET.setText(convertMillisToDate(campaign.stopTime));
        maxTimeET.setText(campaign.maxTime);
        maxDataET.setText(campaign.maxSize);
        intervalET.setText(campaign.interval);
        dataBox.setChecked(campaign.data);
        signalBox.setChecked(campaign.signal);
        payloadSize.setText(campaign.payloadSize);
        status.setText(campaign.status);
        scheduledSignal.setText(campaign.scheduledDoneSignal);
        scheduledData.setText(campaign.scheduledDoneData);
    }
    private void saveFTCampaign() {
        // Creates the campaign only when every check passes; otherwise a toast points the user to
        // the fields that validateData marked with errors.
        if (validateData()) {
            campaignController.createFTCampaign(loadDataFromForm());
        } else {
            Toast.makeText(activity, "Please enter the highlighted boxes", Toast.LENGTH_SHORT).show();
        }
    }
    private void cancelCampaign() {
        // Unlike pause and resume, this method does not redraw; the stop button handler calls
        // populateDisplay right after it.
        if (campaignController.cancelCampaign(currentPosition)) {
            campaign.status = getResources().getString(R.string.statusCanceled);
            Toast.makeText(activity, "Campaign was successfully canceled", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * true makes the form editable and the results area inert; false does the reverse. The error
     * markers are cleared in both cases, so stale validation messages do not outlive a redraw.
     */
    private void setFocusable(boolean focusable) {
        resultsLayout.setFocusable(!focusable);
        resultsLayout.setFocusableInTouchMode(!focusable);
        resultsLayout.setClickable(!focusable);
        campaignLabelET.setFocusable(focusable);
        campaignLabelET.setFocusableInTouchMode(focusable);
        intervalET.setFocusable(focusable);
        intervalET.setFocusableInTouchMode(focusable);
        maxDataET.setFocusable(focusable);
        maxDataET.setFocusableInTouchMode(focusable);
        maxTimeET.setFocusable(focusable);
        maxTimeET.setFocusableInTouchMode(focusable);
        payloadSize.setFocusable(focusable);
        payloadSize.setFocusableInTouchMode(focusable);
        dataBox.setEnabled(focusable);
        signalBox.setEnabled(focusable);

        maxTimeET.setError(null);
        startTimeET.setError(null);
        stopTimeET.setError(null);
        campaignLabelET.setError(null);
        intervalET.setError(null);
        maxDataET.setError(null);
        payloadSize.setError(null);
    }
    /**
     * An input of 0, which convertDateToMillis returns on failure, formats as the epoch in the
     * device's time zone.
     */
    private String convertMillisToDate(long millis) {
        Date date = new Date(millis);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("M/d/yyyy - HH:mm", Locale.getDefault());
        return simpleDateFormat.format(date);
    }
    /**
     * Uses the same pattern as the pickers and convertMillisToDate. Text that does not parse is
     * logged and returns 0 instead of throwing.
     */
    private long convertDateToMillis(String date) {
        long millis;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("M/d/yyyy - HH:mm", Locale.getDefault());
        try {
            Date timeDate = simpleDateFormat.parse(date);
            millis = timeDate.getTime();
        } catch (ParseException e) {
            Log.e("Campaign", "Couldn't convert date to millis");
            millis = 0;
        }
        return millis;
    }
    /**
     * Walks the view tree depth-first and empties every EditText it finds at any depth. Checkboxes
     * and labels are left as they are.
     */
    private void clearForm(ViewGroup group) {
        for (int i = 0, count = group.getChildCount(); i < count; i++) {
            View view = group.getChildAt(i);
            if (view instanceof EditText) {
                ((EditText)view).setText("");
            }
            if (view instanceof ViewGroup && (((ViewGroup) view).getChildCount() > 0))
                clearForm((ViewGroup) view);
        }
    }
    /**
     * Every field is checked without stopping at the first failure, so all invalid boxes are
     * marked at once. If MIN_TIME_BETWEEN_TESTS were 30, an interval of "20" would fail with
     * "Interval must be at least 30 s".
     */
    private boolean validateData() {
        int minTimeBetweenTests = activity.getResources().getInteger(R.integer.MIN_TIME_BETWEEN_TESTS);
        boolean success = true;
        if(editTextIsEmpty(campaignLabelET)){
            success = false;
            campaignLabelET.setError("Campaign label is required");
        }
        if(editTextIsEmpty(startTimeET)|| !isDateCorrect(startTimeET)){
            success = false;
            startTimeET.setError("Date isn't correct, please set date and time");
        }else {
            startTimeET.setError(null);
        }
        if(editTextIsEmpty(intervalET)){
            success = false;
            intervalET.setError("Interval is required");
        }
        else if (Integer.parseInt(intervalET.getText().toString()) < minTimeBetweenTests) {
            success = false;
            intervalET.setError("Interval must be at least " + minTimeBetweenTests + " s");
        }
        if(editTextIsEmpty(stopTimeET)|| !isDateCorrect(stopTimeET)) {
            success = false;
            stopTimeET.setError("Date isn't correct, please set date and time");
        }else {
            // Stop equal to start passes this check; only a start strictly after stop is rejected.
            if(convertDateToMillis(startTimeET.getText().toString()) >
                    convertDateToMillis(stopTimeET.getText().toString())){
                success = false;
                Toast.makeText(activity, "Start time must be later then stop time", Toast.LENGTH_SHORT).show();
                stopTimeET.setError("Start time must be later then stop time");
            }else if(convertDateToMillis(startTimeET.getText().toString()) <
                    Calendar.getInstance().getTimeInMillis() ||
                    convertDateToMillis(stopTimeET.getText().toString()) <
                            Calendar.getInstance().getTimeInMillis()){
                success = false;
                Toast.makeText(activity, "Please enter valid date and time", Toast.LENGTH_SHORT).show();
            }else{
                stopTimeET.setError(null);
            }
        }
        if(editTextIsEmpty(maxDataET)){
            success = false;
            maxDataET.setError("Max d/l Data is required");
        }
        if(editTextIsEmpty(maxTimeET)){
            success = false;
            maxTimeET.setError("Max d/l Time is required");
        }
        if(editTextIsEmpty(payloadSize)){
            success = false;
            payloadSize.setError("Payload size is required");
        }
        return success;
    }
    /**
     * Only checks that the text parses with the shared pattern; the parsed value is thrown away.
     */
    private boolean isDateCorrect(EditText editText) {
        boolean isCorrect;
        String date = editText.getText().toString();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("M/d/yyyy - HH:mm", Locale.getDefault());
        try {
            simpleDateFormat.parse(date);
            isCorrect = true;
        }catch(ParseException pe){
            Log.e("Campaign", "Date is not in the correct form");
            isCorrect = false;
        }
        return isCorrect;
    }

    private static boolean editTextIsEmpty(EditText edittext) {
        // Input made up only of whitespace counts as empty.
        return edittext.getText().toString().trim().length() < 1;
    }
    /**
     * Opens the map for this page's position and result by replacing the main content frame,
     * without a back-stack entry.
     */
    private void displayMap(CampaignLoader.ResultBoxWrapper result) {
        CampaignResultsMap resultsMap = CampaignResultsMap.getInstance(currentPosition, result);
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, resultsMap);
        ft.commit();
    }
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    /**
     * Does nothing unless the campaign is NEW, so the time fields cannot be edited for existing
     * campaigns.
     */
    private void showDatePickerDialog(View v) {
         if (isNewCampaign()) {
             MyDatePickerFragment datePicker = new MyDatePickerFragment();
             datePicker.setEdit(v);
             // Setting the target fragment lets the dialog find this fragment's view again after
             // recreation, when editDate is null.
             datePicker.setTargetFragment(this, 0);
             datePicker.show(getFragmentManager(), "datePicker");
         }
    }
    private void showTimePickerDialog(View v) {
         if (isNewCampaign()) {
             MyTimePickerFragment timePicker = new MyTimePickerFragment();
             timePicker.setEdit(v);
             timePicker.setTargetFragment(this, 0);
             timePicker.show(getFragmentManager(), "timePicker");
         }
    }
    /**
     * Completes a time field whose text already holds a date, producing the full "M/d/yyyy -
     * HH:mm" value.
     */
    public static class MyTimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        EditText editTime;
        /**
         * Reset to 1 each time the dialog is built; onTimeSet acts only while it is 1, so each
         * dialog writes the field at most once.
         */
        int count;
        public void setEdit(View v){
            editTime = (EditText)v;
            Bundle args = new Bundle();
            args.putInt("editId", v.getId());
            setArguments(args);
        }

        @Override
        public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            count = 1;

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(MainActivity.singleton, this, hour, minute,true);
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // The field reference is lost when the framework recreates the dialog, but the
            // arguments bundle survives, so the view is found again by its stored id.
            if (editTime == null) {
                editTime = (EditText) getTargetFragment().getView().findViewById(getArguments().getInt("editId"));
            }
            if(count == 1) {
                // The hour and minute are appended without zero padding. Parsing then formatting
                // normalizes them: hour 9 and minute 5 give "9:5", which is rewritten as "09:05".
                // If parsing fails, the stack trace is printed and the field is left unchanged.
                String dateStr = editTime.getText() + " - " + hourOfDay + ":" + minute;
                SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy - HH:mm", Locale.getDefault());
                try {
                    Date mDate = format.parse(dateStr);
                    long timeInMilliseconds = mDate.getTime();
                    Date myDate = new Date(timeInMilliseconds);
                    editTime.setText(format.format(myDate));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                count++;
            }
        }
    }
    public static class MyDatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        EditText editDate;
        public void setEdit(View v){
            editDate = (EditText)v;
            Bundle args = new Bundle();
            args.putInt("editId", v.getId());
            setArguments(args);
        }
        @Override
        public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(MainActivity.singleton, this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day){
            if (editDate == null) {
                editDate = (EditText) getTargetFragment().getView().findViewById(getArguments().getInt("editId"));
            }
            // DatePicker months start at 0, so one is added: month 0 is written as "1". The text
            // has no time part yet; the time picker adds it.
            editDate.setText((month+1) + "/" + day + "/" + year);
        }
    }
}
