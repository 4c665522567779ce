/*
 * Lets the user browse the folder tree held by FolderFileLab to pick a destination folder. It then
 * either sends each selected file to that folder through FileServices.moveFile or, in choose mode,
 * records the folder in PhotoFragment's static preview and selection fields. newInstance must
 * supply the list fragment, the starting list, the mode, the selection and the starting folder
 * before show is called. Row clicks, the up arrow and saving a new folder each change the lab's
 * current parent and then call updateUI, which rebuilds the rows from the lab and copies that
 * parent into mDestinationFolder. In every mode but choose, dismissing puts the lab back on the
 * starting folder and refreshes the list fragment.
 */
package drasara.uda.planroom.UI;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import drasara.uda.planroom.Objects.FolderFile;
import drasara.uda.planroom.R;
import drasara.uda.planroom.Utilities.InternetUtils;
import drasara.uda.planroom.WebServices.FileServices;
import drasara.uda.planroom.labs.FolderFileLab;

public class FileChooserDialog extends DialogFragment {
    /**
     * Mode values held in state. STATE_CHOOSE hides the add icons, relabels the confirm button and
     * changes what confirm and dismiss do.
     */
    public static final int STATE_MOVE = 0;
    public static final int STATE_COPY = 1;
    public static final int STATE_CHOOSE = 2;
    RecyclerView dialogRecycler;
    ImageView mAddFolder, mAddAlbum, mUpNavigate;
    List<FolderFile> mSelection;
    List<FolderFile> mFileList;
    /**
     * Static, so one adapter is shared by every instance; onCreateView replaces it each time a
     * view is built, so updateUI's first-time branch runs only while it is still null.
     */
    static DialogFileAdapter mAdapter;
    TextView mFolderName;
    Button mConfirmButton;
    /**
     * mParentId is the folder the dialog opened on and is restored into the lab on dismiss;
     * mDestinationFolder is the folder confirm acts on, starting at that same id and following
     * updateUI and row clicks.
     */
    int mParentId, mDestinationFolder;
    /**
     * Set true in show before super.show and false at the start of onDismiss, so it reads true
     * from the show call until the dialog closes.
     */
    public boolean isShowing;
    /**
     * Set only by newInstance, so it is null in a dialog the system recreates; onDismiss checks
     * for that.
     */
    FilesListFragment fragment;


