package drasara.uda.planroom.Details;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import drasara.uda.planroom.Objects.CallLog;
import drasara.uda.planroom.Objects.Contact;
import drasara.uda.planroom.Objects.FolderFile;
import drasara.uda.planroom.R;
import drasara.uda.planroom.RetrofitServices.Services;
import drasara.uda.planroom.UI.MainActivity;
import drasara.uda.planroom.Utilities.CircleTransformation;
import drasara.uda.planroom.labs.CallLogLab;
import drasara.uda.planroom.labs.ContactLab;
import drasara.uda.planroom.labs.FolderFileLab;

//  Will show all information about a specific Call Log
public class CallLogDetailFragment extends Fragment{

    // Define local variables and TAG's
    private CallLog mLog;
    private Contact mContact;
    private static final String RETURN_FRAGMENT_CONTACT_DETAIL = "return_fragment_contact_detail";
    private static final String CONTACT_ID_FROM_DETAIL = "id_contact_detail";
    public static final String RETURN_FRAGMENT = "return_fragment";
    private static final int PERMISSION_CALL_PHONE = 7;

    /*  Define some Widgets    */
    private ActionBar mActionBar;
    private TextView mPrimaryPhone;
    private TextView mContactNameView;
    private ImageView mContactIcon;
    private TextView mCompanyName;
    private TextView mNotes;
    private TextView mDate;
    private TextView mDuration;
    private Spinner mProjectName;

    // Load the call log either by its stored id or by the id of a log to update,
    // and the contact if a contact id was passed
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        //    Grab current Activity parent intent with call log id into Integer
        Integer id = (Integer) getActivity().getIntent().getSerializableExtra("log_id");
        // log_id takes precedence; update_log_id is used only when log_id is absent.
        Integer updateId = (Integer) getActivity().getIntent().getSerializableExtra("update_log_id");
        Integer conId = (Integer) getActivity().getIntent().getSerializableExtra("contact_id");

        //     Load call log from the lab to local variable
        if (id != null) {
            mLog = CallLogLab.get(getContext()).getCallLog(id);
        } else{
            mLog = CallLogLab.get(getContext()).getCallLog(updateId);
        }

        //     If we left saved contact id's off, go ahead and leave contact null
        if (conId != null) {
            ContactLab contactLab = ContactLab.get(getContext());
            mContact = contactLab.getContact(conId);
        } else{
            mContact = null;
        }

        //     Set Activity title to the contact name
        // Any failure reading the name, such as a null mLog, leaves the title unchanged instead of
        // failing onCreate.
        try{
            getActivity().setTitle(mLog.getmConName());
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    //    Override default OnCreateView method to customize.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.call_log_detail_scroller, container, false);

        //     Show the title in the action bar
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayShowTitleEnabled(true);
        }

        mContactIcon = (ImageView) v.findViewById(R.id.contact_image);

