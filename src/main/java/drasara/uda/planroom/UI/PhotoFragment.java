/*
 * Lets the user pick an upload destination, capture or choose a photo or video, and pass the
 * result to FileServices with a progress notification. onCreateView wires the buttons, and isVideo
 * decides whether the shared buttons go to the photo launchers or the video launchers. Each
 * launcher looks up the static selectedId in FolderFileLab and refuses a missing or non-writable
 * destination. It then checks the connection and, on some paths, runtime permissions, and starts
 * an external activity with one of the request codes. onActivityResult matches that code, turns
 * the destination into a project id and parent id, and starts the upload. The camera photo path
 * lives in mCurrentPhotoPath, which must be set before the camera starts and which survives
 * re-creation through the saved state.
 */
package drasara.uda.planroom.UI;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import drasara.uda.planroom.Objects.FolderFile;
import drasara.uda.planroom.R;
import drasara.uda.planroom.RetrofitServices.Services;
import drasara.uda.planroom.Utilities.FilePathUtility;
import drasara.uda.planroom.Utilities.InternetUtils;
import drasara.uda.planroom.WebServices.FileServices;
import drasara.uda.planroom.labs.FolderFileLab;

/**
 * Fragment for capturing or choosing photos and videos and uploading them
 * to the selected destination.
 * Use the {@link PhotoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PhotoFragment extends Fragment {
    /**
     * Request codes for startActivityForResult. onActivityResult picks its branch by comparing
     * against these four, so they must stay distinct from each other.
     */
    public static final int SELECT_VIDEO_FRAGMENT = 12;
    public static final int SELECT_PICTURE_FRAGMENT = 11;
    public static final int FILE_REQUEST_IMAGE_CAPTURE_FRAGMENT = 10;
    private static final int FILE_REQUEST_VIDEO_CAPTURE_FRAGMENT = 14;
    /**
     * Request codes handed to ActivityCompat.requestPermissions together with the host activity,
     * so any answer goes to that activity's onRequestPermissionsResult and not to a method of this
     * class. PERMISSION_WRITE_STORAGE is shared by the photo and video paths, while each camera
     * request has its own code.
     */
    private static final int PERMISSION_PHOTO_CAPTURE = 5;
    private static final int PERMISSION_VIDEO_CAPTURE = 6;
    private static final int PERMISSION_WRITE_STORAGE = 7;
    /**
     * Public and static, so it outlives this instance. selectPhoto, selectVideo, and the branches
     * of capturePhoto and recordVideo that skip the permission checks set it to true around
     * launching an external activity. Nothing in this class sets it back to false.
     */
    public static boolean hidePasscode = false;
    private Spinner projectSpinner;
    private ImageView capture;
    private ImageView refreshProjects;
    private TextView photoUnderbar;
    private TextView videoUnderbar;
    private TextView choosePhoto;
    private TextView takePhoto;
    private TextView togglePhoto;
    private TextView toggleVideo;
    private ImageView shutterToggle;
    /**
     * Starts true, so the screen opens in video mode. The capture, take and choose buttons branch
     * on it, and only the two toggle listeners change it.
     */
    private boolean isVideo = true;


    private String mParam1;
    private String mParam2;
    /**
     * Id of the chosen upload destination, read through FolderFileLab.getFolderFile by every
     * launcher and by onActivityResult; this class only reads it. When a launcher's lookup returns
     * null, it shows a select-a-destination toast and starts nothing.
     */
    public static int selectedId;

    private OnFragmentInteractionListener mListener;
    /**
     * These static views are reassigned in every onCreateView, so they always point at the views
     * of the most recently created instance.
     */
    public static ImageView previewImage;
    public static TextView selectDestination;
    /**
     * Absolute path of the temp file the camera writes into. It is set by createImageFileFragment,
     * saved and restored with the instance state, and used by the image-capture result when that
     * result carries no Uri.
     */
    private String mCurrentPhotoPath;
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment PhotoFragment.
     */
    public static PhotoFragment newInstance(String param1, String param2) {
        // The bundle is attached empty, so param1 and param2 are stored nowhere and getArguments()
        // returns an empty, non-null bundle.
        PhotoFragment fragment = new PhotoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments through this no-argument constructor after a
     * configuration change or process restart, so it must stay public and take no parameters.
     */
    public PhotoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be an AppCompatActivity here and a MainActivity for determineVisibleFabs
        // below, or the casts throw ClassCastException. The title is set only when the activity
        // has an action bar.
        if(((AppCompatActivity) getActivity()).getSupportActionBar()!=null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("OnSite Video");
        }
        if (getArguments() != null) {
        }
        // A camera may outlast this instance (a rotation), so the path of its file comes back here.
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString(MainActivity.CAPUTRE_PHOTO_PATH);
        }

        ((MainActivity) getActivity()).determineVisibleFabs();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreate reads back, so a null path is stored as null
        // and restored as null.
        outState.putString(MainActivity.CAPUTRE_PHOTO_PATH, mCurrentPhotoPath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_photo, container, false);
        ((MainActivity) getActivity()).setTitle("Upload Photo");

        //collect the project names and ids
        final FolderFileLab lab = FolderFileLab.get(getActivity());
        // Builds two parallel lists in project order, so index i of the names list and index i of
        // the ids list refer to the same project.
        List<FolderFile> projectList = lab.getProjects();
        List<String> stringProjectNames = new ArrayList<String>();
        List<Integer> stringProjectIds = new ArrayList<Integer>();
        for(FolderFile fl : projectList){
            stringProjectNames.add(fl.getName());
            stringProjectIds.add(fl.getId());
        }

        // capture and shutterToggle look up the same view id. The click listener set on capture
        // and the icon changes made on shutterToggle therefore act on one ImageView.
        capture = (ImageView)view.findViewById(R.id.shutter_toggle);
        photoUnderbar = (TextView)view.findViewById(R.id.photo_underbar);
        videoUnderbar = (TextView)view.findViewById(R.id.video_underbar);
        previewImage =  (ImageView)view.findViewById(R.id.image_preview);
        takePhoto = (TextView) view.findViewById(R.id.take_photo);
        choosePhoto = (TextView) view.findViewById(R.id.choose_photo);
        shutterToggle = (ImageView) view.findViewById(R.id.shutter_toggle);
        togglePhoto = (TextView) view.findViewById(R.id.photo_select);
        toggleVideo = (TextView) view.findViewById(R.id.video_select);
        refreshProjects = (ImageView)view.findViewById(R.id.refresh_projects);
        // Reads the stored user id, password and last refresh time from the private "user_pref"
        // preferences file and hands them to Services.refreshProjects. The user id is read under
        // the key "user_pref" with a null default. The password defaults to an empty string, and
        // fromDate stays null when no refresh time has been stored.
        refreshProjects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(PhotoFragment.this.getContext(), "Refreshing Projects...", Toast.LENGTH_SHORT).show();
                SharedPreferences prefs = getActivity().getSharedPreferences("user_pref", Context.MODE_PRIVATE);
                String userId = prefs.getString("user_pref", null);
                String password = prefs.getString("password_pref", "");
                //the last time it was refreshed
                String fromDate = prefs.getString("files_last_refreshed", null);
                Services.refreshProjects(PhotoFragment.this.getContext(), userId, password, fromDate, true, false, null);
            }
        });

        selectDestination = (TextView) view.findViewById(R.id.select_destination);
        selectDestination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chooser receives the current project list from the lab, a one-element list
                // holding a fresh FolderFile, STATE_CHOOSE and -1. It is shown through the
                // activity's framework FragmentManager rather than this fragment's support
                // manager.
                List<FolderFile> listyMcListface = new ArrayList<FolderFile>();
                listyMcListface.add(new FolderFile());
                FileChooserDialog fileChooserDialog = FileChooserDialog.newInstance(new FilesListFragment(), lab.getProjects(), FileChooserDialog.STATE_CHOOSE, listyMcListface, -1);
                fileChooserDialog.show(getActivity().getFragmentManager(), "file_chooser_dialog");
            }
        });

        // The shutter icon and the take button follow one rule: record a video in video mode,
        // capture a photo otherwise.
        capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isVideo){
                    recordVideo();
                } else {
                    capturePhoto();
                }
            }
        });

        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isVideo){
                    recordVideo();
                } else {
                    capturePhoto();
                }
            }
        });
        // Opens the gallery picker for the current mode. The pick comes back through
        // onActivityResult with SELECT_VIDEO_FRAGMENT or SELECT_PICTURE_FRAGMENT.
        choosePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isVideo){
                    selectVideo();
                } else {
                    selectPhoto();
                }
            }
        });
        // Acts only when switching away from video, so tapping the photo tab while it is already
        // selected changes nothing. From video mode, a tap whitens the photo label and greys the
        // video label. It also swaps the shutter icon and button text, moves the accent colour to
        // the photo underbar and clears isVideo.
        togglePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isVideo){
                    togglePhoto.setTextColor(getResources().getColor(R.color.white));
                    toggleVideo.setTextColor(getResources().getColor(R.color.not_selected));
                    shutterToggle.setImageDrawable(getResources().getDrawable(R.drawable.photo_144));
                    takePhoto.setText("Capture Photo");
                    photoUnderbar.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    videoUnderbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    isVideo = false;
                }
            }
        });

        // Mirror of the photo toggle. It acts only while photo mode is active, restores the video
        // colours, icon and text, and sets isVideo back to true.
        toggleVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isVideo) {
                    togglePhoto.setTextColor(getResources().getColor(R.color.not_selected));
                    toggleVideo.setTextColor(getResources().getColor(R.color.white));
                    shutterToggle.setImageDrawable(getResources().getDrawable(R.drawable.videocam_144));
                    takePhoto.setText("Record Video");
                    photoUnderbar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    videoUnderbar.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    isVideo = true;
                }
            }
        });


        return view;
    }

    public void onCaptureResult()
    {

    }

    /**
     * The timestamp only goes down to the second, but File.createTempFile inserts its own
     * generated characters between prefix and suffix, so two calls within one second still get
     * different names. The file is created empty in the shared public Pictures directory, which is
     * why the camera paths check WRITE_EXTERNAL_STORAGE. An IOException from a missing or
     * unwritable directory reaches the caller, whose catch only logs it. The stored path is a side
     * effect, so this must run before the camera intent starts.
     */
    private File createImageFileFragment() throws IOException{
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path for the capture result
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Forwards the Uri to the listener. It does nothing while mListener is null, which includes
     * every moment after onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Only RESULT_OK results are handled, so a cancelled picker or camera uploads nothing. Every
     * branch turns selectedId into ids the same way. A project destination gives projectId =
     * selectedId and parentId = 0; any other destination gives its own project id and its own id
     * as parent. For example, folder 42 inside project 7 yields projectId 7 and parentId 42, while
     * project 7 itself yields 7 and 0. Each upload posts notification id 1 with a progress bar at
     * 0 of 100, so a newer upload replaces the notification of an older one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK){
            if(requestCode == SELECT_PICTURE_FRAGMENT)
            {
                //If there are multiple files selected, upload each of them, otherwise upload just the one
                ClipData clipData = data.getClipData();
                if(clipData != null) {
                    // All items share one notification manager and one builder, and every
                    // asyncMultipleFileUpload call receives the total item count alongside them.
                    int clipDataCount = clipData.getItemCount();
                    NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity());
                    builder.setContentTitle(getString(R.string.uploading_photo))
                            .setProgress(100, 0, false)
                            .setSmallIcon(R.mipmap.camera)
                            .setContentText("0/100");
                    nm.notify(1, builder.build());
                    Toast.makeText(getContext(), "Uploading Photo(s)", Toast.LENGTH_SHORT).show();
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        // The try wraps each item on its own. A failing item, including one whose
                        // destination lookup returns null, shows the error toast, and the loop
                        // moves on to the next item.
                        try {
                            MainActivity.lastFragment = "files";
                            Uri selectedImageUri = clipData.getItemAt(i).getUri();
                            String selectedImagePath = FilePathUtility.getPath(getActivity(), selectedImageUri, true);
                            final FolderFileLab lab = FolderFileLab.get(getActivity());
                            FolderFile currentFolder = lab.getFolderFile(lab.getParentCurrent());
                            //getting the current destination for uploads so we can use it to set project and parent ids
                            FolderFile destination = lab.getFolderFile(selectedId);
                            Integer projectId;
                            Integer parentId;
                            if (destination.isProject()) {
                                projectId = selectedId;
                                parentId = 0;
                            } else {
                                projectId = destination.getProjectId();
                                parentId = destination.getId();
                            }

                            // Passes MainActivity.fragment as the fragment argument, as the
                            // single-photo, captured-photo and picked-video uploads also do.
                            FileServices.asyncMultipleFileUpload(getActivity(), selectedImagePath, projectId, parentId, clipDataCount, nm, builder, MainActivity.fragment);

                        } catch (Exception e) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.error_uploading_photos), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    MainActivity.lastFragment = "files";
                    //handle single file upload
                    Uri selectedImageUri = data.getData();
                    // The third argument of getPath is true on every image path and false on both
                    // video paths.
                    String selectedImagePath = FilePathUtility.getPath(getActivity(), selectedImageUri, true);
                    final FolderFileLab lab = FolderFileLab.get(getActivity());
                    FolderFile currentFolder = lab.getFolderFile(lab.getParentCurrent());
                    //getting the current destination for uploads so we can use it to set project and parent ids
                    FolderFile destination = lab.getFolderFile(selectedId);
                    Integer projectId;
                    Integer parentId;
                    if (destination.isProject()) {
                        projectId = selectedId;
                        parentId = 0;
                    } else {
                        projectId = destination.getProjectId();
                        parentId = destination.getId();
                    }
                    NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity());
                    builder.setContentTitle(getString(R.string.uploading_photo))
                            .setProgress(100, 0, false)
                            .setSmallIcon(R.mipmap.camera)
                            .setContentText("0/100");
                    nm.notify(1, builder.build());
                    // Picker uploads show this toast as well as the notification; the camera
                    // result branches post only the notification.
                    Toast.makeText(getContext(), "Uploading Photo(s)", Toast.LENGTH_SHORT).show();
                    FileServices.asyncUploadPhoto(getActivity(), selectedImagePath, projectId, parentId, nm, builder, MainActivity.fragment);
                }
            }
            else if(requestCode == SELECT_VIDEO_FRAGMENT)
            {
                // A video pick comes back as a single Uri, since selectVideo does not ask for
                // multiple selection. It is uploaded through uploadVideo, with the video title and
                // icon on the notification.
                Uri selectedImageUri;
                selectedImageUri = data.getData();
                String selectedImagePath = FilePathUtility.getPath(getActivity(), selectedImageUri, false);
                final FolderFileLab lab = FolderFileLab.get(getActivity());
                FolderFile destination = lab.getFolderFile(selectedId);
                Integer projectId;
                Integer parentId;
                if(destination.isProject()){
                    projectId = selectedId;
                    parentId = 0;
                }else{
                    projectId = destination.getProjectId();
                    parentId = destination.getId();
                }
                NotificationManager nm = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity());
                builder.setContentTitle(getString(R.string.uploading_video))
                        .setProgress(100,0,false)
                        .setSmallIcon(R.mipmap.videocam)
                        .setContentText("0/100");
                nm.notify(1, builder.build());
                FileServices.uploadVideo(getActivity(), selectedImagePath, projectId, parentId, nm, builder, MainActivity.fragment);
            } else if(requestCode == FILE_REQUEST_IMAGE_CAPTURE_FRAGMENT){
                String capturedImagePath = null;
                if(data != null){
                    Uri capturedImageUri = data.getData();
                    if(capturedImageUri == null){
                        capturedImagePath = mCurrentPhotoPath;
                    } else {
                        capturedImagePath = FilePathUtility.getPath(getActivity(), capturedImageUri, true);
                    }
                    final FolderFileLab lab = FolderFileLab.get(getActivity());
                    FolderFile destination = lab.getFolderFile(selectedId);
                    Integer projectId;
                    Integer parentId;
                    if (destination.isProject()) {
                        projectId = selectedId;
                        parentId = 0;
                    } else {
                        projectId = destination.getProjectId();
                        parentId = destination.getId();
                    }
                    NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity());
                    builder.setContentTitle(getString(R.string.uploading_photo))
                            .setProgress(100, 0, false)
                            .setSmallIcon(R.mipmap.camera)
                            .setContentText("0/100");
                    nm.notify(1, builder.build());
                    FileServices.asyncUploadPhoto(getActivity(), capturedImagePath, projectId, parentId, nm, builder, MainActivity.fragment);
                } else {
                    capturedImagePath = mCurrentPhotoPath;
                    final FolderFileLab lab = FolderFileLab.get(getActivity());
                    FolderFile destination = lab.getFolderFile(selectedId);
                    Integer projectId;
                    Integer parentId;
                    if (destination.isProject()) {
                        projectId = selectedId;
                        parentId = 0;
                    } else {
                        projectId = destination.getProjectId();
                        parentId = destination.getId();
                    }
                    NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity());
                    builder.setContentTitle(getString(R.string.uploading_photo))
                            .setProgress(100, 0, false)
                            .setSmallIcon(R.mipmap.camera)
                            .setContentText("0/100");
                    nm.notify(1, builder.build());
                    FileServices.asyncUploadPhoto(getActivity(), capturedImagePath, projectId, parentId, nm, builder, MainActivity.fragment);
                }
            } else if(requestCode == FILE_REQUEST_VIDEO_CAPTURE_FRAGMENT){
                MainActivity.lastFragment = "files";
                if(data != null){
                    MainActivity.lastFragment = "files";
                    Uri selectedImageUri = data.getData();
                    String selectedImagePath = FilePathUtility.getPath(getActivity(), selectedImageUri, false);
                    if(selectedImagePath == null){
                        selectedImagePath = selectedImageUri.getPath();
                    }
                    final FolderFileLab lab = FolderFileLab.get(getActivity());
                    FolderFile destination = lab.getFolderFile(selectedId);
                    Integer projectId;
                    Integer parentId;
                    if (destination.isProject()) {
                        projectId = selectedId;
                        parentId = 0;
                    } else {
                        projectId = destination.getProjectId();
                        parentId = destination.getId();
                    }
                    NotificationManager nm = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity());
                    builder.setContentTitle(getString(R.string.uploading_video))
                            .setProgress(100, 0, false)
                            .setSmallIcon(R.mipmap.videocam)
                            .setContentText("0/100");
                    nm.notify(1, builder.build());
                    FileServices.uploadVideo(getActivity(), selectedImagePath, projectId, parentId, nm, builder, new FilesListFragment());
                }

            }
        }
    }



    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Checks run in order: missing destination, a project whose getmAddProject() is 0, a folder
     * whose getmAddFile() is 0, then the connection. The first failing check decides the outcome.
     * When checkInternetConnection returns false, this method shows nothing and starts nothing.
     */
    private void capturePhoto(){
        final FolderFileLab lab = FolderFileLab.get(getActivity());
        FolderFile destination = lab.getFolderFile(selectedId);
        if(destination == null){
            Toast.makeText(getContext(), "Please select a destination.", Toast.LENGTH_SHORT).show();
        }
        else if((destination.isProject() && destination.getmAddProject() == 0) ) {
            Toast.makeText(getActivity(), getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
        }
        else if((destination.isFolder() && (destination.getmAddFile() == 0))){
            Toast.makeText(getActivity(), getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
        }
        else if (InternetUtils.checkInternetConnection(getActivity())) {
            // When canMakeSmores() is true, the CAMERA permission is checked first and then
            // WRITE_EXTERNAL_STORAGE, which the photo file in public storage needs. A missing
            // permission is requested and the camera is not launched, so the user has to tap
            // again after granting it.
            if(InternetUtils.canMakeSmores()) {
                int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
                // The first branch catches the case of camera granted but storage missing, so
                // reaching the second branch means both permissions are granted. Only the third
                // branch, with CAMERA missing, asks for the camera, and storage is left for a
                // later tap.
                if (permissionCheck == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_STORAGE);
                } else if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    try {
                        Intent captureImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        File photoFile = createImageFileFragment();
                        if (photoFile != null) {
                            // The camera writes the full image into this file. The result handler
                            // reads the file through mCurrentPhotoPath whenever the returned
                            // Intent carries no Uri.
                            captureImage.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                            startActivityForResult(captureImage, FILE_REQUEST_IMAGE_CAPTURE_FRAGMENT);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, PERMISSION_PHOTO_CAPTURE);
                }
            }else{
                Intent captureImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Set before the file is created, so it stays true even if createImageFileFragment
                // throws and the camera never opens.
                hidePasscode = true;
                try {
                    File photoFile = createImageFileFragment();
                    if (photoFile != null) {
                        captureImage.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                        startActivityForResult(captureImage, FILE_REQUEST_IMAGE_CAPTURE_FRAGMENT);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Applies the same destination checks as capturePhoto and also refuses a destination whose
     * isClientUploadFolder() is true. Unlike the camera paths, it shows a toast when there is no
     * connection.
     */
    public void selectPhoto() {
        FolderFileLab par = FolderFileLab.get(getActivity());
        FolderFile thisfile = par.getFolderFile(selectedId);
        if(thisfile == null){
            Toast.makeText(getActivity(), "Please select a destination", Toast.LENGTH_SHORT).show();
        }
        else if ((thisfile.isProject() && thisfile.getmAddProject() == 0) || thisfile.isClientUploadFolder()) {
            Toast.makeText(getActivity(), getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
        }
        else if ((thisfile.isFolder() && thisfile.getmAddFile() == 0) || thisfile.isClientUploadFolder()) {
            Toast.makeText(getActivity(), getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
        }
        else if (InternetUtils.checkInternetConnection(getActivity())) {
            Intent intentGetPhoto;
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When WRITE_EXTERNAL_STORAGE is missing, the request is sent and the picker still
            // opens at once with the same intent as in the granted case, so the permission answer
            // does not gate this pick.
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                // Storage permission is granted
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                    try {
                        intentGetPhoto = new Intent();
                        intentGetPhoto.setType("image/*");
                        intentGetPhoto.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intentGetPhoto.setAction(Intent.ACTION_GET_CONTENT);
                        if (intentGetPhoto.getAction() != null) {
                            startActivityForResult(Intent.createChooser(intentGetPhoto,
                                    getString(R.string.select_picture)), SELECT_PICTURE_FRAGMENT);
                            hidePasscode = true;
                        }
                    } catch (Exception e) {
                        Toast.makeText(getActivity(),
                                getString(R.string.toast_not_able_multiple_image), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    intentGetPhoto = new Intent();
                    intentGetPhoto.setType("image/*");
                    intentGetPhoto.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intentGetPhoto,
                            this.getString(R.string.select_picture)), SELECT_PICTURE_FRAGMENT);
                    hidePasscode = true;
                }
            } else {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_STORAGE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        intentGetPhoto = new Intent();
                        intentGetPhoto.setType("image/*");
                        intentGetPhoto.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intentGetPhoto.setAction(Intent.ACTION_GET_CONTENT);
                        if (intentGetPhoto.getAction() != null) {
                            startActivityForResult(Intent.createChooser(intentGetPhoto,
                                    getString(R.string.select_picture)), SELECT_PICTURE_FRAGMENT);
                            hidePasscode = true;
                        }
                    } catch (Exception e) {
                        Toast.makeText(getActivity(),
                                getString(R.string.toast_not_able_multiple_image), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    intentGetPhoto = new Intent();
                    intentGetPhoto.setType("image/*");
                    intentGetPhoto.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intentGetPhoto,
                            this.getString(R.string.select_picture)), SELECT_PICTURE_FRAGMENT);
                    hidePasscode = true;
                }
            }
            // Reached only on the connected branch, so a refused destination or a missing
            // connection leaves lastFragment unchanged.
            MainActivity.lastFragment = "files";
            FolderFileLab.get(getActivity());
        }
        else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same destination and connection checks as selectPhoto, but no storage permission is checked
     * and only a single video is requested. lastFragment is set before the chooser starts.
     */
    public void selectVideo() {
        FolderFileLab par = FolderFileLab.get(getActivity());
        FolderFile thisfile = par.getFolderFile(selectedId);
        if(thisfile == null){
            Toast.makeText(getContext(), "Please select a destination", Toast.LENGTH_SHORT).show();
        }
        else if ((thisfile.isProject() && thisfile.getmAddProject() == 0) || thisfile.isClientUploadFolder()) {
            Toast.makeText(getActivity(), getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
        }
        else if ((thisfile.isFolder() && thisfile.getmAddFile() == 0) || thisfile.isClientUploadFolder()) {
            Toast.makeText(getActivity(), getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
        }
        else if (InternetUtils.checkInternetConnection(getActivity())) {
            MainActivity.lastFragment = "files";

            Intent intentGetVideo = new Intent();
            intentGetVideo.setType("video/*");
            intentGetVideo.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(
                    intentGetVideo, getString(R.string.select_video)), SELECT_VIDEO_FRAGMENT);
            hidePasscode = true;
        }
        else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the destination checks of capturePhoto. When canMakeSmores() is true, it needs CAMERA
     * and then WRITE_EXTERNAL_STORAGE, requesting only the first missing one per tap, and the
     * recorder starts only once both are granted. The camera request uses
     * PERMISSION_VIDEO_CAPTURE, which sets it apart from the photo request. No output file is
     * supplied, so the recorder picks the location and returns its Uri. As in capturePhoto, a
     * missing connection produces no message.
     */
    public void recordVideo(){
        FolderFileLab par = FolderFileLab.get(getActivity());
        FolderFile thisfile = par.getFolderFile(selectedId);
        if(thisfile == null){
            Toast.makeText(getContext(), "Please select a destination", Toast.LENGTH_SHORT).show();
        }
        else if (thisfile.isProject() && thisfile.getmAddProject() == 0) {
            Toast.makeText(getActivity(), getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
        }
        else if (thisfile.isFolder() && thisfile.getmAddFile() == 0) {
            Toast.makeText(getActivity(), getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
        }
        else if (InternetUtils.checkInternetConnection(getActivity())) {
            if(InternetUtils.canMakeSmores()) {
                int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    int secondPermissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (secondPermissionCheck == PackageManager.PERMISSION_GRANTED) {
                        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        startActivityForResult(takeVideoIntent, FILE_REQUEST_VIDEO_CAPTURE_FRAGMENT);
                    } else {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_STORAGE);
                    }
                } else {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, PERMISSION_VIDEO_CAPTURE);
                }
            } else{
                Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                startActivityForResult(takeVideoIntent, FILE_REQUEST_VIDEO_CAPTURE_FRAGMENT);
                // Set after the launch, and only on this branch; the permission-checked branch
                // above leaves it unchanged.
                hidePasscode = true;
            }
        }
    }

    /**
     * Callback for passing interaction events from this fragment to its host.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the Uri that onButtonPressed forwards.
         */
        void onFragmentInteraction(Uri uri);
    }
}
