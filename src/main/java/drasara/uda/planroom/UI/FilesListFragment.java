/*
 * Shows one level of a folder tree held by FolderFileLab as a list, with projects at the top level
 * (parent id -1) and a folder's children below it, and runs the actions the user picks on its
 * rows. updateUI reads the lab's current parent id, builds a sorted list of rows and hands it to
 * FileAdapter, whose FileHolder rows bind each FolderFile and handle taps, long presses and the
 * per-row popup menu. Tapping a folder or project stores its id as the lab's current parent and
 * rebuilds the list, while files are opened, played or downloaded through the service classes. A
 * long press starts a contextual action mode in which rows are picked by adapter position in
 * FileAdapter.selectedItems, for bulk delete or move. The lab's current parent id is shared by all
 * of these steps and must be set before updateUI runs, which onCreate ensures before onCreateView
 * calls it.
 */
package drasara.uda.planroom.UI;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.mikhaellopez.hfrecyclerview.HFRecyclerView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import drasara.uda.planroom.Details.EditProjectActivity;
import drasara.uda.planroom.Details.ImageViewPager;
import drasara.uda.planroom.Details.ProjectDetailActivity;
import drasara.uda.planroom.Objects.FolderFile;
import drasara.uda.planroom.R;
import drasara.uda.planroom.RetrofitServices.Services;
import drasara.uda.planroom.Utilities.FileOpen;
import drasara.uda.planroom.Utilities.InternetUtils;
import drasara.uda.planroom.Utilities.PicassoScrollListener;
import drasara.uda.planroom.WebServices.FileServices;
import drasara.uda.planroom.WebServices.ProjectServices;
import drasara.uda.planroom.WebServices.RefreshFiles;
import drasara.uda.planroom.WebServices.SpinnerServices;
import drasara.uda.planroom.labs.FolderFileLab;

/**
 * Lists and manages folder contents, and is its own ActionMode callback for multi-select and its
 * own RecyclerView touch listener.
 */
public class FilesListFragment extends Fragment implements RecyclerView.OnItemTouchListener, ActionMode.Callback {

    private RecyclerView mFilesRecyclerView;
    public FileAdapter mAdapter;
    private SwipeRefreshLayout mRefreshButton;
    private SharedPreferences mPrefs;
    private String mUserPref;
    private String mPasswordPref;
    private String mDatePref;
    /**
     * Set to this in onCreate so the Runnable in refreshContent(ProgressDialog) can hand the
     * fragment itself to RefreshFiles.
     */
    private FilesListFragment selfFrag;
    private String currentFolderChangeName;
    /**
     * One static tag shared by every thumbnail request and by the PicassoScrollListener, so all
     * loads from any instance of this fragment are paused and resumed together while scrolling.
     */
    private static Object tag = new Object();
    /**
     * Status bar color saved when the action mode opens and put back when it closes; only used on
     * Lollipop and later.
     */
    private int statusBarColor;

    /**
     * Non-null only while the selection bar is open; onBindViewHolder and FileHolder.onClick read
     * it to decide whether a tap toggles selection and whether rows are highlighted.
     */
    public ActionMode actionMode;

    //Dialog that gives a list of folders to move files to
    public static FileChooserDialog fileChooserDialog;

    /**
     * Extra key for the project id sent to EditProjectActivity from the project popup menu.
     */
    public static final String SEND_ID = "send_id";
    private static final String ID_EXTRA_PROJECT = "id_project";
    private static final String MULTIPLE_FILE_MOVE = "multiple_files";



    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mAdapter is reset here so the first updateUI call from onCreateView takes the branch
        // that builds a new FileAdapter.
        super.onCreate(savedInstanceState);
        mAdapter = null;
        mPrefs = getActivity().getSharedPreferences("user_pref", Context.MODE_PRIVATE);
        mUserPref = mPrefs.getString("user_pref", null);
        mPasswordPref = mPrefs.getString("password_pref", null);
        mDatePref = mPrefs.getString("files_last_refreshed", null);

        // The photo-only list built below is not read again in this method.
        FolderFileLab lab = FolderFileLab.get(getContext());
        Integer updateId = (Integer) getActivity().getIntent().getSerializableExtra("update_folder_id");
        List<FolderFile> tempList = new ArrayList<>();
        for (FolderFile file : lab.getFolderFiles()) {
            if (file.isPhoto()==true) {
                tempList.add(file);
            }
        }

        selfFrag = this;

