package drasara.uda.planroom.UI;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.github.clans.fab.FloatingActionButton;

import java.net.URLEncoder;
import java.util.List;

import drasara.uda.planroom.Objects.FolderFile;
import drasara.uda.planroom.R;
import drasara.uda.planroom.RetrofitServices.Services;
import drasara.uda.planroom.Utilities.InternetUtils;
import drasara.uda.planroom.WebServices.ProjectServices;
import drasara.uda.planroom.labs.FolderFileLab;

/**
 * Lists the archived projects held in FolderFileLab, refreshes them with pull to refresh, and
 * offers unarchive or delete for each one.
 */
public class ArchiveProjectsFragment extends Fragment {

    //The RecyclerView for the page
    private RecyclerView mRecyclerView;
    //The RecyclerView Adapter for the page
    private ArchiveProjectAdapter mAdapter;
    //The ptr, Swipe to Refresh
    private SwipeRefreshLayout mRefreshButton;
    //Self reference used by the dialog callbacks
    private ArchiveProjectsFragment selfFrag = this;

    /**
     * Credentials are read from this file under the keys "user_pref" and "password_pref".
     */
    private SharedPreferences mPrefs;

    //Called when the fragment is created. Loads the user's preferences.
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mPrefs = getActivity().getSharedPreferences("user_pref", Context.MODE_PRIVATE);  //Get the credentials from the preferences

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.archived_projects_container, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.archive_projects_recycler);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mRefreshButton = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mRefreshButton.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });

        // The null check allows layouts without this button; when it is present it is hidden.
        FloatingActionButton mfab = (FloatingActionButton) view.findViewById(R.id.fab_add_comment);
        if(mfab != null)
            mfab.setVisibility(View.GONE);

        // This must come after mRecyclerView is assigned, because updateUI sets the adapter on it.
        updateUI();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(((AppCompatActivity)getActivity()).getSupportActionBar() != null) {
        }
    }

    //This describes the method that updates the User Interface for the Recycler view and it's sub views.
    public void updateUI(){

        List<FolderFile> files = FolderFileLab.get(getContext()).getArchivedProjects();

        // The first call creates the adapter. Later calls keep the same adapter and swap in the
        // new list.
        if(mAdapter == null) {
            // An empty result gets one placeholder item so the list shows a message. The holder
            // hides the placeholder's buttons.
            if(files.size() == 0) {
                FolderFile nullFolderFile = new FolderFile();
                nullFolderFile.setName(getString(R.string.there_are_no_archived_projects));
                nullFolderFile.setIsNullPlaceholder(true);
                files.add(nullFolderFile);
            }
            mAdapter = new ArchiveProjectAdapter(files);
            mRecyclerView.setAdapter(mAdapter);
        } else {
            if(files.size() == 0) {
                FolderFile nullFolderFile = new FolderFile();
                nullFolderFile.setName(getString(R.string.there_are_no_archived_projects));
                nullFolderFile.setIsNullPlaceholder(true);
                files.add(nullFolderFile);
            }
            // The field is replaced rather than mutated, so from now on the adapter reads the new
            // list.
            mAdapter.mFolderFiles = files;
            mAdapter.notifyDataSetChanged();
        }
    }//End updateUI method

    //This method refreshes the archived projects when pull to refresh is used
    public void refreshContent(){

        //Update data from webservice
        Services.folderFileRefreshArchive(getActivity(), mPrefs.getString("user_pref", ""), mPrefs.getString("password_pref", ""), mRefreshButton, this);
    }


    //A method to get the paramaters required to send a PUT to update a project. This information is used to move the project from archived back to a normal project
    private String getProjectInfo(){
        // Returns the URL-encoded JSON {"IS_ARCHIVED":"false"}, which is
        // %7B%22IS_ARCHIVED%22%3A%22false%22%7D. If encoding throws, it returns an empty string.
        String temp = "";
        try {
            //Converts the fields to a JSON and then encodes them
            temp += URLEncoder.encode("{\"IS_ARCHIVED\":\"false\"}", "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return temp;
    }
    //This class holds a single archived project list item and responds to its options button.
    private class ArchiveProjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * This is reassigned on every bind, so the dialog callbacks act on whichever project the
         * recycled holder shows at click time.
         */
        private FolderFile mFolderFile;//Has a reference to the folder file that it represents
        private TextView mName;
        private ImageView mInfoButton;
        private ImageView mImagePreview;

        //Constructor
        public ArchiveProjectHolder(View itemView){
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.list_item_archive_projects_name);
            mInfoButton = (ImageView) itemView.findViewById(R.id.info_button_archive_project);
            mImagePreview = (ImageView) itemView.findViewById(R.id.list_item_archive_projects_image);
        }

        @Override
        public void onClick(View v){
        }

        //Binds the files to the list items.
        public void bindArchiveProject(FolderFile folderFile){

            mFolderFile = folderFile;

            // Placeholder rows get no options listener, and their icons are hidden.
            if(!folderFile.isNullPlaceholder()) {
                // A holder that last drew the placeholder row shows its hidden views again.
                mInfoButton.setVisibility(View.VISIBLE);
                mImagePreview.setVisibility(View.VISIBLE);
                mName.setText(mFolderFile.getName());

                mInfoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The switch below depends on this order: index 0 unarchives and index 1
                        // deletes.
                        final CharSequence[] items = {
                                getResources().getString(R.string.unarchive_project),
                                "Delete Project"
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(getResources().getString(R.string.archived_projects_options));
                        builder.setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        ProgressDialog progressDialog = new ProgressDialog(getContext());
                                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                        progressDialog.setMessage(getResources().getString(R.string.unarchiving));
                                        progressDialog.show();
                                        FlurryAgent.logEvent("unarchive_project");
                                        // The progress dialog is handed to ProjectServices and is
                                        // not dismissed here.
                                        ProjectServices.changeArchivedStatus(getContext(), mFolderFile.getId(), getProjectInfo(), false, selfFrag, progressDialog, mFolderFile, false);
                                        break;
                                    case 1:
                                        // A value of 0 blocks deletion with a not-permitted
                                        // message. Any other value continues.
                                        if (mFolderFile.getmDeleteProject() == 0) {
                                            Toast.makeText(getActivity(), getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
                                        } else {
                                            // Connectivity is checked before the confirmation
                                            // dialog is shown, so the user is never asked to
                                            // confirm an offline delete.
                                            if(InternetUtils.checkInternetConnection(getActivity())) {
                                                AlertDialog.Builder dialog1 = new AlertDialog.Builder(getActivity());
                                                dialog1.setMessage(getResources().getString(R.string.are_you_sure_you_want_to_delete_this))
                                                        .setNegativeButton(getResources().getString(R.string.no), null)
                                                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                // A project named exactly "My Documents" cannot be
                                                                // deleted. The comparison is case-sensitive.
                                                                if (mFolderFile.getName().equals("My Documents")) {
                                                                    Toast.makeText(getActivity(), getString(R.string.my_documents_required), Toast.LENGTH_LONG).show();
                                                                } else {
                                                                    // Credentials are reread from preferences when the
                                                                    // user confirms, not taken from mPrefs.
                                                                    SharedPreferences prefs = getActivity().getSharedPreferences("user_pref", Context.MODE_PRIVATE);
                                                                    String user_pref = prefs.getString("user_pref", "");
                                                                    String tempid = mFolderFile.getId().toString();
                                                                    String password = prefs.getString("password_pref", "");

                                                                    //Call the webservice method
                                                                    ProgressDialog progress = ProgressDialog.show(getActivity(), getResources().getString(R.string.deleting), getResources().getString(R.string.working));
                                                                    Services.deleteProjectArchive(getActivity(), user_pref, password, tempid, progress, selfFrag);
                                                                }
                                                            }
                                                        }).show();
                                            } else{
                                                Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                        break;
                                }
                            }
                        });
                        builder.show();
                    }
                });
            } else {
                // INVISIBLE keeps the views' space, so the placeholder row keeps the same layout
                // as a real row.
                mInfoButton.setVisibility(View.INVISIBLE);
                mName.setText(mFolderFile.getName());
                mImagePreview.setVisibility(View.INVISIBLE);
            }
        }//End bindArchiveProject method

    }//End ArchiveProjectHolder

    //This is the adapter that creates and binds the view when the ViewHolder needs it.
    //IN: List of Folders that will compose the list.
    private class ArchiveProjectAdapter extends RecyclerView.Adapter<ArchiveProjectHolder>{

        public List<FolderFile> mFolderFiles;//Will be the list of Folders that the adapter display.

        public ArchiveProjectAdapter(List<FolderFile> folderFiles){
            mFolderFiles = folderFiles;
        }//Constructor

        //Creates and binds the view to the Holder.
        @Override
        public ArchiveProjectHolder onCreateViewHolder(ViewGroup parent, int viewType){
            // attachToRoot is false because the RecyclerView attaches item views itself.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_archived_projects, parent, false);
            return new ArchiveProjectHolder(view);
        }

        //Makes it so list items show the data they are supposed to.
        //IN: Holder of the view, and the position of the List item we want the Holder to show.
        @Override
        public void onBindViewHolder(ArchiveProjectHolder holder, int position){
            FolderFile folderFile = mFolderFiles.get(position);
            if(folderFile != null) holder.bindArchiveProject(folderFile);
            else {
                FolderFileLab.get(getContext()).removeArchivedProject(folderFile.getId());
                mFolderFiles.remove(position);
            }
        }

        //Returns the number of items that the list needs to be able to show
        @Override
        public int getItemCount(){return mFolderFiles.size();}

    }//End ArchiveProjectAdapter
}//End ArchiveProjectsFragment class
