/*
 * Shows a deprecated dialog for one project with its last-modified time, creator and file count,
 * plus buttons for comments, edit, details, delete and archive. onCreate loads the FolderFile by
 * the id that newInstance stored in the arguments, and onCreateView fills the views and wires
 * every button. onResume fixes the window width after the dialog exists. The edit, delete and
 * archive buttons check permission flags and connectivity before calling the web services, and
 * delete also asks for confirmation. The delete button is hidden when the view is created.
 */
package drasara.uda.planroom.Details;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Locale;

import drasara.uda.planroom.Objects.FolderFile;
import drasara.uda.planroom.R;
import drasara.uda.planroom.RetrofitServices.Services;
import drasara.uda.planroom.UI.CommentsActivity;
import drasara.uda.planroom.UI.FilesListFragment;
import drasara.uda.planroom.Utilities.InternetUtils;
import drasara.uda.planroom.WebServices.ProjectServices;
import drasara.uda.planroom.WebServices.SpinnerServices;
import drasara.uda.planroom.labs.FolderFileLab;

@Deprecated
public class ProjectDialogFragment extends DialogFragment{
    /**
     * Same "send_id" value that ProjectDetailFragment uses for the EditProjectActivity extra.
     */
    public static final String SEND_ID = "send_id";
    Button mEditButton;
    Button mDetailsButton;
    Button mCommentButton;
    Button mDeleteButton;
    Button mArchiveButton;
    TextView mTitle;
    TextView mLmod;
    TextView mCreator;
    TextView mFileCount;
    FolderFile mFolderFile;
    /**
     * Static, so newInstance overwrites it for every dialog; the value passed in the most recent
     * call is the one held.
     */
    static FilesListFragment fragment;
    /**
     * ProjectDetailFragment reads this key with getStringExtra and parses it, which is why the
     * details button sends the id as a String.
     */
    private static final String ID_EXTRA_PROJECT = "id_project";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Key must match the one written in newInstance; without those arguments getArguments() is
        // null and this line throws.
        Integer id = (Integer) getArguments().getSerializable("arg_detail_id");
        mFolderFile = FolderFileLab.get(getActivity()).getFolderFile(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.project_dialog_fragment, container, false);
        getDialog().setTitle(mFolderFile.getName());
        // Pattern is month-day-year with 24-hour time and milliseconds, in the device's default
        // locale.
        SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss.SSS", Locale.getDefault());
        mCommentButton = (Button) view.findViewById(R.id.commentButton);
        mEditButton = (Button) view.findViewById(R.id.editButton);
        mDetailsButton = (Button) view.findViewById(R.id.detailsButton);
        mDeleteButton = (Button) view.findViewById(R.id.deleteButton);
        // Hidden at creation; its click listener is still attached further down.
        mDeleteButton.setVisibility(View.GONE);
        mArchiveButton = (Button) view.findViewById(R.id.archiveButton);
        mLmod = (TextView) view.findViewById(R.id.projectDialogLmod);
        mCreator = (TextView) view.findViewById(R.id.projectDialogCreator);
        mFileCount = (TextView) view.findViewById(R.id.projectDialogFileCount);

        String lmodString = getString(R.string.last_modified) + ": " + df.format(mFolderFile.getLastAccessed());
        mLmod.setText(lmodString);
        // Unlike ProjectDetailFragment, creator and file count are shown exactly as returned, with
        // no filtering of null or "null".
        String creatorString = getString(R.string.created_by) + ": " + mFolderFile.getCreatorName();
        mCreator.setText(creatorString);
        String fileString = getString(R.string.files) + ": " + mFolderFile.getNumberOfChildren();
        mFileCount.setText(fileString);

        mCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Unlike the menu action in ProjectDetailFragment, this checks no connectivity and
                // does not finish the host.
                Intent intentToComments = new Intent(getActivity(), CommentsActivity.class);
                intentToComments.putExtra("id_to_comment",
                        mFolderFile.getId());
                intentToComments.putExtra("is_project", true);
                startActivity(intentToComments);
            }
        });

        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mFolderFile.getmEditProject()==0){
                    Toast.makeText(getActivity(), getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (InternetUtils.checkInternetConnection(getActivity())) {
                    Intent intent = new Intent(getActivity(), EditProjectActivity.class);
                    intent.putExtra(SEND_ID, mFolderFile.getId());
                    // As in ProjectDetailFragment, the edit intent is passed to downloadCountries
                    // instead of being started here.
                    SpinnerServices.downloadCountries(getActivity(), intent, null);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });

        mDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ProjectDetailActivity.class);
                intent.putExtra(ID_EXTRA_PROJECT, mFolderFile.getId().toString());

                startActivity(intent);
                // A right-to-left slide replaces the default activity transition.
                getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            }
        });

        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Delete is gated by its own delete flag, separate from the edit flag used by edit
                // and archive.
                if(mFolderFile.getmDeleteProject()==0){
                    Toast.makeText(getActivity(), getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (InternetUtils.checkInternetConnection(getActivity())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getResources().getString(
                            R.string.are_you_sure_you_want_to_delete_this))
                            .setNegativeButton(getResources().getString(R.string.no), null)
                            .setPositiveButton(getResources().getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The name comparison is exact and case-sensitive, so
                                            // only a folder named exactly "My Documents" is
                                            // refused.
                                            if(mFolderFile.getName().equals("My Documents")){
                                                Toast.makeText(getActivity(), "My Documents folder is required.", Toast.LENGTH_LONG).show();
                                            }else{
                                                // If the user name or password was never stored,
                                                // null is passed on.
                                                SharedPreferences prefs = getActivity()
                                                        .getSharedPreferences("user_pref", Context.MODE_PRIVATE);
                                                String user_pref = prefs.getString("user_pref", null);
                                                String password = prefs.getString("password_pref", null);
                                                // ProgressDialog.show creates and displays the
                                                // dialog in one call, and the instance is handed to
                                                // deleteProject.
                                                ProgressDialog progressDialog = ProgressDialog.show(getActivity(), getResources().getString(R.string.deleting), getResources().getString(R.string.working));
                                                String tempid = mFolderFile.getId().toString();
                                                Services.deleteProject(getActivity(), user_pref, password,
                                                        tempid,
                                                        progressDialog);
                                            }
                                        }
                                    }).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });

        mArchiveButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Archiving needs the edit flag, not the delete flag.
                if(mFolderFile.getmEditProject()==0){
                    Toast.makeText(getActivity(), getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (InternetUtils.checkInternetConnection(getActivity())) {
                    ProgressDialog progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getResources().getString(R.string.archiving));
                    progressDialog.show();
                    ProjectServices.changeArchivedStatus(getActivity(), mFolderFile.getId(),
                            getProjectInfo(), true, null, progressDialog, mFolderFile, false);
                } else {
                    Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        // getAttributes returns a WindowManager.LayoutParams, which is why the cast back in
        // setAttributes succeeds. The window must already exist, so this runs in onResume and not
        // in onCreateView.
        ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
        // Width is a fixed 1000 pixels regardless of screen density, while the height wraps the
        // content.
        params.width = 1000;
        params.height=ViewGroup.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes((WindowManager.LayoutParams) params);
        super.onResume();
    }

    /**
     * Besides building the arguments, this stores f in the shared static field.
     */
    public static ProjectDialogFragment newInstance(Integer folderFileId, FilesListFragment f) {
        ProjectDialogFragment dialogFragment = new ProjectDialogFragment();
        fragment = f;
        Bundle bundle = new Bundle();
        bundle.putSerializable("arg_detail_id", folderFileId);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }
    /**
     * Public static copy of ProjectDetailFragment.getProjectInfo with identical output: the
     * URL-encoded IS_ARCHIVED JSON, or an empty string on an encoding exception.
     */
    public static String getProjectInfo(){
        String projectInfo="";
        try{
            projectInfo+=URLEncoder.encode("{\"IS_ARCHIVED\":\"true\"}", "UTF-8");
        }catch (Exception e){
            e.printStackTrace();
        }
        return projectInfo;
    }
}
