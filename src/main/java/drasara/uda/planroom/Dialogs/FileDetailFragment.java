/*
 * Shows a dialog with one file's details (creator, size, dates) and buttons to share it with
 * clients, comment on it, delete, rename, download, download a photo externally, or move it.
 * newInstance stores the list fragment and file list in static fields and puts the file id in the
 * arguments; onCreate then loads the FolderFile from FolderFileLab into the static mFolderFile,
 * and every click handler works on that record. Edits are written to FolderFileLab first, then
 * sent to the server through Services or FileServices, after which the list fragment is refreshed.
 * newInstance must run before the dialog is shown, since the handlers use the static fragment and
 * mFiles.
 */
package drasara.uda.planroom.Dialogs;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.NotificationCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import drasara.uda.planroom.Objects.FolderFile;
import drasara.uda.planroom.R;
import drasara.uda.planroom.RetrofitServices.Services;
import drasara.uda.planroom.UI.CommentsActivity;
import drasara.uda.planroom.UI.FileChooserDialog;
import drasara.uda.planroom.UI.FilesListFragment;
import drasara.uda.planroom.WebServices.FileServices;
import drasara.uda.planroom.labs.FolderFileLab;

@Deprecated
public class FileDetailFragment extends DialogFragment {

    /**
     * Bundle key under which newInstance stores the file id that onCreate reads back.
     */
    private static final String ARG_DETAIL_ID = "arg_detail_id";
    private static final String ID_EXTRA_TO_CHOOSER = "id_to_chooser";

    /**
     * Static, so it is shared by every instance; the last onCreate to run decides which file all
     * open handlers act on.
     */
    private static FolderFile mFolderFile;
    /**
     * List fragment set by newInstance; used for the delete progress dialog, for refreshing after
     * a rename, and as the owner passed to the move chooser.
     */
    private static FilesListFragment fragment;

    private TextView mCreator;
    private TextView mSize;
    private TextView mLmod;
    private TextView mDateCreated; //shows the modified date as the created date
    private Button mDownload;
    private Button mMoveButton;
    private Button mDelete;
    private Button mRename;
    private Button mClientCopy;
    private Button mCommentButton;
    private Button mDownloadExternal;
    /**
     * Updated on every edit of the rename field, including the prefill, and read when Save is
     * pressed.
     */
    private String renameTextString; //text string for renaming prompt
    /**
     * File list passed through to FileChooserDialog when moving; set by newInstance.
     */
    static List<FolderFile> mFiles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires arguments built by newInstance; the id is stored as a Serializable Integer.
        Integer id = (Integer) getArguments().getSerializable(ARG_DETAIL_ID);
        mFolderFile = FolderFileLab.get(getContext()).getFolderFile(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.file_detail_dialog, container, false);
        // The title joins name and extension directly, so any separator must already be part of
        // one of them.
        getDialog().setTitle(mFolderFile.getName() + mFolderFile.getExt());

        // Used only for the last-accessed text below, with millisecond precision in the device
        // locale.
        SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss.SSS", Locale.getDefault());

        mMoveButton = (Button) view.findViewById(R.id.move_button_file_detail);

