/*
 * Lists ContactLab's contacts, sorted, with a letter header on the first contact of each initial
 * and a round profile image on each row. updateUI sorts the list, rebuilds the lab's letter set
 * and hands the list to the adapter. It runs when the view is built, on every resume, and from the
 * refresh service. A tap on a row sets MainActivity's static flags when hosted there, then opens
 * ContactDetailActivity with the contact's id.
 */
package drasara.uda.planroom.UI;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.List;

import drasara.uda.planroom.Details.ContactDetailActivity;
import drasara.uda.planroom.Objects.Contact;
import drasara.uda.planroom.R;
import drasara.uda.planroom.RetrofitServices.Services;
import drasara.uda.planroom.Utilities.CircleTransformation;
import drasara.uda.planroom.labs.ContactLab;

/**
 * Lists the contacts in ContactLab in letter groups, refreshed from the server with pull to
 * refresh. A row opens the contact's detail screen.
 */
public class ContactsListFragment extends Fragment {

    private RecyclerView mContactsRecycler;
    private ContactAdapter mAdapter;
    private SwipeRefreshLayout mRefreshButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contacts_list, container, false);

        mContactsRecycler = (RecyclerView) view.findViewById(R.id.contacts_recycler);
        mContactsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        mRefreshButton = (SwipeRefreshLayout) view.findViewById(R.id.contacts_refresh);
        mRefreshButton.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads the contacts table, stops the spinner and calls updateUI.
                Services.refreshContacts(getActivity(), ContactsListFragment.this, mRefreshButton);
            }
        });

        // A new view means a new RecyclerView, so the adapter left over from a destroyed view is
        // discarded. This makes updateUI create a fresh one and attach it.
        mAdapter = null;
        updateUI();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A contact added, edited or deleted on another screen shows on return.
        updateUI();
    }

    /**
     * Shows the contacts, sorted.
     */
    public void updateUI() {
        ContactLab lab = ContactLab.get(getContext());
        List<Contact> contacts = lab.getContacts();
        // Sorts the list that getContacts returned, in place, using Contact's natural ordering.
        Collections.sort(contacts);
        // The letter headers are the first contact of each initial in the whole list.
        lab.createListOfContactLetters();

        // Only the first call after the view is built attaches an adapter. Later calls replace its
        // list and rebind every row.
        if (mAdapter == null) {
            mAdapter = new ContactAdapter(contacts);
            mContactsRecycler.setAdapter(mAdapter);
        } else {
            mAdapter.mContacts = contacts;
            mAdapter.notifyDataSetChanged();
        }
    }

    private class ContactHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Extra key under which the tapped contact's id is sent to the detail screen.
         */
        private static final String CONTACT_ID = "contact_id";
        private Contact mContact;
        private TextView mSubjectTextView;
        private TextView mSeperator;
        private ImageView mImagePreview;

        public ContactHolder(View itemView) {
            super(itemView);
            // Taps are caught on the inner row layout, not on itemView itself.
            itemView.findViewById(R.id.contact_list_item_layout).setOnClickListener(this);
            mSubjectTextView = (TextView) itemView.findViewById(R.id.list_item_contact_subject_textview);
            mSeperator = (TextView) itemView.findViewById(R.id.contact_seperator);
            mImagePreview = (ImageView) itemView.findViewById(R.id.contact_image_list);
        }

        @Override
        public void onClick(View view) {
            // Both fields are static, so their values persist past this fragment and affect any
            // MainActivity instance that reads them.
            if (getActivity() instanceof MainActivity) {
                MainActivity.hidePasscode = true;
                MainActivity.lastFragment = "contacts";
            }

            Intent intent = new Intent(getContext(), ContactDetailActivity.class);
            intent.putExtra(CONTACT_ID, mContact.getId());
            startActivity(intent);
            // Called right after startActivity, so the slide animation applies to this transition.
            getActivity().overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
        }

        public void bindContact(Contact contact) {
            mContact = contact;
            // String concatenation turns a null name into the text "null".
            mSubjectTextView.setText(contact.getFirstName() + " " + contact.getLastName());

            // Rows are recycled, so the separator must be hidden explicitly for contacts that are
            // not letter headers.
            if (ContactLab.get(getContext()).containsLetterContact(contact)) {
                // Worked example: " anna" and "Lee" join into " annaLee", which becomes "ANNALEE"
                // after upper-casing and trimming, so the header is "A".
                String fullName = contact.getFirstName() + contact.getLastName();
                mSeperator.setText(String.valueOf(fullName.toUpperCase().trim().charAt(0)));
                mSeperator.setVisibility(View.VISIBLE);
            } else {
                mSeperator.setVisibility(View.GONE);
            }

            // Copied into a final local so the error callback can build the same URL.
            final int contactid = contact.getId();
            // The cached image is tried first; onError loads it over the network.
            Picasso.with(getContext())
                    .load("http://www.planroom.example/callProfileImageLarge/" + contactid)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .transform(new CircleTransformation())
                    .fit()
                    .centerCrop()
                    .into(mImagePreview, new Callback() {
                        // Nothing is needed on success, because the cached image is already in the
                        // view.
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            // This retry has no offline policy, so it may fetch from the network.
                            // The contact placeholder shows until the image arrives.
                            Picasso.with(getContext())
                                    .load("http://www.planroom.example/callProfileImageLarge/" + contactid)
                                    .transform(new CircleTransformation())
                                    .fit()
                                    .centerCrop()
                                    .placeholder(R.mipmap.contact)
                                    .into(mImagePreview);
                        }
                    });
        }
    }

    private class ContactAdapter extends RecyclerView.Adapter<ContactHolder> {

        public List<Contact> mContacts;

        public ContactAdapter(List<Contact> contacts) {
            mContacts = contacts;
        }

        @Override
        public ContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_contact_row, parent, false);
            return new ContactHolder(view);
        }

        @Override
        public void onBindViewHolder(ContactHolder holder, int position) {
            // Each bind also recomputes the header and restarts the image load for that row.
            holder.bindContact(mContacts.get(position));
        }

        @Override
        public int getItemCount() {
            return mContacts.size();
        }
    }
}
