/*
 * Shows the files marked for offline use in a vertical list and lets the user open them or remove
 * them from offline use. updateUI reads the offline files from FolderFileLab, adds one placeholder
 * row when there are none, and then either builds the OfflineAdapter or swaps in the new list and
 * redraws. The adapter chooses a row type from each file's kind, sets a matching preview icon when
 * a row is created, and leaves binding to OfflineHolder, which also loads photo thumbnails with
 * Picasso. Tapping a row opens the file by its kind, and the info button's dialog deletes the
 * local copy, updates the lab records and calls updateUI to redraw.
 */
package drasara.uda.planroom.UI;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikhaellopez.hfrecyclerview.HFRecyclerView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import drasara.uda.planroom.Details.ImageViewPager;
import drasara.uda.planroom.Objects.FolderFile;
import drasara.uda.planroom.R;
import drasara.uda.planroom.Utilities.FileOpen;
import drasara.uda.planroom.labs.FolderFileLab;

public class OfflineListFragment extends Fragment{

    /**
     * Built by the first updateUI and reused after that; later calls only replace its list.
     */
    private OfflineAdapter mAdapter;
    private RecyclerView mRecyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no adapter at the start, the first updateUI builds one and attaches it to the list.
        mAdapter = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.offline_container, container, false);

        mRecyclerView = v.findViewById(R.id.offline_recyclerview);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Fills the list as soon as the view exists; setUserVisibleHint only refreshes it later.
        updateUI();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager keeps this page beside the files page, so it lists the kept files anew when shown.
        if (isVisibleToUser && mRecyclerView != null) {
            // Runs only once onCreateView has set mRecyclerView, because the pager can send the
            // hint before the view exists.
            updateUI();
        }
    }

    /**
     * Reads the offline files again on every call, so removals and newly kept files both show up.
     * When the lab returns an empty list, one FolderFile flagged as a null placeholder carries the
     * no-files message, giving a list of size 1 so a row is always drawn. Both branches add the
     * same placeholder and differ only in whether the adapter is created or updated.
     */
    private void updateUI() {
        List<FolderFile> files = FolderFileLab.get(getContext()).getOfflineFiles();

        if(mAdapter == null) {
            if(files.size() == 0) {
                FolderFile nullFolderFile = new FolderFile();
                nullFolderFile.setName(getString(R.string.there_are_no_files_marked_for_offline_use));
                nullFolderFile.setIsNullPlaceholder(true);
                files.add(nullFolderFile);
            }

            mAdapter = new OfflineAdapter(files);
            mRecyclerView.setAdapter(mAdapter);
        } else {
            if(files.size() == 0) {
                FolderFile nullFolderFile = new FolderFile();
                nullFolderFile.setName(getString(R.string.there_are_no_files_marked_for_offline_use));
                nullFolderFile.setIsNullPlaceholder(true);
                files.add(nullFolderFile);
            }

            // The adapter reads its rows from mFiles for the count, the type and the binding, so
            // replacing the field and notifying redraws every row from the new list.
            mAdapter.mFiles = files;
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Wraps the file list for the RecyclerView; the row type, preview icon and holder all follow
     * from each FolderFile's kind flags.
     */
    private class OfflineAdapter extends HFRecyclerView<FolderFile> {

        /**
         * Public so updateUI can swap in a fresh list; getItemCount, getItemViewType and
         * onBindViewHolder all index into it by adapter position.
         */
        public List<FolderFile> mFiles;

        public OfflineAdapter(List<FolderFile> files) {
            super(files, false, true);

            mFiles = files;
        }

        @Override
        protected RecyclerView.ViewHolder getHeaderView(LayoutInflater inflater, ViewGroup parent) {
            return new HeaderViewHolder(inflater.inflate(R.layout.list_item_folderfile, parent, false));
        }

        @Override
        protected RecyclerView.ViewHolder getFooterView(LayoutInflater inflater, ViewGroup parent) {
            return new FooterViewHolder(inflater.inflate(R.layout.list_item_folderfile, parent, false));
        }

        @Override
        protected RecyclerView.ViewHolder getItemView(LayoutInflater inflater, ViewGroup parent) {
            return new OfflineHolder(inflater.inflate(R.layout.list_item_folderfile, parent, false));
        }

        /**
         * Builds each row from the same item layout and sets its preview icon once, by view type,
         * when the holder is made. For example, type 2 (VIDEO) gets the videocam icon. FOLDER, and
         * any other type without a case, keeps the layout's own preview image. Only FOOTER
         * inflates a different layout and returns a different holder class.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View view = layoutInflater.inflate(R.layout.list_item_folderfile, parent, false);
            ImageView preview = view.findViewById(R.id.file_preview_image);

            switch (viewType) {
                case VIEW_TYPES.PROJECT: {
                    Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.project, null);
                    preview.setImageDrawable(drawable);
                    break;
                }
                case VIEW_TYPES.PHOTO: {
                    Drawable drawableFile = ResourcesCompat.getDrawable(getResources(), R.drawable.photo, null);
                    preview.setImageDrawable(drawableFile);
                    break;
                }
                case VIEW_TYPES.VIDEO: {
                    Drawable drawableVid = ResourcesCompat.getDrawable(getResources(), R.mipmap.videocam, null);
                    preview.setImageDrawable(drawableVid);
                    break;
                }
                case VIEW_TYPES.GENERIC: {
                    Drawable drawableGenFile = ResourcesCompat.getDrawable(getResources(), R.mipmap.description_blu, null);
                    preview.setImageDrawable(drawableGenFile);
                    break;
                }
                case VIEW_TYPES.FOOTER: {
                    return new FooterViewHolder(layoutInflater.inflate(R.layout.list_footer, parent, false));
                }
                case VIEW_TYPES.ALBUM: {
                    Drawable drawableAlbumPhoto = ResourcesCompat.getDrawable(getResources(), R.mipmap.album, null);
                    preview.setImageDrawable(drawableAlbumPhoto);
                    break;
                }
            }
            return new OfflineHolder(view);
        }

        @Override
        public int getItemViewType(int position) {
            FolderFile file = mFiles.get(position);

            int result = VIEW_TYPES.GENERIC;
            if(file != null) {
                if (file.isProject()) {
                    result = VIEW_TYPES.PROJECT;
                } else if (file.isPhoto()) {
                    result = VIEW_TYPES.PHOTO;
                } else if (file.isVideo()) {
                    result = VIEW_TYPES.VIDEO;
                } else if (file.isAlbum()) {
                    result = VIEW_TYPES.ALBUM;
                } else if (file.isFooter()) {
                    result = VIEW_TYPES.FOOTER;
                } else if (file.isFolder()) {
                    result = VIEW_TYPES.FOLDER;
                }
            }
            return result;
        }

        /**
         * Binds the text and buttons through OfflineHolder, then, for photos only, starts a
         * thumbnail load that replaces the icon set in onCreateViewHolder.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final FolderFile file = mFiles.get(position);

            final OfflineHolder holder = (OfflineHolder) viewHolder;

            holder.bindOffline(file);

            if (file.isPhoto()) {
                // The photo icon stays in the preview while the thumbnail loads.
                final Drawable placeholder = ResourcesCompat.getDrawable(getResources(), R.drawable.photo, null);
                // The thumbnail address is the file's tiny URL appended to a fixed thumbnail path.
                final String imageUrl = "http://img.thumbs.example/THUMB/SM/" + file.getTinyUrl();

                // Uses a Picasso instance made by a Builder so the listener below can print the
                // cause of any failed load.
                Picasso.Builder builder = new Picasso.Builder(getActivity());
                builder.listener(new Picasso.Listener() {
                    @Override
                    public void onImageLoadFailed(Picasso picasso, Uri uri, Exception exception) {
                        exception.printStackTrace();
                    }
                });
                builder.build().load(imageUrl)
                        .fit()
                        .placeholder(placeholder)
                        .into(holder.mImagePreview, new Callback() {
                            @Override
                            public void onSuccess() {
                                Log.v("Thumnail load success", file.getName());
                            }

                            @Override
                            public void onError() {
                                Log.e("Thumbnail load fail", file.getName());
                                // Retries once with the shared Picasso instance, this time
                                // center-cropping into the fitted size; this load has no callback,
                                // so a second failure starts no further retry.
                                Picasso.with(getContext()).load(imageUrl).fit().centerCrop().placeholder(placeholder).into(holder.mImagePreview);
                            }
                        });
            }
        }

        @Override
        public int getItemCount() {
            // Includes the placeholder row, so an empty offline list still reports one item.
            return mFiles.size();
        }

        class HeaderViewHolder extends RecyclerView.ViewHolder {

            public HeaderViewHolder(View itemView) {
                super(itemView);
            }
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            public FooterViewHolder(View itemView) {
                super(itemView);
            }
        }

        /**
         * Row type codes returned by getItemViewType and matched in onCreateViewHolder, so each
         * value must stay distinct.
         */
        public class VIEW_TYPES {
            public static final int PROJECT = 0;
            public static final int PHOTO = 1;
            public static final int VIDEO = 2;
            public static final int FOLDER = 3;
            public static final int GENERIC = 4;
            public static final int FOOTER = 5;
            public static final int ALBUM = 6;
        }
    }

    /**
     * Holds the views of one row and the FolderFile it last bound. Holders are recycled between
     * rows, so bindOffline sets the visibility of each view in both the file branch and the
     * placeholder branch.
     */
    private class OfflineHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private TextView mSubjectTextView;
        private TextView mDateModifiedTextView;
        private ImageView mInfoButton;
        public ImageView mImagePreview;
        public ImageView mVideoOverlay;
        private View mSeperator;
        /**
         * Read by onClick and by the remove dialog, so bindOffline must set it before either of
         * them runs.
         */
        public FolderFile mFolderFile;

        public OfflineHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            mSubjectTextView = itemView.findViewById(R.id.list_item_file_subject_textview);
            mDateModifiedTextView = itemView.findViewById(R.id.list_item_file_date_modified);
            mImagePreview = itemView.findViewById(R.id.file_preview_image);
            mInfoButton = itemView.findViewById(R.id.info_button_project_list_item);
            mVideoOverlay = itemView.findViewById(R.id.play_button_overlay_files);
            mSeperator = itemView.findViewById(R.id.seperator_files);
        }

        @Override
        public void onClick(View v) {
            if (mFolderFile.isPhoto()) {
                Intent intent = ImageViewPager.newIntent(getActivity(), mFolderFile.getId(), true);
                startActivity(intent);
            } else if (mFolderFile.isVideo()) {
                if(mFolderFile.getFilePath() != null) {
                    Uri filePathUri = Uri.fromFile(new File(mFolderFile.getFilePath()));
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(filePathUri, "video/*");

                    getContext().startActivity(intent);
                }
            } else {
                if(mFolderFile.getFilePath() != null) {
                    try {
                        // Any failure to open is printed and swallowed, and the list stays as it
                        // is.
                        FileOpen.openFile(getContext(), new File(mFolderFile.getFilePath()), mFolderFile.getExt());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * For a real file, shows the name followed directly by the extension string when one is
         * set, hides the date and the video overlay, and wires up the info button. For the
         * placeholder row, hides every control so only the message text remains.
         */
        public void bindOffline(FolderFile file) {
            mFolderFile = file;

            if(mFolderFile != null && !mFolderFile.isNullPlaceholder()) {
                // A holder that last drew the placeholder row shows its hidden views again.
                mImagePreview.setVisibility(View.VISIBLE);
                mInfoButton.setVisibility(View.VISIBLE);
                mSeperator.setVisibility(View.VISIBLE);
                if(mFolderFile.getExt() == null)
                    mSubjectTextView.setText(mFolderFile.getName());
                else
                    mSubjectTextView.setText(mFolderFile.getName() + mFolderFile.getExt());

                mVideoOverlay.setVisibility(View.INVISIBLE);
                // setPadding takes pixels, so this is 20 px whatever the screen density.
                mSubjectTextView.setPadding(0, 20, 0, 0);
                mDateModifiedTextView.setVisibility(View.INVISIBLE);

                // Info button opens an options dialog for the offline file
                mInfoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog has a single option, so index 0 is the only case handled
                        // below.
                        final CharSequence[] items = {getResources().getString(R.string.remove_from_offline_use)

                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(getResources().getString(R.string.offline_file_options));
                        builder.setItems(items, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int item) {
                                switch(item){
                                    case 0://Remove from Offline Files
                                        // Deletes the local copy first. The result of delete is
                                        // not checked, and the records below are updated either
                                        // way.
                                        File file = new File(mFolderFile.getFilePath());
                                        file.delete();

                                        // The path is cleared before updateFolderFile so the
                                        // stored record no longer points at the deleted copy.
                                        // removeOfflineFile then drops the file from the offline
                                        // set by id, and updateUI reads that set again, showing
                                        // the placeholder if this was the last file.
                                        mFolderFile.setFilePath(null);
                                        FolderFileLab.get(getContext()).updateFolderFile(mFolderFile);
                                        FolderFileLab.get(getContext()).removeOfflineFile(mFolderFile.getId());
                                        updateUI();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        builder.show();
                    }
                });
            } else{
                // Placeholder row: only the message text is left visible.
                mSeperator.setBackgroundColor(Color.parseColor("#757575"));
                mImagePreview.setVisibility(View.GONE);
                mDateModifiedTextView.setVisibility(View.GONE);
                mInfoButton.setVisibility(View.GONE);
                mVideoOverlay.setVisibility(View.GONE);

                mSubjectTextView.setText(mFolderFile.getName());
                mSeperator.setVisibility(View.GONE);
            }

        }
    }
}