        // An intent extra can point the list at a given folder; the extra is removed after use so
        // a later onCreate with the same intent does not jump back to that folder.
        if (updateId!=null) {
            lab.setParentCurrent(updateId);
            getActivity().getIntent().removeExtra("update_folder_id");
        }
        //Initialize current folder to -1 if it wasn't set
        if (lab.getParentCurrent()==null) {
            // -1 is the top level, where updateUI and onResume show the project list and the
            // "projects and files" title.
            lab.setParentCurrent(-1);
        }
        // Lets the fragment add items to the activity's options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        FolderFileLab lab = FolderFileLab.get(getContext());
        // Asks the lab to drop its in-memory map when the screen goes to the background, and stops
        // the swipe spinner so it is not left spinning on return.
        lab.clearMapFromMemory();
        mRefreshButton.setRefreshing(false);
        mRefreshButton.destroyDrawingCache();
        mRefreshButton.clearAnimation();
    }
    @Override
    public void onResume() {
        super.onResume();
        FolderFileLab lab = FolderFileLab.get(getContext());
        // At -1 the title is the fixed top-level string; otherwise the current folder must exist
        // in the lab, since its name is read without a null check.
        if (lab.getParentCurrent() == -1) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.projects_and_files));
        } else {
            String tempName = lab.getFolderFile(lab.getParentCurrent()).getName();
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(tempName);
        }

        // Each return to the screen starts a network refresh, which reports back to this fragment.
        refreshContent();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The RecyclerView and swipe layout must be assigned before updateUI at the end, because
        // updateUI sets the adapter on mFilesRecyclerView.
        View view = inflater.inflate(R.layout.files_container, container, false);
        mFilesRecyclerView = (RecyclerView) view.findViewById(R.id.files_recycler_view);
        mFilesRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Registered as a touch listener, but the three touch callbacks below do nothing, so row
        // taps reach the FileHolder click handlers.
        mFilesRecyclerView.addOnItemTouchListener(this);
        // Pauses and resumes Picasso requests carrying the shared tag as the list scrolls;
        // thumbnails in onBindViewHolder use the same tag.
        mFilesRecyclerView.addOnScrollListener(new PicassoScrollListener(getContext(), tag));

        mRefreshButton = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // A pull-to-refresh gesture takes the plain refresh path, which gets the swipe layout so
        // the spinner can be stopped when the refresh completes.
        mRefreshButton.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshContent();
            }
        });
        // First build of the list; mAdapter is null here, so a new adapter is created.
        updateUI();
        return view;
    }

    //Normal way of refreshing
    public void refreshContent() {
        // Reads the stored credentials fresh from preferences, with "" as the default, instead of
        // the fields cached in onCreate.
        Services.folderFileRefresh(getActivity(), mPrefs.getString("user_pref", ""), mPrefs.getString("password_pref", ""), mRefreshButton, this);
    }

    //Refreshing with a progress dialog
    public void refreshContent(final ProgressDialog progressDialog) {
        // Posted with zero delay on a Handler bound to the calling thread's looper, so the refresh
        // runs on a later pass of that loop instead of inside the caller.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Uses the credentials and last-refresh date cached in onCreate; mDatePref is not
                // updated by the write below, so later calls still pass the value read in
                // onCreate.
                RefreshFiles.refreshFolderFiles(getContext(), mUserPref, mPasswordPref, mDatePref, mRefreshButton, selfFrag, progressDialog);
                // The pattern uses kk, the 1-24 hour field, so five past midnight is written as
                // 24:05 instead of 00:05.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss.SSS", Locale.getDefault());
                String nowDate = df.format(new Date());
                // The timestamp is stored when the refresh is started, not when it finishes.
                mPrefs.edit().putString("files_last_refreshed", nowDate).apply();
            }
        }, 0);
    }

    /**
     * Adapter over one folder level; it keeps its own filtered list in mFiles, which updateUI
     * later replaces directly before calling notifyDataSetChanged.
     */
    private class FileAdapter extends HFRecyclerView<FolderFile> {


        public List<FolderFile> mFiles;
        Picasso picasso;
        Picasso.Builder builder;
        private List<FolderFile> tempFiles = new ArrayList<FolderFile>();
        /**
         * Selected rows keyed by adapter position; only true entries are kept, so size() is the
         * number of selected rows.
         */
        public SparseBooleanArray selectedItems = new SparseBooleanArray();


        /**
         * The constructor appends a footer row, then copies into tempFiles only rows that are
         * neither deleted nor archived, and that copy becomes mFiles. The list given to super is
         * the one that was passed in.
         */
        public FileAdapter(List<FolderFile> files) {
            super(files, false, true);
            mFiles = files;
            mFiles.add(new FolderFile(true));
            if (mFiles==null) {
                tempFiles = new ArrayList<>();
            } else if (mFiles.size()>0){
                for (FolderFile file : mFiles) {
                    if (file.isDeleted() == false && file.isArchived() == false) {
                        tempFiles.add(file);
                    }
                }
            } else {
                tempFiles = new ArrayList<>();
            }
            // From here on the adapter works on the filtered copy, so positions used for
            // selection, binding and counting all refer to it.
            mFiles = tempFiles;

            // A private Picasso instance whose listener prints the stack trace of every failed
            // thumbnail load.
            builder = new Picasso.Builder(getActivity());
            builder.listener(new Picasso.Listener()
            {
                @Override
                public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception)
                {
                    exception.printStackTrace();
                }
            });
            picasso = builder.build();
        }

        /**
         * Deleting the key on deselect keeps selectedItems holding only selected positions, which
         * getSelectedItemCount relies on.
         */
        public void toggleSelection(int pos) {
            if (selectedItems.get(pos, false)) {
                selectedItems.delete(pos);
            } else {
                selectedItems.put(pos, true);
            }
        }

        /**
         * Clearing is followed by updateUI, which rebinds every row so no grey highlight is left
         * behind.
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
         * SparseBooleanArray keeps its keys sorted, so the positions come back in ascending order;
         * the bulk delete in onActionItemClicked relies on that order to find the last item.
         */
        public List<Integer> getSelectedItems() {
            List<Integer> items = new ArrayList<Integer>(selectedItems.size());
            for (int i = 0; i < selectedItems.size(); i++) {
                items.add(selectedItems.keyAt(i));
            }
            return items;
        }

        /**
         * View type codes returned by getItemViewType and read by onCreateViewHolder.
         */
        public class VIEW_TYPES {
            public static final int ALBUM = 6;
            public static final int FOLDER = 3;
            public static final int FOOTER = 5;
            public static final int GENERIC = 4;
            public static final int PHOTO = 1;
            public static final int PROJECT = 0;
            public static final int VIDEO = 2;
        }

        /**
         * Every non-footer row uses list_item_folderfile, with the preview icon chosen once here
         * by view type. Because RecyclerView reuses a holder only for rows of the same type, the
         * icon stays right after recycling, and photos are overwritten by a thumbnail in
         * onBindViewHolder.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View view = layoutInflater.inflate(R.layout.list_item_folderfile, parent, false);
            ImageView preview = (ImageView) view.findViewById(R.id.file_preview_image);

            // FOLDER has no case here, so folder rows keep the default image from the layout.
            switch (viewType) {
                case VIEW_TYPES.ALBUM:
                    Drawable drawableAlbumPhoto = ResourcesCompat.getDrawable(getResources(), R.mipmap.album, null);
                    preview.setImageDrawable(drawableAlbumPhoto);
                    break;
                case VIEW_TYPES.GENERIC:
                    Drawable drawableGenFile = ResourcesCompat.getDrawable(getResources(), R.mipmap.description_blu, null);
                    preview.setImageDrawable(drawableGenFile);
                    break;
                case VIEW_TYPES.PHOTO:
                    Drawable drawableFile = ResourcesCompat.getDrawable(getResources(), R.drawable.photo, null);
                    preview.setImageDrawable(drawableFile);
                    break;
                case VIEW_TYPES.PROJECT:
                    Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.project, null);
                    preview.setImageDrawable(drawable);
                    break;
                case VIEW_TYPES.VIDEO:
                    Drawable drawableVid = ResourcesCompat.getDrawable(getResources(), R.mipmap.videocam, null);
                    preview.setImageDrawable(drawableVid);
                    break;
                // Footer rows use their own layout and holder, which onBindViewHolder skips.
                case VIEW_TYPES.FOOTER:
                    View footer = layoutInflater.inflate(R.layout.list_footer, parent, false);
                    return new FooterViewHolder(footer);
            }



            // Every type except FOOTER ends here, including FOLDER and any unmatched code.
            return new FileHolder(view);



        }

        /**
         * Header and footer hooks of HFRecyclerView; both inflate the ordinary item layout.
         */
        @Override
        protected RecyclerView.ViewHolder getHeaderView(LayoutInflater inflater, ViewGroup parent) {
            View view = inflater.inflate(R.layout.list_item_folderfile, parent, false);
            return new HeaderViewHolder(view);
        }

        @Override
        protected RecyclerView.ViewHolder getFooterView(LayoutInflater inflater, ViewGroup parent) {
            View view = inflater.inflate(R.layout.list_item_folderfile, parent, false);
            return new FooterViewHolder(view);
        }

        @Override
        protected RecyclerView.ViewHolder getItemView(LayoutInflater inflater, ViewGroup parent) {
            View view = inflater.inflate(R.layout.list_item_folderfile, parent, false);

            return new FileHolder(view);
        }

        /**
         * The checks run in a fixed order, so a row flagged both as a project and as a photo is
         * typed PROJECT. A null entry, or one matching none of the flags, is GENERIC.
         */
        @Override
        public int getItemViewType(int position) {
            FolderFile file = mFiles.get(position);
            if (file != null) {
                if (file.isProject()) {
                    return VIEW_TYPES.PROJECT;
                } else if (file.isPhoto()) {
                    return VIEW_TYPES.PHOTO;
                } else if (file.isVideo()) {
                    return VIEW_TYPES.VIDEO;
                } else if (file.isAlbum()) {
                    return VIEW_TYPES.ALBUM;
                } else if (file.isFooter()) {
                    return VIEW_TYPES.FOOTER;
                } else if (file.isFolder()) {
                    return VIEW_TYPES.FOLDER;
                } else {
                    return VIEW_TYPES.GENERIC;
                }
            }
            // A null entry falls through to GENERIC.
            return VIEW_TYPES.GENERIC;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            // Footer rows have no FolderFile to bind; every other holder is cast to FileHolder.
            if (!(viewHolder instanceof FooterViewHolder)) {
                final FolderFile file = mFiles.get(i);

                FolderFileLab lab = FolderFileLab.get(getContext());


                final FileHolder holder = (FileHolder) viewHolder;
                holder.bindFile(file);

                // Highlight is shown only while the action mode is open; outside it the background
                // is always cleared, so a recycled row never keeps a stale grey.
                if (actionMode != null) {
                    if (selectedItems.get(i) == false) {
                        holder.itemBackground.setBackground(null);
                    } else {
                        holder.itemBackground.setBackgroundColor(Color.parseColor("#E0E0E0"));
                    }
                } else {
                    holder.itemBackground.setBackground(null);
                }
                // Only photo rows load a remote thumbnail; all other types keep the icon set in
                // onCreateViewHolder.
                if (file.isPhoto()) {
                    Drawable placeholder = ResourcesCompat.getDrawable(getResources(), R.drawable.photo, null);
                    // Thumbnail address is a fixed base joined with the file's tiny URL. The
                    // request is resized to 145x145 and tagged with the shared tag so scrolling
                    // can pause it.
                    final String imageUrl = "http://img.thumbnails.example/THUMB/SM/" + file.getTinyUrl();
                    picasso.load(imageUrl)
                            .tag(tag)
                            .resize(145, 145)
                            .placeholder(placeholder)
                            .into(holder.mImagePreview, new Callback() {
                                @Override
                                public void onSuccess() {
                                    Log.v("Thumnail load success", file.getName());
                                }

                                // On failure the same URL is tried again through the default
                                // Picasso singleton, scaled with fit and centerCrop instead of a
                                // fixed resize, and without the tag.
                                @Override
                                public void onError() {
                                    Log.e("Thumbnail load fail", file.getName());
                                    Picasso.with(getContext())
                                            .load(imageUrl)
                                            .fit()
                                            .centerCrop()
                                            .placeholder(placeholder)
                                            .into(holder.mImagePreview);
                                }
                            }
                    );
                }
            }
        }
        /**
         * Counts the adapter's filtered list, including the footer and any placeholder row.
         */
        @Override
        public int getItemCount() {
            return mFiles.size();
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {
            public FooterViewHolder(View itemView) {
                super(itemView);

            }
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {
            public HeaderViewHolder(View itemView) {
                super(itemView);

            }
        }
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    /**
     * Returning false never claims the gesture, so taps and long presses reach the row views.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        return false;
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean b) {

    }

    /**
     * Inflates the selection menu and, on API 21 and later, saves the current status bar color
     * before darkening it; onDestroyActionMode puts the saved color back.
     */
    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        actionMode.getMenuInflater().inflate(R.menu.folder_file_select, menu);
        // Window.setStatusBarColor exists only from Lollipop, hence the version check here and in
        // onDestroyActionMode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            statusBarColor = getActivity().getWindow().getStatusBarColor();
            getActivity().getWindow().setStatusBarColor(0xFF555555);
        }
        return true;
    }

    /**
     * Runs whenever the selection bar closes, whether from the back button, the bar's close
     * control or actionMode.finish() after a delete.
     */
    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Nulling the field before clearSelections matters: clearSelections calls updateUI, and
        // the rebinding rows then see no action mode and drop their highlight.
        this.actionMode = null;
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.toolbar.setVisibility(View.VISIBLE);
        mAdapter.clearSelections();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setStatusBarColor(statusBarColor);
        }
    }

    /**
     * False tells the framework the menu was not changed.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.selection_file_delete_icon:
                /* DELETE ITEM OR LIST */


                final ProgressDialog progressDialog = new ProgressDialog(getContext());
                progressDialog.setMessage(getResources().getString(R.string.deleting_files));
                progressDialog.show();

                // The progress dialog is already showing before the confirmation appears; pressing
                // No, or a selection made only of "My Documents", dismisses it.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

                // The message names the count when more than one row is picked, such as "... 3
                // items".
                if (mAdapter.getSelectedItemCount() == 1) {
                    builder.setMessage(getResources().getString(R.string.are_you_sure_you_want_to_delete_this));
                } else {
                    String part1 = getString(R.string.are_you_sure_you_want_to_delete_these);
                    String part2 = getString(R.string.items);
                    builder.setMessage(part1 + " " + mAdapter.getSelectedItemCount() + " " + part2);
                }

                builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Example: with positions [2, 5, 7] selected and row 7 named "My
                        // Documents", last ends at 1, so row 5 is deleted with the refresh flag,
                        // row 2 without it, and row 7 only shows a toast.
                        List<Integer> selectedItemPositions = mAdapter.getSelectedItems();
                        // "My Documents" is skipped below, so the refresh goes with the last item
                        // that is deleted, and with none the dialog is closed here.
                        int last = selectedItemPositions.size() - 1;
                        while (last >= 0 && mAdapter.mFiles.get(selectedItemPositions.get(last)).getName().equals("My Documents")) {
                            last--;
                        }
                        // Nothing will be deleted, so no deleteFile call will close the dialog.
                        if (last < 0) {
                            progressDialog.dismiss();
                        }


                        // Positions are walked in ascending order, matching the order used to find
                        // last.
                        for (int i = 0; i < selectedItemPositions.size(); i++) {
                            // Selected positions are rows of the adapter, which hides some children.
                            FolderFile childToRemove = mAdapter.mFiles.get(selectedItemPositions.get(i));
                            if (childToRemove.getName().equals("My Documents")) {
                                Toast.makeText(getActivity(), getString(R.string.my_documents_required), Toast.LENGTH_LONG).show();
                            } else {
                                //Only the last deletion triggers a refresh
                                if (i != last) {
                                    // The last argument tells deleteFile whether to refresh the
                                    // list after this deletion.
                                    FileServices.deleteFile(getContext(), childToRemove, selfFrag, progressDialog, false);
                                } else {
                                    FileServices.deleteFile(getContext(), childToRemove, selfFrag, progressDialog, true);
                                }
                            }
                        }
                        // Ending the selection clears it and closes the selection bar.
                        actionMode.finish();
                    }

                });
                builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog.dismiss();
                    }
                });
                builder.show();
                return true;

            // Bulk move gathers the selected FolderFiles and opens the folder chooser in move mode
            // with the current parent id as the starting folder.
            case R.id.selection_file_move_icon:
                FolderFileLab lab = FolderFileLab.get(getContext());
                List<Integer> selectedItemPositions = mAdapter.getSelectedItems();

                FolderFile parent = lab.getFolderFile(lab.getParentCurrent());
                List<Integer> children = parent.getChildren();
                List<FolderFile> selectedFiles = new ArrayList<>();
                // Positions come from selectedItems, so they index the adapter's filtered list,
                // not the parent's child id list.
                for (Integer i : selectedItemPositions) {
                    // Move, like delete, reads the adapter's own list by position.
                    selectedFiles.add(mAdapter.mFiles.get(i));

                }
                int parentId = FolderFileLab.get(getContext()).getParentCurrent();
                // The chooser is kept in the static fileChooserDialog and shown through the
                // activity's platform FragmentManager.
                fileChooserDialog = FileChooserDialog.newInstance(this, mAdapter.mFiles, FileChooserDialog.STATE_MOVE, selectedFiles, parentId);
                fileChooserDialog.show(getActivity().getFragmentManager(), "file_chooser_dialog");
                return true;

            default:
                return false;
        }
    }

    /**
     * Needs a non-null actionMode; both callers have an open action mode when they reach it. The
     * title shows the new count, so deselecting one of three rows shows 2.
     */
    private void myToggleSelection(int idx) {
        mAdapter.toggleSelection(idx);
        String title = getString(R.string.selected_count, mAdapter.getSelectedItemCount());
        actionMode.setTitle(title);
    }

    /**
     * Pauses requests tagged with its own scrollTag while a list flings and resumes them when the
     * list is idle or dragged by touch; only requests that carry this tag are affected.
     */
    public class SampleScrollListener implements AbsListView.OnScrollListener {
        private final Object scrollTag = new Object();
        private final Context context;

        public SampleScrollListener(Context context) {
            this.context = context;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            Picasso picasso = Picasso.with(context);
            // Idle and touch scroll resume loading; the only remaining state, fling, pauses it.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                picasso.resumeTag(scrollTag);
            } else {
                picasso.pauseTag(scrollTag);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        }
    }

    /**
     * Row holder: it keeps the bound FolderFile and handles taps, long presses and the info-button
     * popup for that row.
     */
    public class FileHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private TextView mSubjectTextView;
        private TextView mDateModifiedTextView;
        public ImageView mImagePreview;
        private ImageView mInfoButton;
        public FolderFile mFolderFile;
        public ImageView mVideoOverlay;
        public RelativeLayout itemBackground;
        public View mSeperator;
        private String renameTextString;
        private static final String ID_EXTRA_PROJECT = "id_project";
        private static final String ID_EXTRA_TO_CHOOSER = "id_to_chooser";




        /**
         * The whole row takes clicks and long clicks; the info button gets its own listener in
         * bindFile.
         */
        public FileHolder(View itemView) {
            super(itemView);

            // Both listeners are this holder, so the logic lives in onClick and onLongClick.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            mSubjectTextView = (TextView) itemView.findViewById(R.id.list_item_file_subject_textview);
            mDateModifiedTextView = (TextView) itemView.findViewById(R.id.list_item_file_date_modified);
            mImagePreview = (ImageView) itemView.findViewById(R.id.file_preview_image);
            mInfoButton = (ImageView) itemView.findViewById(R.id.info_button_project_list_item);
            mVideoOverlay = (ImageView) itemView.findViewById(R.id.play_button_overlay_files);
            itemBackground = (RelativeLayout) itemView.findViewById(R.id.folderfile_list_item_layout);
            mSeperator = itemView.findViewById(R.id.seperator_files);
        }

        /**
         * A tap toggles selection while the action mode is open. Otherwise it acts by file kind,
         * checked in this order: photo, video, folder or project, empty placeholder, and any other
         * file.
         */
        @Override
        public void onClick(View v) {
            MainActivity activity = (MainActivity) getActivity();
            final String dateString = mDateModifiedTextView.getText().toString();
            activity.lastFragment = "files";
            // Projects cannot be picked for bulk actions, so a tap on one in selection mode only
            // shows a toast.
            if (actionMode != null) {
                if (!mFolderFile.isProject()) {
                    // The adapter position of the tapped row view is the key used in
                    // selectedItems.
                    int idx = mFilesRecyclerView.getChildPosition(v);
                    myToggleSelection(idx);
                    // This restores the background of the item that has been selected
                    // this was because the background did not get removed on click
                    if (mAdapter.selectedItems.get(getPosition()) == false) {
                        itemBackground.setBackground(null);
                    } else {
                        itemBackground.setBackgroundColor(Color.parseColor("#E0E0E0"));
                    }
                } else {
                    Toast.makeText(getContext(), getString(R.string.cant_move_projects_from_project_directory), Toast.LENGTH_SHORT).show();
                }
            } else if (mFolderFile.isPhoto()) {
                if (getActivity() instanceof MainActivity) {
                    MainActivity activity1 = (MainActivity) getActivity();
                    MainActivity.hidePasscode = true;
                }
                // MainActivity.hidePasscode is set above before another activity is started.
                if (InternetUtils.checkInternetConnection(getActivity())) {
                    Intent intent = ImageViewPager.newIntent(getActivity(), mFolderFile.getId(), false);
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }
            } else if (mFolderFile.isVideo()) {
                // A stored path whose file is gone is downloaded again, like a video without one.
                if (mFolderFile.getFilePath() != null && new File(mFolderFile.getFilePath()).exists()) {
                    Uri filePathUri = Uri.fromFile(new File(mFolderFile.getFilePath()));
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(filePathUri, "video/*");
                    if (getActivity() instanceof MainActivity) {
                        MainActivity activity1 = (MainActivity) getActivity();
                        MainActivity.hidePasscode = true;
                    }
                    getContext().startActivity(intent);
                } else {
                    // No usable local copy, so the video is downloaded: a progress dialog and a
                    // notification starting at 0/100 are created here and passed to downloadVideo.
                    final ProgressDialog progressDialog = new ProgressDialog(getContext());
                    progressDialog.setMessage(getResources().getString(R.string.opening));
                    progressDialog.show();
                    NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity());
                    builder.setContentTitle(getString(R.string.downloading_video))
                            .setProgress(100, 0, false)
                            .setSmallIcon(R.mipmap.camera)
                            .setContentText("0/100");
                    FileServices.downloadVideo(getContext(), mFolderFile.getId(), mFolderFile, nm, builder, progressDialog);

                }
            } else if (mFolderFile.isFolder() || mFolderFile.isProject()) {
                // Opening a folder or project re-reads its record from the lab by id and makes
                // that id the current parent, so updateUI, onResume and the chooser all see the
                // new level.
                FolderFileLab lab = FolderFileLab.get(getContext());
                // The holder's mFolderFile is replaced by the lab's record, so the
                // isFilesDownloaded check below uses the lab's state.
                mFolderFile = lab.getFolderFile(mFolderFile.getId());
                lab.setParentCurrent(mFolderFile.getId());
                activity.determineVisibleFabs();
                // Children not yet fetched are downloaded with a progress dialog, and the fragment
                // is passed along for the response; otherwise updateUI can build the new level at
                // once from the lab.
                if (mFolderFile.isFilesDownloaded() == false) {
                    final ProgressDialog progressDialog = new ProgressDialog(getContext());
                    progressDialog.setMessage(getResources().getString(R.string.opening));
                    progressDialog.show();
                    Services.downloadFilesUIThread(getActivity(), mPrefs.getString("user_pref", ""), mPrefs.getString("password_pref", ""), String.valueOf(mFolderFile.getId()), mFolderFile.isProject(), FilesListFragment.this, progressDialog);
                } else {
                    updateUI();
                }
            } else if (mFolderFile.isNullPlaceholder()) {
                //Do nothing; empty null place holder file
            } else {
                // Any other file is opened from its stored local path when one exists, and
                // downloaded and then opened otherwise. An IOException from opening is printed.
                try {
                    if (mFolderFile.getFilePath() != null) {
                        FileOpen.openFile(getContext(), new File(mFolderFile.getFilePath()), mFolderFile.getExt());
                    } else {
                        ProgressDialog progressDialog = new ProgressDialog(getContext());
                        progressDialog.setMessage(getResources().getString(R.string.opening));
                        progressDialog.show();
                        FileServices.downloadFileAndOpen(getContext(), mFolderFile.getId(), mFolderFile, progressDialog);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        /**
         * A long press starts or extends multi-select. Rows the user may not edit, client folders
         * and client upload folders only get a not-permitted toast, and projects are refused with
         * their own toast.
         */
        @Override
        public boolean onLongClick(View v) {
            // Prevents trying to modify files you don't have permission to modify
            if (mFolderFile.getmEditFile() == 0 || mFolderFile.isClientFolder() || mFolderFile.isClientUploadFolder()) {
                Toast.makeText(getContext(), getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
            } else {
                if (!mFolderFile.isProject()) {
                    if (getActivity().getActionBar() != null)
                        getActivity().getActionBar().hide();
                    MainActivity mainActivity = (MainActivity) getActivity();
                    // Starts CAB if it has not been started yet
                    if (actionMode == null) {
                        // The action mode starts on the activity's toolbar with this fragment as
                        // callback, only if none is open, so later long presses add to the same
                        // selection.
                        actionMode = mainActivity.toolbar.startActionMode(FilesListFragment.this);
                    }

                    int idx = mFilesRecyclerView.getChildPosition(v);
                    myToggleSelection(idx);
                    // This restores the background of the item that has been selected
                    // this was because the background did not get removed on click
                    if (mAdapter.selectedItems.get(getPosition()) == false) {
                        itemBackground.setBackground(null);
                    } else {
                        itemBackground.setBackgroundColor(Color.parseColor("#E0E0E0"));
                    }
                } else {
                    Toast.makeText(getContext(), getResources().getString(R.string.cant_move_projects_from_project_directory), Toast.LENGTH_SHORT).show();
                }
            }
            // Always true, so the long press is consumed and a click is not also delivered for the
            // same touch.
            return true;
        }



        /**
         * Binds one FolderFile: a normal row shows name, date, icon and a popup menu chosen by
         * whether the file is a project, while the empty placeholder row hides everything but its
         * text.
         */
        public void bindFile(FolderFile file) {
            mFolderFile = file;
            if (mFolderFile.isNullPlaceholder() == false)  {
                // A holder that last drew the placeholder row shows its hidden views again.
                mImagePreview.setVisibility(View.VISIBLE);
                mDateModifiedTextView.setVisibility(View.VISIBLE);
                mInfoButton.setVisibility(View.VISIBLE);
                mSeperator.setVisibility(View.VISIBLE);
                // The name and extension are joined, then "&amp;" is turned back into "&". For
                // example, "A&amp;B" with ".pdf" shows as "A&B.pdf".
                String name = mFolderFile.getName() + mFolderFile.getExt();
                name = name.replace("&amp;", "&");
                mSeperator.setBackgroundColor(Color.parseColor("#757575"));
                // With a null extension the joined string would end in "null", so the raw name is
                // shown instead, without the &amp; replacement.
                if (mFolderFile.getExt() == null) {
                    mSubjectTextView.setText(mFolderFile.getName());

                } else {

                    mSubjectTextView.setText(name);
                }
                // The preview view is tagged with the photo file name.
                mImagePreview.setTag(mFolderFile.getPhotoFileName());

                //Video overlay not visible
                mVideoOverlay.setVisibility(View.INVISIBLE);

                // The modified date is read without a null check, so every non-placeholder row
                // must carry one. Same day is judged by year, month and day of month in the
                // device's default zone.
                Date date = mFolderFile.getModifiedDate();
                Date today = new Date();
                if (date.getYear() == today.getYear() && date.getMonth() == today.getMonth() && date.getDate() == today.getDate()) {
                    // Today's files show the time only. KK is the 0-11 hour, so 14:05 shows as
                    // 02:05 PM and 12:30 shows as 00:30 PM. The zone set here is the device
                    // default, the one the formatter already starts with.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("KK:mm a");
                    Calendar calendar = Calendar.getInstance();
                    TimeZone timeZone = calendar.getTimeZone();
                    simpleDateFormat.setTimeZone(timeZone);
                    String dateString = getString(R.string.last_modified) + ": "  + simpleDateFormat.format(date);
                    mDateModifiedTextView.setText(dateString);
                } else {
                    // Files from any other day also show the month, day and two-digit year before
                    // the time, in the same 0-11 hour form.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yy KK:mm a");
                    Calendar calendar = Calendar.getInstance();
                    TimeZone timeZone = calendar.getTimeZone();
                    simpleDateFormat.setTimeZone(timeZone);
                    String dateString = getString(R.string.last_modified) + ": "  + simpleDateFormat.format(date);
                    mDateModifiedTextView.setText(dateString);
                }


                // A new listener is set on every bind, so a recycled holder's info button always
                // acts on the file bound last.
                if (mFolderFile.isProject() == false) {
                    mInfoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PopupMenu popupMenu = new PopupMenu(getContext(), v);
                            Menu menu = popupMenu.getMenu();
                            popupMenu.getMenuInflater().inflate(R.menu.file_list_menu, menu);

                            // Save to downloads is hidden first and shown again only for photos.
                            MenuItem button = menu.findItem(R.id.save_to_downloads);
                            button.setVisible(false);

                            if (mFolderFile.isPhoto()) {
                                button.setVisible(true);
                            }

                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case R.id.delete:
                                            // Deleting needs the delete permission and is refused
                                            // in client and client upload folders. A confirmed
                                            // delete passes true so the list refreshes afterwards.
                                            if (mFolderFile.getmDeleteFile() == 0 || mFolderFile.isClientUploadFolder() || mFolderFile.isClientFolder()) {
                                                Toast.makeText(getContext(), getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
                                            } else {
                                                AlertDialog.Builder deleteWarning = new AlertDialog.Builder(getContext());
                                                deleteWarning.setMessage(getResources().getString(R.string.are_you_sure_you_want_to_delete_this));
                                                deleteWarning.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Single deletes show their own progress dialog,
                                                        // which is handed to deleteFile.
                                                        final ProgressDialog progressDialog = new ProgressDialog(getContext());
                                                        progressDialog.setMessage(getActivity().getString(R.string.deleting));
                                                        progressDialog.show();
                                                        FileServices.deleteFile(getContext(), mFolderFile, FilesListFragment.this, progressDialog, true);
                                                    }
                                                }).setNegativeButton(getResources().getString(R.string.no), null)
                                                        .show();
                                            }
                                            return true;

                                        case R.id.offline_use:
                                            // Offline use only downloads when no local path is
                                            // stored; otherwise it shows the already-downloaded
                                            // toast.
                                            if (mFolderFile.getFilePath() == null) {
                                                NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                                                NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity());
                                                // Indeterminate progress, posted before the download
                                                // starts.
                                                builder.setProgress(0, 0, true);
                                                if (mFolderFile.isPhoto()) {
                                                    builder.setSmallIcon(R.mipmap.camera);
                                                    builder.setContentTitle(getString(R.string.downloading_photo));
                                                    // Downloads here and in save to downloads all post
                                                    // with notification id 2, so a newer one replaces
                                                    // the one shown before.
                                                    nm.notify(2, builder.build());
                                                    FileServices.downloadPhoto(getContext(), mFolderFile.getId(), mFolderFile, nm, builder);

                                                } else {
                                                    builder.setSmallIcon(R.mipmap.description_blu);
                                                    builder.setContentTitle(getString(R.string.downloading_file));
                                                    nm.notify(2, builder.build());
                                                    FileServices.downloadFile(getContext(), mFolderFile.getId(), mFolderFile, nm, builder);
                                                }
                                            } else {
                                                Toast.makeText(getContext(), getActivity().getResources().getString(R.string.photo_already_downloaded), Toast.LENGTH_SHORT).show();
                                            }
                                            return true;

                                        // Save to downloads always starts a photo download,
                                        // whether or not a local copy exists.
                                        case R.id.save_to_downloads: {
                                            NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                                            NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity());
                                            builder.setProgress(0, 0, true);
                                            builder.setSmallIcon(R.mipmap.camera);
                                            builder.setContentTitle(getString(R.string.downloading_photo));
                                            nm.notify(2, builder.build());
                                            FileServices.downloadPhotoExternal(getContext(), mFolderFile.getId(), mFolderFile, nm, builder);
                                            return true;
                                        }

                                        case R.id.comments:
                                            // Comments open for this file's id, with is_project
                                            // false to tell it apart from the project menu entry.
                                            Intent intentToComments = new Intent(getActivity(), CommentsActivity.class);
                                            intentToComments.putExtra("id_to_comment", mFolderFile.getId());
                                            intentToComments.putExtra("is_project", false);
                                            startActivity(intentToComments);

                                            return true;

                                        case R.id.rename:
                                            // Renaming uses the same permission rule as the long
                                            // press. The dialog title says file for photos and
                                            // videos and folder for every other type.
                                            if (mFolderFile.getmEditFile() == 0 || mFolderFile.isClientUploadFolder() || mFolderFile.isClientFolder()) {
                                                Toast.makeText(getContext(), getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
                                            } else {
                                                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                                                if (mFolderFile.isPhoto() || mFolderFile.isVideo()) {
                                                    alertDialog.setTitle(getResources().getString(R.string.rename_file));
                                                } else {
                                                    alertDialog.setTitle(getResources().getString(R.string.rename_folder));
                                                }
                                                alertDialog.setMessage(getResources().getString(R.string.what_do_you_want_the_new_name_to_be));
                                                // The EditText's text is tracked by the watcher in
                                                // renameTextString, a field of this holder that the
                                                // Save handler reads and then resets.
                                                final EditText input = new EditText(getActivity());
                                                input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                                                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                // SHOW_FORCED opens the keyboard with the dialog;
                                                // both buttons toggle it again so it closes when the
                                                // dialog does.
                                                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                                input.requestFocus();
                                                input.setSelectAllOnFocus(true);
                                                input.addTextChangedListener(new TextWatcher() {
                                                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                                                    }

                                                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                                                        renameTextString = charSequence.toString();
                                                    }

                                                    public void afterTextChanged(Editable editable) {
                                                    }
                                                });

                                                // Set after the watcher, so Save on the unchanged name keeps it.
                                                input.setText(mFolderFile.getName());
                                                alertDialog.setView(input);
                                                alertDialog.setPositiveButton(getResources().getString(R.string.save),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                // Duplicate check against the siblings under the
                                                                // file's parent in the lab. Example: with siblings
                                                                // "Plans" and "Specs", renaming "Plans" to "Specs"
                                                                // is a duplicate, while saving "Plans" unchanged is
                                                                // not, because a sibling carrying the current name
                                                                // is ignored.
                                                                boolean isDuplicateName = false;
                                                                FolderFileLab lab = FolderFileLab.get(getContext());
                                                                FolderFile curParent = lab.getFolderFile(mFolderFile.getParent());
                                                                List<Integer> childnames = curParent.getChildren();
                                                                for (int id : childnames) {
                                                                    String curName = lab.getFolderFile(id).getName();
                                                                    if (curName.equals(renameTextString) && !(curName.equals(mFolderFile.getName()))) {
                                                                        isDuplicateName = true;
                                                                    }
                                                                }
                                                                // An empty or never-set name becomes "New File" for
                                                                // photos and videos and "New Folder" for others. The
                                                                // new name is stored with a current modified date in
                                                                // the lab and then sent to the server.
                                                                if (renameTextString == null || renameTextString.length() < 1) {
                                                                    //Set a default name if the one supplied is null
                                                                    if (mFolderFile.isPhoto() || mFolderFile.isVideo()) {
                                                                        mFolderFile.setName("New File");
                                                                    } else {
                                                                        mFolderFile.setName("New Folder");
                                                                    }
                                                                    //Always set the modified date to now
                                                                    mFolderFile.setModifiedDate(new Date());
                                                                    //Update it in the database
                                                                    FolderFileLab.get(getContext()).updateFolderFile(mFolderFile);
                                                                    // Built by plain concatenation; the two default
                                                                    // names contain no characters that need escaping in
                                                                    // JSON.
                                                                    String raw = "{\"NAME\":\"" + mFolderFile.getName() + "\"}";
                                                                    Services.updateFile(alertDialog.getContext(), mFolderFile.getId().toString(), raw);
                                                                    renameTextString = null;
                                                                    updateUI();
                                                                } else {
                                                                    //Inform the user of a duplicate name
                                                                    if (isDuplicateName) {
                                                                        Toast.makeText(getContext(), getString(R.string.duplicate_file_name_toast), Toast.LENGTH_SHORT).show();
                                                                    } else {
                                                                        //Set the name
                                                                        mFolderFile.setName(renameTextString);
                                                                        //Set the modified date
                                                                        mFolderFile.setModifiedDate(new Date());
                                                                        //Update values in the DB
                                                                        FolderFileLab.get(getContext()).updateFolderFile(mFolderFile);
                                                                        //Update the values on the server
                                                                        String raw = "{\"NAME\":" + JSONObject.quote(mFolderFile.getName()) + "}";
                                                                        // JSONObject.quote escapes the typed name, so a name
                                                                        // with a quote, such as He said "hi", is sent as "He
                                                                        // said \"hi\"".
                                                                        Services.updateFile(alertDialog.getContext(), mFolderFile.getId().toString(), raw);
                                                                        //Clear the variable
                                                                        renameTextString = null;
                                                                        //Update UI
                                                                        updateUI();
                                                                    }
                                                                }
                                                                // Runs after every Save, including the duplicate
                                                                // case, to toggle away the keyboard forced open
                                                                // above.
                                                                Dialog dialog1 = (Dialog) dialog;
                                                                InputMethodManager inputMethodManager = (InputMethodManager) dialog1.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                                            }
                                                        });

                                                alertDialog.setNegativeButton(getResources().getString(R.string.cancel),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                Dialog dialog1 = (Dialog) dialog;
                                                                InputMethodManager inputMethodManager = (InputMethodManager) dialog1.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                                            }
                                                        });
                                                alertDialog.show();
                                            }
                                            return true;

                                        // A single move checks only the edit permission and opens
                                        // the chooser with this one file, starting at the file's
                                        // own parent.
                                        case R.id.move:
                                            if (mFolderFile.getmEditFile() == 0) {
                                                Toast.makeText(getContext(), getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
                                            } else {
                                                FolderFileLab lab = FolderFileLab.get(getContext());

                                                // One-element list so the chooser takes the same
                                                // list form as a bulk move.
                                                List<FolderFile> listyMcListface = new ArrayList<FolderFile>();
                                                listyMcListface.add(mFolderFile);
                                                fileChooserDialog = FileChooserDialog.newInstance(FilesListFragment.this, mAdapter.mFiles, FileChooserDialog.STATE_MOVE, listyMcListface, mFolderFile.getParent());
                                                fileChooserDialog.show(getActivity().getFragmentManager(), "file_chooser_dialog");
                                            }
                                            return true;

                                        default:
                                            return false;
                                    }
                                }
                            });

                            popupMenu.show();

                        }
                    });
                } else {
                    // Projects get a separate popup with edit, comments, details and archive.
                    mInfoButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PopupMenu popupMenu = new PopupMenu(getContext(), v);
                            Menu menu = popupMenu.getMenu();
                            popupMenu.getMenuInflater().inflate(R.menu.project_list_menu, menu);
                            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case R.id.edit_project:
                                            // Editing needs the project edit permission and a
                                            // connection. The prepared intent is handed to
                                            // SpinnerServices.downloadCountries instead of being
                                            // started here.
                                            if (mFolderFile.getmEditProject() == 0) {
                                                Toast.makeText(getActivity(), getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
                                            } else {
                                                if (InternetUtils.checkInternetConnection(getActivity())) {
                                                    Intent editIntent = new Intent(getActivity(), EditProjectActivity.class);
                                                    editIntent.putExtra(SEND_ID, mFolderFile.getId());
                                                    SpinnerServices.downloadCountries(getActivity(), editIntent, null);
                                                } else {
                                                    Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                            return true;


                                        case R.id.comments:
                                            Intent intentToComments = new Intent(getActivity(), CommentsActivity.class);
                                            intentToComments.putExtra("id_to_comment", mFolderFile.getId());
                                            intentToComments.putExtra("is_project", true);
                                            startActivity(intentToComments);

                                            return true;

                                        case R.id.project_details:
                                            Intent detailIntent = new Intent(getActivity(), ProjectDetailActivity.class);
                                            // The project id is sent as a string under the
                                            // id_project key, and the details screen slides in
                                            // from the right.
                                            detailIntent.putExtra(ID_EXTRA_PROJECT, mFolderFile.getId().toString());
                                            startActivity(detailIntent);
                                            getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);

                                            return true;


                                        case R.id.archive_project:
                                            if (mFolderFile.getmEditProject() == 0) {
                                                Toast.makeText(getActivity(), getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
                                            } else if (InternetUtils.checkInternetConnection(getActivity())) {
                                                // Archiving needs the project edit permission and a
                                                // connection, and shows a spinner while it runs.
                                                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                                                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                                progressDialog.setMessage(getResources().getString(R.string.archiving));
                                                progressDialog.show();
                                                String projectInfo = "";
                                                // The body is the URL-encoded
                                                // {"IS_ARCHIVED":"true"}; if encoding throws,
                                                // projectInfo stays empty and the request is still
                                                // sent.
                                                try {
                                                    projectInfo += URLEncoder.encode("{\"IS_ARCHIVED\":\"true\"}", "UTF-8");
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                // An analytics event is logged before the archive
                                                // request is made.
                                                FlurryAgent.logEvent("archive_project");
                                                ProjectServices.changeArchivedStatus(getActivity(), mFolderFile.getId(), projectInfo, true, null, progressDialog, mFolderFile, false);

                                            } else {
                                                Toast.makeText(getActivity(), getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                                            }
                                            return true;

                                        default:
                                            return false;
                                    }
                                }

                            });
                            popupMenu.show();
                        }
                    });


                }
            }else {
                //if it is a null placeholder item

                String name = mFolderFile.getName().replace("&amp;", "&");
                mSeperator.setBackgroundColor(Color.parseColor("#757575"));
                // GONE instead of INVISIBLE collapses the placeholder row to just its text; the
                // normal branch sets these views back to VISIBLE when the holder is reused.
                mImagePreview.setVisibility(View.GONE);
                mDateModifiedTextView.setVisibility(View.GONE);
                mInfoButton.setVisibility(View.GONE);
                mVideoOverlay.setVisibility(View.GONE);
                mSubjectTextView.setText(name);
                mSeperator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the rows for the lab's current parent. The first call creates the adapter, and
     * later calls swap the adapter's list in place and notify it, so scroll position and the
     * adapter object are kept.
     */
    public void updateUI() {
        FolderFileLab lab = FolderFileLab.get(getContext());
        //Files variable is what is going to be assigned to mFiles
        List<FolderFile> files = new ArrayList<>();
        // First-build path: no deleted or archived filter is applied here, because the FileAdapter
        // constructor filters those rows and appends the footer.
        if (mAdapter == null) {
            String nullText = null;
            // At the top level the rows are the lab's projects; below it they are the current
            // folder's children, and the title follows suit.
            if (lab.getParentCurrent() == -1) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.projects_and_files));
                files = lab.getProjects();
                nullText = getString(R.string.no_projects);
            } else {
                String tempName = lab.getFolderFile(lab.getParentCurrent()).getName();
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(tempName);
                // Children named "Call Attachments" or "Attachments" are left out. A child id that
                // throws while being read, such as one missing from the lab, is printed and
                // skipped.
                List<Integer> fileIds = lab.getFolderFile(lab.getParentCurrent()).getChildren();
                for (Integer id : fileIds) {
                    try {
                        if (!lab.getFolderFile(id).getName().equals("Call Attachments") && !lab.getFolderFile(id).getName().equals("Attachments")) {
                            files.add(lab.getFolderFile(id));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                nullText = getString(R.string.this_folder_is_empty);
            }

            // An empty level gets one placeholder row carrying the empty text, so the list shows a
            // message instead of nothing.
            if (files.size() == 0) {
                FolderFile nullFolderFile = new FolderFile();
                nullFolderFile.setName(nullText);
                nullFolderFile.setIsNullPlaceholder(true);
                files.add(0, nullFolderFile);
            }
            // Collections.sort needs FolderFile to be Comparable; the order is whatever its
            // compareTo defines.
            Collections.sort(files);

            // setAdapter attaches the new adapter, and the adapter filters and adds the footer in
            // its constructor.
            mAdapter = new FileAdapter(files);
            mFilesRecyclerView.setAdapter(mAdapter);
        } else {

            // Refresh path: the getActivity null check covers only the top-level title, and the
            // folder branch below still reads the activity.
            if (lab.getParentCurrent() == -1 && getActivity()!=null) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.projects_and_files));
                files = lab.getProjects();
                String nullText = getString(R.string.no_projects);
            } else {
                String tempName = lab.getFolderFile(lab.getParentCurrent()).getName();
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(tempName);
                // Children are null-checked here, and deleted and archived rows are filtered here,
                // since no adapter constructor runs on this path; the two attachment folder names
                // are again left out.
                List<Integer> fileIds = lab.getFolderFile(lab.getParentCurrent()).getChildren();
                for (Integer id : fileIds) {
                    FolderFile folderFile = lab.getFolderFile(id);
                    if (folderFile != null) {
                        if (folderFile.isDeleted()==false && folderFile.isArchived()==false && !folderFile.getName().equals("Call Attachments") && !folderFile.getName().equals("Attachments")) {
                            files.add(folderFile);
                        }
                    }
                }
            }

                // Here the placeholder is appended at the end; with a single row the position
                // makes no difference.
                String nullText = getString(R.string.this_folder_is_empty);
                if (files.size() == 0) {
                    FolderFile nullFolderFile = new FolderFile();
                    nullFolderFile.setName(nullText);
                    nullFolderFile.setIsNullPlaceholder(true);
                    files.add(nullFolderFile);
                }
                // Sorting comes before the footer is added, so the footer always ends up last.
                Collections.sort(files);
                // A footer is added only if the sorted list does not already end with one, which
                // keeps a single footer row.
                if (files.get(files.size()-1).isFooter()==false) {
                    files.add(new FolderFile(true));
                }
                // The adapter's list is swapped directly, so getItemCount and binding read the new
                // rows once notifyDataSetChanged redraws them; selectedItems still holds positions
                // in the old list.
                mAdapter.mFiles = files;
                mAdapter.notifyDataSetChanged();

        }
    }


}
