/*
 * A form for adding a contact or, when the starting intent carries "isUser", for editing the
 * signed-in user's own account details. Text watchers copy each field's trimmed text into a
 * matching string field as the user types, and every save path reads those strings rather than the
 * views. Typing an email runs a lookup through ContactServices, and updateUI shows any match so
 * the user can link an existing account instead of creating one. Saving then calls addContact,
 * addExistingContact or updateUserInfo; after a successful profile save, updateUserInfo may chain
 * doPartialUpload to send a newly picked avatar in chunks over SOAP. onCreate must run first,
 * because it sets mContact and the progressDialog that the upload uses.
 */
package drasara.uda.planroom.Details;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import drasara.uda.planroom.Objects.Contact;
import drasara.uda.planroom.Objects.ContactType;
import drasara.uda.planroom.Objects.Country;
import drasara.uda.planroom.Objects.MobileProvider;
import drasara.uda.planroom.OnsiteLibrary.UpdateUser;
import drasara.uda.planroom.R;
import drasara.uda.planroom.UI.MainActivity;
import drasara.uda.planroom.UI.UploadFileDialog;
import drasara.uda.planroom.Utilities.CircleTransformation;
import drasara.uda.planroom.Utilities.InternetUtils;
import drasara.uda.planroom.WebServices.ContactServices;
import drasara.uda.planroom.labs.ContactLab;
import drasara.uda.planroom.labs.ContactTypeLab;
import drasara.uda.planroom.labs.CountryLab;
import drasara.uda.planroom.labs.MobileProviderLab;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class EditContactFragment extends Fragment
{

   /**
    * Intent extra key written by the home handler in onOptionsItemSelected.
    */
   private static final String RETURN_FRAGMENT = "return_fragment";
   /**
    * Each of these strings holds the trimmed text of its EditText, written by that field's
    * TextWatcher on every change. addContact, updateUserInfo and the save checks read only these
    * strings, so a field whose watcher is removed would drop out of every save.
    */
   private String              mFirstNameString        = "";
   private String              mMiddleNameString       = "";
   private String              mLastNameString         = "";
   private String              mEmailString            = "";
   private String              mDisplayNameString      = "";
   private String              mCompanyString          = "";
   private String              mAddressString          = "";
   private String              mCityString             = "";
   private String              mStateString            = "";
   private String              mZipString              = "";
   private String              mPhoneString            = "";
   private String              mMobilePhoneString      = "";
   private String              mFaxString              = "";
   private String              mWebsiteString          = "";
   /**
    * Holds the provider code from MobileProviderLab, not the name shown in the spinner; the
    * provider spinner's listener maps the chosen name back to this code.
    */
   private String              mProviderSpinnerString  = "";
   /**
    * Country setting as a 1-based position string, for example "1" for the first spinner row. It
    * stays "" until the spinner reports a selection, and both save paths turn "" into 0.
    */
   private String              mCountrySpinnerString   = "";
   /**
    * Text of the chosen contact type row, sent as "type" or "field" when saving.
    */
   private String              mContactTypeString      = "";
   private String              mField                  = "";
   private String              mNoteString             = "";
   /**
    * Lets the anonymous email watcher pass this fragment to ContactServices.findContact, because
    * inside the watcher "this" refers to the watcher itself.
    */
   private EditContactFragment selfFrag                = this;
   private EditText            mFirstName, mMiddleName, mLastName, mEmail, mDisplayName, mCompany, mAddress, mCity, mState, mZip, mMobilePhone, mPhone, mFax, mWebsite, mNotes;
   private TextView            mFirstNameText, mMiddleNameText, mLastNameText, mEmailText, mDisplayNameText, mCompanyText, mAddressText, mCityText, mStateText, mZipText, mMobilePhoneText, mPhoneText, mFaxText, mWebsiteText;
   private Spinner             mMobileProviderSpinner, mContactTypeSpinner, mCountrySpinner;
   private Contact             mContact;
   private TextView            mSearchEmail, mSearchCompany, mSearchName;
   private ImageView           mContactIcon;
   ImageView                   mSearchContactIcon;
   private CheckBox            mCheckBox;
   private View                mDisplayEntire;
   /**
    * Set by setContactIconFile. updateUserInfo reads it only when contactIconChanged is true.
    */
   File                        contactIconFile         = null;
   boolean                     contactIconChanged      = false;
   /**
    * True when the intent has the "isUser" extra. It switches the save action to updateUserInfo,
    * keeps the display name label hidden and changes the menu icon.
    */
   boolean                     isAccountDetails        = false;
   TextView                    mContactTypeText, mMobileProviderText;
   Button                      mChangeIconButton;
   ImageView                   mCompanyImage, mContactImage, mEmailImage, mPhoneImage, mWebsiteImage, mMapImage;
   LinearLayout                contactTypeLayout, mSearchContact;
   CardView                    nameCard;
   private ActionBar           mActionBar;
   TextView                    mNoteText;
   /**
    * Emails linked through the search checkbox in this session. updateUI checks this list so a
    * just-linked match stays checked and disabled, even before ContactLab holds it.
    */
   private List<String>        tempListAddedContacts   = new ArrayList<String>();
   RelativeLayout              mImageHeader;

   // ************************************************
   // ************** Overridden Methods **************
   // ************************************************
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      View view = inflater.inflate(R.layout.edit_contact_details, container, false);
      mCompanyImage = (ImageView) view.findViewById(R.id.companyImage);
      mContactImage = (ImageView) view.findViewById(R.id.contactImage);
      mEmailImage = (ImageView) view.findViewById(R.id.emailImage);
      mPhoneImage = (ImageView) view.findViewById(R.id.phoneImage);
      mWebsiteImage = (ImageView) view.findViewById(R.id.websiteImage);
      mMapImage = (ImageView) view.findViewById(R.id.mapImage);
      // Taken from an icon before any tint is applied; colorImageView uses it to reset the last
      // highlighted icon.
      defaultColor = mCompanyImage.getColorFilter();
      mActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
      if (mActionBar != null)
      {
         mActionBar.setDisplayShowTitleEnabled(true);
      }
      mDisplayEntire = view.findViewById(R.id.display_name_entire);
      mImageHeader = (RelativeLayout) view.findViewById(R.id.edit_contact_image_header);
      mChangeIconButton = (Button) view.findViewById(R.id.changeIconButton);
      mChangeIconButton.setOnClickListener(new View.OnClickListener()
         {
            @Override
            public void onClick(View v)
            {
               // The dialog is handed this fragment. setContactIconFile is the method here that
               // takes a picked image path and marks the icon as changed.
               new UploadFileDialog(EditContactFragment.this).show(getActivity().getFragmentManager(), "upload_file_dialog");
            }
         });

      contactTypeLayout = (LinearLayout) view.findViewById(R.id.contactTypeLayout);

      // Country names keep CountryLab's order, because the country listener turns a spinner
      // position into an id by adding one.
      List<Country> countries = CountryLab.get().getCountries();
      List<String> stringCountries = new ArrayList<>();
      for (Country country : countries)
      {
         String tempString = country.getText();
         stringCountries.add(tempString);
      }

      mContactTypeText = (TextView) view.findViewById(R.id.contactTypeText);
      mMobileProviderText = (TextView) view.findViewById(R.id.mobileProviderText);
      mContactIcon = (ImageView) view.findViewById(R.id.contactIcon);

      mSearchContact = (LinearLayout) view.findViewById(R.id.searchContact);

      mCountrySpinner = (Spinner) view.findViewById(R.id.edit_contact_country);
      ArrayAdapter<String> countryAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, stringCountries);
      mCountrySpinner.setAdapter(countryAdapter);
      mCountrySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
         {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
               // Position 0 becomes "1" and position 4 becomes "5". accountDetailsSetup reverses
               // this with countrySetting - 1.
               Integer positionId = position + 1;
               mCountrySpinnerString = String.valueOf(positionId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
         });

      List<MobileProvider> providers = MobileProviderLab.get().getMobileProviders();
      List<String> providerNames = new ArrayList<>();
      for (MobileProvider mobileProvider : providers)
      {
         providerNames.add(mobileProvider.getDisplayName());
      }

      mMobileProviderSpinner = (Spinner) view.findViewById(R.id.edit_contact_mobile_provider);
      ArrayAdapter<String> providerAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, providerNames);
      mMobileProviderSpinner.setAdapter(providerAdapter);
      mMobileProviderSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
         {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
               // The spinner shows display names, so the name is looked up in MobileProviderLab to
               // get the provider code that the save paths send.
               String selectedItemString = mMobileProviderSpinner.getSelectedItem().toString();
               MobileProvider mobileProvider = MobileProviderLab.get().getMobileProviderByDisplayName(selectedItemString);
               mProviderSpinnerString = mobileProvider.getProvider();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
         });

      List<ContactType> types = ContactTypeLab.get().getContactTypes();
      List<String> typeNames = new ArrayList<>();
      for (ContactType type : types)
      {
         typeNames.add(type.getValue());
      }
      mContactTypeSpinner = (Spinner) view.findViewById(R.id.edit_contact_contact_type);
      ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, typeNames);
      mContactTypeSpinner.setAdapter(typeAdapter);
      mContactTypeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
         {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
               Integer selectedId = position;
               // Stores the shown type text itself, which accountDetailsSetup later matches
               // against Contact.getField to restore the selection.
               mContactTypeString = mContactTypeSpinner.getItemAtPosition(selectedId).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
         });
      // Set up search for existing contact
      mSearchEmail = (TextView) view.findViewById(R.id.edit_search_contact_email);
      mSearchName = (TextView) view.findViewById(R.id.edit_search_contact_name);
      mSearchCompany = (TextView) view.findViewById(R.id.edit_search_contact_company);
      mSearchContactIcon = (ImageView) view.findViewById(R.id.edit_search_contact_icon);

      mCheckBox = (CheckBox) view.findViewById(R.id.edit_search_contact_checkbox);
      mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
         {

            @SuppressWarnings("static-access")
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
               // Only checking the box acts; unchecking sends nothing. Both addresses are
               // URL-encoded, and if encoding throws, the raw strings are sent.
               if (isChecked)
               {
                  String charset = "UTF-8";
                  SharedPreferences userPreferenceInfo = getActivity().getSharedPreferences("user_pref", getActivity().MODE_PRIVATE);
                  String currentUser = userPreferenceInfo.getString("user_pref", null).trim();
                  String searchUser = mEmailString.trim();
                  try
                  {
                     currentUser = URLEncoder.encode(currentUser, charset);
                     searchUser = URLEncoder.encode(searchUser, charset);
                  }
                  catch (Exception e)
                  {
                     e.printStackTrace();
                  }

                  // Recorded so that a later updateUI for the same email keeps the box checked and
                  // disabled.
                  tempListAddedContacts.add(mSearchEmail.getText().toString());
                  ContactServices.addExistingContact(getContext(), currentUser, searchUser);

               }

            }
         });

      mFirstNameText = (TextView) view.findViewById(R.id.first_name_contact_text);
      mFirstName = (EditText) view.findViewById(R.id.first_name_contact_edit);
      mFirstName.setOnFocusChangeListener(new View.OnFocusChangeListener()
         {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
               // Runs on both focus gain and focus loss, so the name icon is tinted either way.
               colorImageView(mContactImage);
            }
         });
      mFirstName.addTextChangedListener(new TextWatcher()
         {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
               if (s.length() > 0)
               {
                  mFirstNameText.setVisibility(View.VISIBLE);
                  // Keeps the display name following the first and last names while it still
                  // equals one of their old combinations. mFirstNameString still holds the
                  // previous value here. For example, with first "Ann", last "Lee" and display
                  // "Ann Lee", typing "Anna" matches the second check and sets the display to
                  // "Anna Lee". Each mDisplayName.setText runs the display watcher at once, so
                  // later checks in this block compare against the display name just written.
                  if (mDisplayNameString.equals(mFirstNameString))
                  {
                     mDisplayName.setText(mFirstName.getText().toString().trim());
                     mDisplayNameText.setVisibility(View.INVISIBLE);
                  }
                  if (mDisplayNameString.equals(mFirstNameString + " " + mLastNameString))
                  {
                     mDisplayName.setText(mFirstName.getText().toString().trim() + " " + mLastNameString);
                  }
                  if (mDisplayNameString.equals(mLastNameString))
                  {
                     mDisplayName.setText(mFirstName.getText().toString().trim() + " " + mLastNameString);
                  }
               }
               else
               {
                  // The first name was cleared. A display that was only the first name is set to
                  // the now empty text, and "first last" falls back to the last name alone.
                  if (mDisplayNameString.equals(mFirstNameString))
                  {
                     mDisplayName.setText(mFirstName.getText().toString().trim());
                  }
                  if (mDisplayNameString.equals(mFirstNameString + " " + mLastNameString))
                  {
                     mDisplayName.setText(mLastNameString);
                  }
                  mFirstNameText.setVisibility(View.INVISIBLE);
               }
               // Assigned after the checks above so they compare against the first name as it was
               // before this edit.
               mFirstNameString = s.toString().trim();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
         });

      mMiddleNameText = (TextView) view.findViewById(R.id.middle_name_contact_text);
      mMiddleName = (EditText) view.findViewById(R.id.middle_name_contact_edit);
      mMiddleName.addTextChangedListener(new TextWatcher()
         {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
               if (s.length() > 0)
               {
                  mMiddleNameText.setVisibility(View.VISIBLE); // Visible
               }
               else
               {
                  mMiddleNameText.setVisibility(View.INVISIBLE); // Hide when
                                                                 // empty
               }

               mMiddleNameString = s.toString().trim();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
            }
         });

      mMiddleName.setOnFocusChangeListener(new View.OnFocusChangeListener()
         {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
               colorImageView(mContactImage);
            }
         });

      mLastNameText = (TextView) view.findViewById(R.id.last_name_contact_text);
      mLastName = (EditText) view.findViewById(R.id.last_name_contact_edit);
      mLastName.addTextChangedListener(new TextWatcher()
         {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
               // Mirror of the first name logic, with mLastNameString still holding the old last
               // name. For example, display "Ann" with first "Ann" becomes "Ann Lee" once "Lee" is
               // typed.
               if (s.length() > 0)
               {
                  mLastNameText.setVisibility(View.VISIBLE); // Visible
                  if (mDisplayNameString.equals(mLastNameString))
                  {
                     mDisplayName.setText(mLastName.getText().toString().trim());
                  }

                  if (mDisplayNameString.equals(mFirstNameString))
                  {
                     mDisplayName.setText(mFirstNameString + " " + mLastName.getText().toString().trim());
                  }

                  if (mDisplayNameString.equals(mFirstNameString + " " + mLastNameString))
                  {
                     mDisplayName.setText(mFirstNameString + " " + mLastName.getText().toString().trim());
                  }
               }
               else
               {
                  // The last name was cleared, so "first last" falls back to the first name alone.
                  if (mDisplayNameString.equals(mFirstNameString + " " + mLastNameString))
                  {
                     mDisplayName.setText(mFirstNameString);
                  }
                  if (mDisplayNameString.equals(mLastNameString))
                  {
                     mDisplayName.setText(mLastName.getText().toString().trim());
                  }

                  mLastNameText.setVisibility(View.INVISIBLE); // Hide when
                                                               // empty
               }

               mLastNameString = s.toString().trim();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
            }
         });

      mLastName.setOnFocusChangeListener(new View.OnFocusChangeListener()
         {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
               colorImageView(mContactImage);
            }
         });

      mEmailText = (TextView) view.findViewById(R.id.email_contact_text);
      mEmail = (EditText) view.findViewById(R.id.email_contact_edit);
      mEmail.addTextChangedListener(new TextWatcher()
         {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
               if (s.length() > 0)
               {
                  mEmailText.setVisibility(View.VISIBLE);
               }
               else
               {
                  mEmailText.setVisibility(View.INVISIBLE);
               }

               // The lookup runs on every keystroke, with no minimum length and no delay. An
               // encoding failure is only logged, and then no lookup is sent for that keystroke.
               mEmailString = s.toString().trim();
               String searchUser = s.toString().trim();
               String currentUser = getActivity().getSharedPreferences("user_pref", getActivity().MODE_PRIVATE).getString("user_pref", null);
               String charset = "UTF-8";
               try
               {
                  currentUser = URLEncoder.encode(currentUser, charset);
                  searchUser = URLEncoder.encode(searchUser, charset);
                  ContactServices.findContact(getContext(), currentUser, searchUser, null, selfFrag);
               }
               catch (Exception e)
               {
                  e.printStackTrace();
               }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
         });

      mEmail.setOnFocusChangeListener(new View.OnFocusChangeListener()
         {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
               colorImageView(mEmailImage);
            }
         });

      mDisplayNameText = (TextView) view.findViewById(R.id.display_name_contact_text);
      mDisplayName = (EditText) view.findViewById(R.id.display_name_contact_edit);
      mDisplayName.addTextChangedListener(new TextWatcher()
         {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
               if (s.length() > 0)
               {
                  // In account mode the display name row is hidden, so its label is never shown
                  // here; clearing the field still hides it.
                  if (!isAccountDetails)
                  {
                     mDisplayNameText.setVisibility(View.VISIBLE); // Visible
                  }
               }
               else
               {
                  mDisplayNameText.setVisibility(View.INVISIBLE); // Hidden
               }

               mDisplayNameString = s.toString().trim();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
         });
      mDisplayName.setOnFocusChangeListener(new View.OnFocusChangeListener()
         {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
               colorImageView(mContactImage);
            }
         });

      mCompanyText = (TextView) view.findViewById(R.id.company_contact_text);
      mCompany = (EditText) view.findViewById(R.id.company_contact_edit);
      mCompany.addTextChangedListener(new TextWatcher()
         {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
               if (s.length() > 0)
               {
                  mCompanyText.setVisibility(View.VISIBLE); // Visible
               }
               else
               {
                  mCompanyText.setVisibility(View.INVISIBLE); // Invisible
               }

               mCompanyString = s.toString().trim();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
         });

      mCompany.setOnFocusChangeListener(new View.OnFocusChangeListener()
         {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
               colorImageView(mCompanyImage);
            }
         });

      mAddressText = (TextView) view.findViewById(R.id.address_contact_text);
      mAddress = (EditText) view.findViewById(R.id.address_contact_edit);
      mAddress.addTextChangedListener(new TextWatcher()
         {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
               if (s.length() > 0)
               {
                  mAddressText.setVisibility(View.VISIBLE); // Visible
               }
               else
               {
                  mAddressText.setVisibility(View.INVISIBLE); // Hidden
               }

               mAddressString = s.toString().trim();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
         });

      mAddress.setOnFocusChangeListener(new View.OnFocusChangeListener()
         {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
               colorImageView(mMapImage);
            }
         });

      mCityText = (TextView) view.findViewById(R.id.city_contact_text);
      mCity = (EditText) view.findViewById(R.id.city_contact_edit);
      mCity.addTextChangedListener(new TextWatcher()
         {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
               if (s.length() > 0)
               {
                  mCityText.setVisibility(View.VISIBLE); // Visible
               }
               else
               {
                  mCityText.setVisibility(View.INVISIBLE); // Hidden
               }

               mCityString = s.toString().trim();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
         });
      mCity.setOnFocusChangeListener(new View.OnFocusChangeListener()
         {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
               colorImageView(mMapImage);
            }
         });

      mStateText = (TextView) view.findViewById(R.id.state_contact_text);
      mState = (EditText) view.findViewById(R.id.state_contact_edit);
      mState.addTextChangedListener(new TextWatcher()
         {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
               if (s.length() > 0)
               {
                  mStateText.setVisibility(View.VISIBLE); // Visible
               }
               else
               {
                  mStateText.setVisibility(View.INVISIBLE); // Invisible
               }

               mStateString = s.toString().trim();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
         });

      mState.setOnFocusChangeListener(new View.OnFocusChangeListener()
         {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
               colorImageView(mMapImage);
            }
         });

      mZipText = (TextView) view.findViewById(R.id.zip_contact_text);
      mZip = (EditText) view.findViewById(R.id.zip_contact_edit);
      mZip.addTextChangedListener(new TextWatcher()
         {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
               if (s.length() > 0)
               {
                  mZipText.setVisibility(View.VISIBLE); // Visible
               }
               else
               {
                  mZipText.setVisibility(View.INVISIBLE); // Invisible
               }

               mZipString = s.toString().trim();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
         });
      mZip.setOnFocusChangeListener(new View.OnFocusChangeListener()
         {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
               colorImageView(mMapImage);
            }
         });

      mPhoneText = (TextView) view.findViewById(R.id.phone_contact_text);
      mPhone = (EditText) view.findViewById(R.id.phone_contact_edit);
      mPhone.addTextChangedListener(new TextWatcher()
         {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
               if (s.length() > 0)
               {
                  mPhoneText.setVisibility(View.VISIBLE); // Visible
               }
               else
               {
                  mPhoneText.setVisibility(View.INVISIBLE); // Invisible
               }
               mPhoneString = s.toString().trim();

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
         });

      mPhone.setOnFocusChangeListener(new View.OnFocusChangeListener()
         {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
               colorImageView(mPhoneImage);
            }
         });

      mMobilePhoneText = (TextView) view.findViewById(R.id.mobile_phone_contact_text);
      mMobilePhone = (EditText) view.findViewById(R.id.mobile_phone_contact_edit);
      mMobilePhone.addTextChangedListener(new TextWatcher()
         {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
               if (s.length() > 0)
               {
                  mMobilePhoneText.setVisibility(View.VISIBLE); // Visible
               }
               else
               {
                  mMobilePhoneText.setVisibility(View.INVISIBLE); // Invisible
               }
               mMobilePhoneString = s.toString().trim();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
         });

      mMobilePhone.setOnFocusChangeListener(new View.OnFocusChangeListener()
         {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
               colorImageView(mPhoneImage);
            }
         });

      mFaxText = (TextView) view.findViewById(R.id.fax_contact_text);
      mFax = (EditText) view.findViewById(R.id.fax_contact_edit);
      mFax.addTextChangedListener(new TextWatcher()
         {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
               if (s.length() > 0)
               {
                  mFaxText.setVisibility(View.VISIBLE); // Visible
               }
               else
               {
                  mFaxText.setVisibility(View.INVISIBLE); // Invisible
               }
               mFaxString = s.toString().trim();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
         });
      mFax.setOnFocusChangeListener(new View.OnFocusChangeListener()
         {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
               colorImageView(mPhoneImage);
            }
         });
      mWebsiteText = (TextView) view.findViewById(R.id.website_contact_text);
      mWebsite = (EditText) view.findViewById(R.id.website_contact_edit);
      mWebsite.addTextChangedListener(new TextWatcher()
         {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
               if (s.length() > 0)
               {
                  mWebsiteText.setVisibility(View.VISIBLE); // Visible
               }
               else
               {
                  mWebsiteText.setVisibility(View.INVISIBLE); // Invisible
               }

               mWebsiteString = s.toString().trim();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
         });
      mWebsite.setOnFocusChangeListener(new View.OnFocusChangeListener()
         {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
               colorImageView(mWebsiteImage);
            }
         });

      // isAccountDetails is set before accountDetailsSetup runs, because the setText calls there
      // fire the watchers and the display name watcher reads this flag.
      if (getActivity().getIntent().hasExtra("isUser"))
      {
         isAccountDetails = true;
         accountDetailsSetup();
      }
      else
      {
         // Only account mode shows the header with the avatar and its change button.
         mImageHeader.setVisibility(View.GONE);
      }

      return view;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // get extra from starting intent
      Integer id = (Integer) getActivity().getIntent().getSerializableExtra("id_contact_detail");
      // Built here, before any view exists, because doPartialUpload shows and dismisses this
      // shared dialog.
      progressDialog = new ProgressDialog(getContext());
      progressDialog.setTitle("Updating Image");
      progressDialog.setMessage(getString(R.string.working));

      // No "id_contact_detail" extra means a new contact, which addContact fills in. Otherwise the
      // stored contact is edited and its full name becomes the title.
      if (id == null)
      {
         mContact = new Contact();
         getActivity().setTitle(getResources().getString(R.string.add_contact));
      }
      else
      {
         mContact = ContactLab.get(getContext()).getContact(id);
         getActivity().setTitle(mContact.getFirstName() + " " + mContact.getLastName());
      }

      // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
      setHasOptionsMenu(true);
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
   {
      inflater.inflate(R.menu.edit_contact_menu, menu);
      if (isAccountDetails)
      {
         // In account mode the first menu item, the save action, gets the done icon.
         menu.getItem(0).setIcon(R.drawable.done);
      }
      super.onCreateOptionsMenu(menu, inflater);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean returnValue = true;

      switch (item.getItemId())
      {
      case R.id.menu_edit_contact_save:
         if (isAccountDetails)
         {
            // Account mode requires display name, email, first and last name. The display name is
            // still filled in by the name watchers even though its row is hidden.
            if (mDisplayNameString.trim().equals("") || mEmailString.trim().equals("") || mFirstNameString.trim().equals("") || mLastNameString.trim().equals(""))
            { // Required
               // Fields
               // missing
               Toast.makeText(getContext(), getResources().getString(R.string.a_firstname_lastname_and_email_is_required), Toast.LENGTH_SHORT).show();
            }
            else
            {
               // updateUserInfo only starts a background task, so the drawer header below is
               // filled from the contact as ContactLab holds it at this moment.
               updateUserInfo();
               ContactLab contactLab = ContactLab.get(getContext());
               // The signed-in user's id comes from preferences, with 0 if it is missing.
               int userId = getContext().getSharedPreferences("user_pref", Context.MODE_PRIVATE).getInt("id_pref", 0);
               Contact contact = contactLab.getContact(userId);
               MainActivity.companyName.setText(contact.getCompany());
               MainActivity.username.setText(contact.getFirstName() + " " + contact.getLastName());
               MainActivity.mDrawerLayout.closeDrawers();
            }
         }
         else
         {
            // Checks run in this order: email format, then whether the search found a match.
            // updateUI hides mSearchEmail when no match exists, so INVISIBLE leads to creating a
            // new contact after the required field check, and any other visibility asks whether to
            // link the existing account.
            if (!Patterns.EMAIL_ADDRESS.matcher(mEmailString).matches())
            { // Email
               // format
               // wrong
               Toast.makeText(getContext(), getResources().getString(R.string.invalid_email_format), Toast.LENGTH_SHORT).show();
            }
            else if (mSearchEmail.getVisibility() == View.INVISIBLE)
            { // New
               // Contact
               if (mDisplayNameString.trim().equals("") || mEmailString.trim().equals("") || mFirstNameString.trim().equals("") || mLastNameString.trim().equals(""))
               { // Required Fields missing
                  Toast.makeText(getContext(), getResources().getString(R.string.a_firstname_lastname_displayname_and_email_are_required), Toast.LENGTH_SHORT).show();
               }
               else
               {
                  addContact();
               }
            }
            else
            { // Contact already exists
               AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
               builder.setMessage(getString(R.string.contact_exists_add));
               builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        // Same encoding and linking call as the search checkbox. The screen is
                        // then left without waiting for the call to finish.
                        String charset = "UTF-8";
                        SharedPreferences userPreferenceInfo = getActivity().getSharedPreferences("user_pref", getActivity().MODE_PRIVATE);
                        String currentUser = userPreferenceInfo.getString("user_pref", null).trim();
                        String searchUser = mEmailString.trim();
                        try
                        {
                           currentUser = URLEncoder.encode(currentUser, charset);
                           searchUser = URLEncoder.encode(searchUser, charset);
                        }
                        catch (Exception e)
                        {
                           e.printStackTrace();
                        }
                        ContactServices.addExistingContact(getActivity(), currentUser, searchUser);
                        getActivity().onBackPressed();
                     }
                  });

               builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
                  {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                        dialog.dismiss();
                     }
                  });
               AlertDialog dialog = builder.create();

               dialog.show();
            }
         }

         break;
      case android.R.id.home:
         // The home button leaves through onBackPressed; the intent built here is never started.
         Intent intent = new Intent(getContext(), MainActivity.class);
         intent.putExtra(RETURN_FRAGMENT, 1);
         Activity activity = (Activity) getContext();
         activity.onBackPressed();
         returnValue = true;
         break;
      default:
         // Unknown items go to the default handling, which returns its own result.
         returnValue = super.onOptionsItemSelected(item);
         break;
      }

      return returnValue;
   }

   @Override
   public void onPause()
   {
      super.onPause();
   }

   // ***********************************************
   // ************** Helper Methods *****************
   // ***********************************************

   // Update UI in contact search
   public void updateUI(Integer id, String name, String email, String company, boolean exists)
   {

      // Public entry point for showing a contact search result. With exists false, only the search
      // labels and checkbox are hidden; mContactIcon keeps whatever it showed before.
      if (exists)
      {
         mContactIcon.setVisibility(View.VISIBLE);
         mSearchCompany.setVisibility(View.VISIBLE);
         mSearchName.setVisibility(View.VISIBLE);
         mSearchEmail.setVisibility(View.VISIBLE);
         mCheckBox.setVisibility(View.VISIBLE);

         // The matched account's large profile image is loaded by id, cropped to a circle, with
         // the contact drawable shown until it arrives.
         Picasso.with(getContext()).load("http://www.app-backend.example/callProfileImageLarge/" + id.toString()).transform(new CircleTransformation()).fit()
            .centerCrop().placeholder(R.mipmap.contact).into(mContactIcon);

         // Check current contacts
         Contact tempContact = ContactLab.get(getContext()).getContact(id);
         try
         {
            // The box is enabled and unchecked only when the id is not a local contact and the
            // email was not linked in this session. Otherwise it is shown checked and locked.
            if (tempContact == null && !tempListAddedContacts.contains(email))
            { // Enable checkbox and uncheck box
               mCheckBox.setEnabled(true);
               mCheckBox.setChecked(false);
            }
            else
            { // Disable checkbox and check box
               mCheckBox.setChecked(true);
               mCheckBox.setEnabled(false);
            }
         }
         catch (NullPointerException e)
         {
            e.printStackTrace();
         }

         // Add text to labels
         mSearchCompany.setText(company);
         mSearchName.setText(name);
         mSearchEmail.setText(email);
      }// end if
      else
      {
         mSearchCompany.setVisibility(View.INVISIBLE);
         mSearchName.setVisibility(View.INVISIBLE);
         mSearchEmail.setVisibility(View.INVISIBLE);
         mCheckBox.setVisibility(View.INVISIBLE);
      }
   }// end updateUI

   /**
    * Copies the form strings into mContact, then sends them as a form-encoded body through
    * ContactServices.addContact. The progress dialog is shown here and handed on; nothing in this
    * method dismisses it.
    */
   private void addContact()
   {
      final ProgressDialog progressDialog = new ProgressDialog(getContext());
      progressDialog.setTitle(getString(R.string.adding_contact));
      progressDialog.setMessage(getString(R.string.working));
      progressDialog.show();

      SharedPreferences userPreferenceInfo = getContext().getSharedPreferences("user_pref", Context.MODE_PRIVATE);
      String user_pref = userPreferenceInfo.getString("user_pref", null);
      String password_pref = userPreferenceInfo.getString("password_pref", null);

      String encode = "UTF-8";

      mContact.setEmail(mEmailString);
      mContact.setFirstName(mFirstNameString);
      mContact.setLastName(mLastNameString);
      mContact.setCompanyName(mCompanyString);
      mContact.setAddress(mAddressString);
      mContact.setCity(mCityString);
      mContact.setState(mStateString);
      mContact.setZip(mZipString);
      mContact.setPhone(mPhoneString);
      mContact.setMobilePhone(mMobilePhoneString);
      mContact.setFax(mFaxString);
      mContact.setWebsite(mWebsiteString);
      mContact.setMiddleName(mMiddleNameString);
      mContact.setDisplayName(mDisplayNameString);
      mContact.setField(mContactTypeString);
      mContact.setMobileProvider(mProviderSpinnerString);
      // An empty country string would make parseInt throw, so it becomes 0. For example, "3" gives
      // 3.
      mContact.setCountrySetting(mCountrySpinnerString.equals("") ? 0 : Integer.parseInt(mCountrySpinnerString));
      try
      {
         // Each value is URL-encoded with UTF-8 before it is joined into key=value pairs separated
         // by "&". If user_pref is null, encode throws, the catch below only logs it, and nothing
         // is sent.
         String data = "currentUsername=" + URLEncoder.encode(user_pref, encode) + "&email=" + URLEncoder.encode(mEmailString, encode) + "&firstName=" + URLEncoder
            .encode(mFirstNameString, encode) + "&lastName=" + URLEncoder.encode(mLastNameString, encode) + "&company=" + URLEncoder.encode(mCompanyString, encode)
            + "&streetAddress=" + URLEncoder.encode(mAddressString, encode) + "&city=" + URLEncoder.encode(mCityString, encode) + "&state=" + URLEncoder.encode(
            mStateString, encode) + "&zip=" + URLEncoder.encode(mZipString, encode) + "&type=" + URLEncoder.encode(mContactTypeString, encode) + "&phone=" + URLEncoder
            .encode(mPhoneString, encode) + "&mobile=" + URLEncoder.encode(mMobilePhoneString, encode) + "&fax=" + URLEncoder.encode(mFaxString, encode)
            + "&provider=" + URLEncoder.encode(mProviderSpinnerString, encode) + "&website=" + URLEncoder.encode(mWebsiteString, encode) + "&middleInitial=" + URLEncoder
            .encode(mMiddleNameString, encode) + "&countrySetting=" + URLEncoder.encode(mCountrySpinnerString, encode) + "&displayName=" + URLEncoder.encode(
            mDisplayNameString, encode);

         ContactServices.addContact(getContext(), user_pref, password_pref, data, mContact, progressDialog);

      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Fills the form from the contact named by the "contact_id" extra. This is a different key from
    * the "id_contact_detail" extra read in onCreate.
    */
   private void accountDetailsSetup()
   {
      mDisplayEntire.setVisibility(View.GONE);
      ContactLab contactLab = ContactLab.get(getActivity());
      Contact contact = contactLab.getContact(getActivity().getIntent().getIntExtra("contact_id", 0));
      getActivity().setTitle(getString(R.string.account_details));
      mSearchContact.setVisibility(View.GONE);
      // Each setText fires that field's watcher, which copies the value into its string field. It
      // also starts an email lookup, although the search row is hidden.
      mEmail.setText(contact.getEmail());
      mFirstName.setText(contact.getFirstName());
      mLastName.setText(contact.getLastName());
      mMiddleName.setText(contact.getMiddleName());
      mCompany.setText(contact.getCompany());
      mAddress.setText(contact.getAddress());
      mCity.setText(contact.getCity());
      mState.setText(contact.getState());
      mZip.setText(contact.getZip());
      mPhone.setText(contact.getPhone());
      mMobilePhone.setText(contact.getMobilePhone());
      mFax.setText(contact.getFax());
      mWebsite.setText(contact.getWebsite());

      mImageHeader.setVisibility(View.VISIBLE);

      // Picks the last row whose text equals the stored field, and row 0 if none matches.
      int tempID = 0;
      for (int i = 0; i < mContactTypeSpinner.getAdapter().getCount(); i++)
      {
         if (mContactTypeSpinner.getAdapter().getItem(i).equals(contact.getField()))
         {
            tempID = i;
         }
      }
      mContactTypeSpinner.setSelection(tempID);
      // Reverses the +1 mapping from the country listener, so stored setting 3 selects position 2.
      mCountrySpinner.setSelection(contact.getCountrySetting() - 1);
      mMobileProviderSpinner.setVisibility(View.GONE);
      // The provider spinner is hidden, so the stored code is copied straight into the string that
      // updateUserInfo sends.
      mProviderSpinnerString = contact.getMobileProvider();
      mMobileProviderText.setVisibility(View.GONE);
      mDisplayName.setVisibility(View.INVISIBLE);
      mDisplayNameText.setVisibility(View.GONE);
      mEmail.setSelected(false);

      // The OFFLINE network policy makes Picasso use only cached copies of the avatar, so the
      // placeholder stays if none is cached.
      Picasso.with(getContext()).load("http://www.app-backend.example/callProfileImageLarge/" + contact.getId().toString()).networkPolicy(NetworkPolicy.OFFLINE)
         .transform(new CircleTransformation()).placeholder(R.mipmap.contact).into(mContactIcon);

      getActivity().getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
   }

   /**
    * Sends the form strings and the stored password as parameters for UpdateUser, then runs the
    * request in an AsyncTask. On success it copies the same values into the local contact and
    * either uploads a new avatar or leaves the screen.
    */
   public void updateUserInfo()
   {
      SharedPreferences userPreferenceInfo = getContext().getSharedPreferences("user_pref", Context.MODE_PRIVATE);
      final ContactLab contactLab = ContactLab.get(getActivity());
      // The contact is loaded now on the calling thread, and the background task changes this same
      // object.
      final Contact contact = contactLab.getContact(getActivity().getIntent().getIntExtra("contact_id", 0));
      Map<String, String> params = new HashMap<>();
      // The user id comes from preferences, with 0 if it is missing.
      params.put("currentUserID", String.valueOf(userPreferenceInfo.getInt("id_pref", 0)));
      params.put("firstName", mFirstNameString);
      params.put("middleInitial", mMiddleNameString);
      params.put("lastName", mLastNameString);
      params.put("companyName", mCompanyString);
      params.put("streetAddress", mAddressString);
      params.put("city", mCityString);
      params.put("state", mStateString);
      params.put("zip", mZipString);
      params.put("field", mContactTypeString);
      params.put("country", mCountrySpinnerString);
      params.put("email", mEmailString);
      params.put("website", mWebsiteString);
      params.put("phone", mPhoneString);
      params.put("mobilePhone", mMobilePhoneString);
      params.put("fax", mFaxString);
      params.put("mobileProvider", mProviderSpinnerString);
      // The stored password is sent with the update, with "" if none is stored.
      params.put("password", userPreferenceInfo.getString("password_pref", ""));
      final UpdateUser updateUser = new UpdateUser();
      updateUser.setParameters(params);
      final Activity activity = getActivity();

      AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
         {
            @Override
            protected Void doInBackground(Void... params)
            {
               // With no connection nothing is sent, and the toast is posted to the UI thread
               // because Toast cannot be created on this worker thread.
               if (InternetUtils.checkInternetConnection(getActivity()))
               {
                  String result = updateUser.execute();
                  // Any response containing "ERROR" counts as failure. Then nothing is changed
                  // locally, no message is shown and the screen stays open.
                  if (!result.contains("ERROR"))
                  {
                     // success
                     contact.setEmail(mEmailString);
                     contact.setFirstName(mFirstNameString);
                     contact.setMiddleName(mMiddleNameString);
                     contact.setLastName(mLastNameString);
                     contact.setCompany(mCompanyString);
                     contact.setAddress(mAddressString);
                     contact.setCity(mCityString);
                     contact.setState(mStateString);
                     contact.setZip(mZipString);
                     if (mCountrySpinnerString.equals(""))
                     {
                        contact.setCountrySetting(0);
                     }
                     else
                     {
                        contact.setCountrySetting(Integer.parseInt(mCountrySpinnerString));
                     }
                     contact.setEmail(mEmailString);
                     contact.setWebsite(mWebsiteString);
                     contact.setPhone(mPhoneString);
                     contact.setMobilePhone(mMobilePhoneString);
                     contact.setFax(mFaxString);
                     contact.setField(mContactTypeString);
                     contact.setMobileProvider(mProviderSpinnerString);
                     // Saves the edited contact in ContactLab before any avatar upload starts.
                     contactLab.updateContact(contact);
                     activity.runOnUiThread(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              // When a new icon was picked, the upload's onPostExecute does the
                              // back navigation. Otherwise this does it here, so only one of the
                              // two paths leaves the screen.
                              if (contactIconChanged)
                              {
                                 doPartialUpload(contactIconFile.getPath(), mEmailString, contactIconFile.getName());
                              }
                              else
                              {
                                 activity.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                                 activity.onBackPressed();
                              }
                           }
                        });
                  }
               }
               else
               {
                  // Toasts must be shown on the UI thread
                  activity.runOnUiThread(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           Toast.makeText(activity, getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                        }
                     });
               }
               return null;
            }
         };
      task.execute();

   }

   /**
    * Records the picked image, marks it for upload on the next profile save, and shows it in the
    * header right away.
    */
   public void setContactIconFile(String path)
   {
      contactIconFile = new File(path);
      contactIconChanged = true;
      Picasso.with(getActivity()).load(contactIconFile).into(mContactIcon);
   }

   ColorFilter defaultColor;
   ImageView   currentColored;

   /**
    * Keeps exactly one field icon tinted: the previous one is reset to defaultColor before the new
    * one gets the accent color.
    */
   private void colorImageView(ImageView hostIv)
   {
      if (currentColored != null)
      {
         currentColored.setColorFilter(defaultColor);
      }
      int startColor = getResources().getColor(R.color.colorAccent);
      hostIv.setColorFilter(startColor);
      currentColored = hostIv;
   }

   ProgressDialog progressDialog;

   /**
    * Two-phase avatar upload. UploadPartial announces the file and returns an id, then
    * AppendPartialAvatarImage receives the bytes in 50000-byte chunks tagged with that id. On
    * completion it dismisses the dialog, leaves the screen and reloads the user icon in
    * MainActivity.
    */
   public void doPartialUpload(final String _filePath, final String userEmail, final String fileName)
   {
      String[] paramList = new String[] { "" };
      AsyncTask<String, Integer, Void> uploadTask = new AsyncTask<String, Integer, Void>()
         {
            @Override
            protected void onPreExecute()
            {
               progressDialog.show();
               super.onPreExecute();
            }

            @Override
            protected Void doInBackground(String... params)
            {
               try
               {
                  // Toast.makeText on a thread without a Looper throws, so the worker thread gets
                  // one before the error toast further down can run.
                  if (Looper.myLooper() == null)
                  {
                     Looper.prepare();
                  }
                  progressDialog.show();
                  File f = new File(_filePath);
                  // The file length is narrowed to int, and the chunk arithmetic below uses this
                  // value.
                  int fileLength = (int) f.length();
                  // The server-side path joins a fixed folder name and the file name with a
                  // backslash.
                  String filePath = "Call Attachments\\" + fileName;
                  SoapObject request = new SoapObject("http://www.app-backend.example/service/", "UploadPartial");

                  PropertyInfo num1 = new PropertyInfo();
                  num1.setName("email");
                  num1.setValue(userEmail);
                  request.addProperty(num1);
                  PropertyInfo num3 = new PropertyInfo();
                  num3.setName("filePath");
                  num3.setValue(filePath);
                  request.addProperty(num3);
                  PropertyInfo num4 = new PropertyInfo();
                  num4.setName("fileLength");
                  num4.setValue(fileLength);
                  request.addProperty(num4);

                  PropertyInfo num5 = new PropertyInfo();
                  num5.setName("userAgent");
                  num5.setValue("ignore");
                  request.addProperty(num5);

                  SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                  // dotNet makes ksoap2 serialize the envelope in the form that .NET asmx services
                  // expect.
                  envelope.dotNet = true;

                  envelope.setOutputSoapObject(request);
                  MarshalBase64 imgs = new MarshalBase64();
                  imgs.register(envelope);

                  HttpTransportSE androidHttpTransport = new HttpTransportSE("http://www.app-backend.example/service/onsite.asmx");

                  List<HeaderProperty> headers = new ArrayList<>();
                  headers.add(new HeaderProperty("apikey", "YOUR_API_KEY"));
                  androidHttpTransport.call("http://www.app-backend.example/service/UploadPartial", envelope, headers);

                  String result = envelope.getResponse().toString();
                  Log.v("Uploader", result);

                  // The first call returns either one of these error strings, a message starting
                  // with "EX:", or the new file id.
                  if (!(result.equals("Invalid Username") || result.equals("Invalid FilePath") || result.equals("Invalid Project") || result.startsWith("EX:")))
                  {
                     String fileID = result;
                     // Number of append calls: the length divided by 50000, rounded, plus one. For
                     // example, 120000 bytes gives 2.4, rounded to 2, plus 1, so 3 calls of 50000,
                     // 50000 and 20000 bytes.
                     double roundedLength = Math.round(fileLength / 50000.0);
                     int fileSplits = (int) roundedLength;
                     fileSplits += 1;
                     Log.e("Length", "" + fileLength);

                     int actualRead = 0, partialLen = 50000;
                     try
                     {

                        FileInputStream fin = new FileInputStream(f);

                        Log.e("Split Count:", "" + fileSplits);
                        for (int x = 0; x < fileSplits; x++)
                        {
                           byte[] fileContent = new byte[partialLen];
                           // When fewer than 50000 bytes remain, the buffer shrinks to the
                           // remaining count so the last chunk carries no trailing zero bytes.
                           if (fileLength - actualRead < partialLen)
                           {
                              Log.e("Read size changed: ", "" + (fileLength - actualRead));
                              fileContent = new byte[fileLength - actualRead];
                              int block = fin.read(fileContent, 0, fileLength - actualRead);
                              actualRead += block;
                           }
                           else
                           {
                              int block = fin.read(fileContent, 0, partialLen);
                              actualRead += block;
                           }
                           Log.e("Iteration: ", "" + x);
                           Log.e("Actual Read:", actualRead + ", " + fileLength);
                           SoapObject requestPartial = new SoapObject("http://www.app-backend.example/service/", "AppendPartialAvatarImage");
                           PropertyInfo num1Partial = new PropertyInfo();
                           num1Partial.setName("fileID");
                           num1Partial.setValue(fileID);
                           requestPartial.addProperty(num1Partial);

                           PropertyInfo num2Partial = new PropertyInfo();
                           num2Partial.setName("fileData");
                           // Byte arrays are sent as Base64, handled by the MarshalBase64
                           // registered on each envelope.
                           num2Partial.setValue(fileContent);
                           requestPartial.addProperty(num2Partial);

                           SoapSerializationEnvelope envelopePartial = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                           envelopePartial.dotNet = true;

                           envelopePartial.setOutputSoapObject(requestPartial);
                           MarshalBase64 imgs2 = new MarshalBase64();
                           imgs2.register(envelopePartial);

                           HttpTransportSE androidHttpTransportPartial = new HttpTransportSE("http://www.app-backend.example/service/onsite.asmx");

                           List<HeaderProperty> headers2 = new ArrayList<>();
                           headers2.add(new HeaderProperty("apikey", "YOUR_API_KEY"));
                           androidHttpTransportPartial.call("http://www.app-backend.example/service/AppendPartialAvatarImage", envelopePartial, headers2);

                           String JSONString = envelopePartial.getResponse().toString();
                           Log.v("AppendPartialAvatarImag", JSONString);
                           // Each chunk is expected to return "True". A reply containing "EX"
                           // closes the stream and ends the upload.
                           if (!JSONString.equals("True"))
                           {
                              if (JSONString.contains("EX"))
                              {
                                 progressDialog.dismiss();
                                 fin.close();
                                 Log.e("Upload Error", JSONString);
                                 return null;
                              }
                              progressDialog.dismiss();
                              fin.close();
                           }
                        }
                     }
                     catch (OutOfMemoryError ex)
                     {
                        progressDialog.dismiss();
                        Log.e(getString(R.string.upload_failed), ex.getMessage());
                     }
                  }
                  else
                  {
                     // Server rejections of the first call are shown as a long toast, which relies
                     // on the Looper prepared above.
                     Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
                  }
               }
               catch (Exception ex)
               {
                  Log.e(getString(R.string.upload_failed), ex.getMessage());
               }
               return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
               // Runs on the UI thread after every upload outcome, including the early returns, so
               // the dialog is always dismissed and the screen is left.
               progressDialog.dismiss();
               getActivity().getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
               getActivity().onBackPressed();
               SharedPreferences userPreferenceInfo = getActivity().getSharedPreferences("user_pref", Context.MODE_PRIVATE);

               // The NO_CACHE network and memory policies make Picasso fetch the drawer avatar
               // fresh, rather than showing the copy cached from before the upload.
               Picasso.with(getContext()).load("http://www.app-backend.example/callProfileImageLarge/" + userPreferenceInfo.getInt("id_pref", 0))
                  .transform(new CircleTransformation()).fit().centerCrop().placeholder(R.mipmap.contact).networkPolicy(NetworkPolicy.NO_CACHE)
                  .memoryPolicy(MemoryPolicy.NO_CACHE).into(MainActivity.userIcon);
            }
         };
      uploadTask.execute(new String[0]);
   }
}
