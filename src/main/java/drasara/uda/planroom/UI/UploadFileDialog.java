/*
 * Presents a two-choice dialog, choose existing or create new, whose title, create label and click
 * handlers depend on mState. In photo and video modes each choice calls the matching MainActivity
 * method, dismisses the dialog and logs a FlurryAgent event. In the contact icon mode the dialog
 * launches a gallery chooser or the camera itself, records the camera's target file in
 * mCurrentPhotoPath, and onActivityResult passes the resulting path to
 * EditContactFragment.setContactIconFile before dismissing. The mode and the camera path survive
 * recreation through onSaveInstanceState and the bundle read back in onCreateView.
 */
package drasara.uda.planroom.UI;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import drasara.uda.planroom.Details.EditContactFragment;
import drasara.uda.planroom.R;
import drasara.uda.planroom.Utilities.FilePathUtility;
import drasara.uda.planroom.Utilities.InternetUtils;

/**
 * Dialog that offers to pick an existing item or capture a new one, with the mode chosen by
 * mState. Photo and video modes hand the work to mainActivity. Only the contact icon mode starts
 * activities from this dialog, so only that mode receives onActivityResult here. The no-arg
 * constructor leaves mState at 0 (STATE_PHOTO) and leaves both mainActivity and
 * mEditContactFragment null; a dialog that the system makes anew through it gets them back in
 * onCreateView.
 */
public class UploadFileDialog extends DialogFragment
{
    /**
     * The mode values pick the branch of onCreateView's switch; any other value matches no case,
     * leaving neither choice with a click handler.
     */
    public static final int STATE_PHOTO = 0, STATE_VIDEO = 1, STATE_CONTACT_ICON = 2;
    /**
     * SELECT_PICTURE (1) and FILE_REQUEST_IMAGE_CAPTURE (3) tell onActivityResult which launch a
     * result belongs to. The two PERMISSION codes go to ActivityCompat.requestPermissions on the
     * activity, so the activity, not this dialog, receives their callbacks.
     */
    private static final int FILE_REQUEST_IMAGE_CAPTURE = 3;
    public static final int SELECT_PICTURE = 1;
    private static final int PERMISSION_PHOTO_CAPTURE = 5;
    private static final int PERMISSION_WRITE_STORAGE = 7;
    /**
     * Absolute path of the file most recently created by createImageFile, which the camera writes
     * into; onActivityResult falls back to it when a result carries no Uri.
     */
    private String mCurrentPhotoPath;
    TextView mUploadView, mCreateView, mCancel;
    int mState;
    MainActivity mainActivity;
    EditContactFragment mEditContactFragment;

    @SuppressLint("ValidFragment")
    public UploadFileDialog (int stateIn, MainActivity mainActivityIn)
    {
        this.mState = stateIn;
        this.mainActivity = mainActivityIn;
    }

    @SuppressLint("ValidFragment")
    public UploadFileDialog (EditContactFragment editContactFragmentIn)
    {
        // Of the constructors, only this one sets mEditContactFragment, which onActivityResult
        // needs.
        mState = STATE_CONTACT_ICON;
        this.mEditContactFragment = editContactFragmentIn;
    }

    public UploadFileDialog ()
    {

    }

    @Override
    public View onCreateView (LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle)
    {
        View view = layoutInflater.inflate (R.layout.upload_file_dialog, viewGroup);

        // Made anew by the system (a rotation, or its activity destroyed behind the camera): the
        // mode and the camera's file come back from the saved state, the screen it serves from
        // its activity.
        if (bundle != null)
        {
            // Read under the same keys that onSaveInstanceState writes; the two must stay in step.
            mState = bundle.getInt ("state");
            mCurrentPhotoPath = bundle.getString (MainActivity.CAPUTRE_PHOTO_PATH);
            if (mState == STATE_CONTACT_ICON)
                mEditContactFragment = (EditContactFragment) ((AppCompatActivity) getActivity ()).getSupportFragmentManager ().findFragmentById (R.id.fragment_container);
            else
                mainActivity = (MainActivity) getActivity ();
        }

        mUploadView = (TextView) view.findViewById (R.id.uploadFile);
        mCreateView = (TextView) view.findViewById (R.id.createFile);
        mCancel = (TextView) view.findViewById (R.id.cancel_dialog);

        // This label is the same in every mode; only the title and the create label differ in the
        // switch below.
        mUploadView.setText (getString (R.string.choose_existing));

        mCancel.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        switch (mState)
        {
            case STATE_PHOTO:
                getDialog ().setTitle (getString (R.string.fab_upload_photo));
                mCreateView.setText (getString (R.string.fab_take_photo));

                mUploadView.setOnClickListener (new View.OnClickListener ()
                {
                    @Override
                    public void onClick (View v)
                    {
                        // Requires mainActivity, set by the two-argument constructor or restored
                        // in onCreateView.
                        mainActivity.uploadPhoto ();
                        dismiss ();
                        FlurryAgent.logEvent ("upload_photo_gallery");
                    }
                });

                mCreateView.setOnClickListener (new View.OnClickListener ()
                {
                    @Override
                    public void onClick (View v)
                    {
                        mainActivity.takePhoto ();
                        dismiss ();

                        FlurryAgent.logEvent ("upload_photo_capture");
                    }
                });
                break;

            case STATE_VIDEO:
                getDialog ().setTitle (getString (R.string.fab_upload_video));
                mCreateView.setText (getString (R.string.fab_take_video));

                mUploadView.setOnClickListener (new View.OnClickListener ()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mainActivity.uploadVideo ();
                        dismiss ();

                        FlurryAgent.logEvent ("upload_video_gallery");
                    }
                });

