/*
 * Searches for an existing user as the text is typed and lets the user add the shown result as a
 * contact by ticking a checkbox. Each text change URL-encodes the logged-in user, read from the
 * user_pref preferences, and the query, then calls ContactServices.findContact with this fragment.
 * The public updateUI takes one found contact's fields and shows it, or shows a no-results
 * message. When updateUI shows a contact already in ContactLab, its box is ticked and made
 * unclickable. The checkbox listener reads that clickable flag so only the user's own tick adds
 * the contact.
 */
package drasara.uda.planroom.Details;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.net.URLEncoder;

import drasara.uda.planroom.Objects.Contact;
import drasara.uda.planroom.R;
import drasara.uda.planroom.Utilities.CircleTransformation;
import drasara.uda.planroom.WebServices.ContactServices;
import drasara.uda.planroom.labs.ContactLab;

public class AddExistingContactFragment extends Fragment{

    private EditText mEditText;
    private TextView mName;
    private TextView mEmail;
    private TextView mCompany;
    private ImageView mContactIcon;
    private TextView mNoResults;
    /**
     * Kept because inside the anonymous TextWatcher "this" is the watcher, not the fragment passed
     * to findContact.
     */
    private AddExistingContactFragment selfFrag = this;
    private CheckBox mCheckBox;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View v = inflater.inflate(R.layout.existing_contact_fragment_layout, container , false);

        mContactIcon = (ImageView)v.findViewById(R.id.search_contact_icon);

        mName = (TextView)v.findViewById(R.id.search_contact_name);

        mEmail = (TextView)v.findViewById(R.id.search_contact_email);

        mCompany = (TextView)v.findViewById(R.id.search_contact_company);

        mNoResults = (TextView)v.findViewById(R.id.search_contact_no_results);

        mCheckBox = (CheckBox)v.findViewById(R.id.search_contact_checkbox);
        // updateUI ticks the box of a known contact after making it unclickable, so only the user's
        // tick adds the contact.
        mCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked && buttonView.isClickable()){
                    String logInUser = getActivity().getSharedPreferences("user_pref", Context.MODE_PRIVATE).getString("user_pref", null).trim();
                    // mEditText is assigned further down in onCreateView, but this listener only
                    // runs after the view is built.
                    String addContactString = mEditText.getText().toString().trim();

                    String charset = "UTF-8";
                    try{
                        //     Make strings web-safe by URL-encoding special characters
                        logInUser = URLEncoder.encode(logInUser, charset);
                        addContactString = URLEncoder.encode(addContactString, charset);
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                    if (logInUser.equals(addContactString)){
                        Toast.makeText(getContext(), "You may not add yourself to contact list", Toast.LENGTH_SHORT).show();
                        // Unticking fires this listener again, but with isChecked false it does
                        // nothing.
                        mCheckBox.setChecked(false);
                    } else{
                        ContactServices.addExistingContact(getContext(), logInUser, addContactString);
                        Toast.makeText(getContext(), "Contact added", Toast.LENGTH_LONG).show();
                        // Clearing the field fires onTextChanged, which starts a new search for an
                        // empty string.
                        mEditText.setText("");

                    }
                    mCheckBox.setClickable(true);
                }
            }
        });

        mEditText = (EditText)v.findViewById(R.id.search_user_edittext);
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, so each change starts its own findContact call; this
                // method neither waits nor cancels earlier calls.
                String searchUser = s.toString().trim();
                String logInUser = getActivity().getSharedPreferences("user_pref", Context.MODE_PRIVATE).getString("user_pref", null);
                String charset = "UTF-8";
                ContactLab.get(getContext());

                // URLEncoder.encode throws NullPointerException when no user is stored; the catch
                // then skips the search for that keystroke.
                try{
                    //     Make strings web-safe by URL-encoding special characters
                    logInUser = URLEncoder.encode(logInUser, charset);
                    searchUser = URLEncoder.encode(searchUser, charset);
                    //     Search for the contact on behalf of the logged in user
                    ContactServices.findContact(getContext(), logInUser, searchUser, selfFrag,  null);
                } catch(Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()){
            case android.R.id.home:
                getActivity().onBackPressed();
                handled = true;
                break;
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * id is only read when exists is true, where it builds the image URL and the ContactLab
     * lookup. When exists is false, all result views are hidden and only the no-results text
     * shows.
     */
    public void updateUI(Integer id, String name, String email, String company, boolean exists){

        if (exists) {
            mContactIcon.setVisibility(View.VISIBLE);
            mName.setVisibility(View.VISIBLE);
            mEmail.setVisibility(View.VISIBLE);
            mCompany.setVisibility(View.VISIBLE);
            mCheckBox.setVisibility(View.VISIBLE);
            mNoResults.setVisibility(View.INVISIBLE);

            // The placeholder shows until the image for this id loads, and it stays if the load
            // fails; the image is cropped to a circle to fill the icon view.
            Picasso.with(getContext())
                    .load("http://www.files.example/callProfileImageLarge/" + id.toString())
                    .transform(new CircleTransformation())
                    .fit()
                    .centerCrop()
                    .placeholder(R.mipmap.contact)
                    .into(mContactIcon);

            ContactLab contactLab = ContactLab.get(getContext());
            Contact contact = contactLab.getContact(id);
            if (contact == null){
                // Clickable is set before setChecked because setChecked fires the checkbox
                // listener, which reads isClickable; here the unticking call does nothing there.
                mCheckBox.setClickable(true);
                mCheckBox.setChecked(false);
            } else{
                // Making the box unclickable first means the tick on the next line is ignored by
                // the listener, so an existing contact is not added again.
                mCheckBox.setClickable(false);
                mCheckBox.setChecked(true);
            }

            mName.setText(name);
            mEmail.setText(email);
            mCompany.setText(company);
        } else{
            // INVISIBLE keeps the views' space in the layout, so the screen does not shift between
            // a result and no result.
            mContactIcon.setVisibility(View.INVISIBLE);
            mName.setVisibility(View.INVISIBLE);
            mEmail.setVisibility(View.INVISIBLE);
            mCompany.setVisibility(View.INVISIBLE);
            mCheckBox.setVisibility(View.INVISIBLE);
            mNoResults.setVisibility(View.VISIBLE);
        }
    }
}
