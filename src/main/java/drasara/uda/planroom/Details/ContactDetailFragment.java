/*
 * Shows one contact's details and lets the user act on them. onCreate takes an id from the host
 * activity's intent and loads the contact from ContactLab. onCreateView then fills the
 * contact_detail layout with the name, company, address, phones, fax, email and website, and wires
 * the rows to place calls, open the website or send email. Picasso loads a profile image, and once
 * it arrives colorAllThethings tints the header, action bar, status bar and field icons with a
 * color taken from it. isMobile carries which phone row was tapped into
 * onRequestPermissionsResult, and the options menu either goes back or deletes the contact.
 */
package drasara.uda.planroom.Details;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.graphics.Palette;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import drasara.uda.planroom.Objects.Contact;
import drasara.uda.planroom.Objects.Country;
import drasara.uda.planroom.R;
import drasara.uda.planroom.RetrofitServices.Services;
import drasara.uda.planroom.UI.CallLogFragment;
import drasara.uda.planroom.UI.MainActivity;
import drasara.uda.planroom.Utilities.InternetUtils;
import drasara.uda.planroom.labs.ContactLab;
import drasara.uda.planroom.labs.CountryLab;

public class ContactDetailFragment extends Fragment {

    /**
     * Extra key that the menu handler puts, with the value 1, on MainActivity intents.
     */
    public static final String RETURN_FRAGMENT = "return_fragment";
    private static final String RETURN_FRAGMENT_CONTACT_DETAIL = "return_fragment_contact_detail";
    ImageView background;
    ImageView mPhoneIcon;
    ImageView mAddressIcon;
    ImageView mEmailIcon;
    ImageView mWebsiteIcon;
    ImageView mCompanyIcon;
    FrameLayout frameBackground;
    private ImageView mContactIcon;
    TextView mContactType;
    private LinearLayout mPrimaryPhoneContainer;
    private LinearLayout mMobilePhoneContainer;
    private LinearLayout mWebsiteContainer;
    private LinearLayout mEmailContainer;
    private LinearLayout mAddressContainer;
    private LinearLayout mFaxContainer;
    private ActionBar mActionBar;
    private TextView mContactNameView;
    private TextView mPrimaryPhone;
    private TextView mCompanyName;
    private TextView mAddress;
    private TextView mDisplayName;
    private TextView mEmail;
    private TextView mMobilePhone;
    private TextView mFax;
    private TextView mWebsite;
    /**
     * Request code passed to requestPermissions for CALL_PHONE and matched in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSION_CALL_PHONE = 7;
    private static final String CONTACT_ID_FROM_DETAIL = "id_contact_detail";
    /**
     * Set in onCreate, which runs before onCreateView, and read by the view setup and every click
     * handler, which assume it is non-null.
     */
    private Contact mContact;
    /**
     * Holds which row started the pending permission request: true for the mobile row and false
     * for the primary phone row. The grant callback uses it to dial the matching number.
     */
    private boolean isMobile;
    TextView viewLogs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contact_detail, container, false);
        // The host must be an AppCompatActivity. The action bar kept here is recolored later in
        // colorAllThethings.
        mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(mActionBar != null) {
            mActionBar.setDisplayShowTitleEnabled(true);
        }
        mContactIcon = (ImageView) v.findViewById(R.id.contact_icon_detail);
        background = (ImageView) v.findViewById(R.id.contactBackground);
        frameBackground = (FrameLayout) v.findViewById(R.id.frameBackground);
        mCompanyIcon = (ImageView) v.findViewById(R.id.icon_company);
        mEmailIcon = (ImageView) v.findViewById(R.id.icon_email);
        mPhoneIcon = (ImageView) v.findViewById(R.id.icon_phone);
        mWebsiteIcon = (ImageView) v.findViewById(R.id.icon_website);
        mAddressIcon = (ImageView) v.findViewById(R.id.icon_address);
        mContactType = (TextView) v.findViewById(R.id.contact_type);
        viewLogs = (TextView) v.findViewById(R.id.view_call_logs);
        // Replaces this fragment, in the container with its own id, with a CallLogFragment built
        // from the contact's "first last" name. Because of addToBackStack, Back returns to this
        // screen.
        viewLogs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
                ft.replace(getId(), CallLogFragment.newInstance(mContact.getFirstName() + " " + mContact.getLastName()), "call_logs");
                ft.addToBackStack(null);
                ft.commit();
            }
        });
        // Flattens the countries into their display texts so that the contact's country setting
        // can be looked up by position further down.
        List<Country> countries = CountryLab.get().getCountries();
        List<String> stringCountries = new ArrayList<>();
        for(Country country : countries) {
            String tempString = country.getText();
            stringCountries.add(tempString);
        }

        // Loads the large profile image from Picasso's disk cache only (OFFLINE), so no network
        // request is made here. NO_CACHE skips the memory cache both for lookup and for storing.
        // The placeholder shows until a bitmap arrives.
        Picasso.with(getContext())
                .load("http://www.contacts-host.example/callProfileImageLarge/" + mContact.getId().toString())
                .networkPolicy(NetworkPolicy.OFFLINE).memoryPolicy(MemoryPolicy.NO_CACHE).fit().centerCrop()
                .placeholder(R.mipmap.contact)
                .into(mContactIcon, new Callback() {
                    @Override
                    public void onSuccess() {
                        // Recolors the screen only after the loaded image has replaced the
                        // placeholder.
                        colorAllThethings();
                    }

                    @Override
                    public void onError() {
                        // The second attempt drops the NO_CACHE memory policy, so an image already
                        // held in the memory cache can be used. It still stays offline.
                        Picasso.with(getContext())
                                .load("http://www.contacts-host.example/callProfileImageLarge/" + mContact.getId().toString())
                                .networkPolicy(NetworkPolicy.OFFLINE).fit().centerCrop()
                                .placeholder(R.mipmap.contact)
                                .into(mContactIcon, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        colorAllThethings();
                                    }

                                    @Override
                                    public void onError() {
                                    }
                                });
                    }
                });

        //Setting the Field if there is one.
        if(mContact.getField() != null && !mContact.getField().equals("null") && !mContact.getField().equals("")) {
            mContactType.setText(mContact.getField());
        }


        mContactNameView = (TextView) v.findViewById(R.id.contact_name_contact_detail);
        mContactNameView.setText(mContact.getFirstName() + " " + mContact.getLastName());

        mCompanyName = (TextView) v.findViewById(R.id.contact_company_contact_detail);
        // Values can hold the literal text "null". Each optional field is therefore shown only if
        // it is not null, not "null" and not empty. Otherwise the layout's default text stays.
        if (mContact.getCompanyName() != null && !mContact.getCompanyName().equals("null") && mContact.getCompanyName().length() > 0) {
            mCompanyName.setText(mContact.getCompanyName());
        }


        mDisplayName = (TextView) v.findViewById(R.id.display_name_contact_detail);
        if (mContact.getDisplayName() != null && !mContact.getDisplayName().equals("null") && mContact.getDisplayName().length() > 0) {
            mDisplayName.setText(mContact.getDisplayName());
        }

        // Builds the address piece by piece: street, then city on a new line, then ", state", then
        // " zip". A separator is added only when text already precedes it. For example, street A,
        // city C, state S and zip Z give "A\nC, S Z".
        String tempAddress = "";

        mAddress = (TextView) v.findViewById(R.id.address_contact_detail);
        if (mContact.getAddress() != null && !mContact.getAddress().equals("null") && mContact.getAddress().length() > 0) {
            tempAddress += mContact.getAddress();
        }
        if (mContact.getCity() != null && !mContact.getCity().equals("null") && mContact.getCity().length() > 0) {
            // With no street, the city starts the text and gets no leading newline. City C with
            // state S and no zip gives "C, S".
            if(tempAddress.length() < 1) {
                tempAddress += mContact.getCity();
            } else {
                tempAddress += "\n" + mContact.getCity();
            }
        }
        if (mContact.getState() != null && !mContact.getState().equals("null") && mContact.getState().length() > 0) {
            if(tempAddress.length() < 1) {
                tempAddress += mContact.getState();
            } else {
                tempAddress += ", " + mContact.getState();
            }
        }
        if (mContact.getZip() != null && !mContact.getZip().equals("null") && mContact.getZip().length() > 0) {
            if(tempAddress.length() < 1) {
                tempAddress += mContact.getZip();
            } else {
                tempAddress += " " + mContact.getZip();
            }
        }
        // countrySetting is 1-based. A value of 3 picks stringCountries index 2, while zero or
        // null adds no country. The country is appended after a newline whatever comes before it.
        if (mContact.getCountrySetting() != null && mContact.getCountrySetting() > 0) {
            String country = stringCountries.get(mContact.getCountrySetting() - 1);
            tempAddress += "\n" + country;
        }
        // An empty result leaves the layout's default address text in place.
        if(tempAddress.length() > 0) {
            mAddress.setText(tempAddress);
        }

        mEmail = (TextView) v.findViewById(R.id.email_contact_detail);
        if (mContact.getEmail() != null && !mContact.getEmail().equals("") && mContact.getEmail().length() > 0) {
            mEmail.setText(mContact.getEmail());
        }

        mPrimaryPhone = (TextView) v.findViewById(R.id.primary_phone_contact_detail);
        if (mContact.getPhone() != null && !mContact.getPhone().equals("null") && mContact.getPhone().length() > 0) {
            mPrimaryPhone.setText(mContact.getPhone());
        }

        mMobilePhone = (TextView) v.findViewById(R.id.mobile_phone_contact_detail);
        if (mContact.getMobilePhone() != null && !mContact.getMobilePhone().equals("null") && mContact.getMobilePhone().length() > 0) {
            mMobilePhone.setText(mContact.getMobilePhone());
        }

        mFax = (TextView) v.findViewById(R.id.fax_contact_detail);
        if (mContact.getFax() != null && !mContact.getFax().equals("null") && mContact.getFax().length() > 0) {
            mFax.setText(mContact.getFax());
        }

        mWebsite = (TextView) v.findViewById(R.id.website_contact_detail);
        if (mContact.getWebsite() != null && !mContact.getWebsite().equals("null") && mContact.getWebsite().length() > 0) {
            mWebsite.setText(mContact.getWebsite());
        }



        // Acts only when a mobile number is present. If InternetUtils.canMakeSmores() is true, the
        // runtime CALL_PHONE permission is checked first. When the permission is missing it is
        // requested, and the call is placed later in onRequestPermissionsResult. Otherwise
        // ACTION_CALL starts directly.
        mMobilePhoneContainer = (LinearLayout) v.findViewById(R.id.mobile_phone_contact_detail_container);
        mMobilePhoneContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mContact.getMobilePhone() != null && (mContact.getMobilePhone().length() > 0 && !mContact.getMobilePhone().equals("null"))) {
                    if (InternetUtils.canMakeSmores()) {
                        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.CALL_PHONE);
                        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mContact.getMobilePhone()));
                            startActivity(intent);
                        } else {
                            // Set before the request so that the permission callback dials the
                            // mobile number rather than the primary one.
                            isMobile = true;
                            // Uses the fragment's own requestPermissions so that the result is
                            // delivered to this fragment's onRequestPermissionsResult.
                            requestPermissions(
                                    new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_CALL_PHONE);
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mContact.getMobilePhone()));
                        startActivity(intent);
                    }
                }
            }
        });


        mWebsiteContainer = (LinearLayout) v.findViewById(R.id.website_contact_detail_container);
        mWebsiteContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String contactUrl = mContact.getWebsite();
                    String intentUri = "";
                    if (contactUrl != null) {
                        if(contactUrl.length() > 0 && !contactUrl.equals("null")) {
                            if (contactUrl.contains("://")) {
                                intentUri = contactUrl;
                            } else if (contactUrl.startsWith("www.")) {
                                intentUri = "http://" + contactUrl;
                            } else {
                                intentUri = "http://www." + contactUrl;
                            }
                        } else {
                            Toast.makeText(getContext(), getString(R.string.no_website), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getContext(), getString(R.string.no_website), Toast.LENGTH_SHORT).show();
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUri));
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), getString(R.string.website_failed_to_open), Toast.LENGTH_SHORT).show();
                }
            }
        });

        mEmailContainer = (LinearLayout) v.findViewById(R.id.email_contact_detail_container);
        // Opens a chooser for a send intent addressed to the contact. The type message/rfc822
        // narrows the choices to apps that handle email messages. A null email does nothing, while
        // an empty or "null" value shows a toast.
        mEmailContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mContact.getEmail() != null) {
                    if (mContact.getEmail().length() > 0 && !mContact.getEmail().equals("null") && !mContact.getEmail().equals("")) {
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("message/rfc822");
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mContact.getEmail()});
                        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
                    } else {
                        Toast.makeText(getContext(), getString(R.string.no_email_provided), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


        mPrimaryPhoneContainer = (LinearLayout) v.findViewById(R.id.primary_phone_contact_detail_container);
        // Follows the same flow as the mobile row but dials the primary number. isMobile is set to
        // false so the permission callback uses getPhone().
        mPrimaryPhoneContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mContact.getPhone() != null && mContact.getPhone().length() > 0 && !mContact.getPhone().equals("null")) {
                    if (InternetUtils.canMakeSmores()) {
                        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.CALL_PHONE);
                        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mContact.getPhone()));
                            startActivity(intent);
                        } else {
                            isMobile = false;
                            requestPermissions(
                                    new String[]{Manifest.permission.CALL_PHONE}, PERMISSION_CALL_PHONE);
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mContact.getPhone()));
                        startActivity(intent);
                    }
                }
            }
        });

        mFaxContainer = (LinearLayout) v.findViewById(R.id.fax_contact_detail_container);

        mAddressContainer = (LinearLayout) v.findViewById(R.id.address_contact_detail_container);


        return v;
    }

    /**
     * Picks the image's vibrant color, falling back to colorPrimary when Palette finds none. It
     * applies that color to the header frame, the action bar, the status bar (only from API 21,
     * where setStatusBarColor exists) and the five field icons. It expects mContactIcon to hold a
     * BitmapDrawable, which is what Picasso sets once an image has loaded.
     */
    private void colorAllThethings() {
        Bitmap bitmap = ((BitmapDrawable) mContactIcon.getDrawable()).getBitmap();
        Palette palette;
        // generate() runs synchronously. Picasso callbacks arrive on the main thread, so the
        // palette is computed there.
        palette = new Palette.Builder(bitmap).generate();
        int lightColor = palette.getVibrantColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        frameBackground.setBackgroundColor(lightColor);
        mActionBar.setBackgroundDrawable(new ColorDrawable(lightColor));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setStatusBarColor(lightColor);
        }
        mCompanyIcon.setColorFilter(lightColor);
        mEmailIcon.setColorFilter(lightColor);
        mPhoneIcon.setColorFilter(lightColor);
        mWebsiteIcon.setColorFilter(lightColor);
        mAddressIcon.setColorFilter(lightColor);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Handles only the CALL_PHONE request code. When permission is granted, it dials the
        // number chosen by isMobile; when it is denied, nothing happens.
        switch (requestCode) {
            case PERMISSION_CALL_PHONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (isMobile) {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mContact.getMobilePhone()));
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mContact.getPhone()));
                        startActivity(intent);
                    }

                }
                return;
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required so that onCreateOptionsMenu is called and the contact_select menu appears.
        setHasOptionsMenu(true);
        // The id comes from "contact_id", or from "update_contact_id" when the first is absent.
        // Both are read as Integer extras of the host activity's intent.
        Integer id = (Integer) getActivity().getIntent().getSerializableExtra("contact_id");
        Integer updateId = (Integer) getActivity().getIntent().getSerializableExtra("update_contact_id");
        if(id != null) {
            mContact = ContactLab.get(getContext()).getContact(id);
        } else {
            mContact = ContactLab.get(getContext()).getContact(updateId);
        }
        // The activity title shows the display name, while the layout shows first and last name
        // separately.
        getActivity().setTitle(mContact.getDisplayName());
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.contact_select, menu);
    }
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Up behaves like Back: the host activity's onBackPressed pops this screen.
            case android.R.id.home:
                Intent intent = new Intent(getContext(), MainActivity.class);
                intent.putExtra(RETURN_FRAGMENT, 1);

                // Here the fragment's context is its host activity, so the cast yields the
                // activity to go back in.
                Activity activityHome = (Activity) getContext();
                activityHome.onBackPressed();

                return true;
            // Shows a progress dialog and calls Services.deleteContact with the contact id. The
            // credentials are the "user_pref" and "password_pref" values from the "user_pref"
            // preferences file, or empty strings if they are unset. Afterwards it goes back.
            case R.id.selection_contact_delete_icon:
                ProgressDialog progressDialog = new ProgressDialog(getContext());
                progressDialog.setTitle("Removing Contact");
                progressDialog.setMessage(getString(R.string.working));
                progressDialog.show();
                SharedPreferences prefs = getContext().getSharedPreferences("user_pref", Context.MODE_PRIVATE);
                String id = String.valueOf(mContact.getId());
                Services.deleteContact(getContext(), prefs.getString("user_pref", ""), prefs.getString("password_pref", ""), id);

                Intent fileIntent = new Intent(getContext(), MainActivity.class);
                fileIntent.putExtra(RETURN_FRAGMENT, 1);
                // The dialog is dismissed as soon as deleteContact returns.
                progressDialog.dismiss();
                Activity activity = (Activity) getContext();
                activity.onBackPressed();

                return true;
            // Returning false lets the host activity or other fragments handle the item.
            default:
                return false;
        }
    }
    @Override
    public void onPause() {
        super.onPause();
    }
}
