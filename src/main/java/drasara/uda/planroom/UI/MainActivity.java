/*
 * Runs the app's main screen, which hosts one fragment at a time in fragContainer. That fragment
 * is chosen at start from an intent extra, and later from a navigation drawer whose header shows
 * the signed-in user. A floating action menu shows the buttons that fit the host fragment, or the
 * visible page of a pager host. Those buttons start pickers, the camera, or dialogs; their results
 * come back through onActivityResult and go to FileServices uploads aimed at FolderFileLab's
 * current parent, with progress shown in a notification. Permission prompts resume through
 * onRequestPermissionsResult, using actionFlag to remember the pending capture. A passcode screen
 * is shown on the first resume, and the back key walks up the folder tree before offering to exit.
 */
package drasara.uda.planroom.UI;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import drasara.uda.planroom.Details.AddContactActivity;
import drasara.uda.planroom.Details.ContactDetailActivity;
import drasara.uda.planroom.Details.EditProjectActivity;
import drasara.uda.planroom.Dialogs.AddCallLogDialog;
import drasara.uda.planroom.Objects.Contact;
import drasara.uda.planroom.Objects.FolderFile;
import drasara.uda.planroom.R;
import drasara.uda.planroom.Utilities.CircleTransformation;
import drasara.uda.planroom.Utilities.FilePathUtility;
import drasara.uda.planroom.Utilities.InternetUtils;
import drasara.uda.planroom.WebServices.FileServices;
import drasara.uda.planroom.WebServices.SpinnerServices;
import drasara.uda.planroom.labs.CallLogLab;
import drasara.uda.planroom.labs.ContactLab;
import drasara.uda.planroom.labs.FolderFileLab;

/**
 * Several fields here are static, so their values belong to the class rather than to one instance;
 * a recreated activity sees whatever was last written to them. The screen therefore keeps its
 * choice of hosted fragment, its passcode suppression and its signed-in contact across recreation.
 */
public class MainActivity extends AppCompatActivity {
    public static TextView companyName;
    public static TextView username;
    public static ImageView userIcon;
    /**
     * Set to "files" or "contacts" just before leaving for a picker, an upload or an add screen;
     * this class only writes it and never reads it back.
     */
    public static String lastFragment;
    /**
     * Drawer item that was checked last. setUpNavDrawer starts it at the takephoto item, and
     * selectDrawerItem unchecks it before it records the newly chosen item.
     */
    public static MenuItem prevMenuItem;
    /**
     * Fragment last committed to fragContainer. onResume, onBackPressed, determineVisibleFabs,
     * addFolder and each upload call branch on its class or pass it along so the list can refresh.
     */
    public static Fragment fragment;
    /**
     * When true, onResume shows no passcode screen. It is set before every outside screen this
     * class starts and when the passcode is first shown. Being static, it stays true for later
     * instances in the same process.
     */
    public static boolean hidePasscode = false;
    /**
     * The signed-in user's record, reloaded from ContactLab each time the drawer opens or closes
     * so the header follows edits made elsewhere.
     */
    public static Contact contact;

    /**
     * Request codes that onActivityResult matches. launchApp passes its own codes 0 to 8 as
     * request codes, so a result for the files companion (1) arrives with the same number as
     * SELECT_PICTURE, and one for the photo companion (2) arrives as SELECT_VIDEO.
     */
    public static final int SELECT_PICTURE = 1;
    public static final int FILE_REQUEST_IMAGE_CAPTURE = 3;
    public static final int SELECT_VIDEO = 2;
    public static DrawerLayout mDrawerLayout;

    NavigationView mNavigationView;
    public Toolbar toolbar;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Absolute path of the file handed to the camera as its output. createImageFile sets it,
     * onSaveInstanceState carries it across recreation, and the capture result falls back to it
     * when the camera returns no uri.
     */
    private String mCurrentPhotoPath;
    /**
     * Bundle key under which mCurrentPhotoPath is saved and restored.
     */
    static final String CAPUTRE_PHOTO_PATH = "capture_photo_path";
    private static final String PHOTOT_FILE_ID = "photo_file_id";

    private String[] drawerStrings;

    private ListView mDrawerList;

    SharedPreferences prefs;

    /**
     * Records which capture was waiting on the storage permission ("camera" or "videocamera") so
     * the PERMISSION_WRITE_STORAGE result can resume it. It starts as "", which matches no case in
     * that switch.
     */
    private String actionFlag = "";
    /**
     * The activity itself, kept under a name that stays valid inside anonymous listeners where
     * this refers to the listener.
     */
    private final Context context = this;

    /**
     * Package names of the nine companion apps. launchApp asks the package manager for their
     * launch intents and builds their store page uris from them.
     */
    private String loggingNamespace = "uda.projectlogging";
    private String todosNamespace = "uda.onsitetodos";
    private String photoNamespace = "uda.onsitephoto";
    private String videoNamespace = "uda.onsitevideo";
    private String filesNamespace = "uda.onsitefiles";
    private String planroomNamespace = "uda.drasara";
    private String dialogNamespace = "uda.onsitedialog";
    private String calendarNamespace = "uda.onsitecalendars";
    private String punchlistNamespace = "uda.onsitepunchlist";
    /**
     * Selectors for launchApp, also sent as request codes when a companion app is started; only
     * these nine values reach a package lookup.
     */
    private static final int VIDEO = 0;
    private static final int FILES = 1;
    private static final int PHOTO = 2;
    private static final int PLANROOM = 3;
    private static final int DIALOG = 4;
    private static final int LOGGING = 5;
    private static final int TODOS = 6;
    private static final int CALENDARS = 7;
    private static final int PUNCHLIST = 8;

    /**
     * Request codes for runtime permission prompts. Each is routed back to its own case in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_PHOTO_CAPTURE = 5;
    private static final int FILE_REQUEST_VIDEO_CAPTURE = 4;
    private static final int PERMISSION_VIDEO_CAPTURE = 6;
    private static final int PERMISSION_WRITE_STORAGE = 7;

    // FAB
    private FloatingActionMenu mFab;
    FloatingActionButton mTakePhoto;
    FloatingActionButton mTakeVideo;
    FloatingActionButton mUploadPhoto;
    FloatingActionButton mUploadVideo;
    FloatingActionButton mAddFolder;
    FloatingActionButton mAddAlbum;
    FloatingActionButton mAddContact;
    FloatingActionButton mAddProject;
    FloatingActionButton mAddCallLog;

    /**
     * True only until the end of this instance's first onResume, which limits the passcode check
     * to that first resume.
     */
    boolean appStart = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A camera may outlast this instance (a rotation), so the path of its file comes back here.
        if (savedInstanceState != null) {
            // The restored value may be null if no capture was started before the state was saved.
            mCurrentPhotoPath = savedInstanceState.getString(CAPUTRE_PHOTO_PATH);
        }

        // The same "user_pref" preference file holds the login name (key "user_pref"), the numeric
        // user id ("id_pref"), the company name and the passcode flag read elsewhere in this
        // class.
        prefs = getSharedPreferences("user_pref", MODE_PRIVATE);

        setContentView(R.layout.drawer_layout);
        String userId = prefs.getString("user_pref", null);
        // The stored login name is turned into an MD5 hex string, and that string, not the raw
        // name, becomes the analytics user id.
        String id = md5(userId);
        FlurryAgent.setUserId(id);

        userIcon = (ImageView) findViewById(R.id.userIcon);
        // Initilize the Projects and Offline Files Collections
        FolderFileLab.get(context).initializeArchiveProjectsAndOfflineFiles();

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Set up Defaults
        toolbar = (Toolbar) findViewById(R.id.tool_bar).findViewById(R.id.home_toolbar);

