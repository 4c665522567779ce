/*
 * Offers two actions from a small dialog: importing recent device calls, or opening the manual
 * entry dialog. The import button checks the call-log permission first. When the permission is
 * held, grabLocalCalls reads the device call log and matches numbers against contacts read from
 * ContactLab when the view was built. It skips calls already covered by a stored CallLogLab entry
 * and sends each remaining call onward as a hand-built JSON body. A preference string remembers
 * when the last import ran, so later imports stop at older calls, and the host CallLogFragment,
 * when given, is passed along and refreshed afterwards.
 */
package drasara.uda.planroom.Dialogs;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import drasara.uda.planroom.Details.EditContactFragment;
import drasara.uda.planroom.Objects.CallLog;
import drasara.uda.planroom.Objects.Contact;
import drasara.uda.planroom.R;
import drasara.uda.planroom.RetrofitServices.Services;
import drasara.uda.planroom.UI.CallLogFragment;
import drasara.uda.planroom.UI.MainActivity;
import drasara.uda.planroom.labs.CallLogLab;
import drasara.uda.planroom.labs.ContactLab;

/**
 * Dialog that either imports recent device calls to saved contacts as call logs, or leads to
 * manual creation. Imported logs go to the server, and the server's copies into the local CallLogLab.
 */
public class AddCallLogDialog extends DialogFragment {
    /**
     * Preference key under user_pref whose value is a Date.toString() string, written at the end
     * of each import and parsed back with the matching pattern in grabLocalCalls.
     */
    public static final String LAST_IMPORT_DATE = "last_import_date";
    public static final int STATE_VIDEO = 1;
    public static final int STATE_CONTACT_ICON = 2;
    TextView mUploadView;
    TextView mCreateView;
    TextView mCancel;
    ContactLab lab;
    CallLogLab callLab;
    List<Contact> contacts;
    List<CallLog> callLogs;
    int mState;
    MainActivity mainActivity;
    CallLogFragment mFragment;
    public static final int SELECT_PICTURE = 1;
    private String mCurrentPhotoPath;
    private static final int FILE_REQUEST_IMAGE_CAPTURE = 3;
    private static final int PERMISSION_PHOTO_CAPTURE = 5;
    private static final int PERMISSION_WRITE_STORAGE = 7;
    EditContactFragment mEditContactFragment;

    /**
     * Values passed to these constructors live only in fields, so a fragment the system recreates
     * through the no-argument constructor has them null; the import checks mFragment for null
     * before refreshing it.
     */
    @SuppressLint("ValidFragment")
    public AddCallLogDialog(int stateIn, MainActivity mainActivityIn) {
        mState = stateIn;
        mainActivity = mainActivityIn;
    }

    /**
     * Only this constructor sets mFragment, which is handed to the server call, passed to the
     * manual dialog and refreshed after an import.
     */
    @SuppressLint("ValidFragment")
    public AddCallLogDialog(CallLogFragment callLogFragment) {
        mFragment = callLogFragment;
    }