                mCreateView.setOnClickListener (new View.OnClickListener ()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mainActivity.takeVideo ();
                        dismiss ();

                        FlurryAgent.logEvent ("upload_video_capture");
                    }
                });
                break;

            case STATE_CONTACT_ICON:
                getDialog ().setTitle (getString(R.string.fab_upload_photo));
                mCreateView.setText (getString (R.string.fab_take_photo));

                mUploadView.setOnClickListener (new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Unlike the photo and video modes, nothing dismisses the dialog here; it
                        // stays open until onActivityResult gets RESULT_OK, so a cancelled picker
                        // leaves it showing.
                        uploadPhotoContactIcon ();
                    }
                });

                mCreateView.setOnClickListener (new View.OnClickListener ()
                {
                    @Override
                    public void onClick (View v)
                    {
                        takePhotoContactIcon ();
                    }
                });
                break;
        }
        return view;
    }
    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState (outState);
        // mCurrentPhotoPath is saved because the camera can run while this dialog is destroyed,
        // and after recreation onActivityResult still needs the path to find the photo.
        outState.putInt ("state", mState);
        outState.putString (MainActivity.CAPUTRE_PHOTO_PATH, mCurrentPhotoPath);
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // Any other result code, such as a cancelled picker or camera, does nothing and leaves the
        // dialog open.
        if (resultCode == Activity.RESULT_OK)
        {
            getActivity ().getSharedPreferences ("user_pref", Context.MODE_PRIVATE);

            // Both handled cases hand the path to mEditContactFragment, which only the contact
            // icon mode sets, either from its constructor or from the lookup in onCreateView.
            switch (requestCode)
            {
                case SELECT_PICTURE:
                    String capturedImagePath;
                    // A null Uri falls back to mCurrentPhotoPath, which createImageFile sets and
                    // which stays null until a capture has been started.
                    Uri selectedImageUri = data.getData ();

                    if (selectedImageUri == null)
                    {
                        capturedImagePath = mCurrentPhotoPath;
                    }
                    else
                    {
                        // The picked Uri is turned into a path with FilePathUtility.getPath before
                        // it reaches the contact editor.
                        capturedImagePath = FilePathUtility.getPath (getActivity (), selectedImageUri, true);
                    }

                    mEditContactFragment.setContactIconFile (capturedImagePath);

                    break;

                case FILE_REQUEST_IMAGE_CAPTURE:

                    // A camera given EXTRA_OUTPUT may return a null Intent or one without a Uri;
                    // both cases use mCurrentPhotoPath, the file that was handed to the camera.
                    if (data != null)
                    {
                        Uri capturedImageUri = data.getData ();
                        if (capturedImageUri == null)
                        {
                            capturedImagePath = mCurrentPhotoPath;
                        }
                        else
                        {
                            capturedImagePath = FilePathUtility.getPath (getActivity(), capturedImageUri, true);
                        }

                    }
                    else
                    {
                        capturedImagePath = mCurrentPhotoPath;
                    }

                    mEditContactFragment.setContactIconFile (capturedImagePath);
                    break;
            }

            // Reached for both request codes, but only after a successful result.
            getDialog ().dismiss ();
        }
    }

    /**
     * With no connection, as reported by InternetUtils.checkInternetConnection, nothing happens
     * and no toast is shown, unlike uploadPhotoContactIcon.
     */
    private void takePhotoContactIcon()
    {

        if (InternetUtils.checkInternetConnection (getActivity ()))
        {
            // When canMakeSmores() is true, the camera and then the write-storage permission must
            // both be granted. If either is missing it is requested and this tap starts no
            // capture, so the user has to tap again after granting. When it is false, capture
            // starts with no permission check.
            if (InternetUtils.canMakeSmores ())
            {
                int permissionCheck = ContextCompat.checkSelfPermission (getActivity(), Manifest.permission.CAMERA);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED)
                {
                    int writeStorageCheck = ContextCompat.checkSelfPermission (getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (writeStorageCheck == PackageManager.PERMISSION_GRANTED)
                    {
                        Intent captureImage = new Intent (MediaStore.ACTION_IMAGE_CAPTURE);
                        File photoFile = null;
                        try
                        {
                            photoFile = createImageFile ();
                            if (photoFile != null)
                            {
                                // The camera gets a file Uri for the temp file to write into, and
                                // its result comes back under FILE_REQUEST_IMAGE_CAPTURE.
                                captureImage.putExtra (MediaStore.EXTRA_OUTPUT, Uri.fromFile (photoFile));
                                startActivityForResult (captureImage, FILE_REQUEST_IMAGE_CAPTURE);
                            }
                        }
                        catch (Exception e)
                        {
                            // An IOException from createImageFile, or a failure to start the
                            // camera, is only printed; no capture starts and the user sees
                            // nothing.
                            e.printStackTrace ();
                        }
                    }
                    else
                    {
                        // Requested through the activity, so the grant result is delivered with
                        // PERMISSION_WRITE_STORAGE to the activity's callback.
                        ActivityCompat.requestPermissions (getActivity (), new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_WRITE_STORAGE);
                    }
                }
                else
                {
                    // Permission Not Granted
                    ActivityCompat.requestPermissions (getActivity(), new String[] { Manifest.permission.CAMERA }, PERMISSION_PHOTO_CAPTURE);
                }
            }
            else
            {

                Intent captureImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                File photoFile = null;
                try
                {
                    photoFile = createImageFile();
                    if (photoFile != null)
                    {
                        captureImage.putExtra (MediaStore.EXTRA_OUTPUT, Uri.fromFile (photoFile));
                        startActivityForResult (captureImage, FILE_REQUEST_IMAGE_CAPTURE);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace ();
                }
            }
        }
    }

    /**
     * Needs a connection and shows a toast otherwise. Both branches open a chooser for image
     * content under SELECT_PICTURE; only the KITKAT-and-later branch adds EXTRA_ALLOW_MULTIPLE and
     * catches exceptions.
     */
    public void uploadPhotoContactIcon ()
    {
        if (InternetUtils.checkInternetConnection (getActivity ()))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                try
                {
                    Intent intentGetPhoto = new Intent();
                    intentGetPhoto.setType ("image/*");
                    // Extra intent to allow multiple file selection support
                    intentGetPhoto.putExtra (Intent.EXTRA_ALLOW_MULTIPLE, true);

                    intentGetPhoto.setAction (Intent.ACTION_GET_CONTENT);
                    if (null != intentGetPhoto.getAction())
                    {
                        startActivityForResult (Intent.createChooser (intentGetPhoto, getString (R.string.select_picture)), SELECT_PICTURE);
                    }
                }
                catch (Exception e)
                {
                    // Any exception while building or starting the chooser shows this toast
                    // instead of opening a picker.
                    Toast.makeText (getActivity(), getString (R.string.toast_not_able_multiple_image), Toast.LENGTH_SHORT).show ();
                }
            }
            else
            {
                Intent intentGetPhoto = new Intent();
                intentGetPhoto.setType ("image/*");
                intentGetPhoto.setAction (Intent.ACTION_GET_CONTENT);
                startActivityForResult (Intent.createChooser (intentGetPhoto, getString (R.string.select_picture)), SELECT_PICTURE);
            }
        }
        else
        {
            Toast.makeText (getActivity(), getActivity ().getString (R.string.no_internet_connection), Toast.LENGTH_SHORT).show ();
        }
    }

    /**
     * Creates an empty .jpg in the public Pictures directory. Its name is "JPEG_", a
     * yyyyMMdd_HHmmss timestamp, "_" and random digits added by createTempFile, so two captures
     * within the same second still get distinct files. It throws IOException if the directory
     * cannot take the file.
     */
    private File createImageFile() throws IOException
    {
        // Create an image file name
        SimpleDateFormat sdf = new SimpleDateFormat ("yyyyMMdd_HHmmss");
        String timeStamp = sdf.format (new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile (imageFileName,  /* prefix */".jpg",         /* suffix */storageDir      /* directory */);

        // Remember the path for onActivityResult
        mCurrentPhotoPath = image.getAbsolutePath ();

        return image;
    }
}