        //     If contact is null to start, than do not attempt to load the contact image
        if (mContact != null) {
            // First try reads from cache only and skips the memory cache, so no network request is
            // made here.
            Picasso.with(getContext())
                    .load("http://www.files.example/callProfileImageLarge/" + mContact.getId().toString())
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .transform(new CircleTransformation())
                    .fit()
                    .centerCrop()
                    .placeholder(R.mipmap.contact)
                    .into(mContactIcon, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            // Second try is still offline but allows the memory cache; if both
                            // fail the placeholder remains.
                            Picasso.with(getContext())
                                    .load("http://www.files.example/callProfileImageLarge/" + mContact.getId().toString())
                                    .networkPolicy(NetworkPolicy.OFFLINE)
                                    .fit()
                                    .centerCrop()
                                    .placeholder(R.mipmap.contact)
                                    .into(mContactIcon, new Callback() {
                                        @Override
                                        public void onSuccess() {

                                        }

                                        @Override
                                        public void onError() {

                                        }
                                    });
                        }
                    });
        }

        //    Set name view to corresponding name
        mContactNameView = (TextView) v.findViewById(R.id.contact_name);
        try {
            // The fallback text is used only when reading the name throws; a null name is set as
            // is.
            mContactNameView.setText(mLog.getmConName());
        }catch (Exception e){
                mContactNameView.setText("No Name Available");
        }

        //     Hook up the contact company view
        mCompanyName = (TextView) v.findViewById(R.id.contact_company_contact_detail);

        //     Set primary phone view to the caller number of the call log
        mPrimaryPhone = (TextView) v.findViewById(R.id.log_phone_number);
        try {
            mPrimaryPhone.setText(mLog.getmCallerNumber());
        }catch (Exception e){
            e.printStackTrace();
        }

        //     Hook note to note view
        mNotes = (TextView)v.findViewById(R.id.log_notes);
        // Unlike the calls above, this one is unguarded and needs a non-null mLog.
        mNotes.setText(mLog.getmNotes());

        //    Load call duration to view by determining difference between start time and end time
        mDuration = (TextView) v.findViewById(R.id.log_duration);
        // Stored times are parsed as UTC, while the date view uses the device's default zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat formatTo = new SimpleDateFormat("MMM d, h:mm a");
        formatTo.setTimeZone(TimeZone.getDefault());
        SimpleDateFormat formatFinal= new SimpleDateFormat("h:mm a");

        //     Load start time and end time into Date objects before computing difference
        Date logDateStart = new Date();
        Date logDateEnd = new Date();
        try {
            logDateStart = format.parse(mLog.getmStartTime());
            logDateEnd = format.parse(mLog.getmEndTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        //     Compute difference between start and end
        long difference = (logDateEnd.getTime() - logDateStart.getTime());
        // For a difference of 3,725,000 ms these give 1 hour, 2 min, 5 sec. An end before the
        // start yields negative parts.
        long durInSec = (difference/ 1000 )%60;
        long durInMin = (difference/(60 * 1000))%60;
        long durInHour = (difference/(60 * 60 * 1000));

        //     Set duration view based on length of duration
        if (durInHour >= 1) {
            mDuration.setText(durInHour + " hours " + durInMin + " min " + durInSec + "sec");
        } else{
            mDuration.setText(durInMin + " min " + durInSec + " sec ");
        }

        //     Load date into view through SimpleDateFormat
        mDate = (TextView) v.findViewById(R.id.log_date);
        mDate.setText(formatTo.format(logDateStart));

        //     Load project into a spinner list view using an ArrayAdapter
        mProjectName = (Spinner)v.findViewById(R.id.log_project);
        final List<FolderFile> projects = FolderFileLab.get(getContext()).getProjects();
        final List<String> projNames = new ArrayList<>();
        // The placeholder at position 0 offsets every spinner position by one from the projects
        // list.
        projNames.add("Select Project");
        for (FolderFile proj : projects){
            projNames.add(proj.getName());
        }
        ArrayAdapter<String> localDataAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, projNames);
        mProjectName.setAdapter(localDataAdapter);
        mProjectName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 leaves the log's project unchanged. The setSelection below also
                // triggers this, reapplying the current project.
                if (position > 0) {
                    // projNames starts with the "Select Project" entry, projects does not
                    mLog.setmProjectName(projNames.get(position));
                    mLog.setmProjectId(projects.get(position - 1).getId());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Determine selected position by the project id
        int projId =0;
        // A null or empty project id leaves projId at 0, meaning no project.
        if (mLog.getmProjectId() != null && !mLog.getmProjectId().toString().equals("")) {
            projId = mLog.getmProjectId();
        }
        int pos = -1;
        // The last matching index wins; with no match pos stays -1, so the spinner stays on the
        // placeholder.
        for (int i=0; i<projects.size(); i++){
            if (projId == (projects.get(i).getId())){
                pos = i;
            }
        }
        if (projId == 0){
            // With no project the spinner stays on the placeholder.
            mProjectName.setSelected(false);
        } else{
            // Adds one to skip the placeholder entry.
            mProjectName.setSelection(pos + 1);
        }

        return v;
    }

    //    Customize MenuItem in Options Menu to Save the changes or delete the log
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.call_log_detail_menu, menu);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the default branch reports the item as unhandled.
        boolean handled = true;
        switch (item.getItemId()){
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.save_call_log:
                CallLogLab lab = CallLogLab.get(getContext());
                String raw;

                // Notes are copied from the view first, so the local save and the request carry
                // the edited text; the project was already set by the spinner listener.
                mLog.setmNotes(mNotes.getText().toString());
                lab.updateCallLog(mLog);

                // JSONObject.quote escapes the notes. The project id is always wrapped in quotes,
                // so a null id is sent as the string "null".
                raw = "{" +
                        "\"NOTES\":" +
                        JSONObject.quote(mLog.getmNotes()) + "," +
                        "\"PRJ_ID\":" +
                        "\"" + mLog.getmProjectId() + "\"" +
                        "}";

                Services.updateCallLog(getContext(), raw, mLog, "UPDATE");
                Toast.makeText(getContext(), "Saving Call Log", Toast.LENGTH_SHORT).show();
                break;
            case R.id.delete_call_log:
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(getResources().getString(R.string.are_you_sure_you_want_to_delete_this))
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String deleteRaw;

                                CallLogLab logLab = CallLogLab.get(getContext());

                                // The delete request body carries only the log id.
                                deleteRaw = "{" +
                                        "\"ID\":" +
                                        "\"" + mLog.getmId() + "\"" +
                                        "}";
                                // The request is issued with mLog before the log is removed
                                // locally.
                                Services.updateCallLog(getContext(), deleteRaw, mLog, "DELETE");
                                logLab.deleteCallLog(mLog);
                                Intent intent = new Intent(getContext(), MainActivity.class);
                                intent.putExtra(RETURN_FRAGMENT, 1);
                                // Assumes the hosting context is an Activity; Back then leaves
                                // this detail screen.
                                Activity activityHomeDelete = (Activity) getContext();
                                activityHomeDelete.onBackPressed();
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.no), null)
                        .show();
                break;
            default:
                handled = false;
        }
        return handled;
    }
}
