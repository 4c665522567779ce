/*
 * Collects e-mail, password, names, company and country; checks the required fields; and sends
 * them through AccountManager's creator off the main thread. The country spinner is filled from
 * CountryLab, downloading the list first if it is empty. A reply containing "SUCCESS" pops this
 * fragment off the back stack, and any other reply only shows a toast.
 */
package drasara.uda.planroom.UI;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import drasara.uda.planroom.Objects.Country;
import drasara.uda.planroom.OnsiteLibrary.InputValidator;
import drasara.uda.planroom.R;
import drasara.uda.planroom.WebServices.AccountManager;
import drasara.uda.planroom.WebServices.SpinnerServices;
import drasara.uda.planroom.labs.CountryLab;

/**
 * Sign-up form on the login screen. It sends UserSignUp_V2 and, once the account exists, returns
 * to the login form.
 */
public class CreateAccountFragment extends Fragment {

    private EditText mEmailEdit, mPasswordEdit, mFirstNameEdit, mLastNameEdit, mCompanyEdit;
    private Spinner mCountrySpinner;
    /**
     * Defaults to an empty string, so the no-argument constructor leaves the e-mail field blank.
     */
    private String mEmail = "";

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public CreateAccountFragment() {
    }

    /**
     * The e-mail the login screen did not find fills the form. It lives only in this field, so a
     * copy the system recreates starts empty.
     */
    @SuppressLint("ValidFragment")
    public CreateAccountFragment(String email) {
        mEmail = email;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_create_account, container, false);

        mEmailEdit = (EditText) view.findViewById(R.id.create_account_email);
        mEmailEdit.setText(mEmail);
        mPasswordEdit = (EditText) view.findViewById(R.id.create_account_password);
        mFirstNameEdit = (EditText) view.findViewById(R.id.create_account_first_name);
        mLastNameEdit = (EditText) view.findViewById(R.id.create_account_last_name);
        mCompanyEdit = (EditText) view.findViewById(R.id.create_account_company);
        mCountrySpinner = (Spinner) view.findViewById(R.id.create_account_country);

        // The download runs only while the lab is empty. Otherwise the cached list fills the
        // spinner at once.
        if (CountryLab.get().getCountries().size() == 0) {
            // The country list needs no sign-in. The spinner is filled once the load closes the
            // dialog.
            ProgressDialog progress = new ProgressDialog(getActivity());
            progress.setMessage(getString(R.string.loading_countries));
            progress.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The dialog can close after the fragment is detached, and setCountries needs
                    // the activity then.
                    if (isAdded()) {
                        setCountries();
                    }
                }
            });
            progress.show();
            SpinnerServices.downloadCountries(getActivity(), null, progress);
        } else {
            setCountries();
        }

        Button createButton = (Button) view.findViewById(R.id.create_account_button);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createAccount();
            }
        });

        return view;
    }

    private void setCountries() {
        List<String> stringCountries = new ArrayList<>();
        for (Country country : CountryLab.get().getCountries()) {
            // Spinner positions follow CountryLab's order, which the 1-based country number sent
            // on submit relies on.
            stringCountries.add(country.getText());
        }
        mCountrySpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, stringCountries));
    }

    private void createAccount() {
        String email = mEmailEdit.getText().toString().trim();
        // The e-mail is trimmed before it is checked and sent.
        if (!InputValidator.validateEmail(email)) {
            Toast.makeText(getActivity(), getString(R.string.enter_valid_email), Toast.LENGTH_SHORT).show();
            return;
        }
        // Only an empty password is rejected. The password is neither trimmed nor checked further,
        // so spaces are sent as typed.
        if (mPasswordEdit.getText().length() == 0) {
            Toast.makeText(getActivity(), getString(R.string.no_password_entered), Toast.LENGTH_SHORT).show();
            return;
        }
        // First and last names must contain more than whitespace. The company may be empty.
        if (mFirstNameEdit.getText().toString().trim().length() == 0 || mLastNameEdit.getText().toString().trim().length() == 0) {
            Toast.makeText(getActivity(), getString(R.string.first_and_last_name_required), Toast.LENGTH_SHORT).show();
            return;
        }

        // Declared final so the background task can read it.
        final Map<String, String> parameters = new HashMap<>();
        parameters.put("email", email);
        parameters.put("password", mPasswordEdit.getText().toString());
        parameters.put("firstName", mFirstNameEdit.getText().toString().trim());
        parameters.put("lastName", mLastNameEdit.getText().toString().trim());
        parameters.put("companyName", mCompanyEdit.getText().toString().trim());
        // As on the other forms, the country is sent as its 1-based place in the list.
        if (mCountrySpinner.getSelectedItem() != null) {
            // Worked example: the third country sits at position 2 and is sent as "3". No country
            // is sent when nothing is selected, for example when the list is empty.
            parameters.put("country", String.valueOf(mCountrySpinner.getSelectedItemPosition() + 1));
        }

        final ProgressDialog progress = new ProgressDialog(getActivity());
        progress.setMessage(getString(R.string.creating_account));
        // The dialog cannot be cancelled, so the form stays blocked until the reply arrives.
        progress.setCancelable(false);
        progress.show();

        // The SOAP call blocks, so it runs off the UI thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                AccountManager accountManager = new AccountManager();
                accountManager.creator.setParameters(parameters);
                return accountManager.creator.execute();
            }

            @Override
            protected void onPostExecute(String back) {
                // Dismissed before the isAdded check, so it closes even if the fragment is gone.
                progress.dismiss();
                if (!isAdded()) {
                    return;
                }
                // Success is a substring test: any reply containing "SUCCESS" counts as success.
                if (back.contains("SUCCESS")) {
                    Toast.makeText(getActivity(), getString(R.string.account_created), Toast.LENGTH_LONG).show();
                    // Popping the back stack returns to the entry below this one, the login form.
                    getFragmentManager().popBackStack();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.account_not_created), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