    /**
     * One of the STATE_ values, set by newInstance; an unset int is 0, which is STATE_MOVE.
     */
    int state;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // A dialog the system made anew (a rotation) has lost the files, the selection and the
        // list that newInstance gave it, so it closes.
        if(savedInstanceState != null){
            dismiss();
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.file_chooser_dialog, container, false);
        dialogRecycler = (RecyclerView) view.findViewById(R.id.dialogFileRecycler);
        dialogRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter keeps its own filtered list built from mFileList, so later updateUI calls
        // change mAdapter.mFiles and not mFileList.
        mAdapter = new DialogFileAdapter(mFileList);
        dialogRecycler.setAdapter(mAdapter);
        mAddFolder = (ImageView) view.findViewById(R.id.dialogAddFolder);
        mAddFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFolder(false);
            }
        });

        mAddAlbum = (ImageView) view.findViewById(R.id.dialogAddAlbum);
        mAddAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFolder(true);
            }
        });

        // In choose mode a folder can only be picked here, not created, so both add icons are
        // hidden.
        if(state == STATE_CHOOSE){
            mAddAlbum.setVisibility(View.GONE);
            mAddFolder.setVisibility(View.GONE);
        }

        mFolderName = (TextView) view.findViewById(R.id.folderName);
        mConfirmButton = (Button) view.findViewById(R.id.confirmButton);
        if(state == STATE_CHOOSE){
            mConfirmButton.setText("Upload Here");
        }
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null result is handled as the top projects level, where nothing may be placed;
                // move mode gets the move message and any other mode the copy message.
                FolderFile parentFile = FolderFileLab.get(getActivity()).getFolderFile(mDestinationFolder);

                if(parentFile == null){
                    if(state == STATE_MOVE){
                        Toast.makeText(getActivity(), getResources().getString(R.string.cant_move_files_to_project_directory), Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(getActivity(), getResources().getString(R.string.cant_copy_to_project_directory), Toast.LENGTH_SHORT).show();
                    }
                }else{
                    switch (state){
                        case STATE_MOVE:{
                            // Each selected file gets its own request body, spinner and moveFile
                            // call, so three selected files start three moves and show three
                            // spinners.
                            for(int  i = 0; i < mSelection.size();i++){
                                final FolderFile file = mSelection.get(i);
                                if(i != mSelection.size()-1){

                                }
                                // If building or encoding throws, the stack trace is printed and
                                // the empty string is what gets passed to moveFile.
                                String fileInfo = "";
                                try {
                                    // Escape the name so it cannot break out of the JSON string
                                    String fileName = file.getName() == null ? null : file.getName().replace("\\", "\\\\").replace("\"", "\\\"");
                                    // The destination folder's id goes in as PARENT_ID and its
                                    // project id as PRJ_ID, both as strings. For example, parent
                                    // 12, project 3 and the name a"b give
                                    // {"PARENT_ID":"12","PRJ_ID":"3","NAME":"a\"b"}, which is then
                                    // URL-encoded as UTF-8. A null name appears as the text null.
                                    fileInfo = "{\"PARENT_ID\":\"" + parentFile.getId() + "\",\"PRJ_ID\":\"" + parentFile.getProjectId() + "\",\"NAME\":\"" + fileName + "\"}";
                                    fileInfo = URLEncoder.encode(fileInfo, "UTF-8");
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                                // It cannot be cancelled and nothing here dismisses it; the
                                // spinner and this dialog are both handed to moveFile.
                                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                                progressDialog.setIndeterminate(true);
                                progressDialog.setCancelable(false);
                                progressDialog.setMessage(getString(R.string.moving));
                                progressDialog.show();
                                FlurryAgent.logEvent("move_file");
                                FileServices.moveFile(getActivity(), file, parentFile, fileInfo, false, FileChooserDialog.this, progressDialog);
                            }
                            break;
                        }
                        case STATE_CHOOSE:{
                            // The same id already returned non-null above. The icon checks album
                            // first, then folder, and otherwise uses the project icon.
                            // PhotoFragment's static previewImage must be set before choose mode
                            // confirms.
                            FolderFileLab lab = FolderFileLab.get(getActivity());
                            FolderFile temp = lab.getFolderFile(mDestinationFolder);
                            if(temp.isAlbum()){
                                PhotoFragment.previewImage.setImageDrawable(getResources().getDrawable(R.mipmap.album));
                            }else if(temp.isFolder()){
                                PhotoFragment.previewImage.setImageDrawable(getResources().getDrawable(R.drawable.folder));
                            }else{
                                PhotoFragment.previewImage.setImageDrawable(getResources().getDrawable(R.drawable.project));
                            }
                            // The id is stored before dismiss because onDismiss then looks up this
                            // same folder to write its name into selectDestination.
                            PhotoFragment.selectedId = mDestinationFolder;
                            dismiss();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        });
        mUpNavigate = (ImageView) view.findViewById(R.id.navigateUp);
        mUpNavigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FolderFileLab lab = FolderFileLab.get(getActivity());
                // -1 is the top level, where updateUI lists projects, so pressing up there does
                // nothing.
                if(lab.getParentCurrent() != -1){
                    lab.clearMapFromMemory();
                    Integer newParent;
                    // Going up lands on the top level when the current folder is not found, has no
                    // parent or is a project; otherwise it lands on the folder's parent. Example:
                    // inside folder 7 whose parent is 4, the current parent becomes 4 and updateUI
                    // lists 4's children.
                    if(lab.getFolderFile(lab.getParentCurrent()) == null){
                        newParent = null;
                    }else{
                        newParent = lab.getFolderFile(lab.getParentCurrent()).getParent();
                    }


                    // Because of short-circuiting, isProject runs only when newParent is non-null,
                    // which means the lookup above found the folder.
                    if(newParent == null || lab.getFolderFile(lab.getParentCurrent()).isProject()){
                        lab.setParentCurrent(-1);
                        updateUI();
                    }else{
                        lab.setParentCurrent(newParent);
                        updateUI();
                    }
                }
            }
        });

        // Drops the dialog's title bar. A window feature has to be requested before the dialog's
        // content is set, and onCreateView runs before that.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The header reflects the lab's current parent rather than mParentId, so it shows
        // whichever folder the lab is on when the view is built.
        setFolderTitle(FolderFileLab.get(getActivity()));
        return view;

    }

    @Override
    public void show(FragmentManager manager, String tag){
        isShowing = true;
        super.show(manager, tag);
    }

    @Override
    public void onDismiss(DialogInterface dialog){
        isShowing = false;
        // In choose mode, the list fragment and its action mode are left alone. Only move and copy
        // refresh the list and end the selection. A dialog the system made anew (a rotation)
        // closes with no list fragment, as newInstance alone sets it, and leaves the list alone.
        if(state != STATE_CHOOSE && fragment != null){
            // Browsing here moved the shared current folder: the list goes back to the files' own folder.
            FolderFileLab.get(getActivity()).setParentCurrent(mParentId);
            fragment.updateUI();
        }
        if (state != STATE_CHOOSE && fragment != null && fragment.actionMode != null) {
            fragment.actionMode.finish();
        }
        // The picked folder's name is copied to PhotoFragment's label; a failed lookup or a
        // missing label only prints a stack trace, so super.onDismiss still runs.
        if(state == STATE_CHOOSE){
            FolderFileLab lab = FolderFileLab.get(getActivity());
            try{
                PhotoFragment.selectDestination.setText(lab.getFolderFile(mDestinationFolder).getName());
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        super.onDismiss(dialog);
    }

    @Override
    public void onResume(){
        super.onResume();
    }



    /**
     * Precondition: the caller sets up the lab so that its current folder matches parentId.
     * Placeholder and footer rows are removed from the list object passed in, and not from a copy.
     */
    public static FileChooserDialog newInstance(final FilesListFragment filesListFragment, List<FolderFile> fileList, int state, List<FolderFile> selectionFiles, int parentId){
        FileChooserDialog fileChooserDialog = new FileChooserDialog();
        fileChooserDialog.mSelection = new ArrayList<>();
        fileChooserDialog.fragment = filesListFragment;
        fileChooserDialog.state = state;
        fileChooserDialog.mFileList = fileList;
        for(int i = 0; i < fileChooserDialog.mFileList.size();i++){
            if(fileChooserDialog.mFileList.get(i).isNullPlaceholder() || fileChooserDialog.mFileList.get(i).isFooter()){
                fileChooserDialog.mFileList.remove(i);
                // Stepping back re-checks the slot that the next element slid into; for example,
                // [footer, footer, a] checks index 0 twice and leaves [a].
                i--;
            }
        }
        fileChooserDialog.mSelection = selectionFiles;
        fileChooserDialog.mParentId = parentId;
        // With no browsing, confirm targets the folder the dialog opened on.
        fileChooserDialog.mDestinationFolder = parentId;
        return fileChooserDialog;
    }


    /**
     * Needs a network connection and a current folder other than the top level. The new folder or
     * album is named from a text field and then uploaded under the lab's current parent.
     */
    private void addFolder(final boolean isAlbum){
        if (InternetUtils.checkInternetConnection(getActivity())) {
            if(FolderFileLab.get(getActivity()).getParentCurrent() == -1){
                Toast.makeText(getActivity(), getResources().getString(R.string.cant_add_folder_to_project_directory), Toast.LENGTH_SHORT).show();
            }else{
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                if(!isAlbum){
                    alertDialog.setTitle(getResources().getString(R.string.new_folder));
                }else{
                    alertDialog.setTitle(getResources().getString(R.string.new_album));
                }
                final EditText input = new EditText(getActivity());
                input.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                alertDialog.setView(input);

                alertDialog.setPositiveButton(getResources().getString(R.string.save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The parent is read when Save is pressed, not when the prompt opened.
                        final Integer parentId = FolderFileLab.get(getActivity()).getParentCurrent();
                        final FolderFile parent = FolderFileLab.get(getActivity()).getFolderFile(parentId);
                        final FolderFile folderFile = new FolderFile();

                        if(!isAlbum){
                            folderFile.setIsFolder(true);
                            // getText on an EditText gives an Editable, so an empty field produces
                            // an empty name rather than the default one.
                            if(input.getText() == null){
                                folderFile.setName(getResources().getString(R.string.new_folder));
                            }else{
                                folderFile.setName(input.getText().toString());
                            }

                        }else{
                            folderFile.setIsAlbum(true);
                            if(input.getText() == null){
                                folderFile.setName(getResources().getString(R.string.new_album));
                            }else{
                                folderFile.setName(input.getText().toString());
                            }
                        }
                        // The spinner cannot be dismissed by back or by an outside touch; it is
                        // handed to uploadFolder.
                        ProgressDialog progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setMessage(getResources().getString(R.string.uploading_folder));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                        // Under a project, the folder id sent is 0 and the project is the parent
                        // itself; otherwise the parent's id and its project id are sent. For
                        // example, inside project 5 the call gets (0, 5), and inside folder 9 of
                        // project 5 it gets (9, 5). fragment must be non-null here, because its
                        // parent fragment is passed along.
                        if(parent.isProject()){
                            FileServices.uploadFolder(getActivity(), 0, parentId, folderFile, progressDialog, fragment.getParentFragment(), isAlbum);
                            // The list is rebuilt right after the upload call returns, and again
                            // below, each time from whatever the lab holds at that moment.
                            updateUI();
                        }else{
                            FileServices.uploadFolder(getActivity(), parentId, parent.getProjectId(), folderFile, progressDialog, fragment.getParentFragment(), isAlbum);
                            updateUI();
                        }

                        updateUI();
                    }
                });

                alertDialog.setNegativeButton(getResources().getString(R.string.cancel), null);

                alertDialog.show();
            }

        } else {
            Toast.makeText(getActivity(),
                    getActivity().getString(R.string.no_internet_connection),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds the rows for the lab's current parent: the projects at -1, otherwise that folder's
     * children. An empty result gets one placeholder row, the rows are sorted, and at the end the
     * header and mDestinationFolder follow the current parent.
     */
    public void updateUI() {
        FolderFileLab lab = FolderFileLab.get(getActivity());
        List<FolderFile> files = new ArrayList<>();

        /*If no adapter (if this is the first instance of this fragment), initialize it
        */
        if (mAdapter == null) { //If adapter doesn't exist yet
            String nullText;
            if (lab.getParentCurrent() == -1) {

                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.projects_and_files));
                files = lab.getProjects();
                nullText = getString(R.string.no_projects);
            } else {
                String tempName = lab.getFolderFile(lab.getParentCurrent()).getName();

                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(tempName);
                List<Integer> fileIds = lab.getFolderFile(lab.getParentCurrent()).getChildren();
                for (Integer id : fileIds) {
                    files.add(lab.getFolderFile(id));
                }
                nullText = getString(R.string.this_folder_is_empty);


            }

            // The placeholder is a FolderFile flagged as a null placeholder; rows bind it as grey
            // text with no date, and clicking it does nothing.
            if (files.size() == 0) {
                FolderFile nullFolderFile = new FolderFile();
                nullFolderFile.setName(nullText);
                nullFolderFile.setIsNullPlaceholder(true);
                files.add(0, nullFolderFile);
            }
            // Uses FolderFile's own compareTo, which also places the placeholder.
            Collections.sort(files);
            mAdapter = new DialogFileAdapter(files); //Create it
            dialogRecycler.setAdapter(mAdapter);
        } else {
            if(lab.getParentCurrent() == -1){
                // In choose mode the action bar is left alone, and only the dialog's header
                // changes through setFolderTitle.
                if(this.state != STATE_CHOOSE){
                    ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.projects_and_files));
                }

                files = lab.getProjects();
            }
            else{

                String tempName = lab.getFolderFile(lab.getParentCurrent()).getName();

                if(this.state != STATE_CHOOSE){
                    ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(tempName);
                }
                List<Integer> fileIds = lab.getFolderFile(lab.getParentCurrent()).getChildren();
                for(Integer id : fileIds){
                    FolderFile folderFile = lab.getFolderFile(id);
                    // Children whose lookup is null, or that are deleted or archived, are skipped,
                    // so a folder holding only archived items shows the placeholder.
                    if(folderFile != null){
                        if (!folderFile.isDeleted() && !folderFile.isArchived()) {
                            files.add(folderFile);
                        }
                    }
                }


            }
            // In this branch the placeholder always reads as an empty folder, even at the projects
            // level.
            String nullText = getString(R.string.this_folder_is_empty);
            if(files.size() == 0){
                FolderFile nullFolderFile = new FolderFile();
                nullFolderFile.setName(nullText);
                nullFolderFile.setIsNullPlaceholder(true);
                files.add(nullFolderFile);
            }
            Collections.sort(files);
            // The same adapter instance is refilled in place; selectedItems keeps its keys.
            mAdapter.mFiles.clear();
            mAdapter.mFiles.addAll(files);
            mAdapter.notifyDataSetChanged();
        }



        setFolderTitle(lab);
        // After each rebuild, confirm acts on the folder now on screen.
        mDestinationFolder = lab.getParentCurrent();
    }

    /**
     * Choose mode shows a fixed label; the other modes show the projects heading at -1 or else the
     * current folder's name.
     */
    private void setFolderTitle(FolderFileLab lab){
        if(state != STATE_CHOOSE){
            if(lab.getParentCurrent() == -1){
                mFolderName.setText(getString(R.string.projects_and_files));
            }else{
                mFolderName.setText(lab.getFolderFile(lab.getParentCurrent()).getName());
            }
        }else{
            mFolderName.setText("Upload Destination");
        }
    }

    /**
     * Rows come from a list filtered once at construction. Selection is kept as position keys in a
     * SparseBooleanArray.
     */
    public class DialogFileAdapter extends RecyclerView.Adapter<DialogFileHolder> {


        /*  mFiles holds all files from a single parent directory
        */
        public List<FolderFile> mFiles; //Files in the directory
        private List<FolderFile> tempFiles = new ArrayList<>();
        public SparseBooleanArray selectedItems = new SparseBooleanArray();


        /**
         * Keeps only entries that are neither deleted nor archived, in a new list, and stores that
         * list instead of the one passed in; null or empty input gives an empty list. Example: [a,
         * deleted b, c] becomes [a, c].
         */
        public DialogFileAdapter(List<FolderFile> files) { //Must be constructed with files (i.e. mFiles)
            mFiles = files;
            if(mFiles == null){
                tempFiles = new ArrayList<>();
            }else if(mFiles.size() > 0){
                for(FolderFile file: mFiles){
                    if(!file.isDeleted()&& !file.isArchived()){
                        tempFiles.add(file);
                    }
                }
            }else{
                tempFiles = new ArrayList<>();
            }
            mFiles = tempFiles;
        }

        /**
         * A key that is present is removed and one that is absent is stored as true, so the array
         * holds only true entries and its size is the selected count.
         */
        public void toggleSelection(int pos) {
            if (selectedItems.get(pos, false)) {
                selectedItems.delete(pos);
            } else {
                selectedItems.put(pos, true);
            }

        }

        /**
         * Besides clearing the keys, this rebuilds the whole dialog list through the outer
         * updateUI.
         */
        public void clearSelections() {
            if (selectedItems != null) {
                selectedItems.clear();
                updateUI();
            }
        }

        public int getSelectedItemCount() {
            return selectedItems.size();
        }

        /**
         * Keys come back in ascending position order, as SparseBooleanArray keeps its keys sorted.
         */
        public List<Integer> getSelectedItems() {
            List<Integer> items = new ArrayList<Integer>(selectedItems.size());
            for (int i = 0; i < selectedItems.size(); i++) {
                items.add(selectedItems.keyAt(i));
            }
            return items;
        }



        @Override //Inflate a row and set its placeholder icon
        public DialogFileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_folderfile, parent, false);
            ImageView preview = (ImageView) view.findViewById(R.id.file_preview_image);

            // Folder rows, and footer rows, which have no case, keep the image set in the layout.
            switch(viewType){
                case VIEW_TYPES.ALBUM:
                    Drawable drawableAlbumPhoto = ResourcesCompat.getDrawable(getResources(),
                            R.mipmap.album, null);
                    preview.setImageDrawable(drawableAlbumPhoto);
                    break;
                case VIEW_TYPES.FOLDER:
                    break;
                case VIEW_TYPES.GENERIC:

                    Drawable drawableGenFile = ResourcesCompat.getDrawable(getResources(),
                            R.mipmap.description_blu, null);
                    preview.setImageDrawable(drawableGenFile);

                    break;
                case VIEW_TYPES.PHOTO:
                    Drawable drawableFile = ResourcesCompat.getDrawable(getResources(),
                            R.drawable.photo, null);
                    preview.setImageDrawable(drawableFile);
                    break;
                case VIEW_TYPES.PROJECT:
                    Drawable drawable = ResourcesCompat.getDrawable(getResources(),
                            R.drawable.project, null);
                    preview.setImageDrawable(drawable);
                    break;
                case VIEW_TYPES.VIDEO:
                    Drawable drawableVid = ResourcesCompat.getDrawable(getResources(),
                            R.mipmap.videocam, null);
                    preview.setImageDrawable(drawableVid);
                    break;

            }

            return new DialogFileHolder(view);
        }
        @Override
        public int getItemViewType(int position){
            // Checks run in the order project, photo, video, album, folder, footer, and the first
            // match wins; a null entry or one matching none of them is GENERIC. Example: an entry
            // flagged both album and folder gets ALBUM.
            int view = VIEW_TYPES.GENERIC;

            FolderFile file = mFiles.get(position);
            if(file != null){

                if(file.isProject()){
                    view = VIEW_TYPES.PROJECT;
                }else if(file.isPhoto()){
                    view = VIEW_TYPES.PHOTO;
                }else if(file.isVideo()){
                    view = VIEW_TYPES.VIDEO;
                }else if(file.isAlbum()){
                    view = VIEW_TYPES.ALBUM;
                }else if(file.isFolder()){
                    view = VIEW_TYPES.FOLDER;
                }else if(file.isFooter()){
                    view = VIEW_TYPES.FOOTER;
                }



            }
            return view;
        }

        @Override
        public void onBindViewHolder(DialogFileHolder holder, int position) {
            FolderFile file = mFiles.get(position);
            FolderFileLab lab = FolderFileLab.get(getActivity());
            holder.bindFile(file);

            // The image is cleared first so a recycled row does not keep a previous picture while
            // the thumbnail for this photo's id loads; it is fitted and center-cropped.
            if(file.isPhoto()){

                holder.mImagePreview.setImageBitmap(null);
                Picasso.with(getActivity())
                        .load("http://files.planroom.example/picture/TINY/" + file.getId().intValue() + "/")
                        .fit()
                        .centerCrop()
                        .into(holder.mImagePreview);
            }
        }

        @Override
        public int getItemCount() { //get number of iterations
            return mFiles.size();
        }



        /**
         * Each row kind needs its own value, since getItemViewType returns these and
         * onCreateViewHolder switches on them.
         */
        public class VIEW_TYPES {
            public static final int FOLDER = 3;
            public static final int PROJECT = 0;
            public static final int PHOTO = 1;
            public static final int VIDEO = 2;
            public static final int ALBUM = 6;
            public static final int FOOTER = 5;



            public static final int GENERIC = 4;


        }


    }

    public class DialogFileHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView mSubjectTextView;
        private TextView mDateModifiedTextView;
        private ImageView mInfoButton;
        ImageView mImagePreview;

        public RelativeLayout itemBackground;

        public View mSeperator;
        public FolderFile mFolderFile;
        private String renameTextString;



        private static final String ID_EXTRA_PROJECT = "id_project";
        private static final String ID_EXTRA_TO_CHOOSER = "id_to_chooser";

        /**
         * The whole row takes clicks, and the info icon is always hidden in this dialog.
         */
        public DialogFileHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            mSubjectTextView = (TextView) itemView.findViewById(R.id.list_item_file_subject_textview);
            mDateModifiedTextView = (TextView) itemView.findViewById(R.id.list_item_file_date_modified);
            mImagePreview = (ImageView) itemView.findViewById(R.id.file_preview_image);
            mInfoButton = (ImageView) itemView.findViewById(R.id.info_button_project_list_item);
            mInfoButton.setVisibility(View.GONE);

            itemBackground = (RelativeLayout) itemView.findViewById(R.id.folderfile_list_item_layout);

            mSeperator = itemView.findViewById(R.id.seperator_files);
        }


        @Override
        public void onClick(View v) {
            //get data
            MainActivity activity = (MainActivity) getActivity();
            String queueDateString = mDateModifiedTextView.getText().toString();
            // Opening a folder or project sets both the lab's current parent and the destination
            // to its id, then rebuilds the rows; any other row, the placeholder included, does
            // nothing.
            if(mFolderFile.isFolder() || mFolderFile.isProject()){
                FolderFileLab lab = FolderFileLab.get(getActivity());
                lab.setParentCurrent(mFolderFile.getId());
                mDestinationFolder = mFolderFile.getId();
                updateUI();

            }else if(mFolderFile.isNullPlaceholder()){
                //do nothing

            }
            else{
                //do nothing


            }
        }

        /**
         * A placeholder shows only its text, without date or separator; other rows show the name
         * with its extension and the modified time.
         */
        public void bindFile(FolderFile file) {
            String name;

            mFolderFile = file;
            if(mFolderFile.isNullPlaceholder()){
                name = mFolderFile.getName();
                // Names are shown with the &amp; entity turned back into &, so "A &amp; B" appears
                // as "A & B".
                name = name.replace("&amp;", "&");
                mDateModifiedTextView.setTextColor(Color.parseColor("#757575"));
                mSeperator.setBackgroundColor(Color.parseColor("#757575"));
                mSubjectTextView.setTextColor(Color.parseColor("#757575"));

                mDateModifiedTextView.setVisibility(View.GONE);
                mInfoButton.setVisibility(View.GONE);
                mSubjectTextView.setText(name);
                mSeperator.setVisibility(View.GONE);
            }else{

                name = mFolderFile.getName() + mFolderFile.getExt();
                name = name.replace("&amp;", "&");
                mDateModifiedTextView.setTextColor(Color.parseColor("#757575"));
                mSeperator.setBackgroundColor(Color.parseColor("#757575"));
                mSubjectTextView.setTextColor(Color.parseColor("#757575"));

                // When getExt is null, the concatenation above would end in the text null, so the
                // plain name is shown instead.
                if(mFolderFile.getExt() == null){
                    mSubjectTextView.setText(mFolderFile.getName());
                }else{
                    mSubjectTextView.setText(name);
                }


                Date date = mFolderFile.getModifiedDate();
                Date today = new Date();
                // Year, month and day of month are compared in local time, and only the time is
                // shown for today. KK is the 0 to 11 hour, so 14:05 reads as the last_modified
                // text followed by ": 02:05 PM"; other days also get the MM/dd/yy date.
                if(date.getYear() == today.getYear() && date.getMonth() == today.getMonth() &&  date.getDate() == today.getDate()){
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("KK:mm a", Locale.getDefault());
                    Calendar calendar = Calendar.getInstance();
                    TimeZone timeZone = calendar.getTimeZone();
                    // The zone of a default Calendar is the device's default zone.
                    simpleDateFormat.setTimeZone(timeZone);
                    String dateString;
                    dateString = getString(R.string.last_modified) + ": " +  simpleDateFormat.format(date);
                    mDateModifiedTextView.setText(dateString);
                }else{
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yy KK:mm a", Locale.getDefault());
                    Calendar calendar = Calendar.getInstance();
                    TimeZone timeZone = calendar.getTimeZone();
                    simpleDateFormat.setTimeZone(timeZone);
                    String dateString;
                    dateString = getString(R.string.last_modified) + ": " +  simpleDateFormat.format(date);
                    mDateModifiedTextView.setText(dateString);
                }
            }
        }
    }
}
