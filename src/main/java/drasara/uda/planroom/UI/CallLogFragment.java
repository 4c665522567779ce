/*
 * Shows stored call logs in a list, lets the user narrow them by typing a contact name or choosing
 * a contact in a spinner, and copies recent calls from the device's call log for known contacts.
 * updateUI reads the logs from CallLogLab and sorts them. It then either creates the LogAdapter or
 * swaps the adapter's list. callLogs keeps the full sorted list that both filters read, while the
 * adapter's mLogs holds only what is on screen. grabLocalCalls runs when the view is built and
 * READ_CALL_LOG is granted: it walks device calls from newest back to the last saved import time,
 * matches numbers to contacts, skips calls already stored, and hands each new one to
 * Services.addCallLogRefresh as a JSON string. LogHolder draws each row and opens the detail
 * screen on tap.
 */
package drasara.uda.planroom.UI;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import drasara.uda.planroom.Details.CallLogDetailActivity;
import drasara.uda.planroom.Objects.CallLog;
import drasara.uda.planroom.Objects.Contact;
import drasara.uda.planroom.R;
import drasara.uda.planroom.RetrofitServices.Services;
import drasara.uda.planroom.Utilities.CircleTransformation;
import drasara.uda.planroom.labs.CallLogLab;
import drasara.uda.planroom.labs.ContactLab;

public class CallLogFragment extends Fragment {

    /**
     * Key in the "user_pref" shared preferences whose value is a Date.toString() text of the last
     * device import; grabLocalCalls reads it to know where to stop and writes it again when done.
     */
    public static final String LAST_IMPORT_DATE = "last_import_date";

    private EditText contactSearch;
    private RecyclerView mCallLogRecycler;
    /**
     * Set to null in onCreate and in onCreateView, so the next updateUI builds a fresh adapter for
     * the current recycler.
     */
    private LogAdapter mAdapter;
    private TextView noLogs;
    private SwipeRefreshLayout mRefreshButton;

    /**
     * Filled from ContactLab here; the search listener clears it and refills it with matches, and
     * the spinner takes its names from it.
     */
    private List<Contact> contacts;
    /**
     * Full sorted list from the latest updateUI; the search and the contact filter both pick from
     * this list rather than from what the adapter currently shows.
     */
    private List<CallLog> callLogs;

    private int selectedPosition;

    private OnFragmentInteractionListener mListener;

