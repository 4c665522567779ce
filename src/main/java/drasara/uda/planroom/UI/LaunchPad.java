/*
 * Shows nine image buttons, each of which starts one companion app by package name, or opens that
 * app's market page when starting it fails. onCreateView wires each button to launchApp with an
 * integer code. launchApp maps the code to a package name, asks the package manager for that
 * package's launch intent and starts it, using the code as the request code. If the start throws,
 * a second switch on the same code builds a market details URI for the same package. The host
 * activity must be an AppCompatActivity, since onCreate casts to it.
 */
package drasara.uda.planroom.UI;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import drasara.uda.planroom.R;

/**
 * A simple {@link Fragment} subclass that launches the other OnSite apps,
 * or opens their store page when they are not installed.
 */
public class LaunchPad extends Fragment {

    /**
     * Bundle keys under which newInstance stores its two arguments.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Package names of the companion apps. Each one is used both to look up a launch intent and to
     * build the market URI, so both switches in launchApp must pair each code with the same field.
     */
    private String loggingNamespace="uda.projectlogging";
    private String todosNamespace="uda.onsitetodos";
    private String photoNamespace="uda.onsitephoto";
    private String videoNamespace="uda.onsitevideo";
    private String filesNamespace="uda.onsitefiles";
    private String planroomNamespace="uda.drasara";
    private String dialogNamespace="uda.onsitedialog";
    private String calendarNamespace="uda.onsitecalendars";
    private String punchlistNamespace="uda.onsitepunchlist";
    private int currentApp;

    /**
     * App codes passed from the click listeners to launchApp. They also serve as request codes for
     * startActivityForResult and as case labels in the fallback switch.
     */
    private static final int VIDEO=0;
    private static final int FILES=1;
    private static final int PHOTO=2;
    private static final int PLANROOM=3;
    private static final int DIALOG=4;
    private static final int LOGGING=5;
    private static final int TODOS=6;
    private static final int CALENDARS=7;
    private static final int PUNCHLIST=8;


    private ImageView loggingLaunch;
    private ImageView filesLaunch;
    private ImageView planroomLaunch;
    private ImageView photoLaunch;
    private ImageView videoLaunch;
    private ImageView todosLaunch;
    private ImageView dialogLaunch;
    private ImageView calendarLaunch;
    private ImageView punchlistLaunch;

    private OnFragmentInteractionListener mListener;

    public LaunchPad() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment LaunchPad.
     */
    public static LaunchPad newInstance(String param1, String param2) {
        // The arguments go into the fragment's Bundle so they survive recreation, which goes
        // through the required empty constructor.
        LaunchPad fragment = new LaunchPad();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The support action bar can be null, so the title is set only when one is present.
        // getActivity is cast here, so hosting this fragment in any other activity type throws a
        // ClassCastException.
        if(((AppCompatActivity)getActivity()).getSupportActionBar()!=null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("OnSite Launch Pad");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_launch_pad, container, false);

        // Every button follows the same pattern: find the view by id, then call launchApp with the
        // matching code. The layout must contain each id; a missing id gives null, and
        // setOnClickListener then throws a NullPointerException.
        photoLaunch=(ImageView)view.findViewById(R.id.launch_photo);
        photoLaunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               launchApp(PHOTO);
            }
        });

        filesLaunch=(ImageView)view.findViewById(R.id.launch_files);
        filesLaunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchApp(FILES);
            }
        });

        videoLaunch=(ImageView)view.findViewById(R.id.launch_videos);
        videoLaunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchApp(VIDEO);
            }
        });

        punchlistLaunch=(ImageView)view.findViewById(R.id.launch_punchlist);
        punchlistLaunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchApp(PUNCHLIST);
            }
        });

        calendarLaunch=(ImageView)view.findViewById(R.id.launch_calendar);
        calendarLaunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchApp(CALENDARS);
            }
        });

        dialogLaunch=(ImageView)view.findViewById(R.id.launch_dialog);
        dialogLaunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchApp(DIALOG);
            }
        });

        loggingLaunch=(ImageView)view.findViewById(R.id.launch_logging);
        loggingLaunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchApp(LOGGING);
            }
        });

        planroomLaunch=(ImageView)view.findViewById(R.id.launch_planroom);
        planroomLaunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchApp(PLANROOM);
            }
        });

        todosLaunch=(ImageView)view.findViewById(R.id.launch_todos);
        todosLaunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchApp(TODOS);
            }
        });

        return view;
    }

    /**
     * Forwards the uri only when a listener is set. onDetach clears mListener, so a detached host
     * gets no callback.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * Callback for interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Trace: tapping the photo button passes PHOTO (2). The chain selects photoNamespace and sets
     * knownApp to true. getLaunchIntentForPackage then returns that package's launch intent, or
     * null when no launchable package by that name exists. The intent is started with request code
     * 2.
     */
    private void launchApp(int whichOne){
        Intent startApp = new Intent();
        // This launcher category matters only on the else path at the end, because every known
        // code replaces the intent with the package manager's result.
        startApp.addCategory(Intent.CATEGORY_LAUNCHER);
        // Each branch of the chain below sets this to true. It stays false only for a code outside
        // 0 to 8.
        boolean knownApp=false;

        if(whichOne==VIDEO){
            startApp = getActivity().getPackageManager().getLaunchIntentForPackage(videoNamespace);
            knownApp=true;
        }
        else if(whichOne==FILES){
            startApp = getActivity().getPackageManager().getLaunchIntentForPackage(filesNamespace);
            knownApp=true;
        }
        else if(whichOne==PHOTO){
            startApp = getActivity().getPackageManager().getLaunchIntentForPackage(photoNamespace);
            knownApp=true;
        }
        else if(whichOne==PLANROOM){
            startApp = getActivity().getPackageManager().getLaunchIntentForPackage(planroomNamespace);
            knownApp=true;
        }
        else if(whichOne==DIALOG){
            startApp = getActivity().getPackageManager().getLaunchIntentForPackage(dialogNamespace);
            knownApp=true;
        }
        else if(whichOne==LOGGING){
            startApp = getActivity().getPackageManager().getLaunchIntentForPackage(loggingNamespace);
            knownApp=true;
        }
        else if(whichOne==TODOS){
            startApp = getActivity().getPackageManager().getLaunchIntentForPackage(todosNamespace);
            knownApp=true;
        }
        else if(whichOne==CALENDARS){
            startApp = getActivity().getPackageManager().getLaunchIntentForPackage(calendarNamespace);
            knownApp=true;
        }
        else if(whichOne==PUNCHLIST){
            startApp = getActivity().getPackageManager().getLaunchIntentForPackage(punchlistNamespace);
            knownApp=true;}

        if(knownApp) {
            try {
                startActivityForResult(startApp, whichOne);
            } catch (Exception e) {
                // App not installed: open its store page instead
                switch (whichOne){
                    case VIDEO:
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
        }

        else{
            // Reached only for codes outside the nine constants. It starts the bare launcher
            // intent built at the top of the method and logs the code with "Not Available".
            startActivity(startApp);
            Log.v("App "+String.valueOf(whichOne), "Not Available");
        }
    }
}