    public AddCallLogDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {


        // Inflate the layout.
        View view = layoutInflater.inflate(R.layout.add_call_log_dialog, viewGroup);
        mUploadView = (TextView) view.findViewById(R.id.uploadFile);
        mCreateView = (TextView) view.findViewById(R.id.createFile);
        mCancel = (TextView) view.findViewById(R.id.cancel_dialog);


                mUploadView.setText(getString(R.string.choose_existing));
                mUploadView.setText("Add Logs From Device");


                mUploadView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Without READ_CALL_LOG only the permission prompt is raised, with request
                        // code 10; the import does not run on this tap.
                        if (ContextCompat.checkSelfPermission(getActivity(), permission.READ_CALL_LOG)
                                != PackageManager.PERMISSION_GRANTED) {

                            // Permission is not granted
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{permission.READ_CALL_LOG},
                                    10);

                        } else {
                            grabLocalCalls();

                        }

                    }
                });


                mCreateView.setText("Create Call Log");

                mCreateView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This dialog closes before the manual one opens, so the two never show
                        // together; the host fragment is passed through CreateCallLogDialog's
                        // package-visible field.
                        dismiss();

                        CreateCallLogDialog createCallLogDialog = new CreateCallLogDialog();
                        createCallLogDialog.fragment = mFragment;
                        createCallLogDialog.show(getActivity().getFragmentManager(), "create_call_log_dialog");
                    }


                });


        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // contacts and callLogs are read here, before any tap can reach grabLocalCalls, which
        // needs both; nothing in this class reloads them while the dialog is open.
        lab = ContactLab.get(getActivity());
        callLab = CallLogLab.get(getActivity());
        contacts = lab.getContacts();
        callLogs = callLab.getCallLogs();
        // Return inflated layout.
        return view;

    }

    /**
     * Walks the device call log, asked for in date order, backwards from its last (newest) row,
     * reads at most 50 rows, and stops at the first call older than the previous import. A call
     * becomes a new log only if its number equals a contact's phone or mobile phone and no stored
     * log starts within the match window.
     */
    private void grabLocalCalls() {
        // On first use no value is stored, so the empty default fails to parse below and
        // lastImportDate stays at epoch 0, leaving no call cut off by date.
        SharedPreferences prefs = getActivity().getSharedPreferences("user_pref", Context.MODE_PRIVATE);
        String lastImport = prefs.getString(AddCallLogDialog.LAST_IMPORT_DATE, "");

        // The pattern matches Date.toString() output, which is the form stamped into the
        // preference at the end of this method.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
        Date lastImportDate = new Date();
        lastImportDate.setTime(0);
        long importEpoch;

        try {
            lastImportDate = dateFormat.parse(lastImport);
        } catch (Exception e) {
            e.printStackTrace();
        }
        importEpoch = lastImportDate.getTime();


        // Sorted oldest first, so moveToLast lands on the newest call and the loop walks toward
        // older ones; on an empty log moveToLast returns false and the body is skipped.
        Cursor managedCursor = getActivity().getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI,
                null, null, null, android.provider.CallLog.Calls.DATE + " ASC");
        boolean hasCalls = managedCursor.moveToLast();

        int number = managedCursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER);
        int type = managedCursor.getColumnIndex(android.provider.CallLog.Calls.TYPE);
        int date = managedCursor.getColumnIndex(android.provider.CallLog.Calls.DATE);
        int duration = managedCursor.getColumnIndex(android.provider.CallLog.Calls.DURATION);

        List<Contact> foundContacts = new ArrayList<Contact>();
        int timesLooped = 0;
        boolean foundALog = false;
        // The count is tested after each processed row, so at most 50 rows are read. Example:
        // after the 50th row timesLooped is 50 and the loop ends even if older rows remain.
        if (hasCalls) do {
            Contact mContact = new Contact();
            timesLooped++;

            boolean found = false;
            CallLog log = new CallLog();
            String phNum = managedCursor.getString(number);
            String callType = managedCursor.getString(type);
            String callDate = managedCursor.getString(date);
            Date callDayTime = new Date(Long.valueOf(callDate));
            String callDuration = managedCursor.getString(duration);


            // Stored logs use UTC with second precision.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Rows arrive newest first, so the first call before the cutoff means every remaining
            // row is older too, and the scan stops.
            if (callDayTime.getTime() < importEpoch) {
                break;
            }

            boolean hasContact = false;
            // Matching is exact string equality, so the same number written with other spacing or
            // a prefix does not match; the first contact in list order wins.
            for (Contact contact : contacts) {
                //Check to see if this caller number is a phone or mobile phone number to ONE of your contacts.
                if (phNum.equals(contact.getPhone()) || phNum.equals(contact.getMobilePhone())) {
                    hasContact = true;
                    mContact = contact;
                    break;


                }
            }
            // A call counts as already logged when it lies strictly inside a window from 500 ms
            // before to 5000 ms after a stored start. Example: a stored start of 12:00:00 accepts
            // calls from 11:59:59.501 to 12:00:04.999.
            if (hasContact) {
                for (CallLog callLog : callLogs) {
                    Date logDate = new Date();
                    String colStartString = callLog.getmStartTime();
                    // If a stored start cannot be parsed, logDate keeps the current time, so that
                    // window is centred on now instead of on the log.
                    try {
                        logDate = df.parse(colStartString);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    long colEpoch = logDate.getTime();
                    long colEpochMax = colEpoch + 5000;
                    long colEpochMin = colEpoch - 500;
                    long androidEpoch = callDayTime.getTime();

                    if (androidEpoch < colEpochMax && androidEpoch > colEpochMin) {
                        found = true;
                        break;
                    }


                }
            }
            // A new log is made only for a call that matched a contact and fell in no stored
            // window.
            if (!found && hasContact) {
                String logStart = "";
                String logEnd = "";
                Date start = new Date(callDayTime.getTime());
                try {
                    logStart = df.format(start);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Device durations are in seconds, so they are scaled to milliseconds. Example: a
                // 95 s call starting at 12:00:00 gets END_TIME 12:01:35, rendered in UTC.
                long epochEnd = callDayTime.getTime() + Integer.parseInt(callDuration) * 1000;
                Date end = new Date(epochEnd);

                try {
                    logEnd = df.format(end);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                log.setmEndTime(logEnd);
                log.setmStartTime(logStart);
                log.setmConId(mContact.getId());
                log.setmCallerNumber(phNum);
                log.setmConName(mContact.getFirstName() + " " + mContact.getLastName());

                // IS_MOBILE is always the string true, and TYPE carries the call-type column value
                // exactly as read from the cursor.
                String raw = "{\"CON_ID\":\"" + log.getmConId() +
                        "\",\"START_TIME\":\"" + log.getmStartTime() +
                        "\",\"END_TIME\":\"" + log.getmEndTime() + "\",\"NUMBER\":\"" +
                        phNum + "\",\"IS_MOBILE\":\"true\",\"TYPE\":\"" + callType + "\"}";
                // Each new call goes out as its own request, with mFragment passed along.
                Services.addCallLogRefresh(getActivity(), raw, mFragment);
                foundALog = true;
                dismiss();
            }
        }
        while (managedCursor.moveToPrevious() && timesLooped < 50);
        // The cutoff is stamped with the current time after every run, whether or not anything was
        // imported.
        prefs.edit().putString(AddCallLogDialog.LAST_IMPORT_DATE, new Date().toString()).apply();
        // foundALog is set only once a call has been sent; otherwise the dialog is dismissed here,
        // because the dismiss inside the loop ran only for sent calls.
        if(foundALog) {
            Toast.makeText(getActivity(), "Call logs from COL contacts imported", Toast.LENGTH_SHORT).show();
            if (mFragment != null) {
                mFragment.updateUI();
            }
        }
        else{
            dismiss();
            Toast.makeText(getActivity(), "No new logs found since last import", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }


}
