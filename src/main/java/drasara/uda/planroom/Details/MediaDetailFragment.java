/*
 * Shows one photo from a stored folder item full-size with pinch-zoom, and shows nothing for
 * non-photo items. newInstance puts the item id into the arguments, onCreate reads it back and
 * looks up the FolderFile in FolderFileLab, and onCreateView chooses where the image comes from.
 * Without a local path it first tries the remote URL from Picasso's cache only, then retries over
 * the network. With a local path it loads the file, then falls back to the remote URL. Every
 * successful load hides the placeholder and creates or refreshes one shared PhotoViewAttacher.
 */
package drasara.uda.planroom.Details;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;

import drasara.uda.planroom.Objects.FolderFile;
import drasara.uda.planroom.R;
import drasara.uda.planroom.labs.FolderFileLab;

import uk.co.senab.photoview.PhotoViewAttacher;

public class MediaDetailFragment extends Fragment {

    /**
     * Bundle key written by newInstance and read in onCreate; the two must stay identical.
     */
    private static final String ARG_FOLDERFILE_ID = "arg_folderfile_id";
    private FolderFile mFolderFile;
    private ImageView mImageView;
    private ImageView mPlaceholder;
    /**
     * Built on the first successful load and reused afterwards; all four success callbacks share
     * this single field.
     */
    private PhotoViewAttacher mAttacher;
    private GridLayout mContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FolderFileLab lab = FolderFileLab.get(getContext());
        // getArguments() is null unless the fragment came from newInstance, so creating it any
        // other way fails here with a NullPointerException.
        Integer id = (Integer) getArguments()
                .getSerializable(ARG_FOLDERFILE_ID);
        mFolderFile = lab.getFolderFile(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.image_detail, container, false);
        mImageView = (ImageView) v.findViewById(R.id.image_detail_imageview);
        mPlaceholder = (ImageView) v.findViewById(R.id.progress_circle_image_view);
        mContainer = (GridLayout)v.findViewById(R.id.container_image_detail);
        // For non-photo items v is set to null, and a null view from onCreateView gives the
        // fragment no UI at all.
        if(mFolderFile.isPhoto()){
            try {
                // Without a local copy, the first request uses NetworkPolicy.OFFLINE so Picasso
                // answers only from its cache; a cache miss goes to onError, which repeats the
                // same request with network access.
                if(mFolderFile.getFilePath()==null){
                    Picasso.with(getContext())
                            .load("http://img.files.example/THUMB/FL/" + mFolderFile.getTinyUrl())
                            .networkPolicy(NetworkPolicy.OFFLINE)
                            .centerInside().resize(768, 1024)
                            .into(mImageView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    // The placeholder is hidden only on success; when both
                                    // attempts fail it stays visible, because the inner onError
                                    // does nothing.
                                    mPlaceholder.setVisibility(View.INVISIBLE);
                                    // The attacher must wrap the ImageView only once; later loads
                                    // call update() so PhotoView recomputes its zoom matrix for
                                    // the new drawable.
                                    if(mAttacher==null){
                                        mAttacher = new PhotoViewAttacher(mImageView);
                                    }else{
                                        mAttacher.update();
                                    }
                                }
                                @Override
                                public void onError() {
                                    // This is the same URL and sizing as the first attempt, but
                                    // without the offline policy, so the image may now be
                                    // downloaded.
                                    Picasso.with(getContext())
                                            .load("http://img.files.example/THUMB/FL/" + mFolderFile.getTinyUrl())
                                            .centerInside().resize(768, 1024)
                                            .into(mImageView, new Callback() {
                                                @Override
                                                public void onSuccess() {
                                                    mPlaceholder.setVisibility(View.INVISIBLE);
                                                    if(mAttacher==null){
                                                        mAttacher = new PhotoViewAttacher(mImageView);
                                                    }else{
                                                        mAttacher.update();
                                                    }
                                                }

                                                @Override
                                                public void onError() {

                                                }
                                            });
                                }
                            });
                }else{
                    // The stored path is the local copy itself.
                    File filePath = new File(mFolderFile.getFilePath());
                    // fit() resizes the image to the ImageView's measured size and waits until the
                    // view is laid out; it replaces the fixed 768x1024 resize used for remote
                    // loads.
                    Picasso.with(getContext())
                            .load(filePath)
                            .networkPolicy(NetworkPolicy.OFFLINE)
                            .centerInside()
                            .fit()
                            .into(mImageView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    mPlaceholder.setVisibility(View.INVISIBLE);
                                    if(mAttacher==null){
                                        mAttacher = new PhotoViewAttacher(mImageView);
                                    }else{
                                        mAttacher.update();
                                    }
                                }
                                @Override
                                public void onError() {
                                    // If the local file cannot be decoded or is missing, the
                                    // remote URL is tried with network access.
                                    Picasso.with(getContext())
                                            .load("http://img.files.example/THUMB/FL/" + mFolderFile.getTinyUrl())
                                            .centerInside().resize(768, 1024)
                                            .into(mImageView, new Callback() {
                                                @Override
                                                public void onSuccess() {
                                                    mPlaceholder.setVisibility(View.INVISIBLE);
                                                    if(mAttacher==null){
                                                        mAttacher = new PhotoViewAttacher(mImageView);
                                                    }else{
                                                        mAttacher.update();
                                                    }
                                                }

                                                @Override
                                                public void onError() {

                                                }
                                            });
                                }
                            });
                }
            }catch (Exception e){
                // Only exceptions thrown while the requests are being built end up here; the
                // callbacks run later and are outside this try block.
                e.printStackTrace();
            }

        }else{
            v=null;
        }
        return v;
    }
    /**
     * The id is stored as a Serializable Integer, which onCreate casts back to Integer.
     */
    public static MediaDetailFragment newInstance(Integer id) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_FOLDERFILE_ID, id);

        MediaDetailFragment fragment = new MediaDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