        mClientCopy = (Button) view.findViewById(R.id.copy_clien_link);
        mClientCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing happens once; a file already flagged only gets a toast.
                if(!mFolderFile.isSharedWithClients()) {

                    int parentProject = mFolderFile.getProjectId();
                    FolderFileLab folderFileLab = FolderFileLab.get(getContext());

                    // The file's project is looked up by getProjectId, and its children are
                    // searched for the first one flagged as the client folder.
                    FolderFile parent = folderFileLab.getFolderFile(parentProject);
                    List<Integer> children = parent.getChildren();
                    FolderFile clientLinkFiles = null;
                    for (Integer i : children) {
                        FolderFile temp = folderFileLab.getFolderFile(i);
                        if (temp.isClientFolder()) {
                            clientLinkFiles = temp;
                            break;
                        }
                    }

                    // With no client folder in the project, the share flag is left unchanged and
                    // nothing is sent to the server.
                    if (clientLinkFiles == null) {
                        Toast.makeText(getContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    mFolderFile.setIsSharedWithClients(true);
                    folderFileLab.updateFolderFile(mFolderFile);
                    // The boolean is written inside quotes, so the server receives the string
                    // "true" rather than a JSON boolean.
                    String raw = "{\"SHARED_WITH_CLIENTS\":\"" + mFolderFile.isSharedWithClients() + "\"}";
                    Services.updateFileClientLink(getContext(), mFolderFile.getId().toString(), raw);
                    Toast.makeText(getContext(), "File Copied", Toast.LENGTH_SHORT).show();
                }
                else{
                    Toast.makeText(getContext(), getString(R.string.already_client), Toast.LENGTH_SHORT).show();
                }
            }
        });



        mCommentButton = (Button) view.findViewById(R.id.comment_file_detail);
        mCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intentToComments = new Intent(getActivity(),CommentsActivity.class);
                // CommentsActivity gets the file id and is_project=false, so it treats the target
                // as a file rather than a project.
                intentToComments.putExtra("id_to_comment", mFolderFile.getId());
                intentToComments.putExtra("is_project", false);
                startActivity(intentToComments);
                getDialog().dismiss();
            }
        });

        mCreator = (TextView) view.findViewById(R.id.creator_name_file_detail);
        if (mFolderFile.getCreatorName() != null){
            mCreator.setText(String.valueOf(mFolderFile.getCreatorName()));
        }

        mSize = (TextView) view.findViewById(R.id.size_file_detail);
        if (mFolderFile.getSize() != null){
            // The size is narrowed with intValue() before being formatted by readableFileSize.
            mSize.setText(readableFileSize(mFolderFile.getSize().intValue()));
        }

        mLmod = (TextView) view.findViewById(R.id.lmod_file_detail);
        if (mFolderFile.getLastAccessed() != null) {
            // This last-accessed text is replaced by the modified-date text set in the branch
            // below.
            mLmod.setText(String.valueOf(df.format(mFolderFile.getLastAccessed())));
        }

        //getModifiedDate for last modified
        Date date = mFolderFile.getModifiedDate();
        Date before = new Date();
        // Same-day test compares year, month and day fields in the default time zone; the modified
        // date must not be null.
        if(date.getYear() == before.getYear() && date.getMonth() == before.getMonth() && date.getDate() == before.getDate() ){
            // KK is the 0-11 hour, so 14:05 today shows as "02:05 PM" and 12:30 shows as "00:30
            // PM".
            SimpleDateFormat sdf = new SimpleDateFormat("KK:mm a");
            Calendar cal = Calendar.getInstance();
            TimeZone tz = cal.getTimeZone();
            sdf.setTimeZone(tz);
            String localTime = getString(R.string.last_modified) + ": "+ sdf.format(date);
            mLmod.setText(localTime);
        }else{
            // Any other day gets the date too, e.g. 3 March 2021 at 09:15 becomes "03/03/21 09:15
            // AM".
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy KK:mm a");
            Calendar cal = Calendar.getInstance();
            TimeZone tz = cal.getTimeZone();
            sdf.setTimeZone(tz);
            String localTime = getString(R.string.last_modified) + ": "+ sdf.format(date);
            mLmod.setText(localTime);

        }


        mDateCreated = (TextView) view.findViewById(R.id.created_file_detail);
        // Re-reads the modified date and re-takes the current time so the created-on text uses the
        // same same-day rule as the line above.
        date = mFolderFile.getModifiedDate();
        before = new Date();
        if(date.getYear() == before.getYear() && date.getMonth() == before.getMonth() && date.getDate() == before.getDate() ){
            SimpleDateFormat sdf = new SimpleDateFormat("KK:mm a");
            Calendar cal = Calendar.getInstance();
            TimeZone tz = cal.getTimeZone();
            sdf.setTimeZone(tz);
            String localTime = getString(R.string.created_on) + ": "+ sdf.format(date);
            mDateCreated.setText(localTime);
        }else{
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy KK:mm a");
            Calendar cal = Calendar.getInstance();
            TimeZone tz = cal.getTimeZone();
            sdf.setTimeZone(tz);
            String localTime = getString(R.string.created_on) + ": "+ sdf.format(date);
            mDateCreated.setText(localTime);
        }

        mDelete = (Button) view.findViewById(R.id.delete_button_file_detail);
        mDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Client folders and client upload folders are refused even when the delete
                // permission is set.
                if (mFolderFile.getmDeleteFile() == 0 || mFolderFile.isClientFolder() || mFolderFile.isClientUploadFolder()) { //if deleting is not permitted
                    Toast.makeText(getContext(), getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
                }
                else {
                    // The detail dialog closes before the confirmation opens, so only the
                    // confirmation stays on screen.
                    getDialog().dismiss();
                    AlertDialog.Builder deleteWarning = new AlertDialog.Builder(getContext());
                    deleteWarning.setMessage(getResources().getString(R.string.are_you_sure_you_want_to_delete_this));
                    deleteWarning.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Uses the list fragment's context rather than this dialog's, since
                            // this dialog has already been dismissed by the time Yes is pressed.
                            ProgressDialog progressDialog = new ProgressDialog(fragment.getContext());
                            progressDialog.setMessage(fragment.getActivity().getString(R.string.deleting));
                            progressDialog.show();
                            //delete from server
                            FileServices.deleteFile(fragment.getContext(), mFolderFile, fragment, progressDialog, true);
                        }
                    }).setNegativeButton(getResources().getString(R.string.no), null).show();
                }
            }
        });

        mRename = (Button) view.findViewById(R.id.rename_button_file_detail);
        mRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same permission rule as delete, but based on the edit flag.
                if (mFolderFile.getmEditFile() == 0 || mFolderFile.isClientFolder() || mFolderFile.isClientUploadFolder()) { //if editing is not permitted
                    Toast.makeText(getContext(),getString(R.string.not_permitted),Toast.LENGTH_SHORT).show();
                }
                else {
                    getDialog().dismiss();
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    // Photos and videos get the file title; any other item gets the folder title.
                    if (mFolderFile.isPhoto() || mFolderFile.isVideo()) {
                        alertDialog.setTitle(getResources().getString(R.string.rename_file));
                    } else {
                        alertDialog.setTitle(getResources().getString(R.string.rename_folder));
                    }

                    alertDialog.setMessage(getResources().getString(R.string.what_do_you_want_the_new_name_to_be));

                    final EditText input = new EditText(getActivity());
                    input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // SHOW_FORCED toggles the keyboard on; the Save and Cancel handlers toggle it
                    // again to hide it.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    input.requestFocus();
                    input.setSelectAllOnFocus(true);
                    // The name is prefilled after the watcher is attached, so Save on the unchanged
                    // name keeps it. The empty-name branch below is taken only for an emptied field.
                    input.addTextChangedListener(new TextWatcher() {

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            renameTextString = s.toString();
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count,
                                                      int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });

                    // Setting the text fires onTextChanged, so renameTextString starts as the
                    // current name.
                    input.setText(mFolderFile.getName());
                    alertDialog.setView(input);
                    alertDialog.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            boolean isDuplicateName = false;
                            FolderFileLab fileLab = FolderFileLab.get(getContext());
                            FolderFile curParent = fileLab.getFolderFile(mFolderFile.getParent());

                            // A sibling counts as a duplicate only if it matches the new name and
                            // the file's current name differs from it; renaming "A" to "B" next to
                            // an existing "B" is refused, while saving "A" unchanged is allowed.
                            List<Integer> childnames = curParent.getChildren();
                            for(int id : childnames){
                                String curName = fileLab.getFolderFile(id).getName();
                                if(curName.equals(renameTextString) && !curName.equals(mFolderFile.getName())){
                                    isDuplicateName = true;
                                }
                            }
                            // An empty field is handled before the duplicate check, so the default
                            // name is stored even if a sibling already has it.
                            if(renameTextString == null || !(renameTextString.length() >= 1)){
                                if (mFolderFile.isPhoto() || mFolderFile.isVideo()) {
                                    mFolderFile.setName("New File");
                                }else{
                                    mFolderFile.setName("New Folder");
                                }
                                mFolderFile.setModifiedDate(new Date());
                                FolderFileLab.get(getContext()).updateFolderFile(mFolderFile);
                                // Fixed default names need no escaping, so the JSON is built by
                                // plain concatenation.
                                String raw = "{\"NAME\":\"" + mFolderFile.getName() + "\"}";
                                Services.updateFile(alertDialog.getContext(), mFolderFile.getId().toString(), raw);
                                renameTextString = null;
                                // After a successful rename the stored text is cleared and the
                                // list is redrawn from FolderFileLab.
                                fragment.updateUI();
                            } else if(isDuplicateName){
                                Toast.makeText(fragment.getContext(), getString(R.string.duplicate_file_name_toast), Toast.LENGTH_SHORT).show();
                            } else {
                                mFolderFile.setName(renameTextString);
                                mFolderFile.setModifiedDate(new Date());
                                FolderFileLab.get(getContext()).updateFolderFile(mFolderFile);
                                // JSONObject.quote escapes the user's text, so a name like a"b is
                                // sent as "a\"b" and the body stays valid JSON.
                                String raw = "{\"NAME\":" + JSONObject.quote(mFolderFile.getName()) + "}";
                                Services.updateFile(alertDialog.getContext(), mFolderFile.getId().toString(), raw);
                                renameTextString = null;
                                fragment.updateUI();
                            }
                            // Runs after all three branches, hiding the keyboard that was toggled
                            // on when the rename dialog opened.
                            InputMethodManager imm = (InputMethodManager) ((Dialog) dialogInterface).getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        }
                    });

                    alertDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            //hide the keyboard
                            InputMethodManager imm = (InputMethodManager) ((Dialog) dialogInterface).getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        }

                    });
                    alertDialog.show();
                }
            }
        });



        mDownload = (Button) view.findViewById(R.id.download_button_file_detail);
        // Folders have no download button; any other item shows it.
        if (mFolderFile.isFolder()){
            mDownload.setVisibility(View.GONE); //if it's a folder, it can't be downloaded
        }else{
            mDownload.setVisibility(View.VISIBLE);
        }
        mDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null file path means no local copy exists; otherwise the user is only told it
                // is already downloaded.
                if (mFolderFile.getFilePath() == null) { //if the file is not already downloaded
                    //download it
                    //first close this dialog
                    getDialog().dismiss();

                    NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity());
                    // Zero max and progress with indeterminate=true show a spinning bar, because
                    // the size is not tracked here.
                    builder.setProgress(0, 0, true);
                    if (mFolderFile.isPhoto()) {
                        builder.setSmallIcon(R.mipmap.camera);
                        builder.setContentTitle(getString(R.string.downloading_photo));
                        // Notification id 2 is also used for file downloads and external photo
                        // downloads, so a new download replaces the earlier notification.
                        nm.notify(2, builder.build());
                        // Photos and other files go to different FileServices downloads; both
                        // receive the manager and builder.
                        FileServices.downloadPhoto(getContext(), mFolderFile.getId(), mFolderFile, nm, builder);
                    } else {
                        builder.setSmallIcon(R.mipmap.description_blu);
                        builder.setContentTitle(getString(R.string.downloading_file));
                        nm.notify(2, builder.build());
                        FileServices.downloadFile(getContext(), mFolderFile.getId(), mFolderFile, nm, builder);
                    }
                }
                else{ //file is already downloaded
                    Toast.makeText(getContext(), getActivity().getResources().getString(R.string.photo_already_downloaded), Toast.LENGTH_SHORT).show();
                }
            }
        });

        //Use a different button for a download external option
        mDownloadExternal = (Button) view.findViewById(R.id.download_button_external);
        // The external download is offered only for photos.
        if (!mFolderFile.isPhoto()){
            mDownloadExternal.setVisibility(View.GONE); //Only photos can be downloaded to external memory
        }else{
            mDownloadExternal.setVisibility(View.VISIBLE);
        }
        // Unlike the regular download, this handler does not check for an existing local copy.
        mDownloadExternal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //download it
                //first close this dialog
                getDialog().dismiss();

                NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity());
                builder.setProgress(0, 0, true);
                builder.setSmallIcon(R.mipmap.camera);
                builder.setContentTitle(getString(R.string.downloading_photo));
                nm.notify(2, builder.build());
                FileServices.downloadPhotoExternal(getContext(), mFolderFile.getId(), mFolderFile, nm, builder);

            }
        });

        mMoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moving follows the same edit-permission rule as renaming.
                if (mFolderFile.getmEditFile() == 0 || mFolderFile.isClientFolder() || mFolderFile.isClientUploadFolder()) { //if editing is not permitted
                    Toast.makeText(getContext(),getResources().getString(R.string.not_permitted),Toast.LENGTH_SHORT).show();
                }
                else {
                    FolderFileLab.get(getContext());
                    List<FolderFile> listyMcListface = new ArrayList<>();
                    // The chooser takes a list of items to move; here it holds only this file.
                    listyMcListface.add(mFolderFile);
                    // The chooser opens in move mode with the list fragment, the stored file list
                    // and the file's parent id.
                    FileChooserDialog dialog = FileChooserDialog.newInstance(fragment, mFiles, FileChooserDialog.STATE_MOVE, listyMcListface, mFolderFile.getParent());
                    // Shown with the activity's platform FragmentManager, not the support manager
                    // this DialogFragment is attached to.
                    dialog.show(getActivity().getFragmentManager(), "file_chooser_dialog");
                }
            }
        });

        return view;
    }

    public static FileDetailFragment newInstance(Integer id, FilesListFragment f, List<FolderFile> mfiles) {
        // The local variable shadows the static field, which is why the field is assigned through
        // the class name below.
        FileDetailFragment fragment = new FileDetailFragment();

        // These static assignments are replaced on every call, affecting all instances of the
        // dialog.
        FileDetailFragment.fragment = f;
        mFiles = mfiles;

        Bundle args = new Bundle();
        // The id is stored as a Serializable so onCreate can cast it back to Integer.
        args.putSerializable(ARG_DETAIL_ID, id);
        fragment.setArguments(args);

        return fragment;
    }
    /**
     * Formats a byte count with binary (1024) steps, e.g. 1536 gives "1.5 kB" and 1023 gives
     * "1,023 B".
     */
    public static String readableFileSize(long size) {
        // Zero and negative sizes return "0 B", which also keeps log10 from getting a non-positive
        // value.
        if(size <= 0) return "0 B";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        // Unit index is floor(log1024(size)); for 1536 that is floor(1.058) = 1, so kB is chosen.
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        // The size is divided by 1024 to the power of the index and shown with at most one
        // decimal, with grouping commas in the integer part.
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}
