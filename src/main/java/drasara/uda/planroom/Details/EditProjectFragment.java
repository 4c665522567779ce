/*
 * Shows a form that either creates a new project or edits an existing one; onCreate picks the mode
 * by whether the host activity's intent carries a send_id. onCreateView fills the spinners and
 * text fields from the loaded FolderFile when editing. It also attaches listeners that copy each
 * field's trimmed text, and each spinner choice, into matching fields as the user works. The save
 * menu item checks the name, then addProject or updateProject copies those values onto mFolderFile
 * and passes URL-encoded form parameters to ProjectServices. The delete item asks for confirmation
 * first. Focus changes tint one section icon at a time through colorImageView.
 */
package drasara.uda.planroom.Details;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import drasara.uda.planroom.Objects.Country;
import drasara.uda.planroom.Objects.FolderFile;
import drasara.uda.planroom.R;
import drasara.uda.planroom.UI.MainActivity;
import drasara.uda.planroom.WebServices.ProjectServices;
import drasara.uda.planroom.labs.CountryLab;
import drasara.uda.planroom.labs.FolderFileLab;

/**
 * Form state lives in fields because the text watchers, spinner listeners and menu handler each
 * run as separate callbacks and only meet through these fields.
 */
public class EditProjectFragment extends Fragment {
	private static final String RECEIVE_EDIT_ID = "receive_edit_id";

	/**
	 * The project being edited, or a new empty FolderFile in add mode; addProject and
	 * updateProject write every form value onto it before sending it to ProjectServices.
	 */
	FolderFile mFolderFile;
	/**
	 * Set only in onCreate, when the intent has no send_id; it decides between add and update on
	 * save and between the two delete paths.
	 */
	private boolean isAdd;

	Spinner mCountrySpinner;
	Integer mCountrySelectedID;
	ImageView mProjectImage;
	TextView mEditProjectNameText;
	EditText mEditProjectName;
	/**
	 * Each String field mirrors the trimmed text of its EditText, and each starts as "" so the
	 * empty-name check and URL encoding have a value when a field is never touched; in edit mode
	 * it starts from the stored project value.
	 */
	String mEditProjectNameString = "";

	ImageView mMapImage;
	TextView mStreetText;
	EditText mStreet;
	String mStreetString = "";
	TextView mCityText;
	EditText mCity;
	String mCityString = "";
	TextView mStateText;
	EditText mState;
	String mStateString = "";
	TextView mPostalCodeText;
	EditText mPostalCode;
	String mPostalCodeString = "";

	TextView mProjectNumberText;
	EditText mProjectNumber;
	String mProjectNumberString = "";

	Spinner mProjectTypeSpinner;
	TextView mProjectTypeText;
	EditText mProjectType;
	String mProjectTypeString = "";

	TextView mCompanyNameText;
	EditText mCompanyName;
	String mCompanyNameString = "";

	ImageView mScopeImage;
	TextView mScopeText;
	EditText mScope;
	String mScopeString = "";
	String mCountryString;
	ImageView mNoteImage;
	EditText mNotes;
	TextView mNoteText;
	String mNoteString = "";
	ActionBar mActionBar;
	/**
	 * Filter put back on the previously tinted icon when another icon is highlighted.
	 */
	ColorFilter defaultColor;
	/**
	 * The one section icon currently tinted, or null before any field has gained or lost focus.
	 */
	ImageView currentColored;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		/**
		 * Get id, if there is one. Otherwise, it is a new item and the isAdd flag is set.
		 */
		super.onCreate(savedInstanceState);
		FlurryAgent.logEvent("Edit Project");
		// The id comes from the activity's intent extra, not from fragment arguments, so any
		// activity hosting this fragment must pass send_id to open an existing project.
		Integer id = (Integer)getActivity().getIntent().getSerializableExtra("send_id");
		if (id == null) {
			isAdd = true;
		}
		if (isAdd) {
			mFolderFile = new FolderFile();
			getActivity().setTitle("Add Project");
		} else {
			// Edit mode loads the stored project by id; every later isAdd == false branch assumes
			// this returned a project.
			mFolderFile = FolderFileLab.get(getContext()).getFolderFile(id);
			getActivity().setTitle("Edit Project");
		}

		// Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Adds the save and delete items handled in onOptionsItemSelected.
		inflater.inflate(R.menu.edit_projecet_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		/**
		 * Manage menu/ action bar items.
		 1. Back - finishes the activity
		 2. Delete - delete, if confirmed
		 3. If name is not empty and not a duplicate - save / add
		 */
		switch (item.getItemId()) {
			// The action bar's up arrow only finishes the host activity and sends nothing, so
			// unsaved edits are dropped.
			case android.R.id.home:
				getActivity().finish();
				break;
			case R.id.menu_edit_project_save:
				// The name check compares the typed name against every other project held by
				// FolderFileLab.
				boolean duplicate = false;
				FolderFileLab folderFileLab = FolderFileLab.get(getContext());
				List<FolderFile> projectList = folderFileLab.getProjects();
				// Takes the project being edited out of the list, so that keeping its own name is
				// not reported as a duplicate.
				projectList.remove(mFolderFile);
				for ( FolderFile ff : projectList) {
					// The typed name is trimmed by the watcher, so "Tower " and "Tower" count as
					// the same name here.
					if (ff.getName().equals(mEditProjectNameString.toString())) {
						// A match is ignored when it also equals the name mFolderFile had when
						// loaded, because mFolderFile only gets the new name in addProject or
						// updateProject.
						if (!ff.getName().equals(mFolderFile.getName())) {
							duplicate = true;
						}
					}
				}
				if (duplicate) {
					Toast.makeText(getContext(), getResources().getString(R.string.duplicate_file_name), Toast.LENGTH_SHORT).show();
				} else {
					// A name made only of spaces trims to "", so it falls through to the no-name
					// toast instead of being saved.
					if (isAdd && !mEditProjectNameString.equals("")) {
						addProject();
					} else if (!isAdd && !mEditProjectNameString.equals("")) {
						updateProject();
					} else {
						Toast.makeText(getContext(), getResources().getString(R.string.you_cant_add_or_save_a_project_without_a_name), Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.menu_edit_project_delete:
				// Only a project that already exists has an id to send to the server.
				if (!isAdd) {
					AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
					ad.setMessage(getResources().getString(R.string.are_you_sure_you_want_to_delete_this)).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ProgressDialog progress = ProgressDialog.show(getContext(), getResources().getString(R.string.deleting), getResources().getString(R.string.working));
							// In edit mode, delete goes through the archive request with isDelete
							// set, which adds the delete action. The progress dialog is not
							// dismissed here.
							ProjectServices.changeArchivedStatus(getContext(), mFolderFile.getId(), getProjectInfo(), false, null, progress, mFolderFile, true);
						}
					}).setNegativeButton(getResources().getString(R.string.no), null).show();
				} else {
					// An unsaved project has nothing stored, so confirming only opens MainActivity
					// and sends no request.
					AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
					ad.setMessage(getResources().getString(R.string.are_you_sure_you_want_to_delete_this)).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(getContext(), MainActivity.class);
							startActivity(intent);
						}
					}).setNegativeButton(getResources().getString(R.string.no), null).show();
				}

				break;
		}
		// Every item, handled or not, reports the event as consumed.
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Hides the title again each time the fragment returns, as onCreateView does the first
		// time, so the action bar shows no title text.
		if (mActionBar != null) {
			mActionBar.setDisplayShowTitleEnabled(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.edit_project_details, container, false);

		mProjectImage = (ImageView)v.findViewById(R.id.projectImage);
		mMapImage = (ImageView)v.findViewById(R.id.mapImage);
		mScopeImage = (ImageView)v.findViewById(R.id.scopeImage);
		mNoteImage = (ImageView)v.findViewById(R.id.noteImage);

		// The cast means this fragment must be hosted by an AppCompatActivity.
		mActionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

		if (mActionBar != null) {
			mActionBar.setDisplayShowTitleEnabled(false);
		}

		// The spinner lists country texts in CountryLab order, and that order is what links a
		// spinner position to a country id.
		List<Country> countryLabList = CountryLab.get().getCountries();
		List<String> countries = new ArrayList<String>();
		for (Country country : countryLabList) {
			countries.add(country.getText());
		}
		mCountrySpinner = (Spinner)v.findViewById(R.id.edit_project_country_list);
		ArrayAdapter<String> country_spinner_adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, countries);
		mCountrySpinner.setAdapter(country_spinner_adapter);

		if (!isAdd) {
			// Country ids run from 1 while spinner positions run from 0; a stored countrySetting
			// of 3 selects position 2.
			mCountrySpinner.setSelection(mFolderFile.getCountrySetting()-1);
			mCountrySelectedID = mFolderFile.getCountrySetting();
		}

		mCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Position i maps back to id i + 1, so position 0 stores id 1. In add mode this
				// listener is the only place that sets the country id, which addProject reads with
				// toString().
				mCountrySelectedID = i+1;
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		/**
		 * Setup Project Type spinner, adapter and Add/Edit functionality here
		 1. Setup Spinner
		 2. Select the project's current type when editing
		 3. Add a listener to set projectTypeString with each selection
		 */
		mProjectTypeSpinner = (Spinner)v.findViewById(R.id.edit_project_project_type_list);
		// Spinner entries come from the project_type_list resource; the switch below depends on
		// that array keeping the same order.
		ArrayAdapter<CharSequence> project_type_adapter = ArrayAdapter.createFromResource(getActivity(), R.array.project_type_list, android.R.layout.simple_spinner_item);
		mProjectTypeSpinner.setAdapter(project_type_adapter);

		if (!isAdd) {
			mProjectTypeString = mFolderFile.getProjectType();
			// Maps the stored type text to its position in project_type_list. An unmatched or
			// differently spelled type leaves the spinner on its first entry.
			switch (mProjectTypeString) {
				case "Single-family Residential":
					mProjectTypeSpinner.setSelection(0);
					break;
				case "Multi-family Residential":
					mProjectTypeSpinner.setSelection(1);
					break;
				case "Production Building":
					mProjectTypeSpinner.setSelection(2);
					break;
				case "Remodeling":
					mProjectTypeSpinner.setSelection(3);
					break;
				case "Renovation":
					mProjectTypeSpinner.setSelection(4);
					break;
				case "Commercial":
					mProjectTypeSpinner.setSelection(5);
					break;
				case "Light Commercial":
					mProjectTypeSpinner.setSelection(6);
					break;
				case "Office / Warehouse":
					mProjectTypeSpinner.setSelection(7);
					break;
				case "Industrial":
					mProjectTypeSpinner.setSelection(8);
					break;

			}
		}

		mProjectTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// Keeps the type as the entry's display text, the same text the switch above
				// matches when the project is opened again.
				mProjectTypeString = mProjectTypeSpinner.getSelectedItem().toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		/**
		 * When editing, prepopulate the fields from folderFile
		 */
		mEditProjectNameText = (TextView)v.findViewById(R.id.edit_project_name_text);
		mEditProjectName = (EditText)v.findViewById(R.id.edit_project_name_edit);
		// The focus listener runs both when a field gains focus and when it loses it. Moving from
		// name to street tints the project icon and then the map icon, leaving the map icon
		// highlighted.
		mEditProjectName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				colorImageView(mProjectImage);
			}
		});
		// The name is filled in before the watcher below is attached, so loading it neither
		// changes the modified date nor passes through the trim.
		if (!isAdd) {
			mEditProjectName.setText(mFolderFile.getName());
			mEditProjectNameString = mFolderFile.getName();
		}
		// Shows the floating label for text loaded here, because the watcher is not yet attached
		// to do it.
		if (mEditProjectName.getText() != null) {
			if (mEditProjectName.getText().length() > 0) {
				mEditProjectNameText.setVisibility(View.VISIBLE);
			}
		}
		mEditProjectName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
				// Each keystroke in the name field stamps mFolderFile with the current date, even
				// if the project is never saved.
				mFolderFile.setModifiedDate(new Date());
				if (charSequence.length() > 0) {
					mEditProjectNameText.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE rather than GONE keeps the label's space, so the form does not
					// shift as text is cleared.
					mEditProjectNameText.setVisibility(View.INVISIBLE);
				}
				// Trimming here is what the empty and duplicate checks in onOptionsItemSelected
				// rely on.
				mEditProjectNameString = charSequence.toString().trim();

			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		mStreetText = (TextView)v.findViewById(R.id.edit_project_street_address_text);
		mStreet = (EditText)v.findViewById(R.id.edit_project_street_address_edit);
		// Street, city, state and postal code share the map icon, so moving between them keeps
		// that icon tinted.
		mStreet.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				colorImageView(mMapImage);
			}
		});
		// Each address field is loaded with the same order as the name: set the text, copy it to
		// the String, show the label, then attach the watcher.
		if (!isAdd) {
			mStreet.setText(mFolderFile.getAddress());
			mStreetString = mFolderFile.getAddress();
		}
		if (mStreet.getText() != null) {
			if (mStreet.getText().length() > 0) {
				mStreetText.setVisibility(View.VISIBLE);
			}
		}
		mStreet.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
				if (charSequence.length() > 0) {
					mStreetText.setVisibility(View.VISIBLE);
				} else {
					mStreetText.setVisibility(View.INVISIBLE);
				}
				mStreetString = charSequence.toString().trim();

			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		mCityText = (TextView)v.findViewById(R.id.edit_project_city_text);
		mCity = (EditText)v.findViewById(R.id.edit_project_city_edit);
		mCity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				colorImageView(mMapImage);
			}
		});
		if (!isAdd) {
			mCity.setText(mFolderFile.getCity());
			mCityString = mFolderFile.getCity();
		}
		if (mCity.getText() != null) {
			if (mCity.getText().length() > 0) {
				mCityText.setVisibility(View.VISIBLE);
			}
		}
		mCity.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
				if (charSequence.length() > 0) {
					mCityText.setVisibility(View.VISIBLE);
				} else {
					mCityText.setVisibility(View.INVISIBLE);
				}
				mCityString = charSequence.toString().trim();

			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		mStateText = (TextView)v.findViewById(R.id.edit_project_state_text);
		mState = (EditText)v.findViewById(R.id.edit_project_state_edit);
		mState.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				colorImageView(mMapImage);
			}
		});
		if (!isAdd) {
			mState.setText(mFolderFile.getState());
			mStateString = mFolderFile.getState();
		}
		if (mState.getText() != null) {
			if (mState.getText().length() > 0) {
				mStateText.setVisibility(View.VISIBLE);
			}
		}
		mState.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
				if (charSequence.length() > 0) {
					mStateText.setVisibility(View.VISIBLE);
				} else {
					mStateText.setVisibility(View.INVISIBLE);
				}
				mStateString = charSequence.toString().trim();

			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		mPostalCodeText = (TextView)v.findViewById(R.id.edit_project_zip_text);
		mPostalCode = (EditText)v.findViewById(R.id.edit_project_zip_edit);
		mPostalCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				colorImageView(mMapImage);
			}
		});
		if (!isAdd) {
			mPostalCode.setText(mFolderFile.getZip());
			mPostalCodeString = mFolderFile.getZip();
		}
		if (mPostalCode.getText() != null) {
			if (mPostalCode.getText().length() > 0) {
				mPostalCodeText.setVisibility(View.VISIBLE);
			}
		}
		mPostalCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
				if (charSequence.length() > 0) {
					mPostalCodeText.setVisibility(View.VISIBLE);
				} else {
					mPostalCodeText.setVisibility(View.INVISIBLE);
				}
				mPostalCodeString = charSequence.toString().trim();

			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		mProjectNumberText = (TextView)v.findViewById(R.id.edit_project_project_number_text);
		mProjectNumber = (EditText)v.findViewById(R.id.edit_project_project_number_edit);
		mProjectNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				colorImageView(mProjectImage);
			}
		});
		if (!isAdd) {
			mProjectNumber.setText(mFolderFile.getProjectNumber());
			mProjectNumberString = mFolderFile.getProjectNumber();
		}
		if (mProjectNumber.getText() != null) {
			if (mProjectNumber.getText().length() > 0) {
				mProjectNumberText.setVisibility(View.VISIBLE);
			}
		}
		mProjectNumber.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
				if (charSequence.length() > 0) {
					mProjectNumberText.setVisibility(View.VISIBLE);
				} else {
					mProjectNumberText.setVisibility(View.INVISIBLE);
				}
				mProjectNumberString = charSequence.toString().trim();

			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		mScopeText = (TextView)v.findViewById(R.id.edit_project_scope_text);
		mScope = (EditText)v.findViewById(R.id.edit_project_scope_edit);
		mScope.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				colorImageView(mScopeImage);
			}
		});
		if (!isAdd) {
			mScope.setText(mFolderFile.getScopeOfWork());
			mScopeString = mFolderFile.getScopeOfWork();
		}
		if (mScope.getText() != null) {
			if (mScope.getText().length() > 0) {
				mScopeText.setVisibility(View.VISIBLE);
			}
		}
		mScope.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
				if (charSequence.length() > 0) {
					mScopeText.setVisibility(View.VISIBLE);
				} else {
					mScopeText.setVisibility(View.INVISIBLE);
				}
				mScopeString = charSequence.toString().trim();

			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		mNoteText = (TextView)v.findViewById(R.id.edit_project_notes_text);
		mNotes = (EditText)v.findViewById(R.id.edit_project_notes_edit);
		mNotes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				colorImageView(mNoteImage);
			}
		});
		// The notes watcher is attached before the text is loaded, so loading below runs through
		// it and sets both mNoteString and the label.
		mNotes.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
				if (charSequence.length() > 0) {
					mNoteText.setVisibility(View.VISIBLE);
				} else {
					mNoteText.setVisibility(View.INVISIBLE);
				}
				mNoteString = charSequence.toString().trim();

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// In edit mode mNoteString is set only by this setText triggering the watcher above;
		// nothing copies getProjectNotes into it directly.
		if (!isAdd) {
			mNotes.setText(mFolderFile.getProjectNotes());
		}

		/**
		 * Return view
		 */
		return v;
	}

	/**
	 * Builds the project info sent with the delete request: a small JSON object setting
	 * IS_ARCHIVED to true, URL-encoded. It returns "" only if encoding throws, which cannot happen
	 * for UTF-8, a charset every Java runtime must support.
	 */
	private String getProjectInfo() {
		String projectInfo = "";
		try {
			projectInfo += URLEncoder.encode("{\"IS_ARCHIVED\":\"true\"}","UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return projectInfo;
	}

	private void addProject() {
		// The login email and password are read from the private user_pref store; if no email is
		// stored, the email encode below throws and the catch shows the could-not-encode toast.
		SharedPreferences sp = getContext().getSharedPreferences("user_pref", Context.MODE_PRIVATE);
		String user_pref = sp.getString("user_pref", null);
		String password_pref = sp.getString("password_pref", null);
		String encode = "UTF-8";

		// The form values go onto mFolderFile before the request is built, so ProjectServices
		// receives the project already filled in.
		mFolderFile.setName(mEditProjectNameString);
		mFolderFile.setAddress(mStreetString);
		mFolderFile.setCity(mCityString);
		mFolderFile.setState(mStateString);
		mFolderFile.setZip(mPostalCodeString);
		mFolderFile.setProjectNumber(mProjectNumberString);
		mFolderFile.setProjectType(mProjectTypeString);
		mFolderFile.setScopeOfWork(mScopeString);
		// A null country id here makes mCountrySelectedID.toString() throw in the parameter
		// string, which the catch reports as an encoding failure.
		mFolderFile.setCountrySetting(mCountrySelectedID);
		mFolderFile.setProjectNotes(mNoteString);
		// Only a new project is marked as having its files downloaded; updateProject leaves this
		// flag unchanged.
		mFolderFile.setFilesDownloaded(true);

		try {
			// Builds an application/x-www-form-urlencoded body, with each value encoded on its own
			// so characters such as & or = in a field cannot split it. customColor and isPending
			// are always sent empty.
			String params = "email=" + URLEncoder.encode(user_pref, encode) +
					"&projectName=" + URLEncoder.encode(mEditProjectNameString, encode) +
					"&address=" + URLEncoder.encode(mStreetString, encode) +
					"&city=" + URLEncoder.encode(mCityString, encode) +
					"&state=" + URLEncoder.encode(mStateString, encode) +
					"&zip=" + URLEncoder.encode(mPostalCodeString, encode) +
					"&projectNumber=" + URLEncoder.encode(mProjectNumberString, encode) +
					"&projectType=" + URLEncoder.encode(mProjectTypeString, encode) +
					"&customColor=" + URLEncoder.encode("", encode) +
					"&countrySetting=" + URLEncoder.encode(mCountrySelectedID.toString(), encode) +
					"&isPending=" + URLEncoder.encode("", encode) +
					"&scopeOfWork=" + URLEncoder.encode(mScopeString, encode) +
					"&projectNotes=" + URLEncoder.encode(mNoteString, encode);

			if (mFolderFile.getName() != null) {
				// Shown only once the request is made. Nothing here dismisses it, so Back can take it
				// off when the request fails or never ends.
				ProgressDialog.show(getContext(), getResources().getString(R.string.adding_project), getResources().getString(R.string.working), false, true);
				ProjectServices.addProject(getContext(), user_pref, password_pref, params, mFolderFile);
			} else {
				Toast.makeText(getContext(), getResources().getString(R.string.no_name_entered), Toast.LENGTH_SHORT).show();
			}
		} catch(Exception e) {
			// Any exception while building or sending, including a null value reaching
			// URLEncoder.encode, ends here as a printed stack trace and a toast, with nothing
			// sent.
			e.printStackTrace();
			Toast.makeText(getContext(), getResources().getString(R.string.could_not_encode_url), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Works like addProject but sends the existing projectID and an empty account. Notes are keyed
	 * as notes rather than projectNotes.
	 */
	private void updateProject() {
		SharedPreferences sp = getContext().getSharedPreferences("user_pref", Context.MODE_PRIVATE);
		String user_pref = sp.getString("user_pref", null);
		String password_pref = sp.getString("password_pref", null);
		String encode = "UTF-8";

		mFolderFile.setName(mEditProjectNameString);
		mFolderFile.setAddress(mStreetString);
		mFolderFile.setCity(mCityString);
		mFolderFile.setState(mStateString);
		mFolderFile.setZip(mPostalCodeString);
		mFolderFile.setProjectNumber(mProjectNumberString);
		mFolderFile.setProjectType(mProjectTypeString);
		mFolderFile.setScopeOfWork(mScopeString);
		mFolderFile.setCountrySetting(mCountrySelectedID);
		mFolderFile.setProjectNotes(mNoteString);

		try {
			// mFolderFile.getId() must be non-null here; edit mode only reaches this method for a
			// project loaded by id in onCreate.
			String params = "email=" + URLEncoder.encode(user_pref, encode) +
					"&projectID=" + URLEncoder.encode(mFolderFile.getId().toString(), encode) +
					"&projectName=" + URLEncoder.encode(mEditProjectNameString, encode) +
					"&address=" + URLEncoder.encode(mStreetString, encode) +
					"&city=" + URLEncoder.encode(mCityString, encode) +
					"&state=" + URLEncoder.encode(mStateString, encode) +
					"&zip=" + URLEncoder.encode(mPostalCodeString, encode) +
					"&projectNumber=" + URLEncoder.encode(mProjectNumberString, encode) +
					"&projectType=" + URLEncoder.encode(mProjectTypeString, encode) +
					"&account=" + "" +
					"&customColor=" + URLEncoder.encode("", encode) +
					"&countrySetting=" + URLEncoder.encode(mCountrySelectedID.toString(), encode) +
					"&isPending=" + URLEncoder.encode("", encode) +
					"&notes=" + URLEncoder.encode(mNoteString, encode) +
					"&scopeOfWork=" + URLEncoder.encode(mScopeString, encode);

			// This dialog is cancelable and is not dismissed in this class, so the user can close
			// it with Back.
			if (mFolderFile.getName() != null) {
				ProgressDialog.show(getContext(), getResources().getString(R.string.updating_project), getResources().getString(R.string.working), false, true);
				ProjectServices.updateProject(getContext(), user_pref, password_pref, params, mFolderFile);
			} else {
				Toast.makeText(getContext(), getResources().getString(R.string.no_name_entered), Toast.LENGTH_SHORT).show();
			}
		} catch(Exception e) {
			e.printStackTrace();
			Toast.makeText(getContext(), getResources().getString(R.string.could_not_encode_url), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Keeps at most one section icon tinted: the previous icon gets defaultColor back and the
	 * given icon gets the accent color.
	 */
	private void colorImageView(ImageView inputImageView) {
		int naviBlue = getResources().getColor(R.color.colorAccent);
		if (currentColored != null) {
			// Resetting before tinting matters when the same icon is passed again, since reset and
			// tint then apply to one view and it stays tinted.
			currentColored.setColorFilter(defaultColor);
		}
		inputImageView.setColorFilter(naviBlue);
		currentColored = inputImageView;
	}
}
