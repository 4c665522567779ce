/*
 * Shows a swipeable set of photos, one MediaDetailFragment per page, opening at the file whose id
 * arrives in the intent. onCreate builds the photo list once: either from the current parent
 * folder's children, skipping deleted entries and sorting them, or from the offline files. The
 * pager adapter reads that list by position. newIntent builds the launch intent carrying the id
 * and the offline flag.
 */
package drasara.uda.planroom.Details;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import drasara.uda.planroom.Objects.FolderFile;
import drasara.uda.planroom.R;
import drasara.uda.planroom.labs.FolderFileLab;

public class ImageViewPager extends FragmentActivity{

    /**
     * Intent extra keys written by newIntent and read in onCreate.
     */
    private static final String EXTRA_IS_OFFLINE = "isOffline";
    private static final String EXTRA_FOLDERFILE_ID_PAGER = "folder_file_id_from_viewpager";
    private GalleryViewPager mViewPager;
    /**
     * Filled in onCreate and read by the adapter. Its order is the page order.
     */
    private List<FolderFile> mFolderFiles;
    private Context mContext = this;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_view_pager);
        // Logs an analytics event each time the gallery is created.
        FlurryAgent.logEvent("Image Gallery");

        Integer folderFileId = (Integer) getIntent().getSerializableExtra(EXTRA_FOLDERFILE_ID_PAGER);
        mViewPager = (GalleryViewPager)findViewById(R.id.picture_detail_pager);
        boolean isOffline = getIntent().getBooleanExtra(EXTRA_IS_OFFLINE, false);

        FragmentManager fm = getSupportFragmentManager();
        FolderFileLab lab = FolderFileLab.get(mContext);
        mFolderFiles = new ArrayList<>();
        if(!isOffline) {
            // Online source: the children of the folder the lab marks as the current parent,
            // keeping only photos that are not flagged as deleted.
            List<Integer> ids = lab.getFolderFile(lab.getParentCurrent()).getChildren();
            for(Integer id : ids) {
                if (lab.getFolderFile(id).isPhoto() && !lab.getFolderFile(id).isDeleted()){
                    mFolderFiles.add(lab.getFolderFile(id));
                }
            }
            // Sorted by FolderFile's natural ordering so that the pages follow a fixed order. The
            // offline list keeps the lab's order.
            Collections.sort(mFolderFiles);

        } else {
            List<FolderFile> offlinePhotos = lab.getOfflineFiles();
            for(FolderFile file: offlinePhotos) {
                if(file.isPhoto()) {
                    mFolderFiles.add(file);
                }
            }
        }


        // FragmentStatePagerAdapter destroys off-screen page fragments and keeps only their saved
        // state, which bounds memory use when there are many photos.
        mViewPager.setAdapter(new FragmentStatePagerAdapter(fm) {
            @Override
            public Fragment getItem(int position) {
                FolderFile folderFile = mFolderFiles.get(position);
                return MediaDetailFragment.newInstance(folderFile.getId());
            }

            @Override
            public int getCount() {
                return mFolderFiles.size();
            }
        });
        // Opens at the first page whose id equals the requested one. If the list holds ids 4, 7
        // and 9 and 7 is requested, setCurrentItem(1) is called. With no match or a null id, the
        // pager stays on page 0.
        for(int i = 0; i < mFolderFiles.size(); i++){
            if(mFolderFiles.get(i).getId().equals(folderFileId)){
                mViewPager.setCurrentItem(i);
                break;
            }
        }
        // Lets the gallery rotate to any orientation the sensor reports, including the reversed
        // ones.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    /**
     * Builds the launch intent: itemId selects the starting page and isOffline chooses the offline
     * photo source.
     */
    public static Intent newIntent(Context packageContext, Integer itemId, boolean isOffline){
        Intent intent = new Intent(packageContext, ImageViewPager.class);
        intent.putExtra(EXTRA_FOLDERFILE_ID_PAGER, itemId);
        intent.putExtra(EXTRA_IS_OFFLINE, isOffline);
        return intent;
    }
}