        if (toolbar != null) {
            toolbar.setTitleTextColor(Color.WHITE);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                // The up arrow stays off while the home button stays enabled; the drawer toggle
                // built in setUpNavDrawer supplies the icon and answers taps on it.
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                getSupportActionBar().setHomeButtonEnabled(true);
            }

        }

        // Refresh Spinner Collections
        SpinnerServices.downloadCountriesTest(this);
        SpinnerServices.getContactTypesTest(this);

        // Start the Fragment
        FragmentManager fm = getSupportFragmentManager();
        // Only a return_fragment extra of 1 opens the contacts list. A missing or other value
        // opens PagerFragment. After a recreation (a rotation) the manager has already restored
        // the host, which stays.
        if (fm.findFragmentById(R.id.fragContainer) != null) {
            fragment = fm.findFragmentById(R.id.fragContainer);
        } else if (getIntent().hasExtra("return_fragment") && getIntent().getExtras().getInt("return_fragment") == 1){
        fragment = new ContactsListFragment();
        } else {
            fragment = new PagerFragment();
        }
        // The chosen fragment is committed before the drawer and FAB setup. The call-log button
        // and determineVisibleFabs later read the static fragment field that was set just above.
        fm.beginTransaction().replace(R.id.fragContainer, fragment).commit();
        // setUpNavDrawer needs the toolbar found above, because the drawer toggle is built on it.
        setUpNavDrawer();
        setupFabMenu();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when null; onCreate then restores null, and a capture result that needs this
        // fallback has no path.
        outState.putString(CAPUTRE_PHOTO_PATH, mCurrentPhotoPath);
    }

    @Override
    public void onStop(){
        // Ends the analytics session that onResume starts, so each visible stretch of the activity
        // is counted as one session.
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    /**
     * Sets up the navigation drawer
     */
    private void setUpNavDrawer() {
        drawerStrings = getResources().getStringArray(R.array.app_drawer_strings);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);

        // The email line shows the stored login name; it is null if nobody is logged in.
        TextView textView = (TextView) findViewById(R.id.email);
        textView.setText(prefs.getString("user_pref", null));

        final ContactLab lab = ContactLab.get(this);
        // The numeric user id defaults to 0 when it is missing. getContact is then asked for id 0.
        final int userId = context.getSharedPreferences("user_pref", MODE_PRIVATE).getInt("id_pref", 0);
        companyName = (TextView) findViewById(R.id.companyName);
        username = (TextView) findViewById(R.id.userName);
        // A missing contact, or a null from any of its getters, throws NullPointerException here;
        // the catch prints it and leaves the header text as it was.
        try {
            contact = lab.getContact(userId);
            companyName.setText(contact.getCompany());
            username.setText(contact.getFirstName() + " " + contact.getLastName());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Set up the User Company and Name
        TextView companyNameView = (TextView) findViewById(R.id.companyName);
        // This is the same companyName view set just above, so on start the stored
        // company_name_pref replaces the contact's company. The drawer listener below later writes
        // the contact's company back on each open or close.
        companyNameView.setText(prefs.getString("company_name_pref", null));

        // Both network and memory caching are turned off, so a changed profile image appears on
        // the next load. The placeholder shows until the request finishes, and the result is
        // cropped into a circle.
        Picasso.with(this)
                .load("http://www.app-server.example/callProfileImageLarge/" + prefs.getInt("id_pref",0))
                .transform(new CircleTransformation())
                .fit()
                .centerCrop()
                .placeholder(R.mipmap.contact)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into((ImageView) findViewById(R.id.userIcon));

        // Each drawer open and close reloads the user's contact and rewrites the header, so an
        // edit made on the contact detail screen shows the next time the drawer moves.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                try {
                    contact = lab.getContact(userId);
                    companyName.setText(contact.getCompany());
                    username.setText(contact.getFirstName() + " " + contact.getLastName());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                try {
                    contact = lab.getContact(userId);
                    companyName.setText(contact.getCompany());
                    username.setText(contact.getFirstName() + " " + contact.getLastName());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }

                super.onDrawerOpened(drawerView);
            }
        };

        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Brings the toggle's icon into line with the drawer's current open or closed state.
        mDrawerToggle.syncState();

        mNavigationView = (NavigationView) mDrawerLayout.findViewById(R.id.nvView);
        mNavigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        // Returning true marks the tapped item as selected; selectDrawerItem does
                        // the switching.
                        selectDrawerItem(menuItem);
                        return true;
                    }
                }
        );
        // Tapping the header opens the signed-in user's own detail screen, found by id_pref; the
        // isUser flag tells that screen it shows the user.
        View header = findViewById(R.id.header);
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Start the contact detail view
                Intent intent = new Intent(MainActivity.this, ContactDetailActivity.class);
                intent.putExtra("contact_id", prefs.getInt("id_pref", 0));
                intent.putExtra("isUser", true);
                startActivity(intent);
                overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
            }
        });

        // Seeds the previous item so that the first call to selectDrawerItem has something to
        // uncheck.
        prevMenuItem = mNavigationView.getMenu().findItem(R.id.takephoto);
    }

    /**
     * Repeats the profile image load from setUpNavDrawer. Because caching is off, a call fetches
     * the image again and draws it into the header.
     */
    public void refreshIcon(){
        Picasso.with(this)
                .load("http://www.app-server.example/callProfileImageLarge/" + prefs.getInt("id_pref",0))
                .transform(new CircleTransformation())
                .fit()
                .centerCrop()
                .placeholder(R.mipmap.contact)
                .networkPolicy(NetworkPolicy.NO_CACHE)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into((ImageView) findViewById(R.id.userIcon));
    }

    private void setupFabMenu() {

        mFab = (FloatingActionMenu) findViewById(R.id.fab);
        mAddFolder = (FloatingActionButton) findViewById(R.id.addFolder);
        mUploadVideo = (FloatingActionButton) findViewById(R.id.uploadVideo);
        mUploadPhoto = (FloatingActionButton) findViewById(R.id.uploadPhoto);
        mAddContact = (FloatingActionButton) findViewById(R.id.fabAddContact);
        mAddProject = (FloatingActionButton) findViewById(R.id.fabAddProject);
        mAddAlbum = (FloatingActionButton) findViewById(R.id.addAlbum);
        mAddCallLog = (FloatingActionButton) findViewById(R.id.addCall);

        // This listener reads the pager of the host fragment and casts its adapter to
        // ContactPager.MyAdapter and the visible page to CallLogFragment. determineVisibleFabs
        // shows this button only when the visible page is a CallLogFragment.
        mAddCallLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Get the viewPager
                ViewPager viewPager = (ViewPager)fragment.getView().findViewById(R.id.pager);
                //Get the adapter
                ContactPager.MyAdapter adapter = (ContactPager.MyAdapter) viewPager.getAdapter();
                //Get the fragment that's currently in focus based on the current position
                Fragment logFrag = adapter.getItem(viewPager.getCurrentItem());

                AddCallLogDialog callLogDialog = new AddCallLogDialog((CallLogFragment)logFrag);
                // Uses the platform fragment manager, not the support one that hosts the screen
                // fragments.
                callLogDialog.show(getFragmentManager(), "upload_file_dialog");

            }
        });

        mAddProject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addProject();
                FlurryAgent.logEvent("create_project");

            }
        });

        mAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryAgent.logEvent("add_cew_contact");
                addContact();
            }
        });

        mUploadPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FolderFileLab par = FolderFileLab.get(context);
                Integer parentCurrent = par.getParentCurrent();
                FolderFile parent = par.getFolderFile(parentCurrent);
                // Here && binds tighter than ||, so the test reads (project that forbids adding)
                // or (client upload folder). For example, a client upload folder is refused by
                // this first branch even when its add-file flag is 1.
                if (parent.isProject() && parent.getmAddProject() == 0 || parent.isClientUploadFolder()) {
                    Toast.makeText(context, getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
                } else if (parent.isFolder() && parent.getmAddFile() == 0 || parent.isClientUploadFolder()) {
                    Toast.makeText(context, getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
                } else{
                    // The dialog is given the activity so that it can call back into uploadPhoto
                    // or uploadVideo.
                    UploadFileDialog uploadFileDialog = new UploadFileDialog(UploadFileDialog.STATE_PHOTO, MainActivity.this);
                    uploadFileDialog.show(getFragmentManager(), "upload_file_dialog");
                }
            }
        });

        mUploadVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FolderFileLab par = FolderFileLab.get(context);
                Integer parentCurrent = par.getParentCurrent();
                FolderFile parent = par.getFolderFile(parentCurrent);
                if (parent.isProject() && parent.getmAddProject() == 0 || parent.isClientUploadFolder()) {
                    Toast.makeText(context, getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
                } else if (parent.isFolder() && parent.getmAddFile() == 0 || parent.isClientUploadFolder()) {
                    Toast.makeText(context, getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
                } else{
                    UploadFileDialog uploadFileDialog = new UploadFileDialog(UploadFileDialog.STATE_VIDEO, MainActivity.this);
                    uploadFileDialog.show(getFragmentManager(), "upload_file_dialog");
                }
            }
        });

        mAddFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // false makes a plain folder, true an album. The menu is closed with animation
                // once the name dialog is on its way.
                addFolder(false);
                FlurryAgent.logEvent("create_folder");
                mFab.close(true);
            }
        });

        mAddAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addFolder(true);
                FlurryAgent.logEvent("create_album");
                mFab.close(true);
            }
        });

    }

    /**
     * Determines which fabs should be visible in the current fragment
     */
    public void determineVisibleFabs() {
        // A plain Fragment placeholder gives the page checks below a class that matches none of
        // them when the host is not a pager.
        Fragment current = new Fragment();

        // For a pager host, the page now on screen is taken from the adapter at the pager's
        // current position. The host's view has to exist at this point.
        if (fragment.getClass().equals(PagerFragment.class)) {
            ViewPager viewPager = (ViewPager)fragment.getView().findViewById(R.id.pager);
            PagerFragment.MyAdapter adapter = (PagerFragment.MyAdapter) viewPager.getAdapter();
            current = adapter.getItem(viewPager.getCurrentItem());

        }
        if (fragment.getClass().equals(ContactPager.class)) {
            ViewPager viewPager = (ViewPager)fragment.getView().findViewById(R.id.pager);
            ContactPager.MyAdapter adapter = (ContactPager.MyAdapter) viewPager.getAdapter();
            current = adapter.getItem(viewPager.getCurrentItem());

        }
        // The checks run in order and the first match wins. Host classes are tested before page
        // classes at several points, so a ContactsListFragment host takes the first branch
        // whatever current holds.
        try {
            // If the current fragment is contacts
            if (fragment.getClass().equals(ContactsListFragment.class)) {
                mFab.setVisibility(View.VISIBLE);
                mAddProject.setVisibility(View.GONE);
                mAddContact.setVisibility(View.VISIBLE);
                mUploadPhoto.setVisibility(View.GONE);
                mUploadVideo.setVisibility(View.GONE);
                mAddFolder.setVisibility(View.GONE);
                mAddAlbum.setVisibility(View.GONE);
                mAddCallLog.setVisibility(View.GONE);
            } else if (fragment.getClass().equals(FilesListFragment.class)) {
                FolderFileLab lab = FolderFileLab.get(context);
                mFab.setVisibility(View.VISIBLE);
                mAddFolder.setVisibility(View.GONE);
                mAddAlbum.setVisibility(View.GONE);
                mAddCallLog.setVisibility(View.GONE);

            } else if (current.getClass().equals(FilesListFragment.class)) {
                FolderFileLab lab = FolderFileLab.get(context);
                mFab.setVisibility(View.VISIBLE);
                // A current parent of -1, or none at all, means the top level, where only a
                // project can be added. Inside a project or folder, photos, videos, folders and
                // albums can be added.
                if (lab.getParentCurrent() != null) {
                    if (lab.getParentCurrent() == -1) {
                        mAddProject.setVisibility(View.VISIBLE);
                        mAddContact.setVisibility(View.GONE);
                        mUploadPhoto.setVisibility(View.GONE);
                        mUploadVideo.setVisibility(View.GONE);
                        mAddFolder.setVisibility(View.GONE);
                        mAddAlbum.setVisibility(View.GONE);
                        mAddCallLog.setVisibility(View.GONE);
                    } else {
                        mAddProject.setVisibility(View.GONE);
                        mAddContact.setVisibility(View.GONE);
                        mUploadPhoto.setVisibility(View.VISIBLE);
                        mUploadVideo.setVisibility(View.VISIBLE);
                        mAddFolder.setVisibility(View.VISIBLE);
                        mAddAlbum.setVisibility(View.VISIBLE);
                        mAddCallLog.setVisibility(View.GONE);
                    }
                } else {
                    mAddProject.setVisibility(View.VISIBLE);
                    mAddContact.setVisibility(View.GONE);
                    mUploadPhoto.setVisibility(View.GONE);
                    mUploadVideo.setVisibility(View.GONE);
                    mAddFolder.setVisibility(View.GONE);
                    mAddAlbum.setVisibility(View.GONE);
                    mAddCallLog.setVisibility(View.GONE);
                }
            } else if (fragment.getClass().equals(SettingsFragment.class)) {
                // Settings, offline, archive, photo, launch pad and keypad views show no action
                // menu at all.
                mFab.setVisibility(View.GONE);
            } else if (current.getClass().equals(OfflineListFragment.class)) {
                mFab.setVisibility(View.GONE);
            } else if (current.getClass().equals(ArchiveProjectsFragment.class)) {
                mFab.setVisibility(View.GONE);
            } else if (fragment.getClass().equals(PhotoFragment.class)) {
                mFab.setVisibility(View.GONE);
                mAddFolder.setVisibility(View.GONE);
                mAddAlbum.setVisibility(View.GONE);
                mAddCallLog.setVisibility(View.GONE);
            } else if (fragment.getClass().equals(LaunchPad.class)) {
                mFab.setVisibility(View.GONE);
                mAddCallLog.setVisibility(View.GONE);
            } else if (current.getClass().equals(KeypadFragment.class)) {
                mFab.setVisibility(View.GONE);
            } else if (current.getClass().equals(KeypadFragment.class)) {
                mFab.setVisibility(View.GONE);
            } else if (current.getClass().equals(ContactsListFragment.class)) {
                mFab.setVisibility(View.VISIBLE);
                mAddAlbum.setVisibility(View.GONE);
                mAddProject.setVisibility(View.GONE);
                mAddContact.setVisibility(View.VISIBLE);
                mAddFolder.setVisibility(View.GONE);
                mUploadPhoto.setVisibility(View.GONE);
                mUploadVideo.setVisibility(View.GONE);
                mAddCallLog.setVisibility(View.GONE);
            } else if (current.getClass().equals(CallLogFragment.class)) {
                mFab.setVisibility(View.VISIBLE);
                mAddAlbum.setVisibility(View.GONE);
                mAddProject.setVisibility(View.GONE);
                mAddContact.setVisibility(View.GONE);
                mAddFolder.setVisibility(View.GONE);
                mUploadPhoto.setVisibility(View.GONE);
                mUploadVideo.setVisibility(View.GONE);
                mAddCallLog.setVisibility(View.VISIBLE);

            }
            // Collapses the menu without animation so a changed set of buttons is never left
            // expanded.
            mFab.close(false);
        } catch (NullPointerException e) {
            // A NullPointerException inside the branches is printed and logged. The visibility
            // changes made before it stay in place.
            e.printStackTrace();
            Log.v("Bad coding error", "Null pointer exceptions everywhere. Kill yourself.");
        }
    }

    /**
     * Selects which nav drawer item was selected
     * @param menuItem the menu item selected
     */
    public void selectDrawerItem(MenuItem menuItem) {
        // Cases that create a fragment replace the host below. Cases that launch another app or
        // screen leave fragment unchanged, so the code after the switch commits the same instance
        // again and marks the tapped item checked.
        switch (menuItem.getItemId()) {
            case R.id.takephoto:
                setTitle(menuItem.getTitle());
                //Set it to the FileListPager
                fragment = new PagerFragment();
                break;
            case R.id.contacts:
                fragment = new ContactsListFragment();
                break;
            case R.id.contact_pager:
                fragment = new ContactPager();
                break;
            case R.id.upload_photo:
                fragment = PhotoFragment.newInstance(null, null);
                break;
            case R.id.launch_pad:
                fragment = new LaunchPad();
                break;
            case R.id.account_settings:
                fragment = new SettingsFragment();
                break;
            case R.id.todos:
                launchApp(TODOS);
                break;
            case R.id.punchlist:
                launchApp(PUNCHLIST);
                break;
            case R.id.videos:
                launchApp(VIDEO);
                break;
            case R.id.logging:
                launchApp(LOGGING);
                break;
            case R.id.planroom:
                launchApp(PLANROOM);
                break;
            case R.id.dialog:
                launchApp(DIALOG);
                break;
            case R.id.calendar:
                launchApp(CALENDARS);
                break;
            case R.id.onsite_files:
                launchApp(FILES);
                break;
            case R.id.photo:
                launchApp(PHOTO);
                break;
            case R.id.settings:
                // Set before leaving so that returning from settings does not bring up the
                // passcode screen.
                hidePasscode = true;
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.send_feedback:
                // Stays empty if the package lookup fails, and the email then reports a blank
                // version.
                String verCode ="";
                try {
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    verCode = pInfo.versionName;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String myDeviceModel = Build.MODEL;
                String userId = prefs.getString("user_pref", null);

                Intent sendFeedback = new Intent(Intent.ACTION_SEND);
                sendFeedback.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@vendor.example"});
                sendFeedback.putExtra(Intent.EXTRA_SUBJECT, "OnSite Dialog Feedback");
                // The body opens with blank lines so the user types above the appended user name,
                // device model and version.
                sendFeedback.putExtra(Intent.EXTRA_TEXT, "\n " + "\n " + "\n " + "\n " + "\n " + "\n " + "\nSent From User: " + userId +
                        "\nDevice Model: " + myDeviceModel + "\nVersion Code: " + verCode);
                // The message/rfc822 type limits the chooser to apps that send email.
                sendFeedback.setType("message/rfc822");
                // Request code 0 matches no branch of onActivityResult, so an OK result goes to
                // the superclass.
                startActivityForResult(Intent.createChooser(sendFeedback, "Select Email Sending App :"), 0);
                break;
            case R.id.signout:
                // Returns before the fragment swap; the logout dialog decides what happens next.
                logout();
                return;
            default:
                fragment = new PagerFragment();
                break;
        }
        if (menuItem==findViewById(R.id.takephoto)) {
            prevMenuItem.setChecked(false);
            prevMenuItem=menuItem;
        } else {
            prevMenuItem.setChecked(false);
            prevMenuItem=menuItem;
            // A newly built PagerFragment or ContactPager has no view yet, and
            // determineVisibleFabs needs one to read the visible page, so for those hosts the FAB
            // update is skipped here.
            if (!fragment.getClass().equals(PagerFragment.class) && !fragment.getClass().equals(ContactPager.class)){
                determineVisibleFabs();
            }
            mDrawerLayout.closeDrawers();
            FragmentManager fm = getSupportFragmentManager();
            // replace removes the old host before adding the new one, with a slide from the right.
            fm.beginTransaction().setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                    .replace(R.id.fragContainer, fragment).commit();
            menuItem.setChecked(true);
            setTitle(menuItem.getTitle());
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is dropped, including for request codes the superclass
        // would handle.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_PICTURE) {
                // With EXTRA_ALLOW_MULTIPLE, a selection of several items comes back as ClipData.
                // A single pick can come back with null ClipData and only getData set.
                ClipData clipData = data.getClipData();

                //For uploading multiple files at once
                if (clipData != null) {
                    int clipDataCount = clipData.getItemCount();

                    //For displaying upload progress in notification
                    final NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // One builder and one notification serve every file in the batch. Each upload
                    // is given clipDataCount so that the progress can cover the whole batch.
                    final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

                    mBuilder.setContentTitle(getString(R.string.uploading_photo))
                            .setProgress(100, 0, false)
                            .setSmallIcon(R.mipmap.camera)
                            .setContentText("0/100");
                    // Every upload path in this method posts under notification id 1, so a new
                    // upload replaces the notification of any earlier one.
                    mNotifyManager.notify(1, mBuilder.build());
                    Toast.makeText(this, "Uploading Photo(s)", Toast.LENGTH_SHORT).show();

                    // A failure on one item shows a toast and the loop moves on, so the remaining
                    // items still upload.
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        try {
                            lastFragment = "files";
                            final Uri selectedImageUri = clipData.getItemAt(i).getUri();
                            final String selectedImagePath = FilePathUtility.getPath(this, selectedImageUri, true);


                            //Upload the image
                            FolderFileLab lab = FolderFileLab.get(context);
                            Integer parentCurrent = lab.getParentCurrent();
                            FolderFile parent = lab.getFolderFile(parentCurrent);
                            Integer projectId;
                            Integer parentId;
                            // A project parent is sent as the project with a parent id of 0. A
                            // folder is sent with its own project id and its own id. For example,
                            // folder 7 inside project 42 gives (42, 7), while project 42 itself
                            // gives (42, 0).
                            if (parent.isProject()) {
                                projectId = parentCurrent;
                                parentId = 0;
                            } else {
                                projectId = parent.getProjectId();
                                parentId = parent.getId();
                            }
                            // The host fragment is passed along so the upload can refresh the list
                            // when it finishes.
                            FileServices.asyncMultipleFileUpload(context, selectedImagePath, projectId, parentId, clipDataCount, mNotifyManager, mBuilder, fragment);
                        } catch (Exception e) {
                            Toast.makeText(context, getResources().getString(R.string.error_uploading_photos), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // Otherwise handle just a single upload
                    lastFragment = "files";
                    final Uri selectedImageUri = data.getData();
                    final String selectedImagePath = FilePathUtility.getPath(this, selectedImageUri, true);

                    //Upload the image
                    FolderFileLab lab = FolderFileLab.get(context);
                    Integer parentCurrent = lab.getParentCurrent();
                    FolderFile parent = lab.getFolderFile(parentCurrent);
                    Integer projectId;
                    Integer parentId;
                    if (parent.isProject()) {
                        projectId = parentCurrent;
                        parentId = 0;
                    } else {
                        projectId = parent.getProjectId();
                        parentId = parent.getId();
                    }

                    //For displaying the upload status in notification
                    final NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

                    mBuilder.setContentTitle(getString(R.string.uploading_photo))
                            .setProgress(100, 0, false)
                            .setSmallIcon(R.mipmap.camera)
                            .setContentText("0/100");
                    mNotifyManager.notify(1, mBuilder.build());

                    FileServices.asyncUploadPhoto(context, selectedImagePath, projectId, parentId, mNotifyManager, mBuilder, fragment);
                }

            } else if (requestCode == SELECT_VIDEO) {
                final Uri selectedImageUri = data.getData();
                // false is the flag passed for videos; the image paths above pass true.
                final String selectedImagePath = FilePathUtility.getPath(this, selectedImageUri, false);

                //Upload the video
                FolderFileLab lab = FolderFileLab.get(context);
                Integer parentCurrent = lab.getParentCurrent();
                FolderFile parent = lab.getFolderFile(parentCurrent);
                Integer projectId;
                Integer parentId;
                if (parent.isProject()) {
                    projectId = parentCurrent;
                    parentId = 0;
                } else {
                    projectId = parent.getProjectId();
                    parentId = parent.getId();
                }

                //Set up the notification
                NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

                mBuilder.setContentTitle(getString(R.string.uploading_video))
                        .setProgress(100, 0, false)
                        .setSmallIcon(R.mipmap.videocam)
                        .setContentText("0/100");
                mNotifyManager.notify(1, mBuilder.build());
                FileServices.uploadVideo(context, selectedImagePath, projectId, parentId, mNotifyManager, mBuilder, fragment);
            } else if (requestCode == FILE_REQUEST_IMAGE_CAPTURE) {
                String capturedImagePath;
                // The camera was given EXTRA_OUTPUT, so it writes to mCurrentPhotoPath. Camera
                // apps may return no intent at all, which the else branch handles with the same
                // saved path.
                if (data!=null) {
                    final Uri capturedImageUri = data.getData();
                    //Without a returned uri, fall back to the path saved when the capture started
                    if (capturedImageUri == null) {
                        capturedImagePath = mCurrentPhotoPath;
                    } else {
                        capturedImagePath = FilePathUtility.getPath(this, capturedImageUri, true);
                    }

                    //Upload the image
                    FolderFileLab lab = FolderFileLab.get(context);
                    Integer parentCurrent = lab.getParentCurrent();
                    FolderFile parent = lab.getFolderFile(parentCurrent);
                    Integer projectId;
                    Integer parentId;
                    if (parent.isProject()) {
                        projectId = parentCurrent;
                        parentId = 0;
                    } else {
                        projectId = parent.getProjectId();
                        parentId = parent.getId();
                    }
                    //Set up the notificaiton
                    NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

                    mBuilder.setContentTitle(getString(R.string.uploading_photo))
                            .setProgress(100, 0, false)
                            .setSmallIcon(R.mipmap.camera)
                            .setContentText("0/100");
                    mNotifyManager.notify(1, mBuilder.build());
                    FileServices.asyncUploadPhoto(context, capturedImagePath, projectId, parentId, mNotifyManager, mBuilder, fragment);
                } else {
                    // With no result intent, the file already written at the saved path is what
                    // gets uploaded.
                    capturedImagePath = mCurrentPhotoPath;
                    //Upload the image
                    FolderFileLab lab = FolderFileLab.get(context);
                    Integer parentCurrent = lab.getParentCurrent();
                    FolderFile parent = lab.getFolderFile(parentCurrent);
                    Integer projectId;
                    Integer parentId;
                    if (parent.isProject()) {
                        projectId = parentCurrent;
                        parentId = 0;
                    } else {
                        projectId = parent.getProjectId();
                        parentId = parent.getId();
                    }
                    //Set up the notificaiton
                    NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

                    mBuilder.setContentTitle(getString(R.string.uploading_photo))
                            .setProgress(100, 0, false)
                            .setSmallIcon(R.mipmap.camera)
                            .setContentText("0/100");
                    mNotifyManager.notify(1, mBuilder.build());
                    FileServices.asyncUploadPhoto(context, capturedImagePath, projectId, parentId, mNotifyManager, mBuilder, fragment);
                }
            } else if (requestCode == FILE_REQUEST_VIDEO_CAPTURE) {
                // The video camera is started without an output file, so only the uri it returns
                // locates the recording. With a null intent, nothing is uploaded.
                lastFragment = "files";
                if (data != null) {
                    lastFragment = "files";
                    final Uri selectedImageUri = data.getData();
                    String selectedImagePath = FilePathUtility.getPath(this, selectedImageUri, false);

                    // Set the selected Image Path to the URI Path if it is null.
                    if (selectedImagePath == null) {
                        selectedImagePath = selectedImageUri.getPath();
                    }

                    //Upload the video
                    FolderFileLab lab = FolderFileLab.get(context);
                    Integer parentCurrent = lab.getParentCurrent();
                    FolderFile parent = lab.getFolderFile(parentCurrent);
                    Integer projectId;
                    Integer parentId;
                    if (parent.isProject()) {
                        projectId = parentCurrent;
                        parentId = 0;
                    } else {
                        projectId = parent.getProjectId();
                        parentId = parent.getId();
                    }
                    //Set up the notification
                    NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

                    mBuilder.setContentTitle(getString(R.string.uploading_video))
                            .setProgress(100, 0, false)
                            .setSmallIcon(R.mipmap.videocam)
                            .setContentText("0/100");
                    mNotifyManager.notify(1, mBuilder.build());
                    FileServices.uploadVideo(context, selectedImagePath, projectId, parentId, mNotifyManager, mBuilder, fragment);
                }
            } else {
                // Reached only for OK results with other codes, such as results from the companion
                // apps started by launchApp with codes 0 and 5 to 8.
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onEndSession in onStop and in logout.
        FlurryAgent.onStartSession(this);

        //Update the files List
        try {
            // Any host other than a files list is cast to ContactsListFragment. For a
            // PagerFragment host, which is the default at start, that cast throws, and the catch
            // below prints it.
            if (fragment instanceof FilesListFragment) {
                ((FilesListFragment) fragment).updateUI();
            } else {
                // If its not a files list fragment then the instance type will be a ContactListFragment
                ((ContactsListFragment) fragment).updateUI();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //Start the passcode fragment with the passcode detail
        SharedPreferences prefs = getSharedPreferences("user_pref", MODE_PRIVATE);
        // Runs only during the first resume of this instance. hidePasscode also has to be false,
        // and it stays true once any outside screen has been started.
        if(appStart){
            //Only prompt passcode entry once
            if (!hidePasscode) {
                // The passcode flag is stored as the string "true", not as a boolean.
                if (prefs.getString("passcode_active", null) != null) {
                    if (prefs.getString("passcode_active", null).equals("true")) {
                        // Set before the fragment is shown so that a later resume does not stack a
                        // second passcode screen.
                        hidePasscode = true;
                        PasscodeFragment passcodeFragment = new PasscodeFragment();
                        Bundle args = new Bundle();
                        args.putInt(PasscodeFragment.STATE_ARG, PasscodeFragment.STATE_LOGIN);
                        passcodeFragment.setArguments(args);
                        FragmentManager fm = getSupportFragmentManager();
                        // The passcode goes in its own container, loginPasswordContainer, over the
                        // host. It is added to the back stack, which onBackPressed refuses to pop
                        // while this container holds a fragment.
                        fm.beginTransaction().replace(R.id.loginPasswordContainer, passcodeFragment).addToBackStack(null).commit();
                    }
                }
            }
        }
        // Cleared after every first resume, whether or not the passcode was shown.
        appStart = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_PHOTO_CAPTURE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    // Camera access alone is not enough here; the photo path also needs storage,
                    // so that is checked next.
                    int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionCheck==PackageManager.PERMISSION_GRANTED) {
                        Intent captureImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        //Set up the path for the file output
                        try {
                            File photoFile;
                            // createImageFile stores the new path in mCurrentPhotoPath, which the
                            // capture result may fall back to.
                            photoFile = createImageFile();
                            if (photoFile != null) {
                                captureImage.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                                startActivityForResult(captureImage, FILE_REQUEST_IMAGE_CAPTURE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        //Check for write external storage permission
                        actionFlag = "camera";
                        ActivityCompat.requestPermissions(this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PERMISSION_WRITE_STORAGE);
                    }

                }
                return;
            }

            case PERMISSION_VIDEO_CAPTURE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionCheck==PackageManager.PERMISSION_GRANTED) {
                        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                            startActivityForResult(takeVideoIntent, FILE_REQUEST_VIDEO_CAPTURE);
                    } else {
                        //Check for write external storage permission
                        actionFlag = "videocamera";
                        ActivityCompat.requestPermissions(this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PERMISSION_WRITE_STORAGE);
                    }

                }
                return;
            }

            case PERMISSION_WRITE_STORAGE: {
                if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    final int VIDEO_CAMERA = 1;
                    final int VIDEO_UPLOAD = 3;
                    final int PHOTO = 2;
                    int code = -1;
                    // actionFlag is mapped to a local code. "camera" gives 0 and "videocamera"
                    // gives 1. "videoUpload" gives 3 and "photoUpload" gives 2, but no case below
                    // uses them, and any other value leaves -1.
                    switch(actionFlag) {
                        case "camera":
                            code = 0;
                            break;
                        case "videocamera":
                            code = VIDEO_CAMERA;
                            break;
                        case "videoUpload":
                            code = VIDEO_UPLOAD;
                            break;
                        case "photoUpload":
                            code = PHOTO;
                             break;
                    }
                    // actionFlag is not cleared after use. A later storage grant, such as one
                    // requested by uploadPhoto or takeVideo, resumes whichever capture it last
                    // named.
                    switch(code){
                        case 0: {
                            Intent captureImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            //Set up the path for the file output
                            try {
                                File photoFile;
                                photoFile = createImageFile();
                                if (photoFile != null) {
                                    captureImage.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                                    startActivityForResult(captureImage, FILE_REQUEST_IMAGE_CAPTURE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        case VIDEO_CAMERA: {
                            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                            startActivityForResult(takeVideoIntent, FILE_REQUEST_VIDEO_CAPTURE);
                            break;
                        }

                    }
                }
            }
        }
    }

    public void setActionBarTitle(String title) {
        // The support action bar can be null, and then the title is not changed.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    private void addProject(){
        // With no connection, only a toast shows. Otherwise the edit screen's intent goes to
        // SpinnerServices.downloadCountries with the context and is not started here.
        if (InternetUtils.checkInternetConnection(this)) {
            lastFragment = "files";
            Intent intent = new Intent(this, EditProjectActivity.class);
            SpinnerServices.downloadCountries(context, intent, null);

            // Keeps the passcode screen from showing on return from the project editor.
            hidePasscode = true;
        } else {
            Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    private void addContact() {
        if (InternetUtils.checkInternetConnection(this)) {
            lastFragment = "contacts";
            // This dialog cannot be cancelled, and this method never dismisses it; it goes to
            // SpinnerServices with the intent for the add contact screen.
            final ProgressDialog progressDialog = new ProgressDialog(context);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.working));
            progressDialog.show();

            Intent intentToContact = new Intent(context, AddContactActivity.class);

            // Load the spinner data before opening the add contact screen
            SpinnerServices.getMobileProvider(context, intentToContact, progressDialog);

            hidePasscode = true;
        } else {
            Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    public void uploadPhoto() {
        FolderFileLab par = FolderFileLab.get(context);
        Integer parentCurrent = par.getParentCurrent();
        FolderFile parent = par.getFolderFile(parentCurrent);
        // Only PDFs and images are offered by the KitKat-and-later picker below.
        String[] ACCEPT_MIME_TYPES = {
                "application/pdf",
                "image/*",
        };
        // The same project and folder permission rules as the FAB upload buttons apply, with the
        // same operator precedence.
        if (parent.isProject() && parent.getmAddProject() == 0 || parent.isClientUploadFolder()) {
            Toast.makeText(context, getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
        } else if (parent.isFolder() && parent.getmAddFile() == 0 || parent.isClientUploadFolder()) {
            Toast.makeText(context, getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
        } else {
            if (InternetUtils.checkInternetConnection(context)) {
                final int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    // Check the Build is over version 19
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Update Kitkat intent
                        try {
                            Intent intentGetPhoto = new Intent();
                            intentGetPhoto.setType("*/*");
                            intentGetPhoto.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            intentGetPhoto.putExtra(Intent.EXTRA_MIME_TYPES, ACCEPT_MIME_TYPES);
                            intentGetPhoto.setAction(Intent.ACTION_OPEN_DOCUMENT);
                            if (intentGetPhoto.getAction() != null) {
                                startActivityForResult(Intent.createChooser(intentGetPhoto, getString(R.string.select_picture)), SELECT_PICTURE);
                                hidePasscode = true;
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, getString(R.string.toast_not_able_multiple_image), Toast.LENGTH_SHORT).show();
                        }

                    } else { // API is less than 19
                        {
                            // Older intent
                            Intent intentGetPhoto = new Intent();
                            // Before API 19, the picker offers single images only, and PDFs are
                            // not shown.
                            intentGetPhoto.setType("image/*");
                            intentGetPhoto.setAction(Intent.ACTION_GET_CONTENT);

                            startActivityForResult(Intent.createChooser(intentGetPhoto, getString(R.string.select_picture)), SELECT_PICTURE);
                            hidePasscode = true;
                        }
                    }
                } else {
                    //Request the write storage permission
                    ActivityCompat.requestPermissions(this,
                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSION_WRITE_STORAGE);

                    // Check the Build is over version 19
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Update Kitkat intent
                        try {
                            Intent intentGetPhoto = new Intent();
                            intentGetPhoto.setType("*/*");
                            intentGetPhoto.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            intentGetPhoto.putExtra(Intent.EXTRA_MIME_TYPES, ACCEPT_MIME_TYPES);
                            intentGetPhoto.setAction(Intent.ACTION_OPEN_DOCUMENT);
                            if (intentGetPhoto.getAction() != null) {
                                startActivityForResult(Intent.createChooser(intentGetPhoto, getString(R.string.select_picture)), SELECT_PICTURE);
                                hidePasscode = true;
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, getString(R.string.toast_not_able_multiple_image), Toast.LENGTH_SHORT).show();
                        }

                    } else { // API is less than 19
                        {
                            // Older intent
                            Intent intentGetPhoto = new Intent();
                            intentGetPhoto.setType("image/*");
                            intentGetPhoto.setAction(Intent.ACTION_GET_CONTENT);

                            startActivityForResult(Intent.createChooser(intentGetPhoto, getString(R.string.select_picture)), SELECT_PICTURE);
                            hidePasscode = true;
                        }
                    }
                }

                // This check runs after the picker has been asked to start, so at the top level
                // (-1) the toast appears while the picker opens.
                if (FolderFileLab.get(context).getParentCurrent() == -1) {
                    Toast.makeText(context, getString(R.string.toast_cant_add_photo_directory), Toast.LENGTH_SHORT).show();
                } else {
                    lastFragment = "files";
                    FolderFileLab.get(context);
                }
            } else {
                Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            }
        }

    }

    public void uploadVideo(){
        FolderFileLab par = FolderFileLab.get(context);
        Integer parentCurrent = par.getParentCurrent();
        FolderFile parent = par.getFolderFile(parentCurrent);
        // The same permission rules as uploadPhoto apply. Unlike uploadPhoto, the top level is
        // checked before the picker starts, so no picker opens at -1.
        if (parent.isProject() && parent.getmAddProject() == 0 || parent.isClientUploadFolder()) {
            Toast.makeText(context, getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
        } else if (parent.isFolder() && parent.getmAddFile() == 0 || parent.isClientUploadFolder()) {
            Toast.makeText(context, getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
        } else if (InternetUtils.checkInternetConnection(this)) {
                lastFragment = "files";

                if (FolderFileLab.get(context).getParentCurrent() == -1) {
                    Toast.makeText(context, getString(R.string.toast_cant_add_video), Toast.LENGTH_SHORT).show();
                } else {
                    {
                        // Do not check for android version, not required
                        Intent intentGetVideo = new Intent();
                        intentGetVideo.setType("video/*");
                        intentGetVideo.setAction(Intent.ACTION_GET_CONTENT);

                        startActivityForResult(Intent.createChooser(intentGetVideo, getString(R.string.select_video)), SELECT_VIDEO);
                        hidePasscode = true;
                    }

                }
            } else {
            Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        }
    }

    public void takePhoto() {
        FolderFileLab par = FolderFileLab.get(context);
        Integer parentCurrent = par.getParentCurrent();
        FolderFile parent = par.getFolderFile(parentCurrent);
        // Unlike the upload and folder paths, client upload folders are not refused here; only the
        // add-project and add-file flags are tested.
        if (parent.isProject() && parent.getmAddProject() == 0) {
            Toast.makeText(context, getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
        } else if (parent.isFolder() && parent.getmAddFile() == 0) {
            Toast.makeText(context, getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
        } else {
            // With no connection, this method does nothing and shows no message.
            if (InternetUtils.checkInternetConnection(this)) {
                // When InternetUtils.canMakeSmores() returns true, the camera permission is
                // checked at run time. Otherwise the capture starts straight away.
                if (InternetUtils.canMakeSmores()) {
                    int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
                    if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                        try {
                            Intent captureImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            //Set up the path for the file output
                            File photoFile;
                            photoFile = createImageFile();
                            if (photoFile != null) {
                                captureImage.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                                startActivityForResult(captureImage, FILE_REQUEST_IMAGE_CAPTURE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        //Request for permissions
                        ActivityCompat.requestPermissions(this,
                                new String[]{android.Manifest.permission.CAMERA},
                                PERMISSION_PHOTO_CAPTURE);
                    }
                } else {
                    Intent captureImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    //Set up the path for the file output
                    hidePasscode = true;
                    try {
                        File photoFile;
                        photoFile = createImageFile();
                        if (photoFile != null) {
                            captureImage.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                            startActivityForResult(captureImage, FILE_REQUEST_IMAGE_CAPTURE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }


        }

    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        // createTempFile inserts generated characters between the prefix and ".jpg", so two
        // captures in the same second still get distinct names. It throws IOException if the
        // public Pictures folder can't be written, and every caller catches that.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the path for the capture result
        mCurrentPhotoPath = image.getAbsolutePath();

        // The file exists and is empty at this point; the camera fills it through EXTRA_OUTPUT.
        return image;
    }

    public void takeVideo(){
        FolderFileLab par = FolderFileLab.get(context);
        Integer parentCurrent = par.getParentCurrent();
        FolderFile parent = par.getFolderFile(parentCurrent);
        if (parent.isProject() && parent.getmAddProject() == 0) {
            Toast.makeText(context, getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
        } else if (parent.isFolder() && parent.getmAddFile() == 0) {
            Toast.makeText(context, getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
        } else {
            if (InternetUtils.checkInternetConnection(this) ){
                if (InternetUtils.canMakeSmores()) {
                    // The camera permission comes first, with PERMISSION_VIDEO_CAPTURE, and
                    // storage comes second.
                    int permisionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
                    if (permisionCheck == PackageManager.PERMISSION_GRANTED) {
                        // Check for permission to write storage
                        int writeStoragePermissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (writeStoragePermissionCheck == PackageManager.PERMISSION_GRANTED) {
                            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                            startActivityForResult(takeVideoIntent, FILE_REQUEST_VIDEO_CAPTURE);
                        } else {
                            //Request for permissions
                            ActivityCompat.requestPermissions(this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    PERMISSION_WRITE_STORAGE);
                        }
                    } else {
                        //Request for permissions
                        ActivityCompat.requestPermissions(this,
                                new String[]{android.Manifest.permission.CAMERA},
                                PERMISSION_VIDEO_CAPTURE);
                    }

                } else {
                    // Without the run-time checks, the capture starts at once, and the passcode is
                    // suppressed for the return.
                    Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    startActivityForResult(takeVideoIntent, FILE_REQUEST_VIDEO_CAPTURE);
                    hidePasscode = true;
                }
            }
        }
    }


    private void addFolder(final boolean album) {
        FolderFileLab par = FolderFileLab.get(context);
        Integer parentCurrent = par.getParentCurrent();
        FolderFile parent = par.getFolderFile(parentCurrent);
        if (parent.isProject() && parent.getmAddProject() == 0 || parent.isClientUploadFolder()) {
            Toast.makeText(context, getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
        } else if (parent.isFolder() && parent.getmAddFile() == 0 || parent.isClientUploadFolder()) {
            Toast.makeText(context, getResources().getString(R.string.not_permitted), Toast.LENGTH_SHORT).show();
        } else {
            if (InternetUtils.checkInternetConnection(this)) {
                lastFragment = "files";
                // Folders cannot be added at the top project list (-1); only a toast shows there.
                if (FolderFileLab.get(context).getParentCurrent() == -1) {
                    Toast.makeText(context, getResources().getString(R.string.cant_add_folder_to_project_directory), Toast.LENGTH_SHORT).show();
                } else {
                    // Nothing happens with a contacts list host, because no folder context applies
                    // there.
                    if (!fragment.getClass().equals(ContactsListFragment.class)) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

                        if (album) {
                            alertDialog.setTitle(getResources().getString(R.string.new_album));
                        } else {
                            alertDialog.setTitle(getResources().getString(R.string.new_folder));
                        }

                        final EditText input = new EditText(context);


                        //Show the keyboard
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // SHOW_FORCED toggles the keyboard on. The Cancel handler toggles it again
                        // to hide it.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        input.requestFocus();
                        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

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
                                FolderFileLab lab = FolderFileLab.get(context);
                                boolean duplicate = false;
                                Integer cur = lab.getParentCurrent();
                                FolderFile cparent = lab.getFolderFile(cur);
                                List<Integer> fileIDs = cparent.getChildren();
                                // The list returned by getProjects() is cleared and refilled with
                                // the current folder's children, and then serves for the duplicate
                                // check.
                                List<FolderFile> files = lab.getProjects();

                                files.clear();
                                for (int i : fileIDs) {
                                    files.add(lab.getFolderFile(i));
                                }
                                for (FolderFile file : files) {
                                    // Names are compared exactly and case-sensitively against the
                                    // trimmed input. With an existing "Plans", the input " Plans "
                                    // is a duplicate, but "plans" is not.
                                    if (file.getName().equals(input.getText().toString().trim())) {
                                        duplicate = true;
                                    }
                                }

                                // "Attachments" is refused as a name. The input is not trimmed for
                                // this test, so " Attachments" passes it.
                                if (input.getText().toString().equals("Attachments")) {
                                    Toast.makeText(context, getResources().getString(R.string.toast_invalid_folder_name), Toast.LENGTH_LONG).show();
                                } else if (duplicate) {
                                    Toast.makeText(context, getResources().getString(R.string.duplicate_folder_name), Toast.LENGTH_LONG).show();
                                } else {
                                    //Checking if parent is a project
                                    Integer parentId = FolderFileLab.get(context).getParentCurrent();
                                    FolderFile parent = FolderFileLab.get(context).getFolderFile(parentId);
                                    FolderFile folderFile = new FolderFile();
                                    if (!album) {
                                        folderFile.setIsFolder(true);
                                        // A blank name falls back to the default folder title. A
                                        // non-blank name is saved as typed, including any outer
                                        // spaces.
                                        if (input.getText().toString().trim().isEmpty()) {
                                            folderFile.setName(getResources().getString(R.string.new_folder));
                                        } else {
                                            folderFile.setName(input.getText().toString());
                                        }
                                    } else {
                                        folderFile.setIsAlbum(true);
                                        if (input.getText().toString().trim().isEmpty()) {
                                            folderFile.setName(getResources().getString(R.string.new_album));
                                        } else {
                                            folderFile.setName(input.getText().toString());
                                        }
                                    }


                                    // This dialog cannot be cancelled and goes to
                                    // FileServices.uploadFolder; this method does not dismiss it.
                                    final ProgressDialog progressDialog = new ProgressDialog(context);
                                    progressDialog.setMessage(getResources().getString(R.string.uploading_folder));
                                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    progressDialog.setCancelable(false);
                                    progressDialog.setCanceledOnTouchOutside(false);
                                    progressDialog.show();


                                    //Upload the folder to the server
                                    if (parent.isProject()) {
                                        FileServices.uploadFolder(context, 0, parentId, folderFile, progressDialog, fragment, album);
                                    } else {
                                        FileServices.uploadFolder(context, parentId, parent.getProjectId(), folderFile, progressDialog, fragment, album);
                                    }
                                }
                            }
                        });
                        alertDialog.setNegativeButton(getResources().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        //Hide the keyboard
                                        InputMethodManager imm = (InputMethodManager) ((Dialog) dialog).getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                    }
                                });
                        alertDialog.show();
                    }

                }
            } else {
                Toast.makeText(context, context.getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Log the user out of OnSite-PlanRoom
     */
    private void logout() {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.are_you_sure_you_want_to_logout));
            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The analytics session is ended before the login screen starts, since onStop
                    // comes only after this activity is finished.
                    FlurryAgent.onEndSession(context);
                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                    startActivity(intent);
                    // finish() does not stop this handler. The preference clearing and table drops
                    // below still run on this instance.
                    finish();
                    // Clear the user preferences
                    SharedPreferences prefs = getSharedPreferences("user_pref", MODE_PRIVATE);
                    prefs.edit().remove("user_pref").apply();
                    // commit() writes synchronously, so the preference file is empty before the
                    // tables are dropped.
                    prefs.edit().clear().commit();
                    // Clear the call log table
                    CallLogLab.get(context).dropCallLogTable();

                    // Clear the Files List table
                    FolderFileLab.get(context).dropFolderFileTable();

                    // Clear the Contact Table
                    ContactLab.get(context).dropContactTable();

                    finish();
                }
            });
            android.app.AlertDialog dialog = builder.create();
            dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Entries on the fragment manager's back stack (the passcode screen of the account
        // settings) are popped before any file navigation or exit prompt. The passcode screen of
        // the start, in loginPasswordContainer, has no Cancel and stays until it is answered.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0 && getSupportFragmentManager().findFragmentById(R.id.loginPasswordContainer) == null) {
            getSupportFragmentManager().popBackStack();
        } else {
            // With a pager host, the back key acts only when the visible page is a files list. On
            // any other page, the press does nothing.
            if (fragment.getClass().equals(PagerFragment.class)) {

                ViewPager viewPager = (ViewPager)fragment.getView().findViewById(R.id.pager);
                PagerFragment.MyAdapter adapter = (PagerFragment.MyAdapter) viewPager.getAdapter();
                Fragment current = adapter.getItem(viewPager.getCurrentItem());
                if (current.getClass().equals(FilesListFragment.class)) {
                    FolderFileLab lab = FolderFileLab.get(context);
                    if (lab.getParentCurrent() != -1) {
                        // Cached folder entries are cleared before the current parent changes.
                        lab.clearMapFromMemory();
                        Integer newParent;
                        if (lab.getFolderFile(lab.getParentCurrent()) == null) {
                            newParent = null;
                        } else {
                            newParent = lab.getFolderFile(lab.getParentCurrent()).getParent();
                        }
                        // Back moves to the parent folder unless the current item is a project or
                        // its parent is unknown. In those cases it returns to the top level. For
                        // example, in folder 9 whose parent is 4, back sets parentCurrent to 4;
                        // inside a project, back sets it to -1.
                        if (newParent != null && !lab.getFolderFile(lab.getParentCurrent()).isProject()) {
                            lab.setParentCurrent(newParent);
                            ((FilesListFragment) current).mAdapter = null;
                            ((FilesListFragment) current).updateUI();
                            determineVisibleFabs();
                        } else {
                            lab.setParentCurrent(-1); //The toplevel parent folder
                            ((FilesListFragment) current).mAdapter = null;
                            ((FilesListFragment) current).updateUI();
                            determineVisibleFabs();
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(getString(R.string.are_you_sure_you_want_to_exit_the_app)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // After confirmation, finishAffinity also finishes the activities
                                // below this one that share its affinity.
                                MainActivity.super.onBackPressed();
                                MainActivity.super.finishAffinity();
                            }
                        })
                                .setNegativeButton(getString(R.string.no), null).show();
                    }

                }
            } else if (fragment instanceof FilesListFragment) {
                FolderFileLab lab = FolderFileLab.get(context);
                if (lab.getParentCurrent() != -1) {
                    lab.clearMapFromMemory();
                    Integer newParent;
                    if (lab.getFolderFile(lab.getParentCurrent()) == null) {
                        newParent = null;
                    } else {
                        newParent = lab.getFolderFile(lab.getParentCurrent()).getParent();
                    }
                    if (newParent != null && !lab.getFolderFile(lab.getParentCurrent()).isProject()) {
                        lab.setParentCurrent(newParent);
                        ((FilesListFragment) fragment).mAdapter = null;
                        ((FilesListFragment) fragment).updateUI();
                        determineVisibleFabs();
                    } else {
                        lab.setParentCurrent(-1); //The toplevel parent folder
                        ((FilesListFragment) fragment).mAdapter = null;
                        ((FilesListFragment) fragment).updateUI();
                        determineVisibleFabs();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(getString(R.string.are_you_sure_you_want_to_exit_the_app)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            MainActivity.super.onBackPressed();
                            MainActivity.super.finishAffinity();
                        }
                    })
                            .setNegativeButton(getString(R.string.no), null).show();
                }
            } else {
                // For other hosts, the exit confirmation runs only the default back action,
                // without finishAffinity.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(getString(R.string.are_you_sure_you_want_to_exit_the_app)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivity.super.onBackPressed();
                    }
                })
                        .setNegativeButton(getString(R.string.no), null).show();
            }
        }
    }

    public Fragment getFragment(){
        // Returns the static host field, which is the fragment last committed to fragContainer.
        return fragment;
    }

    public FloatingActionMenu getmFab(){return mFab;}

    /**
     * Launches one of the companion apps, or opens its store page when it can't be started.
     *
     * @param whichOne The companion app to launch
     */
    private void launchApp(int whichOne) {
        SharedPreferences settings = getSharedPreferences("user_pref", MODE_PRIVATE);

        String id = settings.getString("user_pref", null);
        String pass = settings.getString("password+pref", null);
        boolean active = settings.getBoolean("activeUser", false);

        boolean doesAppExist = false;
        Intent intent = new Intent();

        // This category applies only to the empty intent. For each of the nine known codes, the
        // intent is replaced by the package manager's launch intent.
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        if (whichOne == VIDEO) {
            doesAppExist = true;
            //Ask Package manager for the Launch Intent
            intent = getPackageManager().getLaunchIntentForPackage(videoNamespace);
        } else if (whichOne == FILES) {
            doesAppExist = true;
            intent = getPackageManager().getLaunchIntentForPackage(filesNamespace);
        } else if (whichOne == PHOTO) {
            doesAppExist = true;
            intent = getPackageManager().getLaunchIntentForPackage(photoNamespace);
        } else if (whichOne == PLANROOM) {
            doesAppExist = true;
            intent = getPackageManager().getLaunchIntentForPackage(planroomNamespace);
        } else if (whichOne == DIALOG) {
            doesAppExist = true;
            intent = getPackageManager().getLaunchIntentForPackage(dialogNamespace);
        } else if (whichOne == LOGGING) {
            doesAppExist = true;
            intent = getPackageManager().getLaunchIntentForPackage(loggingNamespace);
        } else if (whichOne == TODOS) {
            doesAppExist = true;
            intent = getPackageManager().getLaunchIntentForPackage(todosNamespace);
        } else if (whichOne == CALENDARS) {
            doesAppExist = true;
            intent = getPackageManager().getLaunchIntentForPackage(calendarNamespace);
        } else if (whichOne == PUNCHLIST) {
            doesAppExist = true;
            intent = getPackageManager().getLaunchIntentForPackage(punchlistNamespace);
        }

        //Launch the app
        if (doesAppExist) {
            try {
                // whichOne also serves as the request code, so results from companion apps come
                // back to onActivityResult under codes 0 to 8.
                startActivityForResult(intent, whichOne);
            } catch (Exception e) {
                //Will open the play store
                switch (whichOne) {
                    case VIDEO:
                        // The market: scheme opens the platform's store page for the given package
                        // name.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + videoNamespace)));
                        break;
                    case FILES:
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + filesNamespace)));
                        break;
                    case PHOTO:
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + photoNamespace)));
                        break;
                    case PLANROOM:
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + planroomNamespace)));
                        break;
                    case DIALOG:
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + dialogNamespace)));
                        break;
                    case LOGGING:
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + loggingNamespace)));
                        break;
                    case TODOS:
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + todosNamespace)));
                        break;
                    case CALENDARS:
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + calendarNamespace)));
                        break;
                    case PUNCHLIST:
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + punchlistNamespace)));
                        break;
                }
            }

        } else {
            // Reached only when whichOne is none of the nine codes, which starts the bare
            // launcher-category intent.
            startActivity(intent);
            Log.v("App " + whichOne, "Not Available");
        }
    }

    /**
     * Create an md5 hex string from the given text.
     */
    public String md5(String s) {
        MessageDigest digest;
        String returnString = "";
        try {
            // Every Java platform must provide MD5, so the empty returnString is used only if the
            // lookup still fails.
            digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform's default charset, so the digest depends on that
            // encoding.
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();
            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Each byte gives its hex value without padding. For example, 0x0A gives "a" and
                // 0xFF gives "ff", so the result can be shorter than 32 characters.
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return returnString;
    }

}
