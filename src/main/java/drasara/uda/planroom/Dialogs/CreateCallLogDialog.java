/*
 * Builds a call log by hand from a contact spinner, a project spinner, a phone field, a date
 * picker, two time pickers and a notes field. Picked values build up in fields: the spinners set
 * mContact and mProject, the date picker writes into both calendars, and each time picker writes
 * into one of them. On save the two calendars become UTC start and end strings, and a JSON body is
 * assembled with the free-text fields quoted. Services.addCreatedCallLog receives that body with
 * the host fragment, which is then refreshed if present.
 */
package drasara.uda.planroom.Dialogs;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import drasara.uda.planroom.Objects.CallLog;
import drasara.uda.planroom.Objects.Contact;
import drasara.uda.planroom.Objects.FolderFile;
import drasara.uda.planroom.R;
import drasara.uda.planroom.RetrofitServices.Services;
import drasara.uda.planroom.UI.CallLogFragment;
import drasara.uda.planroom.labs.CallLogLab;
import drasara.uda.planroom.labs.ContactLab;
import drasara.uda.planroom.labs.FolderFileLab;

public class CreateCallLogDialog extends DialogFragment {

    List<Contact> contacts = new ArrayList<>();
    /**
     * Index 0 holds the placeholder, so name i+1 belongs to contacts.get(i); projectNames follows
     * the same offset against projects.
     */
    List<String> contactNames = new ArrayList<>();
    List<FolderFile> projects = new ArrayList<>();
    List<String> projectNames = new ArrayList<>();
    TextView saveLog;
    TextView mStartTime;
    TextView mEndTime;
    TextView mDate;
    TextView cancelLog;
    CallLogFragment fragment;
    EditText mNotes;
    EditText phoneNumber;
    Spinner contactSpinner;
    Spinner projectSpinner;
    /**
     * Null until a real entry is chosen, and reset to null when the placeholder is picked again;
     * saving then leaves the matching log fields unset.
     */
    Contact mContact;
    FolderFile mProject;
    DatePickerDialog picker;
    long logEpoch;
    /**
     * Holds the chosen date plus the start time. Both calendars start at dialog creation time, so
     * any part the user never picks, seconds and milliseconds included, keeps that moment's value.
     */
    Calendar myCalendar = Calendar.getInstance();
    /**
     * Holds the same date as myCalendar, plus the end time.
     */
    Calendar myCalendarEnd = Calendar.getInstance();


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.create_call_log_dialog, viewGroup);
        mDate = (TextView) view.findViewById(R.id.select_date);
        mStartTime = (TextView) view.findViewById(R.id.select_start);
        mEndTime = (TextView) view.findViewById(R.id.select_end);
        saveLog = (TextView) view.findViewById(R.id.save_call_log);
        cancelLog = (TextView) view.findViewById(R.id.cancel_call_log);
        mNotes = (EditText) view.findViewById(R.id.log_notes);
        contactSpinner = (Spinner) view.findViewById(R.id.select_contact);
        projectSpinner = (Spinner) view.findViewById(R.id.select_project);
        phoneNumber = (EditText) view.findViewById(R.id.log_number);


        ContactLab conLab = ContactLab.get(getActivity());
        FolderFileLab prjLab = FolderFileLab.get(getActivity());
        contacts = conLab.getContacts();
        // Sorted by Contact's natural ordering before the names are built, so spinner positions
        // and list indices stay aligned.
        Collections.sort(contacts);
        contactNames.add("Select Contact...");
        for (Contact contact : contacts) {

            contactNames.add(contact.getFirstName() + " " + contact.getLastName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.contact_spinner, contactNames);
        contactSpinner.setAdapter(adapter);

        contactSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    mContact = null;
                } else {
                    // Example: position 3 maps to contacts.get(2) because of the placeholder at
                    // position 0.
                    mContact = contacts.get(position - 1);
                    try {
                        // Prefills the phone rather than the mobile number; the field stays
                        // editable, and its text at save time is what gets stored.
                        phoneNumber.setText(mContact.getPhone());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Projects go through the same sort, placeholder and index offset as contacts.
        projects = prjLab.getProjects();
        Collections.sort(projects);
        projectNames.add("Select Project...");
        for (FolderFile project : projects) {
            projectNames.add(project.getName());
        }
        ArrayAdapter<String> projectAdapter = new ArrayAdapter<>(getActivity(), R.layout.contact_spinner, projectNames);
        projectSpinner.setAdapter(projectAdapter);

        projectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    mProject = null;
                } else {
                    mProject = projects.get(position - 1);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // Only year, month and day change, so a time picked earlier survives a later date
                // change, and a later time pick leaves the date alone.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Writing the date into both calendars keeps start and end on the same day.
                myCalendarEnd.set(Calendar.YEAR, year);
                myCalendarEnd.set(Calendar.MONTH, monthOfYear);
                myCalendarEnd.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Calendar months are zero-based, so monthOfYear 2 displays as 3 in the
                // month/day/year text.
                int month = myCalendar.get(Calendar.MONTH) + 1;
                int day = myCalendar.get(Calendar.DAY_OF_MONTH);
                int tempyear = myCalendar.get(Calendar.YEAR);
                String monthS = String.valueOf(month);
                String dayS = String.valueOf(day);
                String yearS = String.valueOf(tempyear);
                logEpoch = myCalendar.getTimeInMillis();
                mDate.setText(monthS + "/" + dayS + "/" + yearS);
            }
        };
        mDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker opens on myCalendar's date, which is today until a date has been
                // picked.
                picker = new DatePickerDialog(getActivity(), date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH));
                picker.show();

            }
        });


        mStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The time picker opens at the current clock time, not at any start picked before.
                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        // Minutes below 10 are padded, so 9:05 shows as 9:05 rather than 9:5; the
                        // hour is the 0-23 value, so 2:30 PM shows as 14:30.
                        mStartTime.setText(selectedHour + (selectedMinute < 10 ? ":0" : ":") + selectedMinute);
                        // Only hour and minute change; seconds and milliseconds keep their values
                        // from dialog creation.
                        myCalendar.set(Calendar.MINUTE, selectedMinute);
                        myCalendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                    }
                }, hour, minute, false);
                mTimePicker.setTitle("Select Time");
                mTimePicker.show();

            }

        });

        mEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar mcurrentTime = Calendar.getInstance();
                int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                int minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker;
                mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        myCalendarEnd.set(Calendar.MINUTE, selectedMinute);
                        myCalendarEnd.set(Calendar.HOUR_OF_DAY, selectedHour);
                        // Same padding as the start time: minute 7 at hour 16 shows as 16:07.
                        if (selectedMinute >= 10) {
                            mEndTime.setText(selectedHour + ":" + selectedMinute);
                        } else {
                            mEndTime.setText(selectedHour + ":0" + selectedMinute);

                        }

                    }
                }, hour, minute, false);
                mTimePicker.setTitle("Select Time");
                mTimePicker.show();

            }

        });

        cancelLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        saveLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallLog log = new CallLog();

                if (mContact != null) {
                    log.setmConId(mContact.getId());
                    log.setmConName(mContact.getFirstName() + " " + mContact.getLastName());

                }
                if (mProject != null) {
                    log.setmProjectId(mProject.getId());
                }
                log.setmCallerNumber(phoneNumber.getText().toString());

                // Both instants are local wall-clock times from the calendars. Example: a start
                // picked as 9:30 in a dialog opened at 10:15:42.317 becomes 9:30:42.317 local
                // before the UTC formatting below.
                long logStart = myCalendar.getTimeInMillis();
                long logEnd = myCalendarEnd.getTimeInMillis();
                Date start = new Date(logStart);
                Date end = new Date(logEnd);

                // The output keeps milliseconds and is expressed in UTC, so the local picks shift
                // by the device's offset.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                df.setTimeZone(TimeZone.getTimeZone("UTC"));

                log.setmNotes(mNotes.getText().toString());
                log.setmStartTime(df.format(start));
                log.setmEndTime(df.format(end));
                log.setmNotes(mNotes.getText().toString());


                // User-typed values are quoted and escaped so they cannot break the JSON body.
                String raw = "{\"START_TIME\":\"" + log.getmStartTime() +
                        "\",\"END_TIME\":\"" + log.getmEndTime() + "\",\"NUMBER\":" +
                        JSONObject.quote(log.getmCallerNumber()) + ",\"IS_MOBILE\":\"true\"," +
                        "\"NOTES\":" + JSONObject.quote(log.getmNotes())
                        + ",\"CON_ID\":\"" + log.getmConId() + "\",\"PRJ_ID\":\"" + log.getmProjectId() + "\"" + "}";

                // fragment is whatever the opener assigned and may be null; only the refresh below
                // checks for that.
                Services.addCreatedCallLog(getActivity(), raw, fragment);
                CallLogLab lab = CallLogLab.get(getActivity());
                // The list refresh runs right after the request is handed off, and only when a
                // host fragment was set.
                if (fragment != null) {
                    fragment.updateUI();
                }
                dismiss();


                Toast.makeText(getActivity(), "Call Log Created", Toast.LENGTH_SHORT).show();

            }
        });


        // Return inflated layout.
        return view;
    }
}
