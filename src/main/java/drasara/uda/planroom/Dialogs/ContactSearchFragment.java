/*
 * Shows the contact_search_fragment layout as a support-library dialog titled from a string
 * resource, with a RecyclerView holder and adapter that inflate list_item_contact rows for a list
 * of contacts.
 */
package drasara.uda.planroom.Dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import drasara.uda.planroom.Objects.Contact;
import drasara.uda.planroom.R;

public class ContactSearchFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog framework adds the returned view itself.
        View v = inflater.inflate(R.layout.contact_search_fragment, container, false);
        // getDialog() is non-null only while the fragment is shown as a dialog, so it must be
        // displayed with show() rather than embedded in a layout.
        getDialog().setTitle(getResources().getString(R.string.select_existing_or_make_new));

        return v;
    }

    private void updateUI() {
    }



    private class ContactSearchHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public ContactSearchHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onClick(View v) {

        }

        public void bindContactSearch(Contact contact){

        }
    }


    private class ContactSearchAdapter extends RecyclerView.Adapter<ContactSearchHolder>{
        List<Contact> mContacts;
        /**
         * The list is kept by reference and must be non-null, since getItemCount reads its size.
         */
        public ContactSearchAdapter(List<Contact> contacts){
            mContacts = contacts;
        }

        @Override
        public ContactSearchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating against parent gives each row RecyclerView layout params, and attachToRoot
            // is false because RecyclerView attaches rows itself.
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_contact, parent, false);
            return new ContactSearchHolder(view);
        }

        @Override
        public void onBindViewHolder(ContactSearchHolder holder, int position) {

        }

        @Override
        public int getItemCount() {
            return mContacts.size();
        }
    }
}