    public CallLogFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment CallLogFragment.
     */
    public static CallLogFragment newInstance(String contactName) {
        // The passed name is kept under "contact_id"; onCreateOptionsMenu later types it into the
        // search box, which filters the list to matching contacts.
        CallLogFragment fragment = new CallLogFragment();
        Bundle args = new Bundle();
        args.putString("contact_id", contactName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the fragment, so logs stored while it was away appear, and the
        // empty-state label is set now that the adapter exists.
        updateUI();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_call_log, container, false);

        contacts = ContactLab.get(getContext()).getContacts();


        noLogs = (TextView) view.findViewById(R.id.no_call_logs);
        mCallLogRecycler = (RecyclerView) view.findViewById(R.id.call_log_recycler);
        mCallLogRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        mRefreshButton = (SwipeRefreshLayout) view.findViewById(R.id.log_refresh);
        // Swipe-to-refresh reloads the server list, resets the spinner to "All Logs", then imports
        // device calls once the server list is in (Services.refreshCallLogs).
        mRefreshButton.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });

        contactSearch = (EditText) view.findViewById(R.id.contact_search);

        contactSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Clearing the box restores the full list held in callLogs.
                if(charSequence.length() == 0){
                    mAdapter.mLogs = callLogs;
                    mAdapter.notifyDataSetChanged();
                }else {
                    // Keeps contacts whose "first last" name or display name contains the typed
                    // text, ignoring case; typing "an" keeps a contact named "Dana Lee" and one
                    // displayed as "Andy".
                    contacts.clear();
                    ContactLab lab = ContactLab.get(getContext());
                    for (Contact contact : lab.getContacts()) {
                        String tempName = contact.getFirstName() + " " + contact.getLastName();
                        if (tempName.toLowerCase().contains(charSequence.toString().toLowerCase()) || contact.getDisplayName().toLowerCase().contains(charSequence.toString().toLowerCase())) {
                            contacts.add(contact);
                        }
                    }

                    // Outer loop is over logs, so the result keeps callLogs' sorted order; a log
                    // is kept when its contact id equals a matching contact's id.
                    List<CallLog> sortedLogs = new ArrayList<>();
                    for (CallLog log : callLogs) {
                        for (Contact contact : contacts) {
                            if (log.getmConId().equals(contact.getId())) {
                                sortedLogs.add(log);
                            }
                        }
                    }
                    mAdapter.mLogs = sortedLogs;
                    mAdapter.notifyDataSetChanged();

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Needed for onCreateOptionsMenu to run, which builds the filter spinner and applies any
        // name passed to newInstance.
        setHasOptionsMenu(true);

        // A view made anew (back from the back stack) needs the adapter on its new recycler. This
        // first call only creates it; the empty-state label is set on the next call, which
        // onResume makes.
        mAdapter = null;
        updateUI();

        // Without READ_CALL_LOG the system prompt is shown with request code 10 and no import runs
        // here; the request goes through the activity, so the answer reaches the activity's
        // permission callback.
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CALL_LOG}, 10);
        }
        else {
            grabLocalCalls();
        }

        return view;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Set in onCreateOptionsMenu; refreshContent moves it back to the first entry.
     */
    Spinner spinner;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.call_log_filter, menu);

        MenuItem filter = menu.findItem(R.id.call_log_filter);
        spinner = (Spinner) filter.getActionView();
        spinner.setPrompt("Filter");

        // The filter item is hidden, so the spinner is built and wired but not shown in the action
        // bar.
        filter.setVisible(false);

        // Entry 0 is "All Logs", so spinner position i stands for contacts.get(i - 1) after the
        // sort below; for example, position 3 picks the third contact in sorted order.
        List<String> contactNames = new ArrayList<>();
        contactNames.add("All Logs");
        Collections.sort(contacts);
        for(Contact contact : contacts){
            contactNames.add(contact.getFirstName() + " " + contact.getLastName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.contact_spinner, contactNames);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // "All Logs" reads a fresh list from CallLogLab and sorts it, instead of reusing
                // callLogs.
                if(i == 0){
                    List<CallLog> tempLog = CallLogLab.get(getContext()).getCallLogs();
                    Collections.sort(tempLog);
                    mAdapter.mLogs = tempLog;
                    mAdapter.notifyDataSetChanged();
                }else{
                    List<CallLog> sortedLogs = new ArrayList<CallLog>();

                    Contact con = contacts.get(i - 1);

                    for (CallLog log : callLogs) {
                        if (log.getmConId().equals(con.getId())) {
                            sortedLogs.add(log);
                        }
                    }
                    mAdapter.mLogs = sortedLogs;
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // If getArguments() throws, the exception is caught and id keeps the empty default, so no
        // search text is set.
        String id = "";
        try {
            id = getArguments().getString("contact_id");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Setting the text fires the TextWatcher above, so the list opens already filtered to that
        // name.
        if (!id.equals("")) {
            contactSearch.setText(id);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The toolbar's up button behaves like the back button.
            case android.R.id.home:
                Activity activityHome = (Activity) getContext();
                activityHome.onBackPressed();
                return true;
        }

        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Reloads and sorts the lab's logs. The first call after a new view only builds and attaches
     * the adapter. Later calls replace the shown list and toggle the "no call logs" label, which
     * also drops any search or contact filter in effect.
     */
    public void updateUI() {
        List<CallLog> logs = CallLogLab.get(getContext()).getCallLogs();
        Collections.sort(logs);
        if (mAdapter == null) {
            mAdapter = new LogAdapter(logs);
            callLogs = logs;
            mCallLogRecycler.setAdapter(mAdapter);
        } else {
            mAdapter.mLogs = logs;
            callLogs = logs;
            if(callLogs.size() < 1){
                noLogs.setVisibility(View.VISIBLE);
            }else {
                noLogs.setVisibility(View.GONE);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * setSelection(0) fires the spinner listener when the selection changes, which shows all logs
     * from the lab.
     */
    public void refreshContent(){
        Services.refreshCallLogs(getContext(), this, mRefreshButton);
        spinner.setSelection(0);
    }

    /**
     * Imports at most 50 recent device calls for known contacts, newest first, stopping at calls
     * older than the saved last-import time. It then records now as the new import time and either
     * shows a toast or reloads the list.
     */
    public void grabLocalCalls(){
        CallLogLab.get(getContext());
        // A refresh comes here too; without the permission the device log can't be read.
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED){
            updateUI();
            return;
        }

        SharedPreferences prefs = getActivity().getSharedPreferences("user_pref", Context.MODE_PRIVATE);

        // An empty or unparseable stored value leaves lastImportDate at epoch 0, so the scan has
        // no time limit and only the 50-row cap applies.
        String lastImport = prefs.getString(LAST_IMPORT_DATE, "");

        // Same layout as Date.toString(), which is how the import time is saved at the end of this
        // method.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");

        Date lastImportDate = new Date();
        lastImportDate.setTime(0);
        try{
            lastImportDate = dateFormat.parse(lastImport);
        }catch (Exception e){
            e.printStackTrace();
        }
        long importEpoch = lastImportDate.getTime();

        // Sorted oldest first, so moveToLast lands on the newest call and moveToPrevious walks
        // back in time.
        Cursor managedCursor = getActivity().getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI, null, null, null, android.provider.CallLog.Calls.DATE + " ASC");

        boolean hasCalls = managedCursor.moveToLast();
        boolean foundALog = false;

        int number = managedCursor.getColumnIndex(android.provider.CallLog.Calls.NUMBER);
        int date = managedCursor.getColumnIndex(android.provider.CallLog.Calls.DATE);
        int duration = managedCursor.getColumnIndex(android.provider.CallLog.Calls.DURATION);
        int type = managedCursor.getColumnIndex(android.provider.CallLog.Calls.TYPE);

        int count = 0;
        // Every contact, not only those left by the last search.
        List<Contact> allContacts = ContactLab.get(getContext()).getContacts();

        // walk the device call log from newest to oldest, at most 50 entries
        if (hasCalls) do{
            // Counted before any check, so rows skipped for an unknown number or as already stored
            // also use up the 50-row limit.
            count ++;
            boolean hasContact = false;
            boolean hasLog = false;
            Contact mContact = new Contact();
            CallLog log = new CallLog();
            String phNum = managedCursor.getString(number);
            String callDate = managedCursor.getString( date );
            // The DATE column holds milliseconds since the epoch, read here as text and parsed to
            // a long.
            Date callDayTime = new Date(Long.valueOf(callDate));
            String callDuration = managedCursor.getString(duration);
            int logType = managedCursor.getInt(type);

            // The same UTC pattern parses stored start times and writes new ones, so both sides
            // are compared in one time scale.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));



            // Rows come newest to oldest, so the first call older than the last import ends the
            // scan; every row after it is older still.
            if(callDayTime.getTime() < importEpoch ){
                break;
            }

            // A number counts only if it equals the contact's phone or mobile string exactly;
            // "555-0100" and "5550100" do not match.
            for(Contact contact : allContacts){
                if(phNum.equals(contact.getPhone()) || phNum.equals(contact.getMobilePhone())){
                    hasContact = true;
                    mContact = contact;
                    break;
                }
            }

            // a stored log starting within the tolerance window counts as the same call
            if(hasContact){
                // A device time matches when it is more than 500 ms before and less than 5000 ms
                // after a stored start. Stored starts have whole seconds, so a call at
                // 12:00:00.800 is stored as 12:00:00 and still matches (800 < 5000). A start that
                // fails to parse is compared as the current time.
                for(CallLog callLog : callLogs){
                    Date logDate = new Date();
                    try {
                        logDate = df.parse(callLog.getmStartTime());
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    long colEpoch = logDate.getTime();
                    long colEpochMax = colEpoch + 5000;
                    long colEpochMin = colEpoch - 500;
                    long androidEpoch = callDayTime.getTime();
                    if(androidEpoch < colEpochMax && androidEpoch > colEpochMin){
                        hasLog = true;
                        break;
                    }
                }
            }

            if(!hasLog && hasContact){

                // Both stay empty if formatting throws, and they are sent that way.
                String logStart = "";
                String logEnd = "";

                Date start = new Date(callDayTime.getTime());

                try {
                    logStart = df.format(start);
                }catch (Exception e){
                    e.printStackTrace();
                }

                // The end is the start plus the duration in seconds times 1000; a 125-second call
                // at 10:00:00 ends at 10:02:05.
                long epochEnd = callDayTime.getTime() + (Integer.parseInt(callDuration) * 1000);

                Date end = new Date(epochEnd);

                try {
                    logEnd = df.format(end);
                }catch (Exception e){
                    e.printStackTrace();
                }

                log.setmEndTime(logEnd);
                log.setmStartTime(logStart);
                log.setmConId(mContact.getId());
                log.setmCallerNumber(phNum);
                log.setmConName(mContact.getFirstName() + " " + mContact.getLastName());
                log.setType(logType);

                // IS_MOBILE is always "true" for these imports, and TYPE carries the device call
                // type read above.
                String raw = "{\"CON_ID\":\"" + log.getmConId() + "\",\"START_TIME\":\"" + log.getmStartTime() + "\",\"END_TIME\":\"" + log.getmEndTime() + "\",\"NUMBER\":\"" + phNum + "\",\"IS_MOBILE\":\"true\",\"TYPE\":\"" + log.getType() + "\"}";

                // One call per newly matched device row; the fragment is passed along with the
                // JSON.
                Services.addCallLogRefresh(getActivity(), raw, this);

                foundALog = true;
            }

        }while(managedCursor.moveToPrevious() && count < 50);

        // Saves the current time, not the newest call's time, and does so even when nothing was
        // imported or the log was empty.
        prefs.edit().putString(LAST_IMPORT_DATE, new Date().toString()).apply();



        // After an import only a toast is shown here; otherwise the list is reloaded right away.
        if(foundALog){
            Toast.makeText(getActivity(), "Call logs from COL contacts imported", Toast.LENGTH_SHORT).show();
        }else{
            updateUI();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * One row of the list: bindContact fills it from a CallLog and remembers the log and its
     * contact, and a tap opens CallLogDetailActivity with both ids.
     */
    private class LogHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private static final String CONTACT_ID = "contact_id";
        private CallLog mLog;
        private Contact mContact;
        private TextView mLogTime;
        private TextView mPhoneNumer;
        private TextView mDuration;
        private ImageView mImagePreview;
        private TextView mlogDate;
        private View contactView;
        private TextView mSubjectTextView;
        private View mSeperator;
        private ImageView callType;
        private RelativeLayout itemBackground;

        public LogHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            mLogTime = (TextView) itemView.findViewById(R.id.log_time);
            mPhoneNumer = (TextView) itemView.findViewById(R.id.log_phone_number);
            mDuration = (TextView) itemView.findViewById(R.id.log_duration);
            mSubjectTextView = (TextView) itemView.findViewById(R.id.list_item_contact_subject_textview);
            mSeperator = itemView.findViewById(R.id.contact_seperator);
            itemBackground = (RelativeLayout) itemView.findViewById(R.id.contact_list_item_layout);
            mImagePreview = (ImageView) itemView.findViewById(R.id.contact_image_list);
            contactView = itemView.findViewById(R.id.whatever);
            callType = (ImageView) itemView.findViewById(R.id.log_type);
        }

        @Override
        public void onClick(View view) {

            if(getActivity() instanceof MainActivity){
                ((MainActivity) getActivity()).hidePasscode = true;
                ((MainActivity) getActivity()).lastFragment = "contacts";
            }


            Intent intent = new Intent(getContext(), CallLogDetailActivity.class);
            intent.putExtra("log_id", mLog.getmId());
            // If mContact is null, the exception is caught and the activity starts without a
            // contact id.
            try {
                intent.putExtra(CONTACT_ID, mContact.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        }

        /**
         * Loads the contact's round picture and fills in the duration, start time, number, name
         * and call-type icon. The contact is looked up in ContactLab by the log's contact id.
         */
        public void bindContact(CallLog log) {

            final int contactid = log.getmConId();

            // First try uses only Picasso's cache (NetworkPolicy.OFFLINE); on a miss the onError
            // callback loads the same image from the network with a placeholder.
            Picasso.with(getContext())
                    .load("http://www.app-host.example/callProfileImageLarge/" + Integer.toString(contactid))
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .transform(new CircleTransformation())
                    .fit()
                    .centerCrop()
                    .into(mImagePreview, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            // try again online if cache failed
                            Picasso
                                    .with(getContext())
                                    .load("http://www.app-host.example/callProfileImageLarge/" + contactid)
                                    .transform(new CircleTransformation())
                                    .fit()
                                    .centerCrop()
                                    .placeholder(R.mipmap.contact)
                                    .into(mImagePreview);
                        }
                    });

            // The separator is hidden on every row.
            mSeperator.setVisibility(View.GONE);

            ContactLab lab = ContactLab.get(getContext());
            Contact contact = lab.getContact(contactid);

            // Stored times are read as UTC and shown in the device's time zone, as in "Mar 5, 2:07
            // PM".
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            SimpleDateFormat formatTo = new SimpleDateFormat("MMM d, h:mm a");
            formatTo.setTimeZone(TimeZone.getDefault());

            // If parsing fails, a time stays at the moment this row was bound, which skews the
            // duration shown.
            Date logDateStart = new Date();
            Date logDateEnd = new Date();

            try {
                logDateStart = format.parse(log.getmStartTime());
                logDateEnd = format.parse(log.getmEndTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Example: 3,725,000 ms gives 5 sec (3725 % 60), 2 min (62 % 60) and 1 hour, shown as
            // "1 hours 2 min 5 sec".
            long diff = logDateEnd.getTime() - logDateStart.getTime();

            long diffSeconds = diff / 1000 % 60;
            long diffMinutes = diff / (60 * 1000) % 60;
            long diffHours = diff / (60 * 60 * 1000);


            if (diffHours > 0) {
                mDuration.setText(diffHours + " hours " + diffMinutes + " min " + diffSeconds + " sec");
            } else {
                mDuration.setText(diffMinutes + " min " + diffSeconds + " sec");
            }



            mPhoneNumer.setText(log.getmCallerNumber());
            mLogTime.setText(formatTo.format(logDateStart));
            mContact = contact;
            mLog = log;
            // If no contact was found, the exception is caught and "Name Unavailable" is shown.
            try {
                mSubjectTextView.setText(mContact.getDisplayName());
            }catch (Exception e){
                e.printStackTrace();
                mSubjectTextView.setText("Name Unavailable");
            }

            int tempType = log.getType();
            // Made visible first because recycled rows may have hidden it for an earlier log of
            // another type.
            callType.setVisibility(View.VISIBLE);

            if(tempType==android.provider.CallLog.Calls.INCOMING_TYPE)
            {
                //the call is incoming so you can display the incoming call image
                callType.setImageDrawable(getResources().getDrawable(R.drawable.call_received));
            }
            else if(tempType==android.provider.CallLog.Calls.OUTGOING_TYPE)
            {
                //the call is outgoing so you can display the outgoing call image
                callType.setImageDrawable(getResources().getDrawable(R.drawable.call_made));
            }
            else if(tempType==android.provider.CallLog.Calls.MISSED_TYPE)
            {
                //the call is missed so you can display the missed call image
                callType.setImageDrawable(getResources().getDrawable(R.drawable.call_missed));
            }
            else
            {
                //the call is of another type so the icon is hidden
                callType.setVisibility(View.GONE);
            }




        }

    }

    private class LogAdapter extends RecyclerView.Adapter<LogHolder> {

        /**
         * The list on screen; the fragment replaces it directly, then calls notifyDataSetChanged.
         */
        public List<CallLog> mLogs;
        /**
         * Maps row positions to true for selected rows; toggleSelection adds or removes one entry.
         */
        private SparseBooleanArray selectedItems;

        public LogAdapter(List<CallLog> logs) {
            // Sorts the given list in place, and it is the same list that updateUI stores in
            // callLogs.
            Collections.sort(logs);
            mLogs = logs;
            selectedItems = new SparseBooleanArray();
        }

        @Override
        public LogHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.list_item_call_log, parent, false);
            return new LogHolder(view);
        }

        @Override
        public void onBindViewHolder(LogHolder holder, int position) {
            CallLog log = mLogs.get(position);
            holder.bindContact(log);
        }

        @Override
        public int getItemCount() {
            return mLogs.size();
        }

        public void toggleSelection(int pos) {
            if (selectedItems.get(pos, false)) {
                selectedItems.delete(pos);
            } else {
                selectedItems.put(pos, true);
            }

        }

        public void clearSelections() {
            selectedItems.clear();
        }

        public int getSelectedItemCount() {
            return selectedItems.size();
        }

        /**
         * SparseBooleanArray keeps keys in ascending order, so positions come back sorted.
         */
        public List<Integer> getSelectedItems() {
            List<Integer> items =
                    new ArrayList<>(selectedItems.size());
            for (int i = 0; i < selectedItems.size(); i++) {
                items.add(selectedItems.keyAt(i));
            }
            return items;
        }
    }
}
