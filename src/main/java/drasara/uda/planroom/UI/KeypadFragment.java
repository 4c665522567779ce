/*
 * Runs a dial pad screen that builds a number from key presses, filters the user's contacts by it,
 * places calls and reports each finished call to the server. Digit buttons append to phoneNumber,
 * the field shows it through formatNumber, and each text change refills foundContacts, which the
 * adapter shows below the keypad. The call button or a tapped contact row sends an ACTION_CALL
 * intent, records callStartTime and sets activeCall. A PhoneStateListener registered in
 * onCreateView waits for the idle state while activeCall is set, then builds a JSON string with
 * UTC start and end times, the user from shared preferences and any matched contact, and passes it
 * to Services.addCallLog. The listener is unregistered in onDestroyView.
 */
package drasara.uda.planroom.UI;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import drasara.uda.planroom.Objects.CallLog;
import drasara.uda.planroom.Objects.Contact;
import drasara.uda.planroom.R;
import drasara.uda.planroom.RetrofitServices.Services;
import drasara.uda.planroom.Utilities.CircleTransformation;
import drasara.uda.planroom.labs.CallLogLab;
import drasara.uda.planroom.labs.ContactLab;

public class KeypadFragment extends Fragment {
    /**
     * Raw characters typed or taken from a tapped contact, never formatted; the field shows
     * formatNumber of it. It starts empty, so the first key press gives a one-character number.
     */
    private String phoneNumber = "";
    /**
     * Set just before startActivity in both call paths and read by the idle handler as the call's
     * start.
     */
    private Date callStartTime;
    /**
     * True only from a successful startActivity for a call until the next idle state. Idle events
     * while no call from this screen is pending therefore log nothing.
     */
    private boolean activeCall = false;
    RecyclerView foundContactsRecycler;
    /**
     * The same list object the adapter holds, so the filter clears and refills it in place and
     * then only needs notifyDataSetChanged.
     */
    List<Contact> foundContacts;
    /**
     * Every contact from ContactLab; the filter's source list.
     */
    List<Contact> mContacts;
    ConAdapter adapter;
    ContactLab contactLab;
    PhoneStateListener listener;
    Animation dialSlideUp;
    Animation dialSlideDown;
    Animation slideDown;
    Animation slideOut;
    /**
     * Set by the idle handler when the call ends; it feeds END_TIME and LMOD.
     */
    Date endTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_keypad, container, false);

        // Created before the watcher is attached so onTextChanged always has a list to clear.
        foundContacts = new ArrayList<>();

        final TextView keypadNumberField = (TextView) fragView.findViewById(R.id.current_number);

        // This setText runs before the watcher is attached, so it does not start a filter while
        // mContacts and adapter are still unset.
        keypadNumberField.setText(phoneNumber);



        // The watcher is attached before mContacts and adapter are assigned below; no text change
        // can fire in between, because key presses only arrive after onCreateView returns.
        keypadNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each pass strips dashes, parentheses, plus signs and spaces from each contact's
                // phone and keeps contacts whose stripped number contains phoneNumber. Example:
                // "(555) 123-4567" becomes "5551234567", so typing "123" keeps it and "999" drops
                // it. With an empty phoneNumber, contains("") is true, so every contact with a
                // non-empty phone stays.
                foundContacts.clear();
                for(Contact contact : mContacts){
                    String tempNum = contact.getPhone();
                    if(tempNum!=null) {
                        tempNum = tempNum.replace("-", "");
                        tempNum = tempNum.replace("(","");
                        tempNum = tempNum.replace(")","");
                        tempNum = tempNum.replace("+","");
                        tempNum = tempNum.replace(" ","");
                        // A phone stored as the literal text "null" or one that strips down to
                        // nothing is excluded even though it contains the typed number.
                        if (tempNum.contains(phoneNumber) && !tempNum.equals("null") && !tempNum.equals("")) {
                            foundContacts.add(contact);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Contacts are loaded here, before any key press, so mContacts is set whenever
        // onTextChanged runs.
        contactLab = ContactLab.get(getContext());
        mContacts = contactLab.getContacts();

        // Initial list before anything is typed: each contact with a phone that is neither empty
        // nor the text "null". A null phone throws at getPhone().equals, the exception is caught,
        // and that contact is skipped.
        for(Contact contact : mContacts){
            try{
                if(!contact.getPhone().equals("") && !contact.getPhone().equals(null) && !contact.getPhone().equals("null")){
                foundContacts.add(contact);
            }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        // The adapter wraps foundContacts itself, not a copy, so later in-place changes show after
        // notifyDataSetChanged.
        adapter = new ConAdapter(foundContacts);

        foundContactsRecycler = (RecyclerView) fragView.findViewById(R.id.found_contacts);
        foundContactsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        foundContactsRecycler.setAdapter(adapter);

        // Records a call log once a call started from this screen has ended
        listener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                // Only CALL_STATE_IDLE acts; ringing and off-hook states fall through to default
                // and change nothing.
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        if(activeCall) {
                            // activeCall is cleared at once, so a second idle event for the same
                            // call builds no second log.
                            endTime = new Date();
                            activeCall = false;
                            // The user id comes from key "id_pref" with default 0, and the email
                            // from key "user_pref" with default "".
                            SharedPreferences prefs = getContext().getSharedPreferences("user_pref", Context.MODE_PRIVATE);
                            int userId = prefs.getInt("id_pref", 0);
                            String email = prefs.getString("user_pref", "");
                            ContactLab contactLab = ContactLab.get(getContext());

                            // Only the caller number and type are read back from this object into
                            // the JSON below; its other setters fill the object but do not reach
                            // the request.
                            CallLog log = new CallLog();
                            final SimpleDateFormat formatter = new SimpleDateFormat();
                            log.setmStartTime(callStartTime.toString());
                            log.setmEndTime(endTime.toString());
                            // The number is formatted for the device locale's country; this
                            // formatted string is what the contact lookup compares against and
                            // what NUMBER carries.
                            log.setmCallerNumber(formatNumber(phoneNumber));
                            log.setmIsMobile(true);

                            log.setmCreatedBy(userId);
                            log.setmCreator(email);
                            log.setmLmodDate(endTime.toString());
                            log.setmLmodBy(userId);
                            log.setmLmodName(email);
                            // Android's call-log constant for an outgoing call, sent as TYPE.
                            log.setType(android.provider.CallLog.Calls.OUTGOING_TYPE);

                            // Start and end are sent in UTC with no zone suffix. Example: a call
                            // started at 14:05:30 local time in a UTC+2 zone gives START_TIME
                            // "...T12:05:30".
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            df.setTimeZone(TimeZone.getTimeZone("UTC"));
                            String startUtc = df.format(callStartTime);
                            String endUtc = df.format(endTime);

                            // Look up the contact by exact string comparison with the dialed
                            // number as formatted, so differently formatted numbers do not match.
                            // If several contacts match, the last one wins. A contact whose phone
                            // is null throws and is skipped.
                            List<Contact> contacts = contactLab.getContacts();
                            Contact contact = new Contact();
                            // conId 0 stands for no match and picks the JSON branch below, so a
                            // contact whose id is 0 is sent as if unmatched.
                            int conId = 0;
                            String conName = "";
                            for (Contact con : contacts) {
                                try {
                                    if (con.getPhone().equals(log.getmCallerNumber())) {
                                        conId = con.getId();
                                        conName = con.getFirstName() + " " + con.getLastName();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            String raw;

                            // The unmatched branch omits CON_ID and CON_NAME. Email goes through
                            // JSONObject.quote, which adds the quotes and escapes quotes and
                            // backslashes inside it. The other values are spliced in as quoted
                            // strings, including IS_MOBILE "true" and the numeric TYPE. LMOD uses
                            // Date.toString in the device time zone, unlike the UTC start and end.
                            if(conId == 0){
                                raw = "{" + "\"CREATED_BY\":\"" + userId + "\"" + "," + "\"CREATED_NAME\":" + JSONObject.quote(email) + "," + "\"START_TIME\":\"" + startUtc + "\"" + "," +
                                        "\"END_TIME\":\"" + endUtc + "\"" + "," + "\"NUMBER\":\"" +
                                        log.getmCallerNumber() + "\"" + "," +
                                        "\"IS_MOBILE\":\"" + ("true") + "\"" + "," +
                                        "\"LMOD\":\"" + endTime.toString() + "\"" + "," +
                                        "\"LMOD_BY\":\"" + userId + "\"" + "," +
                                        "\"LMOD_NAME\":" + JSONObject.quote(email) + "," +
                                        "\"TYPE\":\"" + log.getType() + "\"" +
                                        "}";
                            } else {
                                // The matched branch adds CON_ID and CON_NAME, the name built as
                                // first name, a space, then last name and escaped by
                                // JSONObject.quote like the email.
                                raw = "{" + "\"CREATED_BY\":\"" + userId + "\"" + "," +
                                        "\"CREATED_NAME\":" + JSONObject.quote(email) + "," +
                                        "\"CON_ID\":\"" + conId + "\"" + "," +
                                        "\"CON_NAME\":" + JSONObject.quote(conName) + "," +"\"START_TIME\":\"" + startUtc + "\"" + "," +
                                        "\"END_TIME\":\"" + endUtc + "\"" + "," + "\"NUMBER\":\"" +
                                        log.getmCallerNumber() + "\"" + "," +
                                        "\"IS_MOBILE\":\"" + (true) + "\"" + "," +
                                        "\"LMOD\":\"" + endTime.toString() + "\"" + "," +
                                        "\"LMOD_BY\":\"" + userId + "\"" + "," +
                                        "\"LMOD_NAME\":" + JSONObject.quote(email) + "," +
                                        "\"TYPE\":\"" + log.getType() + "\"" +
                                        "}";

                            }

                                // The server's copy of the log is what the lab stores.
                                Services.addCallLog(getContext(), raw);

                        }
                        break;
                    default:
                        break;
                }
            }


        };

        // Registration happens each time the view is created and is undone in onDestroyView, so
        // one listener is active per live view.
        TelephonyManager TelephonyMgr =(TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        TelephonyMgr.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);


        LinearLayout button1 = (LinearLayout) fragView.findViewById(R.id.dialpad_1);
        LinearLayout button2 = (LinearLayout) fragView.findViewById(R.id.dialpad_2);
        LinearLayout button3 = (LinearLayout) fragView.findViewById(R.id.dialpad_3);
        LinearLayout button4 = (LinearLayout) fragView.findViewById(R.id.dialpad_4);
        LinearLayout button5 = (LinearLayout) fragView.findViewById(R.id.dialpad_5);
        LinearLayout button6 = (LinearLayout) fragView.findViewById(R.id.dialpad_6);
        LinearLayout button7 = (LinearLayout) fragView.findViewById(R.id.dialpad_7);
        LinearLayout button8 = (LinearLayout) fragView.findViewById(R.id.dialpad_8);
        LinearLayout button9 = (LinearLayout) fragView.findViewById(R.id.dialpad_9);
        LinearLayout button0 = (LinearLayout) fragView.findViewById(R.id.dialpad_0);
        LinearLayout buttonAsterisk = (LinearLayout) fragView.findViewById(R.id.dialpad_asterisk);
        LinearLayout buttonPound = (LinearLayout) fragView.findViewById(R.id.dialpad_pound);

        ImageView callButton = (ImageView) fragView.findViewById(R.id.start_call);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // callStartTime is stamped before startActivity. activeCall is set only when
                // startActivity returns without ActivityNotFoundException, so a device with no
                // dialer gets a toast and leaves no pending log.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:"+phoneNumber));

                callStartTime = new Date();

                try {
                    startActivity(callIntent);
                    activeCall = true;
                } catch (ActivityNotFoundException activityException) {
                    Toast.makeText(getContext(), "No Phone Found", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Each key appends its character to the raw number and redisplays it formatted, which
        // fires the watcher and refilters. Example: "55" plus a press on 5 gives "555".
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumber = phoneNumber + "1";
                keypadNumberField.setText(formatNumber(phoneNumber));
            }
        });

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumber = phoneNumber + "2";
                keypadNumberField.setText(formatNumber(phoneNumber));
            }
        });

        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumber = phoneNumber + "3";
                keypadNumberField.setText(formatNumber(phoneNumber));
            }
        });

        button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumber = phoneNumber + "4";
                keypadNumberField.setText(formatNumber(phoneNumber));
            }
        });

        button5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumber = phoneNumber + "5";
                keypadNumberField.setText(formatNumber(phoneNumber));
            }
        });

        button6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumber = phoneNumber + "6";
                keypadNumberField.setText(formatNumber(phoneNumber));
            }
        });

        button7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumber = phoneNumber + "7";
                keypadNumberField.setText(formatNumber(phoneNumber));
            }
        });

        button8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumber = phoneNumber + "8";
                keypadNumberField.setText(formatNumber(phoneNumber));
            }
        });

        button9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumber = phoneNumber + "9";
                keypadNumberField.setText(formatNumber(phoneNumber));
            }
        });

        button0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumber = phoneNumber + "0";
                keypadNumberField.setText(formatNumber(phoneNumber));
            }
        });

        // Star and pound are appended like digits; formatNumber returns the raw string whenever
        // the platform formatter gives null.
        buttonAsterisk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumber = phoneNumber + "*";
                keypadNumberField.setText(formatNumber(phoneNumber));
            }
        });

        buttonPound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumber = phoneNumber + "#";
                keypadNumberField.setText(formatNumber(phoneNumber));
            }
        });

        ImageView backspace = (ImageView) fragView.findViewById(R.id.backspace);

        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The length check makes a press on an empty number do nothing, so substring never
                // gets an end index of -1. Example: "5551" becomes "555".
                if (phoneNumber.length() > 0)
                {
                    phoneNumber = phoneNumber.substring(0, phoneNumber.length() - 1);
                    keypadNumberField.setText(formatNumber(phoneNumber));
                }
            }
        });

        backspace.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The first pass empties the number, which ends the loop; an already empty number
                // skips the body and leaves the field as it is.
                for(int i = 0; i < phoneNumber.length(); i++) {
                    phoneNumber = "";
                    keypadNumberField.setText(phoneNumber);
                }
                // Returning false leaves the long press unconsumed, so the click that follows runs
                // too, and it finds an empty number and does nothing.
                return false;
            }
        });


        return fragView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener goes with the view that registered it; the next view registers its own.
        TelephonyManager TelephonyMgr =(TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        TelephonyMgr.listen(listener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Shows the view with the slide-up animation when it is invisible and a number has been typed,
     * and hides it with slide-down when it is visible and the number is empty. Every other
     * combination leaves it unchanged.
     */
    public void setDialActive(View view){

        if (view.getVisibility() == View.INVISIBLE && phoneNumber.length()>0) {
            view.startAnimation(dialSlideUp);
            view.setVisibility(view.VISIBLE);
        } else if (view.getVisibility() == view.VISIBLE && phoneNumber.length() == 0) {
            view.startAnimation(dialSlideDown);
            view.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * On Lollipop and later the caller's country code guides formatting; older versions use the
     * one-argument formatter. A null result falls back to the input, so the method never returns
     * null for a non-null number.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static String formatNumberSimple(String number, String countryCode) {
        String formattedNumber;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            formattedNumber = PhoneNumberUtils.formatNumber(number, countryCode);
        } else {
            formattedNumber = PhoneNumberUtils.formatNumber(number);
        }
        if (formattedNumber == null) formattedNumber = number;
        return formattedNumber;
    }

    /**
     * Same rule as formatNumberSimple, with the country taken from the activity's locale. It calls
     * getActivity, so it is only usable while the fragment is attached.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private String formatNumber(String phoneNumber) {
        String formattedNumber;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Locale locale = getActivity().getResources().getConfiguration().locale;
            formattedNumber = PhoneNumberUtils.formatNumber(phoneNumber, locale.getCountry());
        } else {
            formattedNumber = PhoneNumberUtils.formatNumber(phoneNumber);
        }
        if (formattedNumber == null) formattedNumber = phoneNumber;
        return formattedNumber;
    }

    /**
     * One contact row: it shows the name, the stored phone and a round profile image, and a tap on
     * the row dials that contact.
     */
    private class ConHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private static final String CONTACT_ID = "contact_id";
        private TextView mSubjectTextView, mPhoneNumer;
        private View mSeperator;
        private Contact mContact;
        private ImageView mImagePreview;
        private RelativeLayout itemBackground;
        private View contactView;



        public ConHolder(View itemView) {
            super(itemView);

            // The whole row is the click target, with this holder as its listener.
            itemView.setOnClickListener(this);

            mPhoneNumer = (TextView) itemView.findViewById(R.id.log_phone_number);
            mSubjectTextView = (TextView) itemView.findViewById(R.id.list_item_contact_subject_textview);
            mSeperator = itemView.findViewById(R.id.contact_seperator);
            itemBackground = (RelativeLayout) itemView.findViewById(R.id.contact_list_item_layout);
            mImagePreview = (ImageView) itemView.findViewById(R.id.contact_image_list);
            contactView = itemView.findViewById(R.id.whatever);


        }

        @Override
        public void onClick(View v) {


            // Dials the contact's stored phone as-is, which becomes the number the idle handler
            // logs. The same activeCall and callStartTime fields are shared with the keypad call
            // button, so the idle handler logs this call too.
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:"+mContact.getPhone()));
            // phoneNumber takes the contact's stored phone unformatted; the idle handler later
            // formats it for NUMBER and for the contact match.
            phoneNumber = mContact.getPhone();

            callStartTime = new Date();

            try {
                startActivity(callIntent);
                activeCall = true;
            } catch (ActivityNotFoundException activityException) {
                Toast.makeText(getContext(), "No Phone Found", Toast.LENGTH_SHORT).show();
            }

        }


        public void bindContact(Contact contact) {

            // The id is held in a final local so the anonymous Callback can reuse it for the
            // retry.
            final int contactid = contact.getId();
            // Try the cached image first, then fall back to loading it from the network
            Picasso.with(getContext())
                    .load("http://www.planroom.example/callProfileImageLarge/" + Integer.toString(contactid))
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
                            // The retry drops the offline-only policy, so the image may come from
                            // the network, with the contact placeholder shown until it loads.
                            Picasso.with(getContext())
                                    .load("http://www.planroom.example/callProfileImageLarge/" + contactid)
                                    .transform(new CircleTransformation())
                                    .fit()
                                    .centerCrop()
                                    .placeholder(R.mipmap.contact)
                                    .into(mImagePreview);
                        }
                    });
            // The separator is hidden on every row this adapter binds.
            mSeperator.setVisibility(View.GONE);
            ContactLab.get(getContext());
            mPhoneNumer.setText(contact.getPhone());
            // mContact is replaced on each bind, so a recycled holder's click always dials the
            // contact it currently shows.
            mContact = contact;
            // If getDisplayName throws, the row shows "Name Unavailable" instead of leaving the
            // previous row's name.
            try {
                mSubjectTextView.setText(mContact.getDisplayName());
            } catch (Exception e) {
                e.printStackTrace();
                mSubjectTextView.setText("Name Unavailable");
            }

        }
    }


    /**
     * Supplies rows from foundContacts and keeps a selection set of positions that none of the
     * methods shown here reads.
     */
    private class ConAdapter extends RecyclerView.Adapter<ConHolder> {

        public List<Contact> adapterContacts = new ArrayList<Contact>();
        private SparseBooleanArray selectedItems;

        public ConAdapter(List<Contact> contacts) {
            // The constructor replaces the field's initial empty list with the caller's list
            // object.
            adapterContacts = contacts;
            selectedItems = new SparseBooleanArray();
        }

        @Override
        public ConHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.list_item_call_log, parent, false);
            return new ConHolder(view);
        }

        @Override
        public void onBindViewHolder(ConHolder holder, int position) {

            Contact con = adapterContacts.get(position);
            holder.bindContact(con);
        }

        @Override
        public int getItemCount() {
            // A null list gives zero rows instead of throwing.
            return adapterContacts == null ? 0 : adapterContacts.size();
        }


        /**
         * Deleting rather than storing false keeps the array holding only selected positions, so
         * its size equals the selection count.
         */
        public void toggleSelection(int pos) {
            if (selectedItems.get(pos, false)) {
                selectedItems.delete(pos);
            }
            else {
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
         * SparseBooleanArray keeps its keys sorted, so positions come back in ascending order.
         * Example: toggling 5 then 2 gives [2, 5].
         */
        public List<Integer> getSelectedItems() {
            List<Integer> items = new ArrayList<Integer>(selectedItems.size());
            for (int i=0; i<selectedItems.size(); i++){
                items.add(selectedItems.keyAt(i));
            }
            return items;
        }



    }

}
