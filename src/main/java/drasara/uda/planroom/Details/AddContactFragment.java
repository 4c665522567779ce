/*
 * Shows a screen with two choices, each of which swaps this fragment in its container for another
 * fragment: a form for a new contact or a search for an existing user. Both transactions go on the
 * back stack, so the up button, routed to the activity's back handling, returns to this choice
 * screen.
 */
package drasara.uda.planroom.Details;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import drasara.uda.planroom.R;

public class AddContactFragment extends Fragment{

    private LinearLayout mAddExistingContact;
    private LinearLayout mAddNewContact;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View v = inflater.inflate(R.layout.add_contact_fragment_layout, container , false);

        getActivity().setTitle(R.string.add_contact);

        //Open the form for a new contact
        mAddNewContact = (LinearLayout)v.findViewById(R.id.add_new_contact_choice);
        mAddNewContact.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
                // getId() is the id of the container holding this fragment, so the new fragment
                // takes its place; both choices use the same tag.
                ft.replace(getId(), new EditContactFragment(), "add_contact_fragment");
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        //Search for existing user and send request to add
        mAddExistingContact = (LinearLayout)v.findViewById(R.id.add_existing_contact_choice);
        mAddExistingContact.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left);
                ft.replace(getId(), new AddExistingContactFragment(), "add_contact_fragment");
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        // Without this the fragment would not receive the home (up) item in onOptionsItemSelected.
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
                // Returning false lets the activity or other fragments handle any other item.
                handled = false;
        }
        return handled;
    }
}
