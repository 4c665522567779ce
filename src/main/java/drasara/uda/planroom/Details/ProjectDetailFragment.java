/*
 * Shows a read-only summary of one project and gives options-menu actions to edit, comment on or
 * archive it. onCreate resolves the FolderFile from the host activity's intent, and onCreateView
 * then copies each text field into its TextView. A field counts as absent when it is null, empty
 * or the literal text "null", and absent fields leave their TextView unchanged. The edit and
 * archive actions first check the project's edit permission and then connectivity, while comments
 * checks connectivity only.
 */
package drasara.uda.planroom.Details;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;

import drasara.uda.planroom.Objects.FolderFile;
import drasara.uda.planroom.R;
import drasara.uda.planroom.UI.CommentsActivity;
import drasara.uda.planroom.Utilities.InternetUtils;
import drasara.uda.planroom.WebServices.ProjectServices;
import drasara.uda.planroom.WebServices.SpinnerServices;
import drasara.uda.planroom.labs.FolderFileLab;

public class ProjectDetailFragment extends Fragment {

    /**
     * Set in onCreate before onCreateView runs; onCreateView dereferences it without a null check.
     */
    private FolderFile mFolderFile;
    private TextView mNumber;
    private TextView mAddress;
    private TextView mScope;
    private TextView mProjectNameView;
    private TextView mCreator;
    private TextView mType;
    private TextView projectNotes;
    /**
     * Extra key for the project id given to EditProjectActivity; ProjectDialogFragment uses the
     * same "send_id" value.
     */
    private static final String SEND_ID = "send_id";

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.project_detail, container, false);

        mProjectNameView = (TextView) view.findViewById(R.id.project_name_project_detail);
        // The name is the only field written unconditionally.
        mProjectNameView.setText(mFolderFile.getName());

        // The creator view is looked up only inside the check, so with no creator the layout's own
        // text stays.
        if(mFolderFile.getCreatorName()!=null && !mFolderFile.getCreatorName().equals("null") &&
                mFolderFile.getCreatorName().length()>=1){
            mCreator = (TextView) view.findViewById(R.id.creator_name_project_detail);
            mCreator.setText("Created by: " + mFolderFile.getCreatorName());
        }

        // Present parts are joined with newlines and there is never a leading newline: address "12
        // Main", no city, state "OH" and zip "" give "12 Main\nOH".
        String tempAddress = "";
        if (mFolderFile.getAddress() != null && !mFolderFile.getAddress().equals("null") && mFolderFile.getAddress().length()>0) {
            tempAddress = tempAddress + mFolderFile.getAddress();
        }
        if (mFolderFile.getCity() != null && !mFolderFile.getCity().equals("null") && mFolderFile.getCity().length()>0) {
            if (tempAddress.length() < 1) {
                tempAddress = tempAddress + mFolderFile.getCity();
            } else {
                tempAddress = tempAddress + "\n" + mFolderFile.getCity();
            }
        }
        if (mFolderFile.getState() != null && !mFolderFile.getState().equals("null") && mFolderFile.getState().length()>0) {
            if (tempAddress.length() < 1) {
                tempAddress = tempAddress + mFolderFile.getState();
            } else {
                tempAddress = tempAddress + "\n" + mFolderFile.getState();
            }
        }
        if (mFolderFile.getZip() != null && !mFolderFile.getZip().equals("null") && mFolderFile.getZip().length()>0) {
            if (tempAddress.length() < 1) {
                tempAddress = tempAddress + mFolderFile.getZip();
            } else {
                tempAddress = tempAddress + "\n" + mFolderFile.getZip();
            }
        }
        mAddress = (TextView) view.findViewById(R.id.address_project_detail);
        // If every part is absent the address view keeps its layout text.
        if(tempAddress.length()>0){
            mAddress.setText(tempAddress);
        }

        // Only the "null" comparison uses trim(), so " null " is treated as absent, but a scope of
        // only spaces still passes the length check and is shown.
        if (mFolderFile.getScopeOfWork()!=null && !mFolderFile.getScopeOfWork().trim().equals("null")  &&
                mFolderFile.getScopeOfWork().length()>=1) {
            mScope= (TextView) view.findViewById(R.id.scope_project_detail);
            mScope.setText(mFolderFile.getScopeOfWork());
        }

        if (mFolderFile.getProjectType()!=null && !mFolderFile.getProjectType().equals("null")
                && mFolderFile.getProjectType().length()>=1) {
            mType = (TextView) view.findViewById(R.id.type_project_detail);
            // The label is a localized string resource; the number below gets a literal "#" prefix
            // instead.
            String temp = getString(R.string.type)+": "+mFolderFile.getProjectType();
            mType.setText(temp);
        }

        if (mFolderFile.getProjectNumber()!=null && !mFolderFile.getProjectNumber().equals("null")
                && mFolderFile.getProjectNumber().length()>=1) {
            mNumber = (TextView) view.findViewById(R.id.number_project_detail);
            String temp = "#"+mFolderFile.getProjectNumber();
            mNumber.setText(temp);
        }

        if (mFolderFile.getProjectNotes() != null && !mFolderFile.getProjectNotes().equals("null") && mFolderFile.getProjectNotes().length()>0) {
            projectNotes = (TextView)view.findViewById(R.id.projectNotesText);
            projectNotes.setText(mFolderFile.getProjectNotes());
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be an AppCompatActivity; any other host throws
        // ClassCastException here.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(actionBar!=null){
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setElevation(0);
        }

        // "id_project" arrives as text and takes precedence; it is parsed with Integer.parseInt,
        // so non-numeric text throws NumberFormatException. Otherwise the Integer from
        // "update_project_id" is used.
        String id = getActivity().getIntent().getStringExtra("id_project");
        Integer updateId = (Integer)getActivity().getIntent().getSerializableExtra("update_project_id");

        if(id!=null){
            mFolderFile = FolderFileLab.get(getContext()).getFolderFile(Integer.parseInt(id));
        }else{
            mFolderFile = FolderFileLab.get(getContext()).getFolderFile(updateId);
        }

        // Without this call onCreateOptionsMenu is never invoked for this fragment and the menu
        // stays empty.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.project_detail_menu, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.menu_project_detail_edit:
                // An edit flag of 0 blocks the action; returning true marks the click as handled,
                // so the host does not process it further.
                if(mFolderFile.getmEditProject()==0){
                    Toast.makeText(getContext(), getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
                    return true;
                }

                if (InternetUtils.checkInternetConnection(getContext())) {
                    Intent intent = new Intent(getContext(), EditProjectActivity.class);
                    intent.putExtra(SEND_ID, mFolderFile.getId());
                    // The intent is not started here; it is handed to
                    // SpinnerServices.downloadCountries together with the context.
                    SpinnerServices.downloadCountries(getContext(), intent, null);
                } else {
                    Toast.makeText(getContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.menu_project_detail_comments:
                if (InternetUtils.checkInternetConnection(getContext())) {
                    Intent intentToComments = new Intent(getActivity(), CommentsActivity.class);
                    intentToComments.putExtra("id_to_comment",
                            mFolderFile.getId());
                    intentToComments.putExtra("is_project", true);
                    startActivity(intentToComments);
                    // The detail activity is finished after the comments screen is started, so
                    // Back does not return here.
                    getActivity().finish();
                } else {
                    Toast.makeText(getContext(),getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.menu_project_detail_archive:
                if(mFolderFile.getmEditProject()==0){
                    Toast.makeText(getContext(), getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
                    return true;
                }

                if (InternetUtils.checkInternetConnection(getContext())) {
                    // The spinner is shown before the request, and this instance is passed to
                    // changeArchivedStatus together with the project.
                    ProgressDialog progressDialog = new ProgressDialog(getContext());
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getResources().getString(R.string.archiving));
                    progressDialog.show();
                    ProjectServices.changeArchivedStatus(getContext(), mFolderFile.getId(),
                            getProjectInfo(), true, null, progressDialog, mFolderFile, false);
                } else {
                    Toast.makeText(getContext(),getString(R.string.no_internet_connection),Toast.LENGTH_SHORT).show();
                }
                break;
        }
        // Returns true for every item, including ids that no case handles.
        return true;
    }

    /**
     * Builds the archive payload: the JSON object setting IS_ARCHIVED to "true", URL-encoded as
     * UTF-8. On an encoding exception it returns an empty string.
     */
    private String getProjectInfo(){
        String projectInfo="";
        try{
            projectInfo+=URLEncoder.encode("{\"IS_ARCHIVED\":\"true\"}", "UTF-8");
        }catch (Exception e){
            e.printStackTrace();
        }
        return projectInfo;
    }
}
